package de.dortetia.synovia.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;

/**
 * The compass image used for bearing display
 * 
 */
public class CompassImageView extends AppCompatImageView
{
	/** A paint used to draw on the View */
	public Paint linePaint;
    
    // >---------------------------------------------------------------------------
	/**
     * Create the compass image
     * 
     * @param context the application's context
     * @param attrs a set of attributes
     */
    public CompassImageView(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		
		linePaint = new Paint();		
		linePaint.setColor(Color.WHITE);
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3);
	}

    // >---------------------------------------------------------------------------
	/**
	 *	Called when the image needs drawing
     * 
     * @param canvas The canvas to draw on
     */
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		double cBearing;	// The bearing to point at with the compass arrow
		int cX = (getWidth() / 2);
		int cY = (getHeight() / 2);
		
		// Mode 1 counter-rotates by the navigation bearing, and mode 2 does the same with
		// locationHelper.bearing (the course). Any other mode points straight up.
		if(MapFragmentBase.compassMode == 1)
			cBearing = 360 - SynoVia.getNavData().getBearing();
		else if(MapFragmentBase.compassMode == 2)
		{
			cBearing = 360.0 - MainTabActivity.locationHelper.bearing;
		}
		else
		{
			cBearing = 0;
		}
			
		// -------------------------------------------------------------------------
		// Mode frame: circle for mode 1, circle and square for mode 2, square otherwise
		if(MapFragmentBase.compassMode == 1)
			canvas.drawCircle(cX, cY, 16, linePaint);
		else if(MapFragmentBase.compassMode == 2)
		{
			canvas.drawCircle(cX, cY, 16, linePaint);
			canvas.drawRect(cX - 16, cY - 16, cX + 16, cY + 16, linePaint);
		}
		else
			canvas.drawRect(cX - 16, cY - 16, cX + 16, cY + 16, linePaint);
		
		// -------------------------------------------------------------------------
		// Arrowhead pointing along the bearing
		int liX1 = cX + (int)(Math.sin(cBearing * Math.PI / 180) * 8 * 2);
		// The tip lies 16 px from the center along cBearing. Sine feeds x and cosine is subtracted
		// from y, so 0 points up and 90 points right, to (cX + 16, cY).
		int liY1 = cY - (int)(Math.cos(cBearing * Math.PI / 180) * 8 * 2);

		// The back corners are 8 px out at ±120 degrees. Lines from the center and from the tip to
		// these corners form a notched arrowhead inside the 16 px frame.
		int liX2 = cX + (int)(Math.sin((cBearing + 120) / 180 * Math.PI) * 8 * 1);
		int liY2 = cY - (int)(Math.cos((cBearing + 120) / 180 * Math.PI) * 8 * 1);

		int liX3 = cX + (int)(Math.sin((cBearing - 120) / 180 * Math.PI) * 8 * 1);
		int liY3 = cY - (int)(Math.cos((cBearing - 120) / 180 * Math.PI) * 8 * 1);

		canvas.drawLine(cX, cY, liX2, liY2, linePaint);
		canvas.drawLine(cX, cY, liX3, liY3, linePaint);
		
		canvas.drawLine(liX1, liY1, liX2, liY2, linePaint);
		canvas.drawLine(liX1, liY1, liX3, liY3, linePaint);
	}

    // >---------------------------------------------------------------------------
	/**
	 * Pass touch events on to the default handling
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

}
