/*
 * Saves the registration dialog's four fields under nvc_name1, nvc_name2, nvc_mail and nvc_cd
 * through StringPrefSaver. These are the keys NvChartDialog reads to prefill the fields. It then
 * returns the screen to sensor-driven orientation and dismisses the dialog.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.widget.EditText;

public class NvChartSaveListener implements DialogInterface.OnClickListener {

	public final Context context;
	public final EditText nameField1;
	public final EditText nameField2;
	public final EditText mailField;
	public final EditText cdKeyField;

	public NvChartSaveListener(
			Context context2, 
			EditText nameField12,
			EditText nameField22, 
			EditText mailField2, 
			EditText cdKeyField2) {
		context = context2;
		nameField1 = nameField12;
		nameField2 = nameField22;
		mailField = mailField2;
		cdKeyField = cdKeyField2;
	}

	/**
	 * Runs for whichever button this listener is attached to; which is not checked. The context
	 * must be an Activity for the orientation reset.
	 */
	public void onClick(DialogInterface dialog, int which) {

		StringPrefSaver.save(
				context, 
				"nvc_name1", 
				EditTextUtil.getText(nameField1));

		StringPrefSaver.save(
				context, 
				"nvc_name2", 
				EditTextUtil.getText(nameField2));

		StringPrefSaver.save(
				context, 
				"nvc_mail", 
				EditTextUtil.getText(mailField));

		StringPrefSaver.save(
				context, 	
				"nvc_cd", 
				EditTextUtil.getText(cdKeyField));

		((Activity) context)
		.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		dialog.dismiss();
	}	
}
