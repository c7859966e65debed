/*
 * Handles a choice in the wind-cloud tool list. Index 0 opens the plugin dialog, and the index
 * equal to SynoVia.installedPlugins.size() opens the built-in WindCloudActivity. Other indices
 * launch the plugin activity at that list position and pass the current GPS position. Both
 * launches expect a result with request code 113.
 */
package synovia.services;

import android.content.DialogInterface;
import android.content.Intent;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.WindCloudActivity;

import java.util.HashMap;

public class WindCloudLaunchListener implements DialogInterface.OnClickListener {
    public final SynoVia track;

    public WindCloudLaunchListener(SynoVia track) {
        this.track = track;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The list dialog is closed first, in every branch.
        dialogInterface.cancel();
        Intent intent;
        if (i == 0) {
            SynoVia.showPluginDialog(track);
        } else {
            // The built-in entry sits just past the plugin list: with 3 installed plugins, index 3
            // opens WindCloudActivity, and indices 1 and 2 launch the plugins at positions 1 and
            // 2.
            if (i == SynoVia.installedPlugins.size()) {
                // Integrierte GUI
                intent = new Intent(track, WindCloudActivity.class);
            } else {
                intent = new Intent();
                HashMap<String, String> tool = SynoVia.installedPlugins.get(i);
                // Only the plugin launch gets the write URI permission flag.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                String tmp = tool.get("pkg");
                String activityName = tool.get("activityname");
                intent.setClassName(tmp, activityName);
                // Aktuelle Position übergeben
                tmp = tool.get("categories");
                intent.putExtra("category", tmp);
                // Latitude and longitude are taken from the active GPS source at click time.
                intent.putExtra("lat", SynoVia.getActiveGpsSource().latitude);
                intent.putExtra("lon", SynoVia.getActiveGpsSource().longitude);
                intent.putExtra("from_synovia", true);
            }
            track.startActivityForResult(intent, 113);
        }
    }
}
