/*
 * Runs an Android background service that keeps a TCP connection to a position server, logs in
 * with NMEA-style sentences and saves the positions it receives as waypoints. Intents with the
 * START, STOP, SEND and RECONNECT actions reach handleIntent, which calls the synchronized start,
 * stop and restart methods. start builds a GpsdConnection thread whose run method connects, sends
 * the login and then reads incoming lines in a loop. The started flag means the service wants to
 * be connected, while a null connection means no live thread exists. When the thread ends without
 * a stop request, it clears connection and schedules a RECONNECT alarm, and connectivity
 * broadcasts also call restart.
 */
package de.dortetia.synovia.gps;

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

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.R;
import de.dortetia.synovia.prefs.GPSPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import app.track.PositionUploader;
import app.track.WaypointManager;

import app.gps.SentenceParser;

import app.geo.NotificationHelper;

public class GpsdReceiver extends Service {
    
    /**
     * Service-private preferences file holding the persisted isStarted flag and the current
     * retryInterval backoff value.
     */
    public SharedPreferences prefs;
    
    public ConnectivityManager connectivityManager;
    public NotificationManager notificationManager;
    
    public GpsdConnection connection;
    /**
     * True while the service wants to be connected, even during gaps when connection is null
     * between a dropped link and the next reconnect.
     */
    public boolean started;
    
    /**
     * Overwritten by start from the settings file and read by showConnectedNotification, so the
     * notification text shows the values of the latest start.
     */
    public static String gpsdHost = "203.0.113.10";
    public static int gpsdPort = 30175;
    
    /**
     * Payload of the most recent SEND intent, reused as the session reply after a RECONNECT.
     */
    public String lastMessage;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        prefs = getSharedPreferences("GpsdReceiver", Context.MODE_PRIVATE);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        // isStarted survives process death because start and stop commit it, so a service
        // recreated by the system resumes the connection on its own.
        if (prefs.getBoolean("isStarted", false)) {
            // Removes a connected notification that may be left over, since the new connection
            // thread posts its own under the same id 0.
            notificationManager.cancel(0);
            
            Intent i = new Intent();
            i.setClass(this, GpsdReceiver.class);
            i.setAction("de.dortetia.synovia.SEND");
            PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            /* Cancel any pending send alarm */
            am.cancel(pi);
            
            /* Restart */
            start();
        }
        
    }

    @Override
    public void onDestroy() {
        if (started) {
            stop();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        
        // START_STICKY asks the platform to recreate the service after it is killed; the recreated
        // service may receive a null intent, which handleIntent treats as STOP.
        return START_STICKY;
    }

    /**
     * Each connectivity broadcast that reports a connected network calls restart, which only
     * reconnects when a connection is wanted but none is running.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                restart();
            }
        }
    };

    /** 
     * Restarts the client only if it should be connected 
     * and has no connection
     */
    public final synchronized void restart() {
        if (started && connection == null) {
            // Clearing started first lets start get past its early return and build a fresh
            // connection.
            started = false;
            start();
        }
    }

    /** Starts the client if it is not already started */
    public final synchronized boolean start() {
        if (started) {
            return true;
        }
        
        // Settings are read from the shared settings file, not from this service's own prefs; any
        // empty host, user, password or required buddy makes start return false with nothing
        // registered or started.
        SharedPreferences gpsPrefs = getApplicationContext().getSharedPreferences("gpsgate_prefs", Context.MODE_PRIVATE);
        gpsdHost = gpsPrefs.getString("host", "");
        if (gpsdHost.equals("")) {
            return false;
        }
        
        gpsdPort = gpsPrefs.getInt("port", 30175);
        
        String user = gpsPrefs.getString("user_name", "");
        if (user.length() > 0) {
            // The stored user name is passed through PositionUploader.shiftCharsBack, and the
            // password also through mirrorAlphanumeric, before they are put into the login
            // sentence.
            user = PositionUploader.shiftCharsBack(user);
        } else {
            return false;
        }
            
        String password = gpsPrefs.getString("user_pwd", "");
        if (password.length() > 0) {
            String tmp = PositionUploader.shiftCharsBack(password);
            password = PositionUploader.mirrorAlphanumeric(tmp);
        } else {
            return false;
        }
        
        String buddy = "";
        if (!gpsPrefs.getBoolean("get_all", false)) {
            buddy = gpsPrefs.getString("buddy", "");
            if (buddy.length() == 0)
               return false;
        } else {
            // When get_all is set, the literal "_buddies" takes the place of a single buddy name
            // in the session reply.
            buddy = "_buddies";
        }
        
        int interval = gpsPrefs.getInt("interval", 15);
        
        registerReceiver(networkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        
        /* Create the connection */
        connection = new GpsdConnection(gpsdHost, gpsdPort);
        connection.buddy = buddy;
        
        // The login has an empty second field, then user and password, and ends with '*' plus the
        // upper-cased checksum from SentenceParser.nmeaChecksum, e.g. "$FRLIN,,bob,pw*" followed
        // by the checksum.
        String loginSentence = "$FRLIN,," + user + "," + password;
        connection.loginSentence = loginSentence + "*" + 
                SentenceParser.nmeaChecksum(loginSentence).toUpperCase();
        
        // The session reply carries the buddy and the interval setting (default 15) and is sent
        // each time the server sends a $FRSES line.
        String sessionReply = "$FRRDT," + buddy + "," + interval;
        connection.sessionReply = sessionReply + "*" + 
                SentenceParser.nmeaChecksum(sessionReply).toUpperCase();
        
        connection.start();

        // commit writes synchronously, so the flag is stored before start returns.
        prefs.edit().putBoolean("isStarted", true).commit();
        started = true;
        return true;
    }

    public final synchronized void stop() {
        if (!started) {
            return;
        }
            
        // started is cleared and persisted before the socket is closed, so neither an incoming
        // connectivity broadcast nor a later onCreate will reopen the link.
        prefs.edit().putBoolean("isStarted", false).commit();
        started = false;
        
        unregisterReceiver(networkReceiver);
        
        /* Cancel pending reconnect alarms */
        Intent i = new Intent();
        i.setClass(this, GpsdReceiver.class);
        i.setAction("de.dortetia.synovia.RECONNECT");
        // This PendingIntent matches the one scheduleReconnect registers (same class, action and
        // request code 0), so cancel removes a pending reconnect alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(pi);
        
        if (connection != null) {
            // stopRequested is set before the streams close, so the run loop exits and its finally
            // block skips scheduling a reconnect.
            connection.stopRequested = true;
            if (connection.socket != null) {
                try {
                    if (connection.writer != null) {
                        connection.writer.close();
                    }
                    if (connection.reader != null) {
                        connection.reader.close();
                    }
                    // Closing the socket makes a readLine blocked in the thread fail, which ends
                    // run.
                    connection.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Waits up to 100 ms for the thread to end; an interrupt only repeats the wait, so
            // stop never leaves early because of one.
            while (true) {
                try {
                    connection.join(100);
                    break;
                } catch (InterruptedException retry) {
                }
            }
            connection = null;
        }
    }

    public void handleIntent(Intent intent) {                
        // STOP and a null intent both tear the connection down and stop the service.
        if (intent == null || intent.getAction().equals("de.dortetia.synovia.STOP")) {
            stop();
            stopSelf();
            
        } else if (intent.getAction().equals("de.dortetia.synovia.START")) {
            if (!start()) {
                // When start fails because a required setting is empty, the usage preference is
                // switched off through GPSPrefs.
                GPSPrefs.setGpsGateUse(getApplicationContext(), false);
            }
            
        } else if (intent.getAction().equals("de.dortetia.synovia.SEND")) {
            String msg = intent.getExtras().getString("msg");
            lastMessage = msg;
            
            /* Attempt to send the message */
            synchronized (this) {
                if (started && connection != null && 
                        connection.writer != null) {
                    /* The write runs on its own thread, as Android rejects network I/O on the main thread */
                    final PrintWriter writer = connection.writer;
                    new Thread() {
                        @Override
                        public void run() {
                            writer.println(msg);
                        }
                    }.start();
                }
            }
        } else if (intent.getAction().equals("de.dortetia.synovia.RECONNECT")) {
            // After restart a new connection object exists, so the session reply set below applies
            // to it before it gets a $FRSES line; if no SEND has arrived yet, the reply built by
            // start stays.
            restart();
        
            /* Use the last sent message as the session reply */
            String msg = lastMessage;
            if (msg != null && started && connection != null) {
                connection.sessionReply = msg;
            }
        }        
    }
    
    /**
     * Uses the same id 0 as showConnectedNotification and onCreate.
     */
    public static void cancelNotification(GpsdReceiver service) {
        service.notificationManager.cancel(0);
    }    
    public static void showConnectedNotification(GpsdReceiver service) {
        
        PendingIntent pendingIntent;
        
        Intent notificationIntent = new Intent(service, SynoVia.class);
        pendingIntent = PendingIntent.getActivity(service, 
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
         
        Notification note = NotificationHelper.buildNotification(
                service, 
                "GpsGate connected", 
                "Connected to " + gpsdHost + ":" + gpsdPort, 
                R.drawable.green_icon, 
                null, pendingIntent, null, null);

        // Ongoing and no-clear flags keep the user from swiping the notification away while the
        // socket is open; it is removed only through cancelNotification.
        note.flags = Notification.FLAG_ONGOING_EVENT 
                | Notification.FLAG_NO_CLEAR;
        service.notificationManager.notify(0, note);

    }
    
    /**
     * One thread per connection attempt; after it ends it is never restarted, and start or restart
     * builds a new one.
     */
    public class GpsdConnection extends Thread {
        
        public final String host;
        public final int port;
        public Socket socket = null;
        
        /**
         * Created with auto-flush on, so each println is sent at once; the SEND thread writes here
         * as well as run.
         */
        public PrintWriter writer;
        public BufferedReader reader;
        
        /**
         * volatile so the run thread sees the flag set by stop on another thread.
         */
        public volatile boolean stopRequested = false;

        public String loginSentence;
        public String sessionReply;
        public String buddy;
        
        public GpsdConnection(String host, int port) {
            this.host = host;
            this.port = port;
            
            setName("GpsGate");
        }

        public final boolean isNetworkConnected() {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }
            
            return networkInfo.isConnected();
        }
                    
        @Override
        public void run() {

            long runMillis = System.currentTimeMillis();
            
            try {
                // A failure here leaves socket null, which the IOException handler uses to tell a
                // failed connect from a lost link.
                socket = new Socket(host, port);
                
                writer = new PrintWriter(socket.getOutputStream(), true);
                reader = new BufferedReader(new InputStreamReader(
                        socket.getInputStream()), 8192);
                
                if (loginSentence != null) {
                    
                    writer.println(loginSentence);
                    
                    String buddy = "";
                    
                    // The notification is posted as soon as the login line is written, before any
                    // reply from the server.
                    showConnectedNotification(GpsdReceiver.this);
                    
                    while (!stopRequested) {
                        
                        String line = reader.readLine();
                        if (line == null) {
                            /* No mark is set, so this throws and ends the connection */
                            reader.reset();
                            continue;
                        }
                        
                        if (line.startsWith("$FRSES,")) {
                            if (sessionReply != null) {
                                
                                writer.println(sessionReply);
                            }
                        
                        } else if (line.startsWith("$FRPOS,")) {
                            // The buddy name is the last field up to the '*', e.g.
                            // "$FRPOS,...,alice*3A" gives "alice"; if that field has no '*',
                            // substring throws and the generic catch ends the connection.
                            String[] fields = line.split(",");
                            buddy = fields[fields.length - 1].
                                    substring(0, fields[fields.length - 1].indexOf('*'));
                            
                            WaypointManager.saveWaypoint(getApplicationContext(), 
                                    buddy, line);
                            
                        } else if (line.startsWith("$GPRMC,")) {
                            // $GPRMC lines are saved under the connection's buddy field, as set by
                            // start, not under the name taken from the last $FRPOS line.
                            WaypointManager.saveWaypoint(getApplicationContext(), 
                                    this.buddy, line);
                        }
                    }
                }
                
            } catch (UnknownHostException e) {
                e.printStackTrace();
                synchronized (GpsdReceiver.this) {
                    connection = null;
                }
            
            } catch (IOException e) {
                e.printStackTrace();
                /* Connecting failed */
                if (socket == null) {
                    synchronized (GpsdReceiver.this) {
                        connection = null;
                    }
                }
            
            } catch (Exception e) {
                /* Connection lost; cleanup and reconnect follow */
            
            } finally {
                // Runs for every exit path, removing the connected notification however the thread
                // ends.
                cancelNotification(GpsdReceiver.this);
                
                try {
                    if (writer != null) {
                        writer.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                // Only an unrequested end clears connection and may reconnect; on a requested
                // stop, stop() itself sets connection to null after join.
                if (!stopRequested) {
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
        
                    synchronized (GpsdReceiver.this) {
                        connection = null;
                    }
        
                    // With no active network no alarm is set; the connectivity receiver calls
                    // restart once the network returns.
                    if (isNetworkConnected()) {
                        scheduleReconnect(runMillis);
                    }
                }
            }
        }
    }

    /**
     * startTime is when the failed run began, so a connection that lasted less than the stored
     * interval counts as a quick failure.
     */
    public void scheduleReconnect(long startTime) {
        long interval = prefs.getLong("retryInterval", 10000);
        
        long now = System.currentTimeMillis();
        long timeSince = now - startTime;
        
        // Quick failures multiply the delay by four up to two minutes, e.g. 10000 then 40000 then
        // 120000 (160000 capped); a connection that lasted at least the stored interval resets it
        // to 10000.
        if (timeSince < interval) {
            interval = Math.min(interval * 4, 1000 * 60 * 2);
        } else {
            interval = 10000;
        }
        
        // The new delay is persisted so the backoff carries across service restarts.
        prefs.edit().putLong("retryInterval", interval).commit();
        
        // Reconnect in /interval/ milliseconds.
        long timeToRefresh = now + interval;
        
        Intent i = new Intent();
        i.setClass(this, GpsdReceiver.class);
        i.setAction("de.dortetia.synovia.RECONNECT");
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // On API 23 and later setAndAllowWhileIdle lets the wakeup alarm fire during Doze idle;
        // older versions use plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToRefresh, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, timeToRefresh, pi);
        }
    }

}
