/*
 * Adds a panel to the map container for stepping through the time steps of wind data. The
 * constructor loads the time labels from WindDataManager, shows the first label, selects step 0,
 * and attaches spinner, next, previous and close listeners, each of which receives this overlay.
 * The overlay draws nothing of its own. updateReadout rebuilds the spinner's adapter when the
 * number of labels changes.
 */
package app.export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import app.settings.AppSettings;
import app.track.WindDataManager;

//-----------------------------------------------------------------------------


public class GribOverlay extends AbstractMapOverlay {

  public Paint fillPaint;
  public View buttonsView;
  public Spinner spinner;
  
  public String[] gribNames;
  public int gribIndex;
  
  //-----------------------------------------------------------------------------

  public GribOverlay(Context context, ViewGroup mapContainer) {

    super(context);

    fillPaint= new Paint();
    fillPaint.setStyle(Style.FILL_AND_STROKE);
    fillPaint.setStrokeJoin(Join.ROUND);
    fillPaint.setColor(Color.BLUE);
    fillPaint.setStrokeWidth(2);
    // Alpha 128 of 255.
    fillPaint.setAlpha(128);                  // 50%


    float density = Resources.getSystem().getDisplayMetrics().density;
    AppSettings.getZoomLevel(SynoVia.getAppContext());


    MapFragmentBase mapFragment = SynoVia.mapFragment;


    LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    buttonsView = factory.inflate(R.layout.add_grib_buttons, null);

    buttonsView.setVisibility(View.VISIBLE);

    // The panel fills the whole container instead of wrapping its content.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params.setMargins(0, 0, 0, 0);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


    ImageView distanceButton = (ImageView) buttonsView.findViewById(R.id.butdistanz);
    // In full screen the distance button is removed from the layout, not just hidden.
    if (SynoVia.fullScreen) distanceButton.setVisibility(View.GONE);


    ImageView closeButton = (ImageView) buttonsView.findViewById(R.id.closegrib);
    closeButton.setOnClickListener(new StopTrackListener(this));


    gribNames=WindDataManager.getTimeLabels(); 
    
    TextView tv = (TextView) buttonsView.findViewById(R.id.textspinner);
    // Indexes element 0 directly, so the label array must have at least one entry.
    tv.setText(gribNames[0]);
    gribIndex=0;
    // Step 0 is selected to match the label just shown.
    WindDataManager.selectStep(gribIndex);
    
    
    spinner = (Spinner) buttonsView.findViewById(R.id.spinnergrib);
    // The layout may lack the spinner; in that case only the text label and the buttons are wired.
    if(spinner != null){

      ArrayAdapter<String> myAdap = new ArrayAdapter(context, R.layout.spinner_row_text,gribNames );
      spinner.setAdapter( myAdap );
      spinner.setOnItemSelectedListener(new ModeSpinnerListener(this, tv));

    }

    ImageView nextButton = (ImageView) buttonsView.findViewById(R.id.imagenext);
    nextButton.setOnClickListener(new SpinnerNextClickListener(this));


    ImageView prevButton = (ImageView) buttonsView.findViewById(R.id.imageprev);
    prevButton.setOnClickListener(new SpinnerPrevClickListener(this));


    mapContainer.addView(buttonsView, params);
    buttonsView.setVisibility(View.VISIBLE);

  }


  //-----------------------------------------------------------------------------

  @Override
  public void drawMarker(Canvas canvas, View view) {
  }


  //-----------------------------------------------------------------------------

  @Override
  public void updateReadout() {

    // The adapter is rebuilt only when the label count changes, so labels that change without a
    // change in count are not picked up.
    if ( (gribNames == null) || (gribNames.length != WindDataManager.getTimeLabels().length ) ) {
      gribNames=WindDataManager.getTimeLabels(); 

      if(spinner != null){
        ArrayAdapter<String> myAdap = new ArrayAdapter(getContext(), R.layout.spinner_row_text,gribNames );
        spinner.setAdapter( myAdap );
      } else gribNames=null;
    }
  }

  //-----------------------------------------------------------------------------

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }


  //-----------------------------------------------------------------------------

  @Override
  public void setMode(final int mode) {

  }

  //-----------------------------------------------------------------------------

  @Override
  public void setVisibility(int visibility) {
    // As in the other overlay, the panel is hidden whatever value is passed.
    buttonsView.setVisibility(View.INVISIBLE);
  }

}

//=============================================================================
