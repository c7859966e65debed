/*
 * Builds a floating panel for placing a waypoint at the map center, adds it to the given parent
 * view and wires its add and close buttons and its distance and bearing inputs. The shared field
 * mode decides the panel's contents. setMode switches which widgets show. updateReadout fills the
 * inputs with distance and bearing from the boat or the current waypoint, or writes the center
 * position. drawMarker paints a red circle and cross at the view center and, in mode 4, rewrites
 * the position label. onMapTouch invalidates during drags in mode 4, so onDraw calls drawMarker
 * again and the label follows the map.
 */
package app.export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.settings.AppSettings;
import app.track.ChartHolder;
import app.track.LaylineCalculator;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.WaypointManager;

/**
 * Displays a floating panel on the map for adding a waypoint at the map center. Depending on
 * the mode it shows the distance and bearing from the boat or from the current waypoint to the
 * map center, or the position of the map center.
 */
public class WaypointOverlay extends AbstractMapOverlay {


	/**
	 * Taken from SynoVia.mapFragment rather than the map argument; the listeners call the map
	 * argument for button updates and typed coordinates.
	 */
	public MapFragmentBase mapFragment;
	
	public View panel;
	/**
	 * In setMode, 2 and 3 show the distance and bearing inputs and 4 shows the position label; 1
	 * only changes the add button icon.
	 */
	public int mode;

	public TextView distanceLabel;
	public TextView bearingLabel;
	public TextView positionLabel;
	public EditText distanceInput;
	public EditText bearingInput;

	/**
	 * Recomputed on each updateReadout and passed to moveToTypedCoordinates; it stays false until
	 * the first readout.
	 */
	public boolean useGoogleKeyboard;

	/**
	 * Reset to red, anti-aliased, 2 px stroke on every drawMarker call.
	 */
	public Paint circlePaint = new Paint();

	/**
	 * Read once here, so a later change to the preference is not seen by this overlay.
	 */
	public int coordFormat;

	/**
	 * Constructor.
	 * 
	 * @param ctx
	 *            context
	 * @param map
	 *            the map fragment
	 * @param parentView
	 *            the parent view to add this overlay to
	 */
	public WaypointOverlay(Context ctx, MapFragmentBase map, ViewGroup parentView) {
		super(ctx);

		this.coordFormat = GPSPrefs.getLocFormat(SynoVia.getAppContext());
		this.mapFragment = SynoVia.mapFragment;
		
		// setup code
		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a root, so its layout parameters come only from rlp when it is added to
		// the parent.
		panel = li.inflate(R.layout.add_wpt_buttons, null);
		panel.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.setMargins(0, 0, 0, 0);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView add = (ImageView) panel.findViewById(R.id.addwptfrommap);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each of map modes 1, 2 and 3 adds the current position; any other mode adds none
				// before the waypoint is moved.
				if (mapFragment.getMapMode() == 1)
				{
					WaypointManager.addCurrentPosition();
					}
				else if (mapFragment.getMapMode() == 2)
				{
					WaypointManager.addCurrentPosition();
				}
				else if (mapFragment.getMapMode() == 3)
				{
					WaypointManager.addCurrentPosition();
				}
				SynoVia.forwardToMap(0);
					
				// An exception anywhere in this block is printed and swallowed; the panel then
				// stays visible, because only the handler below hides it.
				try {
				// add waypoint at map center and direct sailing to it
				WaypointManager.currentWpt.setLatitude(MapFragmentBase.getMapCenterLocation().getLatitude());
				WaypointManager.currentWpt.setLongitude(MapFragmentBase.getMapCenterLocation().getLongitude());
				
				// In goto state 2 the moved waypoint is also wrapped in a ChartHolder and becomes
				// RouteManager's current state.
				if (SynoVia.gotoState == 2)
				{
					ChartHolder ch = new ChartHolder();
					ch.setPoint(WaypointManager.currentWpt.toTrackPoint());
					RouteManager.currentState = ch;
				}
				
				// The no-argument Handler binds to the looper of the clicking thread, so the
				// selection, saving, hiding and button refresh run there whenever a message
				// reaches it.
				Handler h = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						WaypointManager.selectWaypoint((int)((long)WaypointManager.currentIndex));
						AppSettings.setLastWpt(SynoVia.getAppContext(), WaypointManager.currentIndex);
						panel.setVisibility(View.INVISIBLE);
						LaylineCalculator.updateLaylines();
						map.updateButtons();
					}
				};
				
				WaypointManager.routeToWaypoint(WaypointManager.currentWpt,h);				
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		});

		ImageView close = (ImageView) panel.findViewById(R.id.closewptfrommap);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the weather panel's close button, this leaves SynoVia.gotoState
				// unchanged.
				SynoVia.forwardToMap(0);
				panel.setVisibility(View.INVISIBLE);
				map.updateButtons();
			}
		});
			
		distanceInput = (EditText)panel.findViewById(R.id.add_wpt_dist);
		// Inputs and labels start invisible and keep their space; setMode decides when they
		// appear.
		distanceInput.setVisibility(View.INVISIBLE);
		distanceLabel = (TextView)panel.findViewById(R.id.add_area_dist_label);
		distanceLabel.setVisibility(View.INVISIBLE);
		// The unit label is picked from the distance-format string array by
		// MapFragmentBase.distanceUnit, which must be a valid index into that array.
		distanceLabel.setText(SynoVia
				.getAppContext()
				.getResources()
				.getStringArray(R.array.entryvalues_list_distformat)[MapFragmentBase.distanceUnit]);
		bearingInput = (EditText)panel.findViewById(R.id.add_wpt_dir);
		bearingInput.setVisibility(View.INVISIBLE);
		bearingLabel = (TextView)panel.findViewById(R.id.add_wpt_dir_label);
		bearingLabel.setVisibility(View.INVISIBLE);
		positionLabel = (TextView)panel.findViewById(R.id.add_wpt_pos_label);
		// GONE, so the label takes no room until setMode(4) shows it.
		positionLabel.setVisibility(View.GONE);

		distanceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field sends both texts to moveToTypedCoordinates; gaining focus
				// shows the cursor at the end of the text.
				if (!hasFocus) {
					String dist = distanceInput.getText().toString();
					String dir = bearingInput.getText().toString();
					map.moveToTypedCoordinates(dist, dir, useGoogleKeyboard);
				} else {
					((EditText)v).setCursorVisible(true);
					((EditText)v).setSelection(((EditText)v).getText().length());
				}
			}
		});

		distanceInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search, Done or an Enter key-down move the map to the typed values; returning
				// false leaves the action unconsumed, so the editor's default handling still runs.
				if (actionId ==  EditorInfo.IME_ACTION_SEARCH ||
					actionId ==  EditorInfo.IME_ACTION_DONE || 
					(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String dist = distanceInput.getText().toString();
					String dir = bearingInput.getText().toString();
					map.moveToTypedCoordinates(dist, dir, useGoogleKeyboard);
				}
				return false;
			}
		});
		
		bearingInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the bearing field also hides the soft keyboard, which the distance
				// field's focus loss does not.
				if (!hasFocus) {
					String dist = distanceInput.getText().toString();
					String dir = bearingInput.getText().toString();
					map.moveToTypedCoordinates(dist, dir, useGoogleKeyboard);
					InputMethodManager imm = (InputMethodManager) map.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(panel.getWindowToken(), 0);
				} else {
					((EditText)v).setCursorVisible(true);
					((EditText)v).setSelection(((EditText)v).getText().length());
				}
			}
		});
		bearingInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId ==  EditorInfo.IME_ACTION_SEARCH ||
					actionId ==  EditorInfo.IME_ACTION_DONE || 
					(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String dist = distanceInput.getText().toString();
					String dir = bearingInput.getText().toString();
					map.moveToTypedCoordinates(dist, dir, useGoogleKeyboard);
				}
				return false;
			}
		});
		
		// The panel is attached right-aligned with no margins and made visible, even though it was
		// inflated invisible.
		parentView.addView(panel, rlp);
		panel.setVisibility(View.VISIBLE);
	}


	@Override
	public void updateReadout() {
		// Returns without change until both inputs exist.
		if (distanceInput == null || bearingInput == null) return;
		
		String settingsInputMethod = android.provider.Settings.Secure.getString(
				mapFragment.getActivity().getContentResolver(),
		        android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
		// The default input method id is read from secure settings; a prefix match on the Google
		// keyboard package sets the flag.
		useGoogleKeyboard = settingsInputMethod != null && settingsInputMethod.startsWith("com.google.android.inputmethod");
		
		if (mode == 2) {
			// distance and bearing from the boat
			distanceInput.setText(GeoFormat.formatDistanceNumber((SynoVia.getNavData().distanceTo(mapFragment.getMapCenterLocation())/1000.0), MapFragmentBase.distanceUnit));
			bearingInput.setText(GeoFormat.formatBearingPadded(SynoVia.getNavData().bearingTo(mapFragment.getMapCenterLocation())));
		} else if (mode == 3) {
			// distance and bearing from the current waypoint
			distanceInput.setText(GeoFormat.formatDistanceNumber((TrackManager.distanceToLocation(WaypointManager.currentWpt.toTrackPoint(), mapFragment.getMapCenterLocation())/1000), MapFragmentBase.distanceUnit));
			bearingInput.setText(GeoFormat.formatBearingPadded(TrackManager.bearingToLocation(WaypointManager.currentWpt.toTrackPoint(), mapFragment.getMapCenterLocation())));
		} else if (mode == 4) {
			// position of the map center
			String[] position = GeoFormat.formatPosition(mapFragment.getMapCenterLocation(), coordFormat);
			// For formats below 3, the last character of each string is taken as its direction
			// letter and the last two characters are cut from the number. An empty longitude
			// string yields empty text and a blank direction. The two are joined on separate
			// lines.
			if (coordFormat < 3) {
				char latDir = position[0].charAt(position[0].length() - 1);
				char lonDir = 0;
				if (position[1].length() == 0) {
					lonDir = ' ';
				}
				else {
					lonDir = position[1].charAt(position[1].length() - 1);
				}
				String latStr = position[0].substring(0, position[0].length() - 2);
				String lonStr = position[1].length() == 0 ?
								""
								: position[1].substring(0, position[1].length() - 2);
				positionLabel.setText(latStr + " " + latDir + "\n" + lonStr + " " + lonDir);
			} else if (coordFormat == 3) {
				positionLabel.setText(position[0] + "\n" + position[1]);
			} else if (coordFormat == 5) {
				positionLabel.setText(position[0]);
			}
		}
	}

	@Override
	public void setMode(int newMode) {
		mode = newMode;
		// Modes other than 2 and 3 hide the distance and bearing widgets but keep their space;
		// mode 4 then removes them from layout entirely.
		if (mode == 2 || mode == 3) {
			distanceInput.setVisibility(View.VISIBLE);
			bearingInput.setVisibility(View.VISIBLE);
			distanceLabel.setVisibility(View.VISIBLE);
			bearingLabel .setVisibility(View.VISIBLE);
		} else {
			distanceInput.setVisibility(View.INVISIBLE);
			bearingInput.setVisibility(View.INVISIBLE);
			distanceLabel.setVisibility(View.INVISIBLE);
			bearingLabel .setVisibility(View.INVISIBLE);
		}
		// Mode 4 shows the position label and the add-waypoint icon; modes 1 to 3 show the
		// move-boat icon; other modes keep the current icon.
		if (mode == 4) {
			ImageView img = (ImageView)panel.findViewById(R.id.addwptfrommap);
			img.setImageResource(R.drawable.ic_map_addwpt_20);
			positionLabel.setVisibility(View.VISIBLE);
			distanceInput.setVisibility(View.GONE);
			distanceLabel.setVisibility(View.GONE);
			bearingInput.setVisibility(View.GONE);
			bearingLabel .setVisibility(View.GONE);
		} else if (mode == 2 || mode == 3 || mode == 1) {
			ImageView img = (ImageView)panel.findViewById(R.id.addwptfrommap);
			img.setImageResource(R.drawable.ic_map_moveboat_20);
		}
	}

	@Override
	public void drawMarker(Canvas canvas, View mapView) {
		circlePaint.setColor(Color.RED);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Style.STROKE);
		circlePaint.setStrokeWidth(2);

		Resources rs = Resources.getSystem();
		// The circle radius is 35 dp scaled by the system display density; at density 2.0 it is 70
		// px.
		int pixels = (int) (rs.getDisplayMetrics().density * 35f);

		Point center = mapFragment.getViewCenter();
		canvas.drawCircle(center.x, center.y, pixels, circlePaint);
		// The cross arms reach 4 px on each side of the center, unscaled.
		canvas.drawLine(center.x - 4, center.y, center.x + 4, center.y, circlePaint);
		canvas.drawLine(center.x, center.y - 4, center.x, center.y + 4, circlePaint);
		
		if (mode == 4) {
			// get position from screen center
			int dx = mapFragment.getProjection().getWidth() / 2;
			int dy = mapFragment.getProjection().getHeight() / 2;
			GeoPoint p = mapFragment.getProjection().fromPixels(dx, dy);

			// correct longitude if it is > 180
			if (p.longitudeE6 > 180e6) {
				p.latitudeE6 = p.latitudeE6;
				p.longitudeE6 = p.longitudeE6 - 360000000;
			}

			// Create a fake location object so that we can use the GeoFormat methods
			Location loc = new Location("new");
			loc.setLatitude(p.getLatitude());
			loc.setLongitude(p.getLongitude());

			// Format the coordinates according to user settings and show them
			String[] position = GeoFormat.formatPosition(loc, coordFormat);
			// Same splitting as in updateReadout, except that here format 4 also writes a single
			// line.
			if (coordFormat < 3) {
				char latDir = position[0].charAt(position[0].length() - 1);
				char lonDir = 0;
				if (position[1].length() == 0) {
					lonDir = ' ';
				}
				else {
					lonDir = position[1].charAt(position[1].length() - 1);
				}
				String latStr = position[0].substring(0, position[0].length() - 2);
				String lonStr = position[1].length() == 0 ?
								""
								: position[1].substring(0, position[1].length() - 2);
				positionLabel.setText(latStr + " " + latDir + "\n" + lonStr + " " + lonDir);
			} else if (coordFormat == 3) {
				positionLabel.setText(position[0] + "\n" + position[1]);
			} else if (coordFormat == 4) {
				positionLabel.setText(position[0]);
			} else if (coordFormat == 5) {
				positionLabel.setText(position[0]);
			}
		}
	}
	
	/**
	 * Redraws the overlay while the map is dragged in the map position mode.
	 * 
	 * @param event
	 *            MotionEvent with the touch event
	 * @param mv
	 *            the map view
	 * @return always false, so the touch propagates through to the next layers
	 */
	@Override
	public boolean onMapTouch(MotionEvent event, View mv) {
		// Only drags in position mode redraw, which refreshes the center readout; returning false
		// lets the map still receive the touch.
		if (event.getAction() == MotionEvent.ACTION_MOVE
				&& mode == 4) {
	    	invalidate();
		}
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The marker is drawn after the base drawing, so it lies on top.
		drawMarker(canvas, this);
	}


	@Override
	public void setVisibility(int visibility) {
		//for the pop-up add wpt window, we ignore the signals for visibility change
		// and loop the panel to this always invisible state  
		panel.setVisibility(View.INVISIBLE);
	}

}
