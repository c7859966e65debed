/*
 * Handles taps on the map button by opening the screen chosen in the "mapbtnselect" preference.
 * Values below 5 open ListsTabActivityFragment for a result, passing the value plus one as the
 * "set" extra. The value 5 opens the still-image camera for a result, but only when some activity
 * can handle that intent. Any other value does nothing. The owner's context must be an Activity,
 * because every launch casts it to one. Nothing happens while map input is locked.
 */
package app.dock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.display.MapFragmentBase;

public class MapButtonClickListener implements View.OnClickListener{

    public final DockView owner;

    public MapButtonClickListener(DockView dockView) {
        this.owner = dockView;
    }

    @Override
    public void onClick(View view) {
        if (MapFragmentBase.inputLocked) return;
        Context appContext = SynoVia.getAppContext();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The preference defaults to "4" when unset. A stored value that is not a number makes
        // parseInt throw NumberFormatException.
        int type = Integer.parseInt(SP.getString("mapbtnselect", "4"));
        // For example, a stored 2 opens the list screen with set = 3 and request code 16, which
        // lets the activity's result handler tell this launch apart.
        if (type < 5) {
            Bundle bundle = new Bundle();
            bundle.putInt("set", type + 1);
            Intent intent = new Intent(SynoVia.getAppContext(), ListsTabActivityFragment.class);
            intent.putExtras(bundle);
            ((Activity) this.owner.context).startActivityForResult(intent, 16);
        } else {
            Bundle b = new Bundle();
            b.putInt("set", type);
            Intent listIntent;
            switch (type) {
                case 0:
                    listIntent = new Intent(SynoVia.getAppContext(), ListsTabActivityFragment.class);
                    listIntent.putExtras(b);
                    ((Activity) this.owner.context).startActivityForResult(listIntent, 14);
                    return;
                case 1:
                    listIntent = new Intent(SynoVia.getAppContext(), ListsTabActivityFragment.class);
                    listIntent.putExtras(b);
                    ((Activity) this.owner.context).startActivityForResult(listIntent, 15);
                    return;
                case 2:
                    listIntent = new Intent(SynoVia.getAppContext(), ListsTabActivityFragment.class);
                    listIntent.putExtras(b);
                    ((Activity) this.owner.context).startActivityForResult(listIntent, 12);
                    return;
                case 3:
                    listIntent = new Intent(SynoVia.getAppContext(), ListsTabActivityFragment.class);
                    listIntent.putExtras(b);
                    ((Activity) this.owner.context).startActivityForResult(listIntent, 18);
                    return;
                case 4:
                    listIntent = new Intent(SynoVia.getAppContext(), ListsTabActivityFragment.class);
                    listIntent.putExtras(b);
                    ((Activity) this.owner.context).startActivityForResult(listIntent, 13);
                    return;
                // The camera launch uses request code 19 and takes place only when resolveActivity
                // finds a matching activity; otherwise the tap is silently ignored.
                case 5:
                    Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    if (cameraIntent.resolveActivity(SynoVia.getAppContext().getPackageManager()) != null) {
                        ((Activity) this.owner.context).startActivityForResult(cameraIntent, 19);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
