/*
 * Holds the process-wide connectivity flag, written by the receiver and the network callback, plus
 * slots for their registered instances.
 */
package synovia.tiles;

import android.content.BroadcastReceiver;
import android.net.ConnectivityManager;

public class NetworkState
{
	public static boolean connected;
	public static ConnectivityManager.NetworkCallback networkCallback = null;
	public static BroadcastReceiver receiver = null;

}
