/*
 * Decodes six target bitmaps from app resources into fields of the TrafficOverlay passed in, on
 * its own thread. It records the default bitmap's width as the overlay's icon width. It then
 * builds three vector outlines and a density-scaled circle radius on that same overlay. These
 * fields stay unset until run has assigned them.
 */
package app.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import de.dortetia.synovia.sailtimer.R;

public class IconLoader2 extends Thread {

	public final TrafficOverlay icons;
	
	public final Context context;
	
	public IconLoader2(TrafficOverlay trafficOverlay, Context context) {
		super();
		icons = trafficOverlay;
		this.context = context;
	}

	@Override
	public void run() {
		android.content.res.Resources r = context.getResources();

		icons.iconDefault = BitmapFactory.decodeResource(r, R.drawable.ais_icon);
		icons.iconSecondary = BitmapFactory.decodeResource (r, R.drawable.ais_icon_g1);
		icons.iconGlider = BitmapFactory.decodeResource (r, R.drawable.ais_station);
		icons.iconSpecial = BitmapFactory.decodeResource (r, R.drawable.ais_aofn); 
		icons.iconHighlight = BitmapFactory.decodeResource (r, R.drawable.ais_airplane);
		icons.iconAlert = BitmapFactory.decodeResource (r, R.drawable.ais_mob); // Man Over Board
		
		icons.iconWidth = icons.iconDefault.getWidth();
		icons.iconDefault.getHeight();
		
		// create/preprocess primitives.
		icons.aircraftPath.reset();
		// A 24-pixel square centred on the origin; the reset before it clears any earlier outline.
		icons.aircraftPath.moveTo(-12, -12);
		icons.aircraftPath.lineTo(-12, 12);
		icons.aircraftPath.lineTo(12, 12);
		icons.aircraftPath.lineTo(12, -12);
		icons.aircraftPath.close();

		// A diamond whose corners lie 15 pixels from the origin on each axis.
		icons.gliderPath.reset();
		icons.gliderPath.moveTo(0, -15);
		icons.gliderPath.lineTo(15, 0);
		icons.gliderPath.lineTo(0, 15);
		icons.gliderPath.lineTo(-15, 0);
		icons.gliderPath.close();

		// A closed outline symmetric about the x axis, spanning -20 to 15 in x and -20 to 20 in y;
		// the matrix below turns it 90 degrees about the origin, so its long bar ends up vertical.
		icons.dotPath.moveTo(-20, 0);
		icons.dotPath.lineTo(-15, 4);
		icons.dotPath.lineTo(-15, 20);
		icons.dotPath.lineTo(-11, 20);
		icons.dotPath.lineTo(-11, 3);
		icons.dotPath.lineTo(11, 3);
		icons.dotPath.lineTo(11, 8);
		icons.dotPath.lineTo(15, 8);
		icons.dotPath.lineTo(15, -8);
		icons.dotPath.lineTo(11, -8);
		icons.dotPath.lineTo(11, -3);
		icons.dotPath.lineTo(-11, -3);
		icons.dotPath.lineTo(-11, -20);
		icons.dotPath.lineTo(-15, -20);
		icons.dotPath.lineTo(-15, -4);
		icons.dotPath.close();
		Matrix m = new Matrix();
		m.postRotate(90, 0, 0);
		icons.dotPath.transform(m);

		DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
		// 36 density-independent pixels converted to device pixels and truncated, so a display
		// density of 2.0 gives 72.
		icons.circleRadius = (int) (36 * display.density);
		
	}
	
}
