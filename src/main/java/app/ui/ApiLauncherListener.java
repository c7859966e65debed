/*
 * Launches one of two external companion apps by package name when its view is clicked. Which path
 * runs depends on which of the two contexts is non-null: both show a chooser dialog, one launches
 * directly, and neither does nothing. Any exception on the way is caught and logged through
 * Logger2 instead of reaching the caller.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import app.files.Logger2;
import de.dortetia.synovia.display.WindCloudActivity;

public class ApiLauncherListener implements View.OnClickListener {
	public final WindCloudActivity activity;
	public final Context windContext;
	public final Context sailContext;

	public ApiLauncherListener(WindCloudActivity activity,
			Context windContext, Context sailContext) {

		this.activity = activity;
		this.windContext = windContext;
		this.sailContext = sailContext;

	}

	@Override
	public void onClick(View v) {
		
		try {
			Intent sendIntent = null;

			// both API's present
			if (windContext != null && sailContext != null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("Choose API");
				final String[] menuTexts = new String[] { "SailTimer API\u2122",
						"SailTimer API - WMM\u2122" };

				alert.setItems(menuTexts, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
						Intent sendIntent = null; 

						// Row 0 opens the package used for windContext and row 1 the one used for
						// sailContext, in the same order as menuTexts.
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
						// getLaunchIntentForPackage gives null when the package is not installed;
						// then nothing starts, but the dialog still closes.
						if (sendIntent != null) {
							sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							activity.startActivityForResult(sendIntent, 100);
						}
						dialog.dismiss();

					}
				});
				alert.create().show();

			} else if (windContext != null) {
				PackageManager pm = activity.getPackageManager();
				sendIntent = pm.getLaunchIntentForPackage("com.windinstrument.api");
			} else if (sailContext != null) {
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
