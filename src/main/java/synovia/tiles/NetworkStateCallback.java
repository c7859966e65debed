/*
 * Keeps NetworkState.connected in step with system network callbacks: true when a network becomes
 * available, the INTERNET capability when capabilities change, and false when a network is lost.
 */
package synovia.tiles;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkStateCallback extends ConnectivityManager.NetworkCallback
{
	@Override
	public void onAvailable(Network network)
	{
		NetworkState.connected = true;
	}

	@Override
	public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
	{
		NetworkState.connected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}

	@Override
	public void onLost(Network network)
	{
		NetworkState.connected = false;
	}
}
