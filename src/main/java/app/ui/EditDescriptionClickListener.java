/*
 * Opens an edit dialog for a waypoint's description, built on the entry dialog's stored activity
 * and prefilled from its description view. OK passes the edited field and the target waypoint to
 * WaypointNameConfirmListener; Cancel goes to CancelDialogListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.track.Waypoint;
import de.dortetia.synovia.sailtimer.R;

public class EditDescriptionClickListener implements View.OnClickListener
{
	public final Waypoint target;
	
	public EditDescriptionClickListener(int wptType, Waypoint wpt)
	{
		target = wpt;
	}

	@Override
	public void onClick(View v)
	{  
		// Needs WaypointEntryDialog's static activity and descriptionView to be non-null at click
		// time.
		LayoutInflater inflater = LayoutInflater.from(WaypointEntryDialog.activity);
		View view = inflater.inflate(R.layout.dialog_wpt_desc_entry, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(WaypointEntryDialog.activity);

		builder.setTitle("Edit");
		
		builder.setView(view);
		builder.create();
		
		// Get the EditText	       	
   		EditText nameEdit = (EditText) view.findViewById(R.id.desc_edit);
   		nameEdit.setText(WaypointEntryDialog.descriptionView.getText());

	    // Set positive Button     
	        builder.setPositiveButton(R.string.ok, new WaypointNameConfirmListener(nameEdit, target) );   	      
	   
	      // Set negative Button     
	        builder.setNegativeButton(R.string.cancel, new CancelDialogListener());
	   
	        builder.show();      
   		
	}  
};
