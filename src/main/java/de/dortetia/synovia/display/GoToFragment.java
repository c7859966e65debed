/*
 * Shows the goto readout for WaypointManager's current waypoint: name, distance, bearing, XTE and
 * VMC, with a compass or a CDI. onCreateView stores the views in static fields, so the static
 * methods updateDisplay, refresh, loadUnits and updateUnits work on whichever instance is shown.
 * onDestroyView clears nameView, and updateDisplay checks it before touching any view. loadUnits
 * fills the distance and speed formats that updateDisplay then uses.
 */
package de.dortetia.synovia.display;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.geo.GeoFormat;
import app.settings.AppSettings;
import app.track.TrackManager;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.GestureTouchListener4;
import app.ui.OpenListsListener;
import app.ui.ToggleStateListener;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.views.CDIView;
import de.dortetia.synovia.display.views.CompassGotoView;
import de.dortetia.synovia.display.views.GoToLabelView;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

/**
 * Info screen of the goto mode: name of the current waypoint, distance, bearing, cross track
 * error and VMC, with a compass or a CDI that a vertical swipe switches. A tap on the name picks
 * another waypoint, the icon starts and stops the goto. Views are static so that SynoVia's static
 * calls reach the shown instance.
 */
public class GoToFragment extends Fragment {
	public static Activity activity;
	public static ImageView iconView;
	public static TextView nameView;
	public static GoToLabelView distanceView;
	public static GoToLabelView bearingView;
	public static GoToLabelView xteView;
	public static GoToLabelView vmcView;
	public static CompassGotoView compassView;
	public static CDIView cdiView;
	public static int distanceFormat;
	public static int speedFormat;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept static so that updateDisplay can post its work to this activity's UI thread whoever
		// calls it.
		activity = getActivity();
		View view = inflater.inflate(R.layout.goto_fragment, container, false);
		nameView = (TextView) view.findViewById(R.id.goto_name);
		nameView.setOnClickListener(new OpenListsListener(this));
		distanceView = (GoToLabelView) view.findViewById(R.id.goto_distance);
		bearingView = (GoToLabelView) view.findViewById(R.id.goto_heading);
		xteView = (GoToLabelView) view.findViewById(R.id.goto_xte);
		vmcView = (GoToLabelView) view.findViewById(R.id.goto_vmg);
		distanceView.setLabelText(R.string.wpt_distance_label);
		bearingView.setLabelText("BRG");
		bearingView.setUnitText("°");
		xteView.setLabelText("XTE");
		vmcView.setLabelText("VMC");
		compassView = (CompassGotoView) view.findViewById(R.id.wpt_compass);
		compassView.setLocation(SynoVia.getNavData());
		cdiView = (CDIView) view.findViewById(R.id.wpt_cdi);
		cdiView.setLocation(SynoVia.getNavData());
		cdiView.setVisibility(View.GONE);
		iconView = (ImageView) view.findViewById(R.id.btn_startgoto);
		// Only gotoState 2 picks the marker icon; updateDisplay uses the same test to choose
		// waypoint mode 2.
		iconView.setImageResource(SynoVia.gotoState == 2 ? R.drawable.marker30x30_16_h : R.drawable.compass64x64);
		iconView.setOnClickListener(new ToggleStateListener(this));
		GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// GestureDetector only goes on to report flings when onDown returns true.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// A mostly vertical fling switches between compass and CDI.
				if (e1 == null || Math.abs(e1.getY() - e2.getY()) < 60 || Math.abs(vy) < Math.abs(vx))
					return false;
				// The CDI starts hidden, so the first fling that passes the test shows the CDI and
				// hides the compass. For example, vy=800, vx=200 and 100 px of vertical travel
				// switches the views; 40 px of travel does not.
				boolean compass = compassView.getVisibility() == View.VISIBLE;
				compassView.setVisibility(compass ? View.GONE : View.VISIBLE);
				cdiView.setVisibility(compass ? View.VISIBLE : View.GONE);
				return true;
			}
		});
		view.findViewById(R.id.gestures).setOnTouchListener(new GestureTouchListener4(this, detector));
		// Fills the formats before onResume calls updateDisplay for the first time; compassView
		// exists by now, so the compass setting is applied as well.
		loadUnits();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		nameView.setKeepScreenOn(AppSettings.isKeepLight(SynoVia.getAppContext()));
		updateDisplay();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		nameView = null;
	}

	public static void loadUnits() {
		distanceFormat = GPSPrefs.getDistFormat(SynoVia.getAppContext());
		speedFormat = GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
		// loadUnits can run through updateUnits before any view exists; the formats are still
		// read, but the compass setting waits for a view.
		if (compassView != null)
			compassView.setCompassUse(GPSPrefs.isCompassUse(SynoVia.getAppContext()));
	}

	/** The units or the north reference changed. */
	public static void updateUnits() {
		loadUnits();
		updateDisplay();
	}

	/** The magnetic heading changed: the compass turns with it. */
	public static void refresh() {
		if (compassView == null)
			return;
		// refresh does not post to the UI thread, so postInvalidate is what lets the redraw be
		// requested from any thread.
		compassView.setMagNorth((float) SynoVia.getActiveGpsSource().magneticHeading);
		compassView.postInvalidate();
	}

	/** Safe from any thread: the views are set on the UI thread, once they exist. */
	public static void updateDisplay() {
		// With no view or activity yet there is nothing to show; the next onResume fills the
		// screen.
		if (nameView == null || activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again because the view can be destroyed between posting this Runnable
				// and running it.
				if (nameView == null)
					return;
				Waypoint wpt = WaypointManager.currentWpt;
				// Mode 0 tells the compass and the CDI to draw no waypoint, and every figure shows
				// "-".
				if (wpt == null) {
					nameView.setText(R.string.none);
					distanceView.setText("-");
					bearingView.setText("-");
					xteView.setText("-");
					vmcView.setText("-");
					compassView.setWaypointMode(0);
					cdiView.setWaypointMode(0);
					return;
				}
				nameView.setText(wpt.name);
				// The distance is divided by 1000 before formatting, so 2500 becomes 2.5; the
				// map's waypoint dialog scales it the same way.
				double distance = TrackManager.distanceFromLocation(SynoVia.getNavData(), wpt.toTrackPoint()) / 1000;
				float bearing = (float) TrackManager.bearingFromLocation(SynoVia.getNavData(), wpt.toTrackPoint());
				distanceView.setText(GeoFormat.formatDistanceWithUnit(distance, distanceFormat));
				bearingView.setText(GeoFormat.formatBearing(bearing));
				// XTE and VMC (m/s) as the big numbers show them.
				xteView.setText(GeoFormat.formatDistanceWithUnit(WaypointManager.distanceToWaypoint(), distanceFormat));
				vmcView.setText(GeoFormat.formatSpeedWithUnit(WaypointManager.currentSpeed(), speedFormat));
				// gotoState 2 gives mode 2, and every other state gives mode 1.
				int mode = SynoVia.gotoState == 2 ? 2 : 1;
				compassView.setBearing(bearing);
				compassView.setWaypointMode(mode);
				// This runs on the UI thread, so plain invalidate is enough here.
				compassView.invalidate();
				cdiView.setBearing(bearing);
				cdiView.setWaypointMode(mode);
				cdiView.invalidate();
			}
		});
	}
}
