package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.geo.GeoFormat;
import app.settings.AppSettings;
import app.track.ExtendedLocation;
import app.track.TrackManager;
import app.track.WaypointManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.views.CompassView;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

/**
 * Info screen with a large compass (course over ground, or the magnetic heading when the compass
 * is used), the arrow to the current waypoint, and course, speed and position below it. Views are
 * static so that SynoVia's static updateDisplay reaches the shown instance.
 */
public class CompassFragment extends Fragment {
	public static Activity activity;
	public static CompassView compassView;
	public static TextView courseView;
	public static TextView speedView;
	public static TextView positionView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		View view = inflater.inflate(R.layout.compass_fragment, container, false);
		compassView = (CompassView) view.findViewById(R.id.compass);
		courseView = (TextView) view.findViewById(R.id.textDir);
		speedView = (TextView) view.findViewById(R.id.textSpeed);
		positionView = (TextView) view.findViewById(R.id.textView1);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		compassView.setKeepScreenOn(AppSettings.isKeepLight(SynoVia.getAppContext()));
		updateDisplay();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		compassView = null;
	}

	/** Safe from any thread: the views are set on the UI thread, once they exist. */
	public static void updateDisplay() {
		if (compassView == null || activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (compassView == null)
					return;
				ExtendedLocation loc = SynoVia.getNavData();
				compassView.setLocation(loc);
				compassView.setCompassUse(GPSPrefs.isCompassUse(SynoVia.getAppContext()));
				compassView.setMagNorth((float) SynoVia.getActiveGpsSource().magneticHeading);
				if (WaypointManager.currentWpt != null) {
					compassView.setBearing((float) TrackManager.bearingFromLocation(loc, WaypointManager.currentWpt.toTrackPoint()));
					compassView.setWaypointMode(1);
				} else {
					compassView.setWaypointMode(0);
				}
				compassView.invalidate();
				courseView.setText(GeoFormat.formatBearing(loc.getBearing()));
				speedView.setText(GeoFormat.formatSpeedWithUnit(loc.getSpeed(), GPSPrefs.getSpeedFormat(SynoVia.getAppContext())));
				String[] pos = GeoFormat.formatPosition(loc, GPSPrefs.getLocFormat(SynoVia.getAppContext()));
				positionView.setText(pos[0] + "\n" + pos[1]);
			}
		});
	}
}
