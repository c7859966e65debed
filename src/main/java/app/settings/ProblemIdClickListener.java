/*
 * Dialog handler that restarts the main SynoVia activity with the "getIdProblem" request as both
 * the action and a true boolean extra. The MapPrefs screen serves as both the intent's context and
 * the starter.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;

/**
 * Relaunches SynoVia from the map preferences with the "getIdProblem" request.
 */
public class ProblemIdClickListener implements DialogInterface.OnClickListener {

    public final MapPrefs prefs;

    public ProblemIdClickListener(MapPrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // open main activity with the "getIdProblem" request
        Intent gpsIntent = new Intent(prefs, SynoVia.class);
        // NEW_TASK is added unconditionally, even though the starter is an activity.
        gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        gpsIntent.setAction("getIdProblem");
        Bundle bundle = new Bundle();
        bundle.putBoolean("getIdProblem", true);
        gpsIntent.putExtras(bundle);
        prefs.startActivity(gpsIntent);
    }

}
