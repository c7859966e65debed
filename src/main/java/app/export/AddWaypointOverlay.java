/*
 * Shows a panel of controls over the map for placing a waypoint, and draws a red circle with a
 * small cross at the map's view center as the aim point. The constructor inflates the panel, wires
 * its buttons and its distance and bearing fields, and adds the panel to the parent. setMode picks
 * which controls show and which confirm icon is used. updateReadout then fills the fields from the
 * map center in modes 2 and 3. Typed values go back to the map fragment through
 * moveToTypedCoordinates, and the confirm button moves the current waypoint to the map center,
 * routes to it and closes the panel from the handler it passes to routeToWaypoint.
 */
package app.export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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

import app.track.TrackManager;
import app.track.Waypoint;
import app.track.WaypointManager;

import app.settings.AppSettings;

import app.geo.GeoFormat;

public class AddWaypointOverlay extends AbstractMapOverlay{

  /**
   * Inflated panel holding the two buttons and the four input views; every control below is looked
   * up inside it.
   */
  public View panelView;
  public EditText distanceInput;
  public TextView distanceLabel;
  public EditText bearingInput;
  public TextView bearingLabel;
  /**
   * True when the default input method id starts with the Google keyboard package prefix; it is
   * passed to moveToTypedCoordinates with every typed entry.
   */
  public boolean googleKeyboard;



  /**
   * Placement mode stored by setMode: 2 and 3 show the distance and bearing fields, 1 to 3 show
   * the check icon and 4 shows the delete icon.
   */
  public int _mode;
  public Paint paint = new Paint();
  /**
   * Read from the static SynoVia.mapFragment when the overlay is built, not from the constructor
   * argument; map mode and map center come from this reference, while the listeners call
   * moveToTypedCoordinates and updateButtons on the argument.
   */
  public MapFragmentBase _mapFragment = SynoVia.mapFragment;
  public AddWaypointOverlay(Context context, final MapFragmentBase mapFragment, ViewGroup parent) {
      super(context);
      String currentInputMethodId = Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.DEFAULT_INPUT_METHOD);
      // A null id, when no default input method is set, gives false rather than an exception.
      googleKeyboard = currentInputMethodId != null && currentInputMethodId.startsWith("com.google.android.inputmethod");
      // get a reference to the system layout inflater and inflate the add waypoint panel
      LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      panelView = layoutInflater.inflate(R.layout.add_wpt_buttons, null);
      // The panel stays hidden while its children are wired and is shown only after it has been
      // added to the parent.
      panelView.setVisibility(View.INVISIBLE);

      RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      llp.setMargins(0, 0, 0, 0);
      // The panel wraps its content and sits against the parent's right edge.
      llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

      ImageView addWptButton = panelView.findViewById(R.id.addwptfrommap);
      addWptButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // map modes 1 to 3 all add the current position
          switch (_mapFragment.getMapMode()) {
            case 1:
              WaypointManager.addCurrentPosition();
              break;
            case 2:
              WaypointManager.addCurrentPosition();
              break;
            case 3:
              WaypointManager.addCurrentPosition();
              break;
          }

          // toggle drawing of marker
          SynoVia.forwardToMap(0);
          SynoVia.gotoState = 0;

          // move the new waypoint to the map center
          final Waypoint wpt = WaypointManager.currentWpt;
          // The display reset above runs even when there is no current waypoint; in that case
          // nothing is routed and the panel stays open.
          if (wpt == null) {
            return;
          }

          // The waypoint takes the map center, which is the point the red aim circle marks.
          wpt.setLatitude(_mapFragment.getMapCenterLocation().getLatitude());
          wpt.setLongitude(_mapFragment.getMapCenterLocation().getLongitude());
          Handler handler = new Handler()  // select the waypoint and close the panel after positioning
          {
            @Override
            public void handleMessage(Message message) {
              // Runs only when a message reaches this handler through routeToWaypoint, on the
              // looper of the UI thread that created it during this click, so it may hide the
              // panel and update the buttons.
              WaypointManager.selectWaypoint(WaypointManager.currentIndex);
              AppSettings.setLastWpt(SynoVia.getAppContext(), WaypointManager.currentIndex);
              panelView.setVisibility(View.INVISIBLE);
              mapFragment.updateButtons();
            }
          };

          WaypointManager.routeToWaypoint(WaypointManager.currentWpt, handler);
        }
      });

      // close edit panel and reset display
      ImageView cancelUndoButton = panelView.findViewById(R.id.closewptfrommap);
      cancelUndoButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Cancel does the same display reset as confirm but touches no waypoint, and hides the
          // panel at once.
          SynoVia.gotoState = 0;
          SynoVia.forwardToMap(0);
          panelView.setVisibility(View.INVISIBLE);
          mapFragment.updateButtons();
        }
      });

      distanceInput = panelView.findViewById(R.id.add_wpt_dist);
      // Inputs and labels start hidden; setMode shows them for modes 2 and 3.
      distanceInput.setVisibility(View.INVISIBLE);

      distanceLabel = panelView.findViewById(R.id.add_area_dist_label);
      distanceLabel.setVisibility(View.INVISIBLE);
      //show distance in current unit
      Resources res = SynoVia.getAppContext().getResources();
      String[] entryLabels = res.getStringArray(R.array.entryvalues_list_distformat);
      // distanceUnit must be a valid index into the distance format array; the label is set once
      // here and does not follow later unit changes.
      distanceLabel.setText(entryLabels[MapFragmentBase.distanceUnit]);

      bearingInput = panelView.findViewById(R.id.add_wpt_dir);
      bearingInput.setVisibility(View.INVISIBLE);

      bearingLabel = panelView.findViewById(R.id.add_wpt_dir_label);
      bearingLabel.setVisibility(View.INVISIBLE);

      //listen for changes of input fields
      distanceInput.setOnFocusChangeListener(
       new OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus)
          {
            // Leaving the distance field commits both fields together, so a bearing typed earlier
            // is sent along with the new distance.
            if (!hasFocus) {
              String dist = distanceInput.getText().toString();
              String brg = bearingInput.getText().toString();
              mapFragment.moveToTypedCoordinates(dist, brg, googleKeyboard);
            } else {
              ((TextView) v).setCursorVisible(true);
              EditText dist = (EditText) v;
              dist.setSelection(dist.getText().length());
            }
          }
        }
      );
      distanceInput.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
          {
            // Search, Done or a hardware Enter key-down commits both fields; returning false
            // leaves the event unconsumed, so the default handling of the action still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
              String dist = distanceInput.getText().toString();
              String brg = bearingInput.getText().toString();
              mapFragment.moveToTypedCoordinates(dist, brg, googleKeyboard);
            }
            return false;
          }
        }
      );

      bearingInput.setOnFocusChangeListener(
              new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                  if (!hasFocus) {
                      String dist = distanceInput.getText().toString();
                      String brg = bearingInput.getText().toString();
                      mapFragment.moveToTypedCoordinates(dist, brg, googleKeyboard);
                      // Unlike the distance field, losing focus here also hides the soft keyboard
                      // for the panel's window.
                      InputMethodManager imm = (InputMethodManager)mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                      imm.hideSoftInputFromWindow(panelView.getWindowToken(), 0);
                  } else {
                    ((TextView) v).setCursorVisible(true);
                    EditText dist = (EditText) v;
                    dist.setSelection(dist.getText().length());
                  }
                }
              }
      );
      bearingInput.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
          {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
              String dist = distanceInput.getText().toString();
              String brg = bearingInput.getText().toString();
              mapFragment.moveToTypedCoordinates(dist, brg, googleKeyboard);
            }
            return false;
          }
        }
      );

      // The panel is attached with the right-aligned layout params before it is made visible.
      parent.addView(panelView, llp);
      panelView.setVisibility(View.VISIBLE); // makes button appear
      AppSettings.isShowBearing(SynoVia.getAppContext());
    }

    @Override
    public void updateReadout()
  {
                  // update bearing and distance displays
    switch(_mode) {
      // Mode 2 measures distance and bearing from the current navigation position to the map
      // center.
      case 2:
        if(distanceInput == null  || bearingInput == null)
          break;
        // Distance is divided by 1000 before formatting, so 2500 becomes 2.5.
        distanceInput.setText(GeoFormat.formatDistanceNumber((SynoVia.getNavData().distanceTo(_mapFragment.getMapCenterLocation())/1000.0d), MapFragmentBase.distanceUnit));
        bearingInput.setText(GeoFormat.formatBearingPadded(SynoVia.getNavData().bearingTo(_mapFragment.getMapCenterLocation())));
        break;
      // Mode 3 measures distance from the map center to the current waypoint and bearing from that
      // waypoint to the center, so currentWpt must not be null here.
      case 3:
        if(distanceInput == null  || bearingInput == null)
          break;
        distanceInput.setText(GeoFormat.formatDistanceNumber(TrackManager.distanceFromLocation(_mapFragment.getMapCenterLocation(), WaypointManager.currentWpt.toTrackPoint()) / 1000.0d, MapFragmentBase.distanceUnit));
        bearingInput.setText(GeoFormat.formatBearingPadded(TrackManager.bearingToLocation(WaypointManager.currentWpt.toTrackPoint(), _mapFragment.getMapCenterLocation())));
        break;
      // Other modes leave the fields untouched.
      default:
        break;
    }
  }

  @Override
  public void drawMarker(Canvas canvas, View mapView)
  {
    // The shared paint is set up again on every call, so any change made to it between draws is
    // overwritten.
    paint.setColor(Color.RED);
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2);
    // The circle radius is 35 dp in pixels, truncated to an int; for example, it is 70 px at
    // density 2.0.
    int hsr = (int) (35 * Resources.getSystem().getDisplayMetrics().density);
    // The center comes from the map fragment, not from the mapView argument.
    Point center = _mapFragment.getViewCenter();

    canvas.drawCircle(center.x,center.y,hsr,paint);

    // Cross arms are 4 raw pixels each way and are not scaled by density, so the cross spans 8 px
    // on any screen.
    int arml = 4;
    canvas.drawLine(center.x - arml, center.y,
                    center.x + arml, center.y, paint);

    canvas.drawLine(center.x, center.y - arml,
                    center.x, center.y + arml, paint);
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // Draws the aim marker on this overlay view after the default View drawing.
    drawMarker(canvas, this);
  }

  @Override
  public void setMode(int mode) {
    _mode = mode;
    // modes 2 and 3 place the waypoint by typed distance and bearing
    if (mode == 2 || mode == 3) {
        distanceInput.setVisibility(View.VISIBLE);
        bearingInput.setVisibility(View.VISIBLE);
        distanceLabel.setVisibility(View.VISIBLE);
        bearingLabel.setVisibility(View.VISIBLE);
    } else {
      distanceInput.setVisibility(View.INVISIBLE);
      bearingInput.setVisibility(View.INVISIBLE);
      distanceLabel.setVisibility(View.INVISIBLE);
      bearingLabel.setVisibility(View.INVISIBLE);
    }
    // Modes outside 1 to 4 leave the confirm icon as it was.
    switch (_mode) {
      case 1:
      case 2:
      case 3:
        ((ImageView) panelView.findViewById(R.id.addwptfrommap)).setImageResource(R.drawable.sign_check_purple);
        break;
      case 4:
        ((ImageView) panelView.findViewById(R.id.addwptfrommap)).setImageResource(R.drawable.delete_wpt);
        break;
    }
  }

  /**
   * Any requested visibility hides the panel; the overlay view keeps its own visibility because
   * View.setVisibility is not called.
   */
  @Override
  public void setVisibility(int visibility)
  {
    panelView.setVisibility(View.INVISIBLE);
  }
}
