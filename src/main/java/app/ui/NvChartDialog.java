/*
 * Builds the chart registration dialog and handles the replies to it. The dialog prefills two name
 * fields, a mail field and a key field from default preferences under the nvc_ keys. It locks the
 * screen to its current orientation and wires the two buttons to submit and activate listeners.
 * NvChartHandler writes RegistrationClient's summary into the static statusView. For message 1
 * with result code 200 it also adds a tile source record to MapManager.tileSources and the
 * database unless an equal one exists. Because statusView is set by createNvChartDialog, the
 * handler's messages need a dialog to have been created first.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.register.RegistrationClient;
import app.track.DatabaseProvider2;
import app.track.MapManager;
import app.track.NvChartRecord;

import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;

public class NvChartDialog {
	
	public static AlertDialog createNvChartDialog(
			Context context) {

		final LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		// Fixes the orientation for as long as the dialog is open; NvChartSaveListener later hands
		// it back to the sensor. The cast requires context to be an Activity.
		int orientation = context.getResources().getConfiguration().orientation;
		((Activity) context).setRequestedOrientation(
				orientation == Configuration.ORIENTATION_PORTRAIT ? 
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : 
							ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		alert.setTitle("NV-Digital");

		final View textEntryView = factory.inflate(
				R.layout.dialog_nvchart_entry,
				null);
		
		textEntryView.setMinimumWidth(400);

		alert.setView(textEntryView);

		final EditText nameField1 = ((EditText) textEntryView
				.findViewById(R.id.name1_edit));
		final EditText nameField2 = ((EditText) textEntryView
				.findViewById(R.id.name2_edit));
		
		final EditText mailField = ((EditText) textEntryView
				.findViewById(R.id.mail_edit));
		
		final EditText cdKeyField = ((EditText) textEntryView
				.findViewById(R.id.cd_edit));

		// Shared static field, so the handler always writes into the most recently created dialog.
		statusView = ((TextView) textEntryView.findViewById(R.id.textView1));
		
		nameField1.setText(PreferenceManager
						.getDefaultSharedPreferences(context).getString(
								"nvc_name1", ""));

		nameField2.setText(PreferenceManager
						.getDefaultSharedPreferences(context).getString(
								"nvc_name2", ""));
		
		mailField.setText(PreferenceManager
						.getDefaultSharedPreferences(context).getString(
								"nvc_mail", ""));
						
		cdKeyField.setText(PreferenceManager
						.getDefaultSharedPreferences(context).getString(
								"nvc_cd", ""));
		
		final Button button1 = (Button) textEntryView.findViewById(R.id.button1);
		button1.setOnClickListener(
				new CdKeySubmitListener(
						cdKeyField,
						context,
						nameField1,
						nameField2,
						mailField));
		
		final Button button2 = (Button) textEntryView.findViewById(R.id.button2);
		button2.setOnClickListener( 
				new CdKeyActivateListener(
						cdKeyField,
						context,
						nameField1,
						nameField2,
						mailField));
		
		// The cancel button still saves the four fields, so entered values survive for the next
		// prefill.
		alert.setNegativeButton(R.string.cancel,
				new NvChartSaveListener(
						context, 
						nameField1, 
						nameField2, 
						mailField, 
						cdKeyField)
								);

		return alert.create();
	}
	

	
	public static class NvChartHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 only refreshes the summary; any what other than 0 or 1 is ignored.
			switch(msg.what) {
			case 0:
				statusView.setText(Html.fromHtml(RegistrationClient.buildSummary()));
				break;
			case 1:
				statusView.setText(Html.fromHtml(RegistrationClient.buildSummary()));
				// A missing lastState counts as code 0, so no record is added.
				int res = RegistrationClient.lastState == null ? 0 : RegistrationClient.lastState.resultCode;
				if (res == 200) {
					// Maps productId to path, payload to type and installId to url; these are
					// stored below in the cdkey, activekey and key columns.
					NvChartRecord sourceRecord = new NvChartRecord();
					sourceRecord.name = "nvc";
					sourceRecord.path = 
							RegistrationClient.lastState == null ? "None" : 
								RegistrationClient.lastState.productId;
					sourceRecord.type = 
							RegistrationClient.lastState == null ? "None" : 
								RegistrationClient.lastState.payload;
					sourceRecord.url = 
							RegistrationClient.lastState == null ? "None" : 
								RegistrationClient.lastState.installId;
					
					if (MapManager.tileSources == null) 
						MapManager.tileSources = new ArrayList<NvChartRecord>();
					boolean found = false;
					// Duplicates are matched on path, url and type only; name is not compared.
					for (NvChartRecord record : MapManager.tileSources) {
						if (record.path.equals(sourceRecord.path) && 
								record.url.equals(sourceRecord.url) && 
								record.type.equals(sourceRecord.type)) {
							found = true;
							break;
						}
					}
					if (!found) {
						MapManager.tileSources.add(sourceRecord);

						DatabaseProvider2 sProvider = MapManager.mapDatabase.database;
						ContentValues values = new ContentValues();
						// The _id column is set only for a non-negative id; otherwise it is left
						// out of the inserted values.
						if (sourceRecord.id >= 0)
							values.put("_id", sourceRecord.id);
						values.put("name", 		sourceRecord.name);
						values.put("cdkey", 	sourceRecord.path);
						values.put("activekey", sourceRecord.type);
						values.put("key", 	sourceRecord.url);
						sProvider.insert(NvChartRecord.CONTENT_URI, values);
						
						
					}

					
				}
				break;
			}
		}
	}
	public static TextView statusView;
}
