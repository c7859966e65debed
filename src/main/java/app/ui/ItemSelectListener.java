/*
 * Copies the eventId of the EventItem picked in a spinner into the shared
 * WindDataManager.timeOffset.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.track.WindDataManager;
import de.dortetia.synovia.display.WindCloudActivity;
import navdata.EventItem;

public class ItemSelectListener implements AdapterView.OnItemSelectedListener {

	public ItemSelectListener(WindCloudActivity activity) {
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {

		// The cast requires every adapter item to be an EventItem.
		EventItem ei = (EventItem) parent.getSelectedItem();

		WindDataManager.timeOffset = ei.eventId;
		
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}
}
