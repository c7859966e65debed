package app.ui;

import android.view.View;

import app.geo.GeoFormat;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;

/**
 * Steps the heading away from getBearing() by speedKnots degrees. The sign of its difference from
 * bearingDeg picks the direction.
 */
public class HeadingRotateClickListener  implements View.OnClickListener {
public final GotoSailingFragment fragment;

	@Override
	public void onClick(View v) {
		
                double newBearing;
				
				if (GeoFormat.angleDifference(SynoVia.getActiveGpsSource().bearingDeg, SynoVia.getActiveGpsSource().getBearing()) < 0)
				{newBearing = SynoVia.getActiveGpsSource().getBearing() + GotoSailingFragment.speedKnots;}
				else
				{newBearing = SynoVia.getActiveGpsSource().getBearing()-GotoSailingFragment.speedKnots;}

				// Wrap the bearing back into the compass range
				newBearing = (newBearing + 360.0) % 360.0;

				// Dividing by 0.51444 turns m/s into knots, so 5.1444 m/s becomes 10 kn.
				SynoVia.getActiveGpsSource().updateHeadingAndSpeed(SynoVia.getActiveGpsSource().speedMs / 0.51444, newBearing, false);
				// The heading is narrowed to float for storage.
				GPSPrefs.setTrueWindDir(fragment.getActivity(), (float)newBearing);
	}

    public HeadingRotateClickListener(GotoSailingFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
