/*
 * Checks the entered CD key and, if its length fits, sends a registration of kind 0 with the
 * trimmed name, email and phone, the stripped key and a hashed device id; it differs from
 * CdKeyActivateListener only in that first argument.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.geo.DeviceId;
import app.register.RegistrationClient;

public class CdKeySubmitListener implements View.OnClickListener {

	public final EditText cdKeyField;
	public final Context context;
	public final EditText nameField;
	public final EditText emailField;
	public final EditText phoneField;

	public CdKeySubmitListener(EditText cdKeyField, Context context,
			EditText nameField, EditText emailField, EditText phoneField) {
		this.cdKeyField = cdKeyField;
		this.context = context;
		this.nameField = nameField;
		this.emailField = emailField;
		this.phoneField = phoneField;
	}

	@Override
	public void onClick(View v) {
		// Only a trimmed key of 19 or 16 characters passes; for example "ABCD-EFGH-IJKL-MNOP" has
		// 19 and is sent as 16 once the spaces and dashes are removed below. Other lengths only
		// show the error.
		if ((this.cdKeyField.getText().toString().trim().length() != 19)
				&& (this.cdKeyField.getText().toString().trim().length() != 16))
			NvChartDialog.statusView.setText("Problem CD-Key");
		else {
			String imei = DeviceId.getHashedDeviceId(this.context);

			NvChartDialog.statusView.setText("....");

			RegistrationClient.sendRegistration(
					0,
					EditTextUtil.readText(this.nameField),
					EditTextUtil.readText(this.emailField),
					EditTextUtil.readText(this.phoneField),
					this.cdKeyField.getText().toString().trim().replace(" ", "")
							.replace("-", ""), imei, 10000,
					new NvChartDialog.NvChartHandler());
		}
	}
}
