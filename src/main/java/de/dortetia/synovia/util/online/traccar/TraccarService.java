/*
 * Keeps a WebSocket connection to the Traccar server's /api/socket endpoint, using basic-auth
 * credentials from the "traccar_prefs" preferences. START and STOP intents drive connect and
 * disconnect. The "traccarIsStarted" flag in the service's own preferences makes onCreate
 * reconnect after the service is recreated. An ongoing notification is shown while `connected` is
 * true.
 */
package de.dortetia.synovia.util.online.traccar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import websocket.WebSocketClient;
import websocket.WebSocketThread;

import de.dortetia.synovia.R;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;

import traccar.TraccarConnection;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class TraccarService extends Service
{
	public SharedPreferences preferences;
	public NotificationManager notificationManager;
	public boolean paused;
	public boolean connected;
	/**
	 * Static, overwritten by connect from preferences and read by showNotification for the server
	 * name.
	 */
	public static String host = "192.168.0.39";
	public static int port = 8082;
	public TraccarConnection connection;

	/**
	 * Returns true if already connected, and false when host, user name or password is empty. With
	 * no host, the static host field is left as the empty string.
	 */
	public final synchronized boolean connect() {
		if (connected)
			return true;
		SharedPreferences pref = this.getApplicationContext().getSharedPreferences("traccar_prefs", MODE_PRIVATE);
		host = pref.getString("host", "");
		if (host.equals(""))
			return false;
		port = pref.getInt("port", 8082);
		String loginName = pref.getString("user_name", "");
		if (loginName.length() == 0)
			return false;
		String loginPass = pref.getString("user_pwd", "");
		if (loginPass.length() == 0)
			return false;
		HashMap<String, String> headers = new HashMap<>();
		try {
			String userCredentials = loginName + ":" + loginPass;
			// NO_WRAP keeps the encoded value on one line, as an HTTP header needs; getBytes uses
			// the platform's default charset.
			String base64 = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
			String basicAuth = "Basic " + base64;
			headers.put("Authorization", basicAuth);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		try {
			URI uri = new URI("ws://" + host + ":" + port + "/api/socket");
			WebSocketClient webSocketClient = new WebSocketClient(this, uri, headers);
			WebSocketThread thread = new WebSocketThread(this, webSocketClient);
			thread.start();
			connection = thread;
			// The flag is set once the thread starts, not when the handshake succeeds.
			connected = true;
			preferences.edit().putBoolean("traccarIsStarted", true).apply();
			showNotification();
			return true;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return false;
	}

	public final synchronized void disconnect() {
		if (!connected)
			return;

		// The notification is removed before the connection is closed and the persisted flag
		// cleared.
		cancelNotification();
		if (connection != null) {
			connection.close();
			connection = null;
		}
		preferences.edit()
				.putBoolean("traccarIsStarted", false)
				.apply();
		connected = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = getSharedPreferences("TraccarService", MODE_PRIVATE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Restores a connection that was active when the previous instance ended.
		if (preferences.getBoolean("traccarIsStarted", false)) {
			cancelNotification();
			connect();
		}
	}

	@Override
	public void onDestroy() {
		if (connected) {
			disconnect();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		return Service.START_STICKY;    // Keep running as requested.
	}

	public void handleIntent(Intent intent) {
		// A null intent is handled like STOP: the service disconnects and stops itself.
		if (intent == null || intent.getAction().equals("de.dortetia.synovia.STOP")) {
			disconnect();
			stopSelf();
		} else if (intent.getAction().equals("de.dortetia.synovia.START")) {
			if (!connect())
				GPSPrefs.setGpsGateUse(getApplicationContext(), false);
		} else if (intent.getAction().equals("de.dortetia.synovia.SEND")) {
			intent.getExtras().getString("msg");
		} else if (intent.getAction().equals("de.dortetia.synovia.RECONNECT")) {
			// Nothing to do.
		}
	}

	public final void cancelNotification() {
		// Id 0 matches the one used by showNotification.
		notificationManager.cancel(0);
	}

	/** Show an ongoing notification containing a link to the activity. */
	public final void showNotification() {
		Intent synoViaActIntent = new Intent(this, SynoVia.class);
		PendingIntent intent = PendingIntent.getActivity(this, 0, synoViaActIntent, PendingIntent.FLAG_IMMUTABLE);
		String serverName = host + ":" + port;
		Notification notification = new NotificationCompat.Builder(this)
				.setContentIntent(intent)
				.setSmallIcon(R.drawable.gps_notify)
				.setTicker("Traccar connected")
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle("GpsGate connected")
				.setContentText("Traccar to " + serverName)
				.build();
		// Replaces the builder's flags, so the notification stays ongoing and cannot be cleared.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notificationManager.notify(0, notification);
	}
}
