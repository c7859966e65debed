/*
 * Runs a background Android service that keeps one worker thread reading an AIS/NMEA feed, either
 * over a TCP connection or from UDP datagrams on a local port, and passes the parsed sentences to
 * a GpsState or to TrackingHub. Start, stop, send and reconnect requests arrive as intents, and
 * handleIntent routes them to the synchronized startClient, stopClient, sendMessage and
 * restartClient, which guard the running flag and the client reference. A worker that ends on its
 * own clears client under the service lock and, when the network is up, arms an AlarmManager
 * RECONNECT intent; a connectivity broadcast can also trigger the restart. Progress and failure
 * reach the static handler as codes 1000 and 1008, and an ongoing notification is shown while a
 * connection is open.
 */
package de.dortetia.synovia.util.online.ais;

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
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import app.gps.SentenceParser;
import app.files.Logger2;
import app.geo.NotificationHelper;
import synovia.services.PreferenceUtils;
import app.track.GpsState;
import app.track.TrackingHub;

public class AisService extends Service {
   /**
    * Receives status codes: 1000 after a line or frame was handled, and 1008 when the client could
    * not start or lost the network. It may be null, so every send checks it first.
    */
   public static Handler handler;

   /**
    * Static so that showNotification can read them; startClient overwrites host on every call and
    * port whenever it does not return false.
    */
   public static String host = "203.0.113.10";
   public static int port = 2947;
   /**
    * Last SEND payload, kept so that a RECONNECT can hand it to the new client.
    */
   public String lastMessage;
   /**
    * Current worker. A null value while running is true means the worker ended on its own and
    * restartClient may replace it.
    */
   public AisConnection client;
   public boolean running;
   public static boolean stateFlag = false;
   public ConnectivityManager connectivityManager;
   public SharedPreferences prefs;
   public NotificationManager notificationManager;
   public boolean useUdp;
   /**
    * Fires on any connected-network broadcast; restartClient does nothing unless the worker has
    * already ended, so a live connection is left alone.
    */
   public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
         boolean connected = networkInfo != null && networkInfo.isConnected();
         if(connected) {
            AisService.this.restartClient();
         }

      }
   };

   @Override
   public IBinder onBind(Intent intent) {
      // Start-only service; binding returns no interface.
      return null;
   }

   @Override
   public void onDestroy() {
      if(this.running) {
         this.stopClient();
      }

   }

   @Override
   public void onStart(Intent intent, int startId) {
      this.handleIntent(intent);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      this.handleIntent(intent);
      // START_STICKY asks Android to recreate the service after it is killed; onCreate then
      // resumes the client if aisIsStarted was left true.
      return START_STICKY;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // This private store holds only aisIsStarted and retryInterval; the connection settings are
      // read from gpsgate_prefs in startClient.
      this.prefs = this.getSharedPreferences("AisService", MODE_PRIVATE);
      this.connectivityManager = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
      this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
      // The flag survives a process kill, so it marks a client that was running. The stale
      // notification and any pending SEND alarm are cleared before the client reconnects.
      if(this.prefs.getBoolean("aisIsStarted", false)) {
         this.notificationManager.cancel(0);
         Intent i = new Intent();
         i.setClass(this, AisService.class);
         i.setAction("de.dortetia.synovia.SEND");
         // Built with the same component, action and request code, so AlarmManager matches and
         // cancels the pending SEND alarm.
         PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
         ((AlarmManager)this.getSystemService(ALARM_SERVICE)).cancel(pi);
         this.startClient();
      }

   }

   /**
    * Returns true at once when already running. Returns false only for TCP with an empty host,
    * because UDP listens locally and needs only a port. On success it registers the connectivity
    * receiver, launches the worker thread and persists aisIsStarted.
    */
   public final synchronized boolean startClient() {
      if(this.running) {
         return true;
      } else {
         SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("gpsgate_prefs", MODE_PRIVATE);
         this.useUdp = prefs.getBoolean("useudp", false);
         host = prefs.getString("aishost", "");
         if(host.equals("") && !this.useUdp) {
            return false;
         } else {
            port = prefs.getInt("aisport", 2947);
            // Connectivity changes are watched only while the client runs; stopClient unregisters
            // the receiver.
            this.registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            if(this.useUdp) {
               this.client = new UdpAisClient(host, port);
            } else {
               this.client = new TcpAisClient(host, port);
            }

            // The worker connects on its own thread. Failures there are reported through handler
            // and client, not through this return value.
            this.client.start();
            this.prefs.edit().putBoolean("aisIsStarted", true).apply();
            this.running = true;
            return true;
         }
      }
   }

   public final synchronized void stopClient() {
      if(this.running) {
         // Must run before running is cleared, because sendMessage ignores calls once running is
         // false.
         this.sendMessage("?WATCH={\"enable\":false}");
         this.prefs.edit().putBoolean("aisIsStarted", false).apply();
         this.running = false;
         this.unregisterReceiver(this.connectivityReceiver);
         Intent i = new Intent();
         i.setClass(this, AisService.class);
         i.setAction("de.dortetia.synovia.RECONNECT");
         // Matches the PendingIntent built in scheduleReconnect, so a pending reconnect alarm
         // cannot revive a stopped client.
         PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
         ((AlarmManager)this.getSystemService(ALARM_SERVICE)).cancel(pi);
         if(this.client != null) {
            // For TCP this sets a flag and closes the socket, so a blocked read ends. For UDP it
            // closes the socket and joins for up to 200 ms. This is called while holding the service
            // lock. The threads take that lock on exit only when no stop was requested, so the join
            // does not wait on it.
            this.client.requestStop();
            this.client = null;
         }

      }
   }

   /**
    * Drops the line silently when no client is active or the write fails; the UDP sendLine does
    * nothing.
    */
   public final synchronized void sendMessage(String message) {
      try {
         if(this.running && this.client != null) {
            this.client.sendLine(message);
         }
      } catch (IOException ignored) {
      }

   }

   /**
    * Acts only on a worker that ended without a stop request. It resets running so that
    * startClient does not return early, then builds a fresh client from the current preferences.
    */
   public final synchronized void restartClient() {
      if(this.running && this.client == null) {
         this.running = false;
         this.startClient();
      }

   }

   /**
    * Sets a one-shot wake-up alarm that delivers a RECONNECT intent, and stores the delay in
    * retryInterval. A startTime of 0 multiplies the stored delay by four, capped at 120 s: 10 s
    * becomes 40 s, then 160 s capped to 120 s. Any other startTime resets the delay to 10 s.
    */
   public void scheduleReconnect(long startTime) {
      long now = System.currentTimeMillis();
      long interval = this.prefs.getLong("retryInterval", 10000L);
      long nextInterval = startTime == 0L?Math.min(4L * interval, 120000L):10000L;
      this.prefs.edit().putLong("retryInterval", nextInterval).apply();
      Intent i = new Intent();
      i.setClass(this, AisService.class);
      i.setAction("de.dortetia.synovia.RECONNECT");
      PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
      AlarmManager mgr = (AlarmManager)this.getSystemService(ALARM_SERVICE);
      long alarmTime = now + nextInterval;

      // All three calls use the same PendingIntent, so the alarm manager keeps a single alarm for
      // it; on API 23 and later, setAndAllowWhileIdle lets the alarm fire in Doze.
      mgr.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pi);
      } else {
         mgr.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
      }
   }

   /**
    * Posts notification 0, the same id that cancelNotification and onCreate remove, with the
    * current static host and port; tapping it opens the SynoVia activity.
    */
   public static void showNotification(AisService aisService) {
      PendingIntent contentIntent = PendingIntent.getActivity(aisService, 0, new Intent(aisService, SynoVia.class), PendingIntent.FLAG_IMMUTABLE);
      Notification notification = NotificationHelper.buildNotification(
              aisService,
              "AIS connected",
              "Connected to " + host + ":" + port,
              R.drawable.main_icon,
              null,
              contentIntent,
              null,
              null
      );
      // Ongoing and no-clear, so the user cannot swipe the notification away while the connection
      // is open.
      notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
      aisService.notificationManager.notify(0, notification);
   }

   public static void cancelNotification(AisService aisService) {
      aisService.notificationManager.cancel(0);
   }

   /**
    * A null intent or the STOP action stops both the client and the service. A START that fails
    * turns off use_aisserver and posts 1008. SEND remembers and forwards the msg extra. RECONNECT
    * restarts an ended worker and hands it the last SEND payload.
    */
   public void handleIntent(Intent intent) {
      if(intent != null && !intent.getAction().equals("de.dortetia.synovia.STOP")) {
         if(intent.getAction().equals("de.dortetia.synovia.START")) {
            if(!this.startClient()) {
               PreferenceUtils.saveBoolean(this.getApplicationContext(), "use_aisserver", false);
               if(handler != null) {
                  Message.obtain(handler, 1008).sendToTarget();
               }
            }
         } else if(intent.getAction().equals("de.dortetia.synovia.SEND")) {
            this.lastMessage = intent.getExtras().getString("msg");
            this.sendMessage(this.lastMessage);
         } else if(intent.getAction().equals("de.dortetia.synovia.RECONNECT")) {
            this.restartClient();
            if(this.lastMessage != null && this.running && this.client != null) {
               // TcpAisClient ignores this; UdpAisClient stores the value back into lastMessage.
               this.client.setLastMessage(this.lastMessage);
            }
         }
      } else {
         this.stopClient();
         this.stopSelf();
      }

   }

   /**
    * Abstraction for TCP/UDP AIS client.
    */
   public interface AisConnection {
      void start();
      /**
       * Must let the worker's run return promptly; stopClient calls it while holding the service
       * lock.
       */
      void requestStop();
      void sendLine(String line) throws IOException;
      void setLastMessage(String msg);
   }

   /**
    * Worker for a TCP line feed. It connects, answers the server greeting with a watch request,
    * and feeds lines to its own GpsState or to TrackingHub until it is stopped or the stream
    * fails.
    */
   public class TcpAisClient extends Thread implements  AisConnection{
      public GpsState parser;
      public final String host;
      public final int port;

      /**
       * Volatile because requestStop sets it from another thread; the read loop, sendLine and the
       * final cleanup all check it.
       */
      public volatile boolean stopRequested = false;

      public PrintWriter writer;
      public BufferedReader reader;
      /**
       * Published only after the connect succeeds, so that requestStop can close the socket and
       * unblock readLine.
       */
      private volatile Socket activeSocket;

      public TcpAisClient(String host, int port) {
         this.host = host;
         this.port = port;
         this.setName("AIS");
         this.parser = new GpsState();
      }

      @Override
      public void requestStop() {
         stopRequested = true;
         Socket s = activeSocket;
         if (s != null) {
            try {
               s.close();
            } catch (IOException ignored) {
            }
         }
      }

      @Override
      public void setLastMessage(String msg) {
      }

      public final boolean isNetworkConnected() {
         NetworkInfo networkInfo = AisService.this.connectivityManager.getActiveNetworkInfo();
         return networkInfo != null && networkInfo.isConnected();
      }

      @Override
      public void run() {
          // Without a network the worker gives up at once with 1008 and arms no alarm; the
          // connectivity receiver can restart it later.
          if (!isNetworkConnected()) {
              if(handler != null) {
                  Message.obtain(handler, 1008).sendToTarget();
              }
              synchronized(AisService.this) {
                  AisService.this.client = null;
              }
              return;
          }

         long startTime = System.currentTimeMillis();
         Socket socket = null;

         try {
            try {
               // Tags this thread's socket traffic for TrafficStats; the inner finally clears the
               // tag whether or not the connect succeeds.
               TrafficStats.setThreadStatsTag(0xf00d);
               // A blocking connect. If requestStop runs before activeSocket is set, there is
               // nothing to close, and the loop exits on its first check of stopRequested.
               socket = new Socket(this.host, this.port);
               activeSocket = socket;
            } catch (UnknownHostException e) {
               Logger2.logError("AisService/Tcp", "UnknownHostException " + e.getMessage());
               synchronized(AisService.this) {
                  AisService.this.client = null;
               }

               // With the network down the failure is reported with 1008; with it up,
               // scheduleReconnect(0) raises the delay. Either way the return still passes through
               // the outer finally, which clears client again and, unless a stop was requested,
               // calls scheduleReconnect(startTime) if the network is up.
               if (!isNetworkConnected()) {
                  if(handler != null) {
                     Message.obtain(handler, 1008).sendToTarget();
                  }
               }

               if (isNetworkConnected()) {
                  AisService.this.scheduleReconnect(0L);
               }
               return;
            } catch (IOException e) {
               Logger2.logError("AisService/Tcp", "IOException " + e.getMessage());
               synchronized(AisService.this) {
                  AisService.this.client = null;
               }
               return;
            } finally {
               TrafficStats.clearThreadStatsTag();
            }
            // Auto-flush sends each println at once.
            writer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            showNotification(AisService.this);

            // readLine blocks here; requestStop closes the socket, so the read throws and the loop
            // ends.
            while(!stopRequested) {
                String line = reader.readLine();
                // At end of stream readLine returns null. The reader was never marked, so reset
                // throws IOException, which ends the loop through the catch below and leads to the
                // reconnect in finally.
                if (line == null) {
                    reader.reset();
                    continue;
                }

                // A gpsd-style server opens with a VERSION object; the reply asks it to stream raw
                // NMEA instead of JSON.
                if (line.startsWith("{\"class\":\"VERSION\"")) {
                    sendLine("?WATCH={\"enable\":true,\"nmea\":true,\"json\":false}");
                }

                // Code 1000 is posted for every such line, including the position sentences that
                // parseNmeaLine skips.
                if(line.startsWith("!") || line.startsWith("$")) {
                    parseNmeaLine(line);
                    if (handler != null) {
                        Message.obtain(handler, 1000).sendToTarget();
                    }
                }

                if (line.startsWith("MSG,") || line.startsWith("20")) {
                   TrackingHub.parseSentence(line);
                }
            }
         } catch (IOException e) {
             Logger2.logError("AisService/Tcp", "Unexpected I/O error: " + e.toString());
         } catch (Exception e) {
             Logger2.logError("AisService/Tcp", "Unexpected error: " + e.toString());
         } finally {
             // Runs on every exit, including the early returns from the connect step, so the
             // notification is removed and the streams are closed.
             cancelNotification(AisService.this);

            try {
               if(this.writer != null) {
                  this.writer.close();
               }

               if(this.reader != null) {
                  this.reader.close();
               }

               if(socket != null) {
                  socket.close();
               }
            } catch (IOException e) {
               e.printStackTrace();
            }

            // After a requested stop, stopClient has already cleared client and cancelled the
            // alarms, so nothing is rescheduled.
            if(!stopRequested) {
                if (socket != null)
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Logger2.logError("AisService/Tcp", "IOException " + e.getMessage());
                    }

                synchronized (AisService.this) {
                    AisService.this.client = null;
                }
                if (isNetworkConnected()) {
                    AisService.this.scheduleReconnect(startTime);
                    // Posts 1008 only if the network dropped between the two checks.
                    if (!isNetworkConnected()) {
                        if (handler != null) {
                            Message.obtain(handler, 1008).sendToTarget();
                        }
                    }
                }
            }
         }
      }

      /**
       * Lines sent before the connection opens, while writer is still null, or after a stop are
       * dropped. PrintWriter does not throw on write errors, so the catch covers only runtime
       * exceptions.
       */
      @Override
      public void sendLine(String line) throws IOException {
         if(stopRequested) {
            return;
         }
         if(this.writer != null) {
            try {
               this.writer.println(line);
            } catch (Exception e) {
               throw new IOException(e);
            }
         }
      }


      /**
       * Returns -1 without parsing when the line contains RMC, GGA, GSA, GSV, GLL or GNS anywhere.
       * Every other line goes to SentenceParser with this client's GpsState, and parse errors are
       * only printed.
       */
      public final int parseNmeaLine(String nmeaMsg) {
         try {
            if(nmeaMsg.contains("RMC") || nmeaMsg.contains("GGA") || nmeaMsg.contains("GSA") || nmeaMsg.contains("GSV") || nmeaMsg.contains("GLL") || nmeaMsg.contains("GNS")) {
               return -1;
            }
            SentenceParser.parseNmea(nmeaMsg, this.parser, false);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return 0;
      }
   }

   /**
    * Worker that listens for datagrams on the configured port on all local addresses. Each
    * datagram is either a binary frame or text holding one or more lines.
    */
   public class UdpAisClient extends Thread implements AisConnection {
      public final int port;
      public GpsState parser;
      public DatagramSocket socket;
      public volatile boolean stopRequested;
      /**
       * Set on each pass so that the finally block below skips packet handling after a receive
       * timeout.
       */
      public boolean timedOut;

      @Override
      public void setLastMessage(String msg) {
         AisService.this.lastMessage = msg;
      }

      /**
       * host is not stored; the socket binds only to port.
       */
      public UdpAisClient(String host, int port) {
         this.socket = null;
         this.stopRequested = false;
         this.port = port;
         this.parser = new GpsState();
      }

      /**
       * Closing the socket makes a blocked receive throw, so run can exit. The join waits at most
       * 200 ms and is repeated only if interrupted, so this method may return while the thread is
       * still finishing.
       */
      @Override
      public void requestStop() {
         this.stopRequested = true;
         if (this.socket != null) {
            this.socket.close();
         }
         while (true) try {
            this.join(200);
            return;
         } catch (InterruptedException ignored) {}
      }

      @Override
      public void sendLine(String line) {}

      public final boolean isNetworkConnected() {
         NetworkInfo networkInfo = AisService.this.connectivityManager.getActiveNetworkInfo();
         return networkInfo != null && networkInfo.isConnected();
      }

      /**
       * Splits a multi-line datagram into lines and parses each one except the skipped position
       * sentence types. It returns 0 in every case, and errors are only printed.
       */
      public final int parseNmeaBuffer(String buf, GpsState parser) {
         try {
            ByteArrayInputStream stream = new ByteArrayInputStream(buf.getBytes());
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            String line;
            while((line = reader.readLine()) != null) {
               if(line.contains("RMC") || line.contains("GGA") || line.contains("GSA") || line.contains("GSV") || line.contains("GLL") || line.contains("GNS")) {
                  continue;
               }
               SentenceParser.parseNmea(line, parser, false);
            }
            reader.close();
            return 0;
         } catch (Exception e) {
            e.printStackTrace();
         }
         return 0;
      }

      @Override
      public void run() {
         try {
            // A bind failure posts 1008 and returns before the main try, so no reconnect is
            // scheduled.
            this.socket = new DatagramSocket(this.port);
         } catch (SocketException e) {
            e.printStackTrace();
            synchronized(AisService.this) {
               AisService.this.client = null;
            }
            if (this.socket != null) {
               this.socket.close();
            }
            if (handler != null) {
               Message.obtain(handler, 1008).sendToTarget();
            }
            return;
         }

         long startTime = System.currentTimeMillis();

         try {
            byte[] buffer = new byte[8192];
            // The 10 s timeout wakes receive regularly, so the loop can notice a lost network or
            // stopRequested.
            this.socket.setSoTimeout(10000);
            this.socket.setBroadcast(true);
            DatagramPacket pack = new DatagramPacket(buffer, 8192);
            showNotification(AisService.this);

            while(!this.stopRequested) {
               try {
                  this.socket.receive(pack);
                  this.timedOut = false;
               } catch (SocketTimeoutException e) {
                  this.timedOut = true;
                  if(!isNetworkConnected()) {
                     break;
                  }
               } finally {
                  if(!this.timedOut) {
                     // A first byte of 0x7e marks a binary frame; only frames whose second byte is
                     // 0x14 are parsed, and the rest are dropped.
                     if(buffer[0] == 126) {     // '0x7e'
                        if(buffer[1] == 20) {  // '0x14'
                           // Copied at the received length, so parseBinaryFrame sees no stale
                           // bytes from earlier, longer datagrams; 1000 is posted only when it
                           // returns true.
                           int length = pack.getLength();
                           byte[] bytes = new byte[length];
                           System.arraycopy(buffer, 0, bytes, 0, length);
                           if(SentenceParser.parseBinaryFrame(bytes, this.parser) && handler != null) {
                              Message.obtain(handler, 1000).sendToTarget();
                           }
                        }
                     } else {
                        // Decoded with the platform default charset and only up to the received
                        // length: a 120-byte datagram yields just those bytes, even if the buffer
                        // holds older data beyond them.
                        String text = new String(buffer, 0, pack.getLength());
                        if(text.startsWith("!") || text.startsWith("$")) {
                           parseNmeaBuffer(text, this.parser);
                           if(handler != null) {
                              Message.obtain(handler, 1000).sendToTarget();
                           }
                        }

                        // Tested separately from the NMEA prefixes; other line formats go to
                        // TrackingHub as a whole datagram.
                        if(text.startsWith("MSG,") || text.startsWith("20")) {
                           TrackingHub.parseSentence(text);
                        }
                     }
                  }

                  // receive shrinks the packet's length to the size of the last datagram, so a
                  // fresh packet restores the full 8192-byte capacity.
                  pack = new DatagramPacket(buffer, 8192);
               }
            }
         } catch (IOException e) {
         } catch (Exception e) {
         } finally {
            // Closes the socket on every exit from the main loop. A reconnect is scheduled only
            // when the thread stopped on its own and the network is up.
            cancelNotification(AisService.this);

            try {
               this.socket.close();
            } catch (Exception e) {
               e.printStackTrace();
            }

            if(!this.stopRequested) {
               synchronized (AisService.this) {
                  AisService.this.client = null;
               }
               if(isNetworkConnected()) {
                  AisService.this.scheduleReconnect(startTime);
               }
            }

         }

      }
   }
}
