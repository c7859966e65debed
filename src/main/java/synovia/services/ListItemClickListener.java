/*
 * Reacts to a choice in a color list by reading the color of the clicked entry from
 * SynoVia.navigationState.colorEntries; nothing else is changed.
 */
package synovia.services;

import android.content.DialogInterface;

import de.dortetia.synovia.SynoVia;

public class ListItemClickListener implements DialogInterface.OnClickListener {
    public ListItemClickListener(SynoVia track) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // i must be a valid index into navigationState.colorEntries.
        int val = SynoVia.navigationState.colorEntries.get(i).color;
    }
}
