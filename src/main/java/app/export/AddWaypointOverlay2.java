/*
 * Draws a red circle and crosshair at the map view centre and, when enabled, a line with an
 * arrowhead between that centre and the screen position of the current navigation fix. It also
 * adds a button panel to the map container with add and close buttons and distance and bearing
 * input fields. The constructor builds the paints, the arrow shape and the panel, and wires the
 * listeners so that leaving or confirming either field passes both field texts to the fragment's
 * moveToTypedCoordinates. Each onDraw goes through drawMarker, which calls updateReadout while
 * enabled. In modes 2 and 3, updateReadout refills any unfocused field with the distance and
 * bearing from the own position or the current waypoint to the map centre.
 */
package app.export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import java.text.DecimalFormatSymbols;

import app.dock.PaintStrokeUtils;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.settings.AppSettings;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.Waypoint;
import app.track.WaypointManager;

//-----------------------------------------------------------------------------

public class AddWaypointOverlay2 extends AbstractMapOverlay {


  /**
   * Stroke-only paint, so drawCircle gives a ring rather than a filled disc.
   */
  public Paint centerPaint;      // circle and crosshair at the center
  public Paint arrowPaint;       // line and arrow to the own position
  /**
   * Screen position of the navigation fix, written on each draw by the projection call; null until
   * the first enabled draw.
   */
  public Point lastPoint = null;
  public Path	arrowPath;
  public boolean enabled;
  public boolean useGoogleKeyboard;
  public MapFragmentBase mapFragment;

  public View buttonsView;
  public EditText distanceField;
  public EditText bearingField;
  public TextView distanceLabel;
  public TextView bearingLabel;

  public EditText focusField;


  /**
   * Set by setMode; values 2 and 3 select which origin updateReadout measures from.
   */
  public int mode;


  //-----------------------------------------------------------------------------

  public AddWaypointOverlay2(Context context, final MapFragmentBase fragment, ViewGroup mapContainer) {
    super(context);


    centerPaint = new Paint();
    centerPaint.setColor(Color.RED);
    centerPaint.setAntiAlias(true);
    centerPaint.setStyle(Style.STROKE);

    // Colour, anti-aliasing, style and width are all set explicitly after the copy, so this paint
    // does not depend on what the helper carries over from centerPaint.
    arrowPaint = PaintStrokeUtils.withStrokeWidth(centerPaint, 2);
    arrowPaint.setColor(Color.RED);
    arrowPaint.setAntiAlias(true);
    arrowPaint.setStyle(Style.FILL_AND_STROKE);
    arrowPaint.setStrokeWidth(2);

    //----- Arrow Path -----
    arrowPath = new Path();
    // Triangle with its tip at (0,16) and base from (-8,-8) to (8,-8), pointing along +y around
    // the origin, so drawMarker can offset and rotate a copy of it.
    arrowPath.moveTo(0, 16);
    arrowPath.lineTo(-8, -8);
    arrowPath.lineTo(8, -8);
    arrowPath.close();
    
    mapFragment = SynoVia.mapFragment;

    // String.valueOf turns a missing setting into the text "null", so startsWith cannot throw; the
    // flag decides which decimal separator the distance field uses.
    useGoogleKeyboard = String.valueOf(android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD)).startsWith("com.google.android.inputmethod");


    LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent; its layout params are applied when it is added to mapContainer
    // near the end of the constructor.
    buttonsView = factory.inflate(R.layout.add_wpt_buttons, null);

    buttonsView.setVisibility(View.INVISIBLE);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, 0);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    ImageView addButton = 	(ImageView) buttonsView.findViewById(R.id.addwptfrommap);
    addButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {

        // Only map modes 1 to 3 add the current position; in any other mode this step is skipped,
        // but the rest of the handler still runs.
        if (mapFragment.getMapMode() == 1) WaypointManager.addCurrentPosition();  // Position übernehmen
        else if (mapFragment.getMapMode() == 2) WaypointManager.addCurrentPosition();
        else if (mapFragment.getMapMode() == 3) WaypointManager.addCurrentPosition();
        SynoVia.forwardToMap(0);
        SynoVia.gotoState=0;


        // A waypoint is created only when none is current; either way it is moved to the map
        // centre, so the centre is what gets routed to.
        if (WaypointManager.currentWpt == null) {
          WaypointManager.currentWpt =new Waypoint();
        }
        WaypointManager.currentWpt.setLatitude(mapFragment.getMapCenterLocation().getLatitude());
        WaypointManager.currentWpt.setLongitude(mapFragment.getMapCenterLocation().getLongitude());

        // The selection, the saved last-waypoint index, hiding the panel and refreshing the
        // fragment's buttons all wait until a message reaches this handler, which is handed to
        // routeToWaypoint.
        Handler myHandler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
            // The double cast narrows the index to the int that selectWaypoint takes.
            WaypointManager.selectWaypoint((int) (long) WaypointManager.currentIndex);    // an der richtigen Position stehen
            AppSettings.setLastWpt(SynoVia.getAppContext(), WaypointManager.currentIndex);

            AddWaypointOverlay2.this.buttonsView.setVisibility(View.INVISIBLE);
            fragment.updateButtons();
          }
        };
        WaypointManager.routeToWaypoint(WaypointManager.currentWpt, myHandler);

      }});



    ImageView close = 	(ImageView) buttonsView.findViewById(R.id.closewptfrommap);
    close.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        InputMethodManager imm = (InputMethodManager)mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View vv = mapFragment.getActivity().getCurrentFocus();
        // getCurrentFocus returns null when nothing has focus; a fresh unattached view keeps vv
        // non-null, and its window token is null.
        if (vv == null) vv = new View((Context) AddWaypointOverlay2.this.mapFragment.getActivity());


        imm.hideSoftInputFromWindow(vv.getWindowToken(), 0);

        SynoVia.gotoState = 0;
        SynoVia.forwardToMap(0);
        AddWaypointOverlay2.this.buttonsView.setVisibility(View.INVISIBLE);

        fragment.updateButtons();
      }});


    focusField= (EditText) buttonsView.findViewById(R.id.add_wpt_fucus);
    distanceField=(EditText) buttonsView.findViewById(R.id.add_wpt_dist);
    distanceField.setVisibility(View.INVISIBLE);
    distanceField=(EditText) buttonsView.findViewById(R.id.add_wpt_dist);

    // With the Google keyboard the field accepts digits plus the locale's decimal separator (for
    // example "12,5" where the separator is a comma); otherwise it accepts only digits and '.',
    // which matches updateReadout replacing ',' with '.'.
    if (useGoogleKeyboard) {
      char c;
      c = DecimalFormatSymbols.getInstance().getDecimalSeparator();
      distanceField.setKeyListener(DigitsKeyListener.getInstance("0123456789"+c)); 
    } else {
      distanceField.setKeyListener(DigitsKeyListener.getInstance("0123456789.")); 
    }


    distanceLabel = (TextView) buttonsView.findViewById(R.id.add_area_dist_label);
    distanceLabel.setVisibility(View.INVISIBLE);
    String labels[] = SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat);          


    // The unit label is picked by indexing the string array with distanceUnit, so that value must
    // lie within the array's bounds.
    distanceLabel.setText(labels[MapFragmentBase.distanceUnit]);


    bearingField=(EditText) buttonsView.findViewById(R.id.add_wpt_dir);
    bearingField.setVisibility(View.INVISIBLE);
    bearingLabel=(TextView) buttonsView.findViewById(R.id.add_wpt_dir_label);
    bearingLabel.setVisibility(View.INVISIBLE);


    // Losing focus applies both current field texts at once, so a change in either field moves the
    // map; gaining focus only shows the cursor.
    distanceField.setOnFocusChangeListener(new View.OnFocusChangeListener()    {      
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          String distance = distanceField.getText().toString();
          String direction = bearingField.getText().toString();
          fragment.moveToTypedCoordinates(distance, direction, useGoogleKeyboard);
        } else {
          TextView textField = (TextView)v;
          textField.setCursorVisible(true);
        }
      }
    });
    // Triggered by Search, Done or a hardware Enter key-down; the values are applied and focus is
    // handed to the hidden field, whose listener hides the keyboard.
    distanceField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
            actionId == EditorInfo.IME_ACTION_DONE ||
            (event != null &&
            event.getAction() == KeyEvent.ACTION_DOWN &&
            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
        {
          String distance = distanceField.getText().toString();
          String direction = bearingField.getText().toString();
          fragment.moveToTypedCoordinates(distance, direction, useGoogleKeyboard);
          v.clearFocus();
          // hand the focus to the hidden field
          focusField.requestFocus();


        }
        // Always returns true, so every editor action on this field is consumed, including ones
        // the condition does not handle.
        return true;
      }
    });


    bearingField.setOnFocusChangeListener(new View.OnFocusChangeListener()    {      
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          fragment.moveToTypedCoordinates(distanceField.getText().toString(), bearingField.getText().toString(), useGoogleKeyboard);
        } else {
          EditText textField = (EditText)v;
          textField.setCursorVisible(true);
        }
      }
    });
    bearingField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
            actionId == EditorInfo.IME_ACTION_DONE ||
            (event != null &&
            event.getAction() == KeyEvent.ACTION_DOWN &&
            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
        {
          fragment.moveToTypedCoordinates(distanceField.getText().toString(), bearingField.getText().toString(), useGoogleKeyboard);
          v.clearFocus();
          // hand the focus to the hidden field
          focusField.requestFocus();
        }
        return true;
      }
    });

    // Hides the soft keyboard on any focus change of the hidden field, gaining or losing.
    focusField.setOnFocusChangeListener(new View.OnFocusChangeListener()    {      
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(buttonsView.getWindowToken(), 0);
      }
    });


    mapContainer.addView(buttonsView, params);
    buttonsView.setVisibility(View.VISIBLE);
    // Read once here from the settings; drawMarker draws the line and arrow, and refreshes the
    // fields, only while this is true.
    enabled = AppSettings.isShowBearing(SynoVia.getAppContext());






  }


  //-----------------------------------------------------------------------------

  @Override
  public void drawMarker(Canvas canvas, View view) {
    // A 35 dp ring radius converted to pixels with the system density; at density 2.0 that is 70
    // px.
    final int RADIUS = (int) (35 * Resources.getSystem().getDisplayMetrics().density);
    Point center =  mapFragment.getViewCenter();

    if (enabled) {


      // Projects the navigation fix into view pixels. A null result makes drawMarker return before
      // drawing anything, so the centre ring and crosshair are skipped for that frame as well.
      lastPoint = mapFragment.getProjection().toPixels(new GeoPoint(SynoVia.getNavData()), mapFragment.getZoomScale(), mapFragment.getScreenCoords(), lastPoint);

      if (lastPoint == null) return;

      // Draw Line to Point
      canvas.drawLine(center.x, center.y, lastPoint.x, lastPoint.y, arrowPaint);

      // Draw Arrow
      // calculate Angle
      double alpha = Math.atan2(center.y - lastPoint.y, center.x - lastPoint.x);
      // atan2 gives the angle of the vector from the fix to the centre, and 90 is subtracted
      // because the arrow shape points along +y. With the centre at (100,100) and the fix at
      // (100,200), the angle is -90 and alpha is -180, so the tip turns to point up, toward the
      // centre.
      alpha = Math.toDegrees(alpha) - 90.0;

      // Bring Arrow to the middle between the two points
      Point helpPoint = new Point((center.x + lastPoint.x) / 2, (center.y + lastPoint.y) / 2);
      // The arrow sits a quarter of the way from the centre toward the fix; in the example above
      // helpPoint is (100,150) and arrowPoint is (100,125).
      Point arrowPoint = new Point((center.x + helpPoint.x) / 2, (center.y + helpPoint.y) / 2);

      // draw arrow
      Path apath = new Path(arrowPath);
      apath.offset(arrowPoint.x, arrowPoint.y);
      canvas.save();
      canvas.rotate((float) alpha, arrowPoint.x, arrowPoint.y);
      canvas.drawPath(apath, arrowPaint);
      canvas.restore();
      // The fields are refreshed from drawing only while the overlay is enabled.
      updateReadout();

    } 

    // Draw round crosshair at MapCenter
    canvas.drawCircle(center.x, center.y, RADIUS, centerPaint);

    // Draw unrounded crosshair
    canvas.drawLine(center.x-4, center.y, center.x+4, center.y, centerPaint);
    // Crosshair arms reach 4 px from the centre in each direction.
    canvas.drawLine(center.x, center.y-4, center.x, center.y+4, centerPaint);
  }


  //-----------------------------------------------------------------------------

  @Override
  public void updateReadout() {

    // Returns early until both fields exist.
    if ( (distanceField==null) || (bearingField==null)) return;

    // Re-read on every call, so a change of default keyboard is picked up without rebuilding the
    // overlay.
    useGoogleKeyboard = String.valueOf(android.provider.Settings.Secure.getString(mapFragment.getActivity().getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD)).startsWith("com.google.android.inputmethod");


    if (mode == 2) {
      // A focused field is not refreshed, so the user's typing is not overwritten on each redraw.
      if (!distanceField.hasFocus()) {
        Location position = SynoVia.getNavData();

        // Location.distanceTo gives metres, and dividing by 1000 passes kilometres to the
        // formatter, for example 1852 m becomes 1.852.
        double dist = position.distanceTo(mapFragment.getMapCenterLocation());
        String distanceText = GeoFormat.formatDistanceNumber(dist/1000, MapFragmentBase.distanceUnit);

        // Matches the '.'-only key listener set in the constructor for other keyboards.
        if (!useGoogleKeyboard) distanceText = distanceText.replace(",", ".");

        distanceField.setText(distanceText);
      }
      if (!bearingField.hasFocus())
      {
        Location position = SynoVia.getNavData();

        double bearing = position.bearingTo(mapFragment.getMapCenterLocation());
        String bearingText = GeoFormat.formatBearingPadded(bearing);
        bearingField.setText(bearingText);
      }
    }

    if (mode == 3) {

      if (!distanceField.hasFocus()) {
        // Mode 3 measures from the current waypoint, so currentWpt must be set before this mode is
        // chosen.
        TrackPoint waypoint = WaypointManager.currentWpt.toTrackPoint();

        double dist = TrackManager.distanceToLocation(waypoint, mapFragment.getMapCenterLocation());
        String distanceText = GeoFormat.formatDistanceNumber(dist/1000, MapFragmentBase.distanceUnit);

        if (!useGoogleKeyboard) distanceText = distanceText.replace(",", ".");
        distanceField.setText(distanceText);
      }

      if (!bearingField.hasFocus())
      {
        TrackPoint waypoint = WaypointManager.currentWpt.toTrackPoint();
        double bearing = TrackManager.bearingToLocation(waypoint, mapFragment.getMapCenterLocation());
        String bearingText = GeoFormat.formatBearingPadded(bearing);
        bearingField.setText(bearingText);
      }
    }

  }

  //-----------------------------------------------------------------------------

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Passes this overlay as the view argument.
    drawMarker(canvas, this);



  }


  //-----------------------------------------------------------------------------

  @Override
  public void setMode(final int mode) {

    this.mode=mode;
    // Only modes 2 and 3 show the input fields and labels; every other mode hides them.
    if ((mode == 3) || (mode == 2)) {
      distanceField.setVisibility(View.VISIBLE);
      bearingField.setVisibility(View.VISIBLE);
      distanceLabel.setVisibility(View.VISIBLE);
      bearingLabel.setVisibility(View.VISIBLE);
    } else {
      distanceField.setVisibility(View.INVISIBLE);
      bearingField.setVisibility(View.INVISIBLE);
      distanceLabel.setVisibility(View.INVISIBLE);
      bearingLabel.setVisibility(View.INVISIBLE);
    }

    // Mode 4 shows the route icon and modes 1 to 3 show the copy icon; any other mode leaves the
    // icon unchanged.
    if (mode==4) {
      ImageView addButton=(ImageView) buttonsView.findViewById(R.id.addwptfrommap);
      addButton.setImageResource(R.drawable.c_addroute);
    }

    if (mode==1) {
      ImageView addButton=(ImageView) buttonsView.findViewById(R.id.addwptfrommap);
      addButton.setImageResource(R.drawable.c_copywp);
    }

    if (mode==2) {
      ImageView addButton=(ImageView) buttonsView.findViewById(R.id.addwptfrommap);
      addButton.setImageResource(R.drawable.c_copywp);
    }

    if (mode==3) {
      ImageView addButton=(ImageView) buttonsView.findViewById(R.id.addwptfrommap);
      addButton.setImageResource(R.drawable.c_copywp);
    }

  }

  //-----------------------------------------------------------------------------

  @Override
  public void setVisibility(int visibility) {
    // The argument is not used; the button panel is hidden for any value passed.
    buttonsView.setVisibility(View.INVISIBLE);
  }

  //-----------------------------------------------------------------------------

}

//=============================================================================
