/*
 * Keeps a TCP session open to a configured tracking server from a background Android service, logs
 * in with NMEA-style sentences and stores the position lines it receives as waypoints.
 * startConnection reads host, port, credentials, buddy and interval from the "gpsgate_prefs" file.
 * It builds the login and poll sentences with checksums, registers a connectivity receiver and
 * starts a GpsGateClient thread. That thread connects, logs in, shows an ongoing notification and
 * loops over incoming lines until stopRequested is set or the socket fails. When the thread ends
 * on its own it clears client and, if the device is online, schedules an alarm that sends a
 * RECONNECT intent back to the service. The START, SEND, RECONNECT and STOP intents drive
 * handleIntent, and started and client are shared with the client thread under the service's
 * monitor.
 */
package de.dortetia.synovia.util.online.gpsgate;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.R;
import de.dortetia.synovia.prefs.GPSPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import app.gps.SentenceParser;
import app.track.PositionUploader;
import app.track.WaypointManager;

public class GpsGateService extends Service {
    /**
     * Static and overwritten by startConnection from the prefs file; the connected notification
     * reads both values for its text.
     */
    public static String serverHost = "203.0.113.1";
    public static int serverPort = 30175;
    /**
     * Holds the text of the most recent SEND intent; a RECONNECT copies it into the new client's
     * pollMessage.
     */
    public String lastMessage;
    /**
     * Non-null while a client thread is running or being stopped; the thread sets it to null
     * itself when it ends without a stop request, and reconnect only acts when it is null.
     */
    public GpsGateClient client;
    public ConnectivityManager connectivityManager;
    public NotificationManager notificationManager;
    /**
     * Holds "retryInterval" and "gpsGateIsStarted" in the "GpsGateService" file, separate from the
     * "gpsgate_prefs" file that startConnection reads.
     */
    public SharedPreferences prefs;
    public boolean started;
    /**
     * Static and may be null, so every post of message 1008 checks it first.
     */
    public static Handler statusHandler;
    public BroadcastReceiver networkReceiver;

    public class GpsGateClient extends Thread {
        public final String host;
        public final int port;
        public BufferedReader reader;
        public PrintWriter writer;
        /**
         * If loginMessage is null, nothing is sent or read, and the thread goes straight to its
         * cleanup and retry path.
         */
        public String loginMessage, pollMessage;
        /**
         * Device name stored with $GPRMC lines, which carry no name of their own.
         */
        public String buddy;
        /**
         * Volatile because stopConnection sets it on another thread while the read loop polls it.
         */
        public volatile boolean stopRequested = false;

        /**
         * Kept as a field so stopConnection can close it and unblock a pending readLine.
         */
        public Socket socket = null;

        public GpsGateClient(String host, int port) {
            this.host = host;
            this.port = port;

            setName("GpsGate");
        }

        @Override
        public void run() {

            // Only reports the offline state through message 1008; the connection attempt still
            // goes ahead.
            if (!isOnline())
                if (statusHandler != null)
                    Message.obtain(statusHandler, 1008).sendToTarget();
            // Start time of this attempt, which scheduleRetry compares with the current backoff
            // interval.
            long connectTime = System.currentTimeMillis();

            try {
                try {
                    socket = new Socket(host, port);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    synchronized (GpsGateService.this) {
                        client = null;
                    }
                    if (!isOnline())
                        if (statusHandler != null)
                            Message.obtain(statusHandler, 1008).sendToTarget();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    synchronized (GpsGateService.this) {
                        client = null;
                    }
                    return;
                }
                // Auto-flush is on, so each println reaches the socket at once.
                writer = new PrintWriter(socket.getOutputStream(), true);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                if (loginMessage != null) {

                    // log in
                    writer.println(loginMessage);

                    // Carries the most recent device name from one line to the next.
                    String lastDevice = "";

                    showConnectedNotification(GpsGateService.this);

                    // read message loop
                    while (!stopRequested) {

                        // Blocks until a line arrives; when stopConnection closes the socket, this
                        // throws an IOException that ends the loop.
                        String line = reader.readLine();

                        if (line == null) {
                            reader.reset();
                            continue;
                        }

                        // Stays at -1 for unrecognised lines, which the switch ignores.
                        int mode = -1;
                        if (line.startsWith("$FRSES,")) {
                            mode = 0;
                        } else if (line.startsWith("$FRPOS,")) {
                            String[] fields = line.split(",");
                            // The device name is the last comma field up to its '*' checksum, so a
                            // line ending in ",unit7*3A" gives "unit7".
                            lastDevice = fields[fields.length - 1].substring(0, fields[fields.length - 1].indexOf('*'));
                            mode = 1;
                        } else if (line.startsWith("$GPRMC,")) {
                            lastDevice = buddy;
                            mode = 1;
                        }

                        switch (mode) {
                            case 1:
                                // Stores the whole raw sentence under the device name just chosen.
                                WaypointManager.saveWaypoint(getApplicationContext(), lastDevice, line);
                                break;
                            case 0:
                                // $FRSES: send the poll message back to the host
                                if (pollMessage != null) {
                                    if (writer != null)
                                        writer.println(pollMessage);
                                }
                                break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
            } finally {
                // turn off notification
                cancelNotification(GpsGateService.this);
                try {
                    if (writer != null)
                        writer.close();
                    if (reader != null)
                        reader.close();
                    if (socket != null)
                        socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // if we have to actively stop we don't have to restart anything
                if (!stopRequested) {
                    if (socket != null)
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    // Locks the same monitor as the service's synchronized methods, so reconnect
                    // and the SEND handler see a consistent value.
                    synchronized (GpsGateService.this) {
                        client = null;
                    }

                    // When offline, no alarm is set; the network receiver calls reconnect once
                    // connectivity returns.
                    if (isOnline()) {
                        // connection lost or host not reachable, try again later
                        scheduleRetry(connectTime);
                        if (!isOnline())
                            if (statusHandler != null)
                                Message.obtain(statusHandler, 1008).sendToTarget();
                    }
                }
            }
        }

        /**
         * Returns false when there is no active network or it is not connected.
         */
        public final boolean isOnline() {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null)
                return false;
            return networkInfo.isConnected();
        }

    };

    /**
     * Notification id 0 is shared with cancelNotification and the cancel in onCreate.
     */
    public static void showConnectedNotification(GpsGateService service) {
        int icon = R.drawable.active;
        CharSequence tickerText = "GpsGate connected";
        long when = System.currentTimeMillis();

        PendingIntent contentIntent =
                PendingIntent.getActivity(service, 0,
                        new Intent(service, SynoVia.class), PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(service)
                .setContentIntent(contentIntent)
                .setSmallIcon(icon)
                .setTicker(tickerText)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentTitle(tickerText)
                .setContentText("Connected to "+serverHost+":"+serverPort)
                .build();
        // Assigning flags replaces those the builder set, so the notification stays ongoing and
        // cannot be swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // Send the notification.
        service.notificationManager.notify(0, notification);
    }

    public static void cancelNotification(GpsGateService service) {
        service.notificationManager.cancel(0);
    }

    /**
     * Backoff example: with a stored 10000 ms, a session that fails within 10 s moves to 40000,
     * then 120000, and stays at the 120000 cap. A session lasting at least the current interval
     * resets it to 10000. The alarm fires at now plus the new interval.
     */
    public void scheduleRetry(long connectTime) {
        long currentInterval = prefs.getLong("retryInterval", 10000L);
        long now = System.currentTimeMillis();

        // grow the interval while connections fail quickly, otherwise reset it
        long nextInterval = now - connectTime >= currentInterval ?
                10000L : Math.min(currentInterval * 4, 120000L);

        // Persisted synchronously so the backoff survives the service being recreated.
        prefs.edit().putLong("retryInterval", nextInterval).commit();

        Intent startIntent = new Intent();
        startIntent.setClass(GpsGateService.this, GpsGateService.class);
        startIntent.setAction("de.dortetia.synovia.RECONNECT");

        // Same class, action and request code as in stopConnection, so that cancel removes exactly
        // this pending retry.
        PendingIntent startPending = PendingIntent.getService(GpsGateService.this, 0, startIntent,
                PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarm = (AlarmManager) GpsGateService.this
                .getSystemService(ALARM_SERVICE);

        // On API 23 and later, setAndAllowWhileIdle lets the retry fire even in Doze.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + nextInterval,
                    startPending);
        }
        else {
            alarm.set(AlarmManager.RTC_WAKEUP, now + nextInterval,
                    startPending);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
 {
        // Not bindable; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences("GpsGateService", MODE_PRIVATE);

        connectivityManager = (ConnectivityManager) GpsGateService.this
                .getSystemService(CONNECTIVITY_SERVICE);
        // Calls reconnect whenever a connectivity broadcast reports a connected network. It is
        // registered in startConnection and unregistered in stopConnection.
        networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = intent
                        .<NetworkInfo> getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                boolean isConnected = networkInfo != null
                        && networkInfo.isConnected();

                if (isConnected) {
                    reconnect();
                }
            }
        };

        notificationManager = (NotificationManager) GpsGateService.this
                .getSystemService(NOTIFICATION_SERVICE);

        // If the flag says a connection was running when the previous instance ended, clear its
        // notification and pending SEND alarm and start again.
        if (prefs.getBoolean("gpsGateIsStarted", false)) {
            // kill old alarm
            notificationManager.cancel(0);
            Intent sendIntent = new Intent();
            sendIntent.setClass(this, GpsGateService.class);
            sendIntent.setAction("de.dortetia.synovia.SEND");
            PendingIntent sendPending = PendingIntent.getService(this, 0,
                    sendIntent, PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarm = (AlarmManager) GpsGateService.this
                    .getSystemService(ALARM_SERVICE);
            alarm.cancel(sendPending);

            // try restarting connection
            startConnection();
        }
    }

    @Override
    public void onDestroy() {
        // stopConnection also returns early when not started; this check only skips the call.
        if (started)
            stopConnection();
    }

    public void handleIntent(Intent intent) {
        // A null intent or a STOP action takes the else branch, which stops the connection and the
        // service.
        if (intent != null && !intent.getAction().equals("de.dortetia.synovia.STOP")) {
            if (intent.getAction().equals("de.dortetia.synovia.START")) {
                // startConnection returns false when the host, user name, password or (without
                // get_all) buddy is empty; the feature is then switched off in GPSPrefs and
                // message 1008 is posted.
                if (!startConnection()) {
                    // configuration incomplete, turn the whole thing off
                    GPSPrefs.setGpsGateUse(getApplicationContext(), false);
                    if (statusHandler != null)
                        Message.obtain(statusHandler, 1008).sendToTarget();
                }
            } else if (intent.getAction().equals("de.dortetia.synovia.SEND")) {
                // Stored even when not connected, so a later RECONNECT can use it as the poll
                // message.
                String msg = intent.getExtras().getString("msg");
                lastMessage = msg;
                // Holding the lock keeps client from being cleared between the check and reading
                // its writer.
                synchronized (GpsGateService.this) {
                    if (started && client != null && client.writer != null) {
                        // The write runs on its own thread, as Android rejects network I/O on the main thread.
                        final PrintWriter writer = client.writer;
                        new Thread() {
                            @Override
                            public void run() {
                                writer.println(msg);
                            }
                        }.start();
                    }
                }
            } else if (intent.getAction().equals("de.dortetia.synovia.RECONNECT")) {
                // reconnect starts the new client thread first, so the replaced pollMessage takes
                // effect at the next $FRSES line.
                reconnect();
                if (lastMessage != null) {
                    if (started && client != null)
                        client.pollMessage = lastMessage;
                }
            }
        } else {
            stopConnection();
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    /**
     * Returns true at once if already started, and false before anything is registered or started
     * when the configuration is incomplete.
     */
    public final synchronized boolean startConnection() {
        if (started)
            return true;

        // This local variable hides the prefs field; connection settings come from a different
        // file than the service state.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "gpsgate_prefs", MODE_PRIVATE);

        // Set before the other checks, so serverHost changes even when a later check fails.
        serverHost = prefs.getString("host", "");

        if (serverHost.equals(""))
            return false;

        serverPort = prefs.getInt("port", 30175);

        String buddy;
        String name = prefs.getString("user_name", "");

        if (name.length() > 0) {
            // Stored user name and password pass through PositionUploader helpers before they go
            // into the login sentence.
            name = PositionUploader.shiftCharsBack(name);
        } else
            return false;

        String pass = prefs.getString("user_pwd", "");

        if (pass.length() > 0) {
            pass = PositionUploader.shiftCharsBack(pass);
            pass = PositionUploader.mirrorAlphanumeric(pass);
        } else
            return false;

        // With get_all set, buddy becomes the literal "_buddies", used both in the poll sentence
        // and as the device name for $GPRMC lines.
        if (!prefs.getBoolean("get_all", false)) {
            buddy = prefs.getString("buddy", "");
            if (buddy.length() == 0)
                return false;
        } else
            buddy = "_buddies";

        // Goes into the poll sentence as its last field, defaulting to 15.
        int interval = prefs.getInt("interval", 15);

        // Registered only after every check passes, so a failed start leaves no receiver behind.
        registerReceiver(
                networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        client = new GpsGateClient(serverHost, serverPort);
        client.buddy = buddy;
        // Builds "$FRLIN,,name,pass" and appends '*' and the upper-cased checksum of that text.
        client.loginMessage = "$FRLIN,," + name + "," + pass;
        client.loginMessage += "*"
                + SentenceParser.nmeaChecksum(client.loginMessage).toUpperCase();
        client.pollMessage = "$FRRDT," + buddy + "," + interval;
        client.pollMessage += "*"
                + SentenceParser.nmeaChecksum(client.pollMessage).toUpperCase();
        // Both the thread start and the started flag happen under the service lock, so reconnect
        // cannot run in between.
        client.start();

        // Persisted so onCreate can restart the connection after the service is recreated.
        this.prefs.edit().putBoolean("gpsGateIsStarted", true).commit();
        started = true;
        return true;
    }

    public final synchronized void stopConnection() {
        if (!started)
            return;

        prefs.edit().putBoolean("gpsGateIsStarted", false).commit();

        started = false;

        // Paired with the registration in startConnection; the started check above keeps the two
        // balanced.
        unregisterReceiver(networkReceiver);

        // prevent scheduled reconnect
        Intent startIntent = new Intent();
        startIntent.setClass(GpsGateService.this, GpsGateService.class);
        startIntent.setAction("de.dortetia.synovia.RECONNECT");

        // Matches the PendingIntent built in scheduleRetry, so a pending retry alarm is cancelled.
        PendingIntent startPending = PendingIntent.getService(GpsGateService.this, 0,
                startIntent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) GpsGateService.this
                .getSystemService(ALARM_SERVICE);
        alarm.cancel(startPending);

        if (client != null) {
            // stop the loop
            client.stopRequested = true;
            // forceably break the socket
            if (client.socket != null) {
                try {
                    if (client.writer != null)
                        client.writer.close();
                    if (client.reader != null)
                        client.reader.close();
                    // Closing the socket makes the blocked readLine in the client thread throw,
                    // ending its loop.
                    client.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // join(100) returns when the thread ends or after 100 ms, whichever comes first. An
            // interrupt only repeats the wait, so the loop exits after the first uninterrupted
            // join.
            while (true) {
                try {
                    client.join(100);
                    break;
                } catch (InterruptedException e) {
                }
            }

            // Cleared here because the thread skips its own clearing when stopRequested is set.
            client = null;
        }
    }

    /**
     * Restarts the connection if it was started but the client thread has ended.
     */
    public final synchronized void reconnect () {
        // started is reset first so that startConnection does not return early, and builds a fresh
        // client from the stored settings.
        if (started && client == null) {
            started = false;
            startConnection();
        }
    }
}
