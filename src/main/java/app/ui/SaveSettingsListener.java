/*
 * OK handler for the waypoint edit dialog. It copies the name, description, radius, icon, group
 * and track name from the dialog's controls into the static waypoint being edited, saves it
 * through the waypoint manager, and closes the dialog. It then refreshes the view that shows the
 * waypoint: the waypoint list in the lists tab activity, or otherwise the main display.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.track.WaypointManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.sailtimer.R;

public class SaveSettingsListener implements android.content.DialogInterface.OnClickListener {
	private final Spinner unitSpinner;
	private final Spinner typeSpinner;
	private final Gallery datumGallery;
	private final EditText valueField;
	private final EditText nameField;
	private final PositionFragment owner;

	public SaveSettingsListener(EditText name, EditText value, Spinner unitSpinner, Spinner typeSpinner, Gallery datumGallery, PositionFragment owner) {
		this.nameField = name;
		this.valueField = value;
		this.unitSpinner = unitSpinner;
		this.typeSpinner = typeSpinner;
		this.datumGallery = datumGallery;
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = EditTextUtil.getText(nameField);
		WaypointEntryDialog.waypoint.name = name;
		String description = WaypointEntryDialog.descriptionView.getText().toString().trim();
		WaypointEntryDialog.waypoint.description = description;
		String valueStr = valueField.getText().toString().trim();
		// Commas become dots, so 2,5 parses as 2.5; text that still fails to parse keeps the
		// previous radius.
		valueStr = valueStr.replace(",", ".");
		try {
			 WaypointEntryDialog.waypoint.radius = Float.valueOf(valueStr).floatValue();
		} catch (NumberFormatException e) {
		}
		// The unit spinner's item id is stored as the icon, while the type spinner's id is mapped
		// to a group id for sourceId.
		long index = unitSpinner.getSelectedItemId();
		 WaypointEntryDialog.waypoint.icon = (int) index;

		long iconIndex = typeSpinner.getSelectedItemId();
		int iconId = (int) iconIndex;
		long groupId = WaypointManager.getGroupId(iconId);
		 WaypointEntryDialog.waypoint.sourceId = groupId;

		// The gallery's item id indexes the owner's datums array, so it must be a valid position
		// there.
		long trackIndex = datumGallery.getSelectedItemId();
		int trackPos = (int) trackIndex;
		 WaypointEntryDialog.waypoint.trackName = owner.datums[trackPos];
		WaypointManager.updateWaypoint(WaypointEntryDialog.waypoint);
		dialog.dismiss();

		Activity parentActivity = WaypointEntryDialog.activity;
		// Within that activity, only a waypoint list in the tab content of a waypoint tabs
		// fragment is reloaded; other fragments get no refresh.
		if (parentActivity instanceof ListsTabActivityFragment) {
			Fragment currentFragment = ((ListsTabActivityFragment) parentActivity).currentFragment;
			if (currentFragment instanceof WaypointTabsFragment) {

				Fragment childFragment = currentFragment.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
				if (childFragment instanceof WaypointListFragment) {
					((WaypointListFragment) childFragment).reloadWaypoints();
				}
			}
		} else {
			SynoVia.refreshDisplay();
		}
	}
}
