/*
 * Handles a pick in the map-cache list dialog of the MapPrefs screen. It branches like
 * FragmentImportChoiceListener, but hands the MapPrefs instance to CacheClearTask instead of a
 * fragment's activity. Each branch dismisses the dialog.
 */
package app.settings;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;

import java.io.File;

import tiles.CacheClearTask;

public class ImportChoiceListener implements DialogInterface.OnClickListener {

        public final MapPrefs prefs;
        public final ArrayAdapter adapter;

        public ImportChoiceListener(MapPrefs prefs, ArrayAdapter adapter) {
            this.prefs = prefs;
            this.adapter = adapter;
        }

        // select import path from list of subdirectories, start import
        @Override
        public void onClick (DialogInterface dialog,int which){
            String mapName = (String) adapter.getItem(which);
            // 0 runs CacheClearTask with an empty path and refreshes the map, 1 only refreshes,
            // and 2 runs the task without a refresh. Any higher position passes File.separator
            // plus the selected item, which must be a String.
            switch (which) {
                case 0:
                    new CacheClearTask(prefs).execute(new String[]{""});
                    if (SynoVia.mapFragment.mapView != null) {
                        SynoVia.mapFragment.mapView.refresh();
                    }
                    dialog.dismiss();
                    break;
                case 1:
                    if (SynoVia.mapFragment.mapView != null) {
                        SynoVia.mapFragment.mapView.refresh();
                    }
                    dialog.dismiss();
                    break;
                case 2:
                    new CacheClearTask(prefs).execute(new String[]{""});
                    dialog.dismiss();
                    break;
                default:
                    new CacheClearTask(prefs).execute(new String[]{File.separator + mapName});
                    dialog.dismiss();
                    break;
            }
        }

    }
