package btools.routingapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection to the routing service of the BRouter app. bind(context) binds it; service holds
 * the service once it is connected, null before and after.
 */
public class a_2 implements ServiceConnection {
	public static final ComponentName SERVICE = new ComponentName("btools.routingapp", "btools.routingapp.BRouterService");

	public IBRouterService service;

	public static a_2 bind(Context context) {
		a_2 connection = new a_2();
		Intent intent = new Intent().setComponent(SERVICE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			throw new IllegalStateException("BRouter service not available");
		return connection;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		this.service = IBRouterService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}
}
