package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import app.files.Logger2;
import de.dortetia.synovia.display.WindCloudActivity;

/**
 * Launches one of two companion API apps. A non-null context marks that the matching API is
 * present.
 */
public class ApiLauncherListener implements View.OnClickListener {
	public final WindCloudActivity activity;
	public final Context context;
	public final Context context2;

	public ApiLauncherListener(WindCloudActivity activity,
			Context context3, Context context4) {

		this.activity = activity;
		this.context = context3;
		this.context2 = context4;

	}

	@Override
	public void onClick(View v) {
		
		try {
			Intent sendIntent = null;

			// both API's present
			if (context != null && context2 != null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("Choose API");
				final String[] menuTexts = new String[] { "SailTimer API\u2122",
						"SailTimer API - WMM\u2122" };

				alert.setItems(menuTexts, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
						Intent sendIntent = null; 

						switch (item) {
						case 0:
							PackageManager pm = activity.getApplicationContext().getPackageManager();
							sendIntent = pm.getLaunchIntentForPackage("com.windinstrument.api");
							break;
						case 1:
							pm = activity.getApplicationContext().getPackageManager();
							sendIntent = pm.getLaunchIntentForPackage("com.sailtimer.api");
							break;
						}
						// getLaunchIntentForPackage returns null when the package has no launch
						// activity. In that case the dialog only closes.
						if (sendIntent != null) {
							sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							activity.startActivityForResult(sendIntent, 100);
						}
						dialog.dismiss();

					}
				});
				AlertDialog alert2 = alert.create();
				alert2.show();

			} else if (context != null) {
				PackageManager pm = activity.getPackageManager();
				sendIntent = pm.getLaunchIntentForPackage("com.windinstrument.api");
			} else if (context2 != null) {
				PackageManager pm = activity.getPackageManager();
				sendIntent = pm.getLaunchIntentForPackage("com.sailtimer.api");
			}
			if (sendIntent == null)
				return;
			sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			activity.startActivity(sendIntent);

		} catch (Exception e) {
			Logger2.logError("SynoVia SE", "Call app " + e);
		}
	}
}
