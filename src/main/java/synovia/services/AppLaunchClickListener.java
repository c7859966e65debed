/*
 * Turns a choice in a plugin list dialog into an action. Index 0 reopens the plugin dialog, and
 * any other index launches the activity described by the map at that position in
 * SynoVia.pluginList, expecting a result.
 */
package synovia.services;

import android.content.DialogInterface;
import android.content.Intent;

import de.dortetia.synovia.SynoVia;

import java.util.HashMap;

public class AppLaunchClickListener implements DialogInterface.OnClickListener {
    public final SynoVia track;

    public AppLaunchClickListener(SynoVia track) {
        this.track = track;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            SynoVia.showPluginDialog(track);
        } else {
            // The click index is used directly as a position in SynoVia.pluginList, so the items
            // shown must line up with that list.
            HashMap<String, String> tool = SynoVia.pluginList.get(i);
            Intent intent = new Intent();
            String tmp = tool.get("pkg");
            String activityName = tool.get("activityname");
            // The "pkg" and "activityname" values form an explicit component; the result returns
            // to track with request code 113.
            intent.setClassName(tmp, activityName);
            tmp = tool.get("categories");
            intent.putExtra("category", tmp);
            intent.putExtra("from_synovia", true);
            track.startActivityForResult(intent, 113);
        }
    }
}
