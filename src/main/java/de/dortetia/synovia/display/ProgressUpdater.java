/*
 * Runs on the UI thread through Handler.post and shows the worker's current count on the bar and
 * as text such as "3/5 - " plus the map entry's name.
 */
package de.dortetia.synovia.display;

import app.track.RouteArea;

public class ProgressUpdater implements Runnable {
	public final RouteArea ra;
	public final de.dortetia.synovia.display.MigrationWorker migrationT;
	public ProgressUpdater(de.dortetia.synovia.display.MigrationWorker m, RouteArea ra) {
		migrationT = m;
		this.ra = ra;
	}
	@Override
	public void run() {
		migrationT.progressBar.setProgress(migrationT.activity.progressDone);
		migrationT.statusView.setText(migrationT.activity.progressDone+"/"+migrationT.activity.progressTotal+" - "+ra.name);
	}
}
