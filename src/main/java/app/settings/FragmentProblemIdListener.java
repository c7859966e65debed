/*
 * Dialog handler that restarts the main SynoVia activity with the "getIdProblem" request. The
 * request is set both as the intent action and as a true boolean extra, and the activity is
 * started through the map settings fragment.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.dortetia.synovia.SynoVia;

/**
 * Relaunches SynoVia from the fragment with the "getIdProblem" request.
 */
public class FragmentProblemIdListener implements DialogInterface.OnClickListener {

    public final MapPrefsFragment fragment;

    public FragmentProblemIdListener(MapPrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // open main activity with the "getIdProblem" request
        Intent gpsIntent = new Intent(fragment.getActivity(), SynoVia.class);
        // NEW_TASK allows the start from a non-activity context; it is applied here regardless.
        gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        gpsIntent.setAction("getIdProblem");
        Bundle bundle = new Bundle();
        bundle.putBoolean("getIdProblem", true);
        gpsIntent.putExtras(bundle);
        fragment.startActivity(gpsIntent);
    }

}
