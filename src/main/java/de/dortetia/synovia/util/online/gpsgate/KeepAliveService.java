/*
 * Keeps one TCP connection open on a background thread to a host and port read from preferences,
 * and writes back whatever the server sends. START, STOP, KEEP_ALIVE and RECONNECT arrive as
 * intent actions through handleIntent. startConnection saves an "isStarted" flag, so onCreate
 * reconnects after the system recreates the service. Once connected, the thread sets a repeating
 * keep-alive alarm and shows an ongoing notification. If the connection ends without a stop
 * request, the thread clears `connection` and sets a RECONNECT alarm whose delay backs off. The
 * connectivity receiver also calls reconnect when the network returns. The `started` and
 * `connection` fields are guarded by the service's monitor.
 */
package de.dortetia.synovia.util.online.gpsgate;

import logging.ConnectionTypeListener;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.files.Logger2;

import de.dortetia.synovia.R;
import de.dortetia.synovia.SynoVia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

public class KeepAliveService extends Service
{
	/**
	 * Request code for every PendingIntent and id of the only notification, so an alarm set in one
	 * method matches the one cancelled in another.
	 */
	public static final int DEFAULT_ID = 0;

	public ConnectivityManager connectivityManager;
	public ConnectionTypeListener logger;
	public SharedPreferences preferences;
	public NotificationManager notificationManager;

	/**
	 * Null when no attempt is running, for example while a retry alarm is pending; reconnect only
	 * starts a thread when this is null.
	 */
	public ConnectionThread connection;

	/**
	 * True from startConnection until stopConnection; it mirrors the persisted "isStarted"
	 * preference.
	 */
	public boolean started;

	/**
	 * Reacts to connectivity changes: once the network is connected again,
	 * a reconnect is attempted.
	 */
	public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo activeNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// A missing extra counts as disconnected, so nothing happens.
			boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
			logMessage(KeepAliveService.this, "Connecting changed: connected=" + isConnected);
			if (isConnected) {
				// reconnect returns early when stopped or when a thread already exists, so
				// repeated broadcasts never open a second socket.
				reconnect();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// On failure logger stays null, and every logging path checks for null first.
			logger = new ConnectionTypeListener();
		} catch (IOException e) {
			// It's okay for the log file to stay closed.
		}

		preferences = getSharedPreferences("KeepAliveService", MODE_PRIVATE);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// A fresh instance has started == false, so startConnection goes ahead; the leftover
		// notification and keep-alive alarm are cleared first.
		if (preferences.getBoolean("isStarted", false)) {
			notificationManager.cancel(DEFAULT_ID);
			cancelKeepAlive();
			startConnection();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;  // Binding not supported
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent, startId);
		// After a sticky restart the intent may be null; handleIntent ignores it and onCreate
		// reconnects from the saved flag.
		return Service.START_STICKY;  // Keep running as requested.
	}

	public final void handleIntent(Intent intent, int startId) {
		log("Service started with intent=" + intent);
		super.onStart(intent, startId);
		if (intent == null) {
			return;
		}
		if (intent.getAction().equals("de.dortetia.synovia.keepalive.STOP")) {
			stopConnection();
			stopSelf();
		} else if (intent.getAction().equals("de.dortetia.synovia.keepalive.START")) {
			startConnection();
		} else if (intent.getAction().equals("de.dortetia.synovia.keepalive.KEEP_ALIVE")) {
			// The monitor gives a consistent read of started and connection, and the write happens
			// on its own thread to keep socket I/O off the calling thread.
			synchronized (KeepAliveService.this) {
				if (started && connection != null) {
					final ConnectionThread current = connection;
					new Thread() {
						@Override
						public void run() {
							try {
								// A failed write is ignored here; the reading thread sees the
								// broken socket and starts the retry path.
								current.sendKeepAlive();
							} catch (IOException e) {
								// Ignored.
							}
						}
					}.start();
				}
			}
		} else if (intent.getAction().equals("de.dortetia.synovia.keepalive.RECONNECT")) {
			reconnect();
		}
	}

	@Override
	public void onDestroy() {
		log("Service destroyed (started=" + started + ")");
		if (started) {
			stopConnection();
		}
		try {
			if (logger != null) logger.writer.close();
		} catch (IOException e) {
			// Nothing we can do...
		}
	}

	/**
	 * Establish the connection to the keep-alive server.
	 */
	public final synchronized void startConnection() {
		if (started) {
			Logger2.logWarning("KeepAliveService", "Attempt to start connection that is already active");
			return;
		}
		// commit writes synchronously, so the flag is stored before the connection starts.
		preferences.edit()
				.putBoolean("isStarted", true)
				.commit();
		started = true;

		// Register the listener for connectivity changes.
		registerReceiver(connectivityReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Try connecting to the server.
		if (logger != null) {
			try {
				logger.log("Connecting...");
			} catch (IOException e) {
				// Nothing we can do...
			}
		}
		// Host defaults to the built-in name and port to 80 when preferences hold nothing.
		connection = new ConnectionThread(preferences.getString("host", "www.keepalive.example"), preferences.getInt("port", 80));
		connection.start();
	}

	/**
	 * Abort the connection to the keep-alive server.
	 */
	public final synchronized void stopConnection() {
		if (!started) {
			Logger2.logWarning("KeepAliveService", "Attempt to stop connection not active.");
			return;
		}
		preferences.edit()
				.putBoolean("isStarted", false)
				.commit();
		started = false;

		// Unregister the connectivity listener.
		unregisterReceiver(connectivityReceiver);

		// Cancel any pending reconnect.
		Intent intent = new Intent();
		intent.setClass(this, KeepAliveService.class);
		// Same class, action and request code as scheduleRetry, so this PendingIntent matches the
		// pending retry alarm and cancel removes it.
		intent.setAction("de.dortetia.synovia.keepalive.RECONNECT");
		PendingIntent pendingIntent =
				PendingIntent.getService(this, DEFAULT_ID, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		if (connection != null) {
			logMessage(KeepAliveService.this, "Connection aborting.");
			// Set before the socket is closed, so the thread's finally block leaves cleanup and
			// retry to this method.
			connection.stopRequested = true;
			try {
				// Closing the socket makes the thread's blocking read return or throw, which ends
				// its loop.
				connection.socket.shutdownOutput();
			} catch (IOException e) {
				// Nothing we can do.
			}
			try {
				connection.socket.shutdownInput();
			} catch (IOException e) {
				// Nothing we can do.
			}
			try {
				connection.socket.close();
			} catch (IOException e) {
				// Nothing we can do.
			}
			ConnectionThread thread = connection;
			boolean joined = false;
			while (!joined) {
				try {
					// wait releases the monitor while polling every 100 ms until the thread has
					// finished; an interrupt does not end the loop.
					wait(100);
					joined = !thread.isAlive();
				} catch (InterruptedException e) {
					// Wait again until the thread has ended.
				}
			}
			connection = null;
		}
	}

	/**
	 * Respond to rescheduling of the connection attempt.
	 */
	public final synchronized void reconnect() {
		if (!started) {
			return;
		}
		// A live or connecting thread already exists.
		if (connection != null) {
			return;
		}
		if (logger != null) {
			try {
				logger.log("Reconnecting...");
			} catch (IOException e) {
				// Nothing we can do...
			}
		}
		connection = new ConnectionThread(preferences.getString("host", "www.keepalive.example"), preferences.getInt("port", 80));
		connection.start();
	}

	/**
	 * Connects to the keep-alive server and keeps the connection open.
	 */
	public class ConnectionThread extends Thread
	{
		/**
		 * Created unconnected in the constructor, so stopConnection can close it even while
		 * connect is still blocking.
		 */
		public final Socket socket;
		public final String host;
		public final int port;
		/**
		 * Written by the service thread and read by this thread, hence volatile.
		 */
		public volatile boolean stopRequested = false;

		public ConnectionThread(String host, int port) {
			this.host = host;
			this.port = port;
			this.socket = new Socket();
		}

		@Override
		public void run() {
			// scheduleRetry compares this with the time of failure to detect attempts that fail
			// quickly.
			long timeAtStart = System.currentTimeMillis();
			try {
				// Gives up after 20 seconds if the host does not answer.
				socket.connect(new InetSocketAddress(host, port), 20000);
				logMessage(KeepAliveService.this,
						"Connection established to " + socket.getInetAddress() + ":" + port);
				scheduleKeepAlive(KeepAliveService.this);
				showNotification(KeepAliveService.this);

				// The connection is established.
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();

				// Sends a greeting line first; after that the loop reads and writes back each
				// chunk it receives.
				out.write("Hello, world.\n".getBytes());

				byte[] buffer = new byte[1024];
				while (true) {
					int result = in.read(buffer);
					// A negative result means end of stream; after a requested stop it is expected
					// and not logged.
					if (result < 0) {
						if (!stopRequested) {
							logMessage(KeepAliveService.this,
									"Server closed connection unexpectedly.");
						}
						break;
					}
					// Echo back whatever the server sends.
					out.write(buffer, 0, result);
				}
			} catch (IOException e) {
				logMessage(KeepAliveService.this, "Unexpected I/O error: " + e.toString());
			} finally {
				// Runs on every exit path, including a failed connect.
				cancelKeepAlive();
				cancelNotification(KeepAliveService.this);
				// On a requested stop, stopConnection owns the socket and the connection field and
				// is waiting for this thread to end.
				if (stopRequested) {
					logMessage(KeepAliveService.this, "Connection aborted, shutting down.");
				} else {
					try {
						socket.close();
					} catch (IOException e) {
						// Ignored.
					}
					synchronized (KeepAliveService.this) {
						// Clearing the field lets a later RECONNECT or connectivity broadcast
						// start a new thread.
						connection = null;
					}
					// Without a network no alarm is set; the connectivity receiver reconnects
					// instead.
					if (isNetworkConnected()) {
						scheduleRetry(timeAtStart);
					}
				}
			}
		}

		public void sendKeepAlive() throws IOException {
			// Writes the current date as one line; it may run at the same time as the echo writes
			// in run.
			socket.getOutputStream().write(
					(new Date().toString() + "\n").getBytes());
			logMessage(KeepAliveService.this, "Keep-alive sent.");
		}

		public final boolean isNetworkConnected() {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null) {
				return false;
			}
			return networkInfo.isConnected();
		}
	}

	/** Write a message to the service's log, if there is one. */
	public static void logMessage(KeepAliveService service, String message) {
		if (service.logger != null) {
			try {
				service.logger.log(message);
			} catch (IOException e) {
				// Nothing we can do...
			}
		}
	}

	/** Set up an alarm to periodically send a 'Keep Alive' message to the server. */
	public static void scheduleKeepAlive(KeepAliveService context) {
		Intent intent = new Intent();
		intent.setClass(context, KeepAliveService.class);
		intent.setAction("de.dortetia.synovia.keepalive.KEEP_ALIVE");
		PendingIntent operation =
				PendingIntent.getService(context, DEFAULT_ID, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		// Every 28 minutes.
		alarmManager.setRepeating(
				AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 1680000L,
				1680000L,
				operation);
	}

	/** Cancel the 'Keep Alive' alarm. */
	public final void cancelKeepAlive() {
		Intent intent = new Intent();
		intent.setClass(this, KeepAliveService.class);
		intent.setAction("de.dortetia.synovia.keepalive.KEEP_ALIVE");
		PendingIntent pendingIntent =
				PendingIntent.getService(this, DEFAULT_ID, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/** Reschedule a failed connection attempt. */
	public void scheduleRetry(long timeAtStart) {
		// Backoff example: stored 10000 ms and a failure after 2 s gives 40000, then 160000 and
		// 640000, and after that the cap of 1800000. A connection that lasted longer than the
		// delay resets it to 10000.
		long delay = preferences.getLong("retryInterval", 10 * 1000);
		long now = System.currentTimeMillis();
		if (now - timeAtStart < delay) {
			// The last attempt failed quickly: wait longer before the next attempt.
			delay = Math.min(4 * delay, 30 * 60 * 1000);
		} else {
			// Otherwise start again with the shortest interval.
			delay = 10 * 1000;
		}
		log("Rescheduling connection in " + delay + "ms.");
		preferences.edit()
				.putLong("retryInterval", delay)
				.apply();

		Intent intent = new Intent();
		intent.setClass(this, KeepAliveService.class);
		intent.setAction("de.dortetia.synovia.keepalive.RECONNECT");
		PendingIntent pendingIntent =
				PendingIntent.getService(this, DEFAULT_ID, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Let the alarm fire in idle mode as well.
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
					now + delay, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, now + delay, pendingIntent);
		}
	}

	/** Show an ongoing notification containing a link to the activity. */
	public static void showNotification(KeepAliveService context) {
		Intent synoViaActIntent = new Intent(context, de.dortetia.synovia.SynoVia.class);
		PendingIntent intent =
				PendingIntent.getActivity(context, DEFAULT_ID, synoViaActIntent, PendingIntent.FLAG_IMMUTABLE);
		String serverName = "www.keepalive.example:80";
		Notification notification = new NotificationCompat.Builder(context)
				.setContentIntent(intent)
				.setSmallIcon(R.drawable.gps_notify)
				.setTicker("KeepAlive connected")
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle("KeepAlive connected")
				.setContentText("Connected to " + serverName)
				.build();
		// Assignment replaces the flags set by the builder; the result is an ongoing notification
		// the user cannot clear.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		context.notificationManager.notify(DEFAULT_ID, notification);
	}

	/** Cancel the ongoing notification. */
	public static void cancelNotification(KeepAliveService context) {
		context.notificationManager.cancel(DEFAULT_ID);
	}

	/** Write a message to the log, if we have a log. */
	public final void log(String message) {
		// Same as logMessage but for this instance.
		if (logger != null) {
			try {
				logger.log(message);
			} catch (IOException e) {
				// Nothing we can do...
			}
		}
	}
}
