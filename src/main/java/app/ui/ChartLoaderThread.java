package app.ui;

import de.dortetia.synovia.SynoVia;
import ocharts.ipc.OchartsServiceConnection;
import app.track.ChartListSyncThread;
import app.track.MapManager;
import app.track.MessageHandler;
import app.track.RouteArea;

public class ChartLoaderThread extends Thread {

	public final RouteFilterFragment fragment;

	/**
	 * Instantiates a new chart loader thread.
	 *
	 * @param downloadListFragment the fragment to notify when done
	 * @param string the thread name
	 */
	public ChartLoaderThread(RouteFilterFragment downloadListFragment, String string) {
		super(string);
		this.fragment = downloadListFragment;
	}

	@Override
	public void run() {
		String chartList;
		RouteArea currentMap;
		// Read once into a local, so a change to the static field cannot null it between the check
		// and the call.
		OchartsServiceConnection connection = SynoVia.mapPlugin;
		// Without a plugin connection no sync starts, but the fragment is still notified.
		if (connection != null) {
			chartList = connection.queryInfo();
			currentMap = MapManager.currentMap;
			ChartListSyncThread lth = new ChartListSyncThread("OchartsParser-Thread", chartList, new MessageHandler());
			lth.start();
		}
		// Always sent, and possibly before the sync thread finishes, so the receiver cannot assume
		// the charts are parsed.
		this.fragment.progressHandler.sendEmptyMessage(0);
	}
}
