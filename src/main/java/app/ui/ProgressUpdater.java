/*
 * Writes the download thread's message followed by a percentage into its progress dialog, for
 * example "Loading" and 40 give "Loading 40%".
 */
package app.ui;

public class ProgressUpdater implements Runnable {

	public final RouteFilterFragment.DownloadThread dialog;
	public final int percent;

	public ProgressUpdater(RouteFilterFragment.DownloadThread dialog,
			int percent) {
		this.dialog = dialog;
		this.percent = percent;
	}

	@Override
	public void run() {
		this.dialog.progressDialog.setMessage(this.dialog.message + " "
				+ this.percent + "%");
	}
}
