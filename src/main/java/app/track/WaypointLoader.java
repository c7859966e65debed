/*
 * Background thread that fills WaypointManager's static state: all waypoint groups, the current
 * group chosen by the saved "lastwptgrp" index, and all waypoints, then calls loadSelected. The
 * chosen group's id is saved under "lastwptgrpid". It always ends by sending empty message 0 to
 * handler.
 */
package app.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;

import app.settings.EditorCompat;
import de.dortetia.synovia.SynoVia;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaypointLoader extends Thread {   
    public final Handler handler;

    public WaypointLoader(WaypointManager mgr, Handler handler) {
        this.handler = handler;
    }
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        try {
            WaypointManager.groups      = (ArrayList<WaypointGroup>) WaypointManager.db.getAllWaypointGroups();
            // The saved index defaults to 0; a value of -1 skips group selection.
            WaypointManager.currentGroupIndex  = PreferenceManager.getDefaultSharedPreferences(
                SynoVia.getAppContext()).getLong("lastwptgrp", 0);
            if(WaypointManager.currentGroupIndex != -1 && WaypointManager.groups.size() > 0) {
                // An out-of-range index falls back to the first group, e.g. a saved 5 with 3
                // groups picks 0; that fallback is not written back to "lastwptgrp".
                if(WaypointManager.currentGroupIndex >= WaypointManager.groups.size()) WaypointManager.currentGroupIndex = 0;
                WaypointManager.currentGroup = WaypointManager.groups.get((int) WaypointManager.currentGroupIndex);
                Context context = SynoVia.getAppContext();
                long id = WaypointManager.currentGroup.id;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putLong("lastwptgrpid", id);
                EditorCompat.apply(editor);
            }
            // A copy-on-write list lets readers iterate without locking while others change it.
            WaypointManager.waypoints   = new CopyOnWriteArrayList <Waypoint>(WaypointManager.db.getAllWaypoints());
            WaypointManager.loadSelected();
        } catch (Exception e) {
        }
        handler.sendEmptyMessage(0);
    }
}
