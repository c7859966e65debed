/*
 * Keeps a connection to a gpsd-style position source over TCP, UDP or a SignalK WebSocket stream,
 * parses what arrives (NMEA, gpsd JSON, SignalK or binary frames) into the shared static GpsState,
 * and after each accepted update calls the static GPSService and posts message 1000 to the static
 * Handler. START, STOP, SEND and RECONNECT intents reach handleIntent, which calls connect,
 * disconnect, sendCommand or reconnect. connect picks a Connection implementation from preferences
 * and starts it. The static flags running and stopRequested and the connection field are shared
 * between the service and the worker threads. When a link ends on its own while the network is up,
 * its worker clears connection and calls scheduleReconnect, whose alarm later delivers RECONNECT.
 */
package de.dortetia.synovia.gps;

import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import de.dortetia.synovia.R;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import synovia.services.PreferenceUtils;
import app.files.Logger2;
import app.track.GpsState;
import app.track.TrackingHub;
import app.gps.SentenceParser;
import app.geo.NotificationHelper;
import websocket.DisconnectTask;
import websocket.WebSocketClient;

public class GpsdService extends Service {

	/**
	 * host and port are static and connect overwrites them from preferences; showNotification
	 * reads them for its text.
	 */
	public static String host = "192.168.0.57";
	public static int port = 2947;
    /**
     * The switch in connect maps 1 to UDP, 2 to WebSocket, and 0 or any other value to TCP.
     */
    public static int connectionType;
    public static Handler handler;
    public static GpsState gpsData;
    public static boolean debugMode = false;
    /**
     * True from connect until disconnect. connect returns early while it is set, and reconnect
     * requires it to be set.
     */
    public static boolean running;
	public static GPSService gpsService;
    /**
     * Volatile because worker threads poll it. halt implementations and STOP set it; START and a
     * successful socket setup clear it.
     */
    public static volatile boolean stopRequested = false;
    public ConnectivityManager connectivityManager;
    public NotificationManager notificationManager;
    public Connection connection;
    public SharedPreferences prefs;
    /**
     * Set only when the TCP source sends its VERSION banner, so disconnect sends a WATCH disable
     * only to a source that was sent WATCH enable.
     */
    public boolean watchEnabled;

    /**
     * start begins connection work and returns at once, halt asks the worker to stop, and send
     * writes a command where the transport can; the UDP and WebSocket versions ignore it.
     */
    public interface Connection {
    	void halt();
        void send(String cmd) throws IOException;
        void start();
    }
    
    /**
     * Registered by connect and unregistered by disconnect. When connectivity returns it calls
     * reconnect, which rebuilds only a link that dropped, meaning connection is null while running
     * is still set.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as disconnected.
			NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean connected = ni != null && ni.isConnected();
			if(connected) {
				reconnect();
			}
		}
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// This private store holds only isStarted and retryInterval; host, port and mode come from
		// the default preferences and GPSPrefs.
		prefs = getSharedPreferences("GpsdService", MODE_PRIVATE);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes any connected notification still showing from an earlier instance of the
		// service.
		cancelNotification();
		if(prefs.getBoolean("isStarted", false)) {
            connect();
		}
	}

    @Override
    public void onDestroy() {
    	// Set before disconnect so the worker loops end and scheduleReconnect adds no new alarm.
    	stopRequested = true;
    	if(running) {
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
		// After the process is killed, the service may be restarted with a null
		// intent, and handleIntent treats a null intent like STOP.
		return START_STICKY;
	}
	
	public void handleIntent(Intent intent) {
		// A null intent is handled like STOP, and the service stops itself after tearing down.
		if(intent == null || intent.getAction().equals("com.example.synovia.gpsd.STOP")) {
			stopRequested = true;
			disconnect();
			this.stopSelf();
		} else if(intent.getAction().equals("com.example.synovia.gpsd.START")) {
			stopRequested = false;
			// connect fails only when the host is empty outside UDP mode. The use_gpsd preference
			// is then switched off and message 1008 is posted.
			if(!connect()) {
				PreferenceUtils.saveBoolean(getApplicationContext(), "use_gpsd", false);
				if(handler != null) {
	        		Message.obtain(handler, 1008).sendToTarget();
				}
			}
		} else if(intent.getAction().equals("com.example.synovia.gpsd.SEND")){
			// The command text is read from the "msg" extra.
			sendCommand(intent.getExtras().getString("msg"));
		} else if(intent.getAction().equals("com.example.synovia.gpsd.RECONNECT")){
			reconnect();
		}
	}
	
	/**
	 * Does nothing unless a link is active. IOExceptions are dropped, and the TCP send writes on
	 * its own thread anyway.
	 */
	public final synchronized void sendCommand(String command) {
		try {
			if(running && connection != null) {
				connection.send(command);
			}
		} catch(IOException e) {
		}
	}
	
	/**
	 * Returns true both when it starts a link and when one is already running or a stop is
	 * pending. Example: with an empty host and connectionType 1 it still proceeds, because UDP
	 * only binds the local port.
	 */
	public synchronized boolean connect() {
		if(stopRequested || running) {
			return true;
		}

        connectionType = GPSPrefs.getGpsdUseConnection(this);
		host = PreferenceManager.getDefaultSharedPreferences(this).getString("gpsd_host", "");
		
		// UDP mode listens without a host
		if(host.equals("") && connectionType != 1){
			return false;
		}
		port = GPSPrefs.getGpsdPort(this);
		watchEnabled = false;
        // Registered on each successful connect; disconnect unregisters inside a try so a receiver
        // that is not registered is tolerated.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        switch(connectionType) {
        case 1:
        	connection = new UdpThread(host, port);
        	break;
        case 2:
        	connection = new WebSocketConnection(host, port);
        	break;
        case 0:
        default:
        	connection = new TcpThread(host, port);
        	break;
        }
        // running is set before start so that sendCommand and reconnect treat the link as active
        // while the worker sets up.
        running = true;
        connection.start();
		return true;
	}
	
	public final synchronized void reconnect() {
		// running is reset so that the guard in connect lets a fresh Connection be built.
		if(!stopRequested && running && connection == null) {
			running = false;
			connect();
		}
	}
	
	public synchronized void disconnect() {
        cancelNotification();
		// The WATCH disable is sent before running and connection are cleared, because sendCommand
		// needs both.
		if(watchEnabled) {
			sendCommand("?WATCH={\"enable\":false}");
		}
		running = false;
    	if(connection != null) {
    		connection.halt();
    		connection = null;
    	}
        try {
        	unregisterReceiver(networkReceiver);
        }
        catch(Exception e) {
        	// Fehler ignorieren...
        }
		if(prefs != null) {
	    	final Intent intent = new Intent();
	        intent.setClass(this, GpsdService.class);
	        intent.setAction("com.example.synovia.gpsd.RECONNECT");
	        // Same class, action and request code 0 as the PendingIntent in scheduleReconnect, so
	        // this cancels any pending RECONNECT alarm.
	        final PendingIntent pendingIntent = PendingIntent.getService( this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	        final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	        alarmManager.cancel(pendingIntent);
		}

	}
	
    /**
     * Reads line-based data from the source over one socket and keeps the reader and writer for
     * the life of the thread.
     */
    public class TcpThread extends Thread implements Connection {
        public final String host;
		public final int port;
        public Socket socket = null;
        public PrintWriter writer;
        public BufferedReader reader;

        @Override
        public void halt() {
        	// Only sets the shared flag. The read loop checks it about every 50 ms and then closes
        	// everything in its finally block.
        	stopRequested=true;
        }
        
        public final boolean isNetworkConnected() {
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			return activeNetwork == null ? false : activeNetwork.isConnected();
		}

        public TcpThread(String host, int port) {
            this.host = host;
            this.port = port;
            setName("Gpsd");
        }

        /**
         * Each command is written on a short-lived thread so the caller does no network I/O.
         * Before the socket is set up the writer is null and the command is dropped.
         */
        @Override
        public void send(final String command) {
        	Thread commandThread = new Thread() {
        		public void run() {
        			if (null != writer) {
        				writer.println(command);
        			}
        		}
        	};
        	commandThread.start();
        }
        
        @Override
        public void run() {
        	// A missing network posts message 1008, but the connection attempt still goes ahead.
        	if(!isNetworkConnected() && GpsdService.getHandler() != null) {
        		Message.obtain(GpsdService.getHandler(), 1008).sendToTarget();
			}
        	// The time this attempt began; scheduleReconnect uses it to choose the backoff.
        	long lastStart = System.currentTimeMillis();
            try {
            	try {
		        	TrafficStats.setThreadStatsTag(0xf00d);
	                socket = new Socket();
	                // The 20000 ms read timeout is also the idle limit checked in the loop below.
	                socket.setSoTimeout(20000);
	    			socket.connect(new InetSocketAddress(host, port), 20000);
	        		socket.setKeepAlive(true);
            	} catch (UnknownHostException e) {
            		synchronized (GpsdService.this) {
            			connection = null;
            		}
            		if(socket != null) {
            			socket.close();
            		}
            		if(GpsdService.getHandler() != null) {
            			Message.obtain(GpsdService.getHandler(), 1008).sendToTarget();
            		}
            		return;
            	} catch (SocketException e) {
            		synchronized (GpsdService.this) {
            			connection = null;
            		}
            		if(socket != null) {
            			socket.close();
            		}
            		// With the network up, running is forced true and the stop flag cleared so the
            		// later RECONNECT is accepted. Passing the current time as lastStart triples
            		// the retry interval, for example 10000 to 30000 ms.
            		if(isNetworkConnected()) {
            			setRunning(true);
            			setStopRequested(false);
            			GpsdService.this.scheduleReconnect(System.currentTimeMillis());
            			if(GpsdService.getHandler() != null) {
            				Message.obtain(GpsdService.getHandler(), 1008).sendToTarget();
            			}
            		}
            		return;
            	} catch (IOException e) {
            		synchronized (GpsdService.this) {
            			connection = null;
            		}
            		if(socket != null) {
            			socket.close();
            		}
            		return;
            	}
                // Autoflush makes each println go out immediately.
                writer = new PrintWriter(socket.getOutputStream(), true);
                reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream()), 8192);
                showNotification(GpsdService.this);
                stopRequested = false;
                long lastData = System.currentTimeMillis();
                
                // Polls reader.ready every 50 ms instead of blocking in readLine, so a stop
                // request is seen promptly.
                while (!isStopRequested()) {
                	if(reader.ready()) {
	                    String line = reader.readLine();
	                    if(line != null) {
	                    	lastData = System.currentTimeMillis();
	                    	// The first line gpsd sends is the VERSION banner, and the reply
	                    	// enables NMEA output and disables JSON.
	                    	if(line.startsWith("{\"class\":\"VERSION\"")) { // noch kein WATCH gesendet?
	                        	watchEnabled = true;
	                        	send("?WATCH={\"enable\":true,\"nmea\":true,\"json\":false}");
	    	                }
	                    	try {
			                    boolean valid = false;
		                        // Order matters: gpsd JSON lines also start with "{", so they are
		                        // tested before the generic SignalK JSON/array case.
		                        if(line.startsWith("$") || line.startsWith("!")) {
			                        valid = SentenceParser.parseNmea(line, getGpsData(), false);
		                        } else if(line.startsWith("{\"class\":")){
		                        	valid = SentenceParser.parseGpsdJson(line, getGpsData());
		                        } else if(line.startsWith("{") || line.startsWith("[")){
		                        	valid = SentenceParser.parseSignalK(line, getGpsData());
		                        }
		                        if(valid) {
			                    	getGpsService().onLocationUpdate(null);
			                    	if(GpsdService.getHandler() != null) {
				                    	Message.obtain(GpsdService.getHandler(), 1000).sendToTarget();
				                	}
		                        }
	                    	} catch(Exception e) {
	                            Logger2.logError("SynoVia", "line error " + line);
	                            e.printStackTrace();
	                    	}
		                    continue;
	                    }
    					logStatus(GpsdService.this, "Connected " + socket.isConnected() + " " + socket.isInputShutdown());
    					reader.reset();
                	} else if(System.currentTimeMillis() - lastData > socket.getSoTimeout()) {
                		break;
                	}

                    Thread.sleep(50);
                }
                // Leaving the loop without a stop request means the stream went idle or ended.
                if(!isStopRequested()) {
                	logStatus(GpsdService.this, "Server closed connection unexpectedly.");
                }
		    } catch (IOException e) {
				logStatus(GpsdService.this, "Unexpected I/O error: " + e.toString());
		    } catch (Exception e) {
				logStatus(GpsdService.this, "Unexpected error: " + e.toString());
		    } finally {
	        	TrafficStats.clearThreadStatsTag();
                GpsdService.dismissNotification(GpsdService.this);
                try {
                    if (null != writer) {
                        writer.close();
                    }
                    if (null != reader) {
                        reader.close();
                    }
                    if (null != socket) {
                        socket.close();
                    }
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
                // When no stop was requested, connection is cleared so reconnect will accept the
                // next RECONNECT. A link that lasted longer than the stored interval restarts the
                // backoff at 10000 ms.
                if(isStopRequested()) {
					logStatus(GpsdService.this, "Connection aborted, shutting down.");
                } else {
	                if(socket != null) {
			    	    try {
		                    socket.close();
				    	} catch (IOException e) {
					    	e.printStackTrace();
					    }
	                }
	                synchronized (GpsdService.this) {
	                	connection = null;
		            }
	                if(isNetworkConnected()) {
	    	            GpsdService.this.scheduleReconnect(lastStart);
	                	if(GpsdService.getHandler() != null) {
	                		Message.obtain(GpsdService.getHandler(), 1008).sendToTarget();
	                	}
	                }
                }
            }
        }
    };

    /**
     * Binds the configured local port and handles datagrams from any sender; the host argument is
     * not stored.
     */
    public class UdpThread extends Thread implements Connection {
    	public final int port;
    	public DatagramSocket socket = null;
    	public boolean timedOut;
    	public GpsState gpsData;
		
        public UdpThread(String host, int port) {
        	this.port = port;
        	// Takes the static state object at construction. Binary and NMEA datagrams write into
        	// this reference, while JSON and SignalK go through getGpsData().
        	this.gpsData = GpsdService.gpsData;
        }

		@Override
		public void halt() {
			// Closing the socket ends a blocked receive and frees the port; join(50) waits at most
			// 50 ms. The loop only repeats if the wait is interrupted.
			stopRequested = true;
			if(socket != null) {
				socket.close();
			}
			while (true) {
				try{
					join(50);
					return;
				} catch(InterruptedException e) {}
			}
		}

		public final boolean isNetworkConnected() {
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			return activeNetwork == null ? false : activeNetwork.isConnected();
		}

		// No write functionality in this mode!
		@Override
		public void send(String cmd) {
		}

		@Override
		public void run() {
        	long lastStart = System.currentTimeMillis();
			try {
				socket = new DatagramSocket(port);
				// Binding succeeded, so the stop flag is cleared for the receive loop.
				setStopRequested(false);
			} catch (SocketException e2) {
				e2.printStackTrace();
				// A bind failure clears connection and posts 1008, then returns without scheduling
				// a reconnect, because this return sits outside the try that has the reconnect
				// logic.
				clearConnection(GpsdService.this, null);
				if(socket != null) {
				    socket.close();
				}
	    		if(GpsdService.getHandler() != null) {
					Message.obtain(GpsdService.getHandler(), 1008).sendToTarget();
				}
	    		return;
			}
			if(socket == null) {
				return;
			}
			try {
				TrafficStats.setThreadStatsTag(0xf00d);
				byte[] buffer = new byte[8192];
				// A 10000 ms receive timeout ends the loop only when the network is down;
				// otherwise listening goes on.
				socket.setSoTimeout(10000);
				socket.setBroadcast(true);
		        DatagramPacket packet = new DatagramPacket(buffer, 8192);
                showNotification(GpsdService.this);
                while (!isStopRequested()) {
	                try {
						socket.receive(packet);
						timedOut = false;
	                }
	                catch(SocketTimeoutException e){
						logStatus(GpsdService.this, "timeout connection");
						timedOut = true;
						if (!isNetworkConnected()) {
							break;
						}
	                } finally {
	                	if(!timedOut) {
	                		// binary frames start with '~'
	                		if(buffer[0] == '~'){
	                			// Only the packet's length is copied, so bytes left over from a
	                			// longer earlier datagram are excluded.
	                			byte[] frame = new byte[packet.getLength()];
	                		    System.arraycopy( buffer, 0, frame, 0 , frame.length );
	                			if(SentenceParser.parseBinaryFrame(frame, gpsData)) {
			    				   	getGpsService().onLocationUpdate(null);
			                	   	if(GpsdService.getHandler() != null) {
					                   	Message.obtain(GpsdService.getHandler(), 1000).sendToTarget();
					                }
	                			}
	                		} else {
	                			// Decoded with the platform default charset over just the received
	                			// length.
	                			String sentence = new String(buffer,0,packet.getLength());
	                			boolean valid = false;
	    	                    if(sentence.startsWith("$") || sentence.startsWith("!")) {
	    	                    	// One datagram may carry several NMEA lines. Here the update
	    	                    	// and message 1000 happen whatever the parse results were.
	    	                    	processLines(sentence, gpsData);
	    	                    	getGpsService().onLocationUpdate(null);
	                    			if(GpsdService.getHandler() != null) {
	                        			Message.obtain(GpsdService.getHandler(), 1000).sendToTarget();
	                        		}
	    	                    } else if(sentence.startsWith("{\"class\":")) {
				                	valid = SentenceParser.parseGpsdJson(sentence, getGpsData());
		                     		if(valid) {
				    				   	getGpsService().onLocationUpdate(null);
				                	   	if(GpsdService.getHandler() != null) {
						                   	Message.obtain(GpsdService.getHandler(), 1000).sendToTarget();
					                	}
	                			    }
	    	                    } else if(sentence.startsWith("{") || sentence.startsWith("[")) {
			    				   	valid = SentenceParser.parseSignalK(sentence, getGpsData());
	                     		    if(valid) {
			    				   		getGpsService().onLocationUpdate(null);
			                	   		if(GpsdService.getHandler() != null) {
					                   		Message.obtain(GpsdService.getHandler(), 1000).sendToTarget();
					                	}
	                			    }
	    	   				    } else if(sentence.startsWith("MSG,") || sentence.startsWith("20")) {
	    	   					    TrackingHub.parseSentence(sentence);
	    	   				    }
	                		}
	                	}
	                	// A fresh packet restores the full 8192-byte length, because receive
	                	// shrinks a packet's length to the size of the datagram it stored.
	                	packet = new DatagramPacket(buffer, 8192);
	        	    }
                }
                if(!isStopRequested()) {
                	logStatus(GpsdService.this, "Server closed connection unexpectedly.");
                }
            } catch (IOException e) {
				logStatus(GpsdService.this, "Unexpected I/O error: " + e.toString());
		    } catch (Exception e) {
				logStatus(GpsdService.this, "Unexpected I/O error: " + e.toString());
		    } finally {
	        	TrafficStats.clearThreadStatsTag();
                GpsdService.dismissNotification(GpsdService.this);
                try {
                    socket.close();
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
                // As in TCP mode, an end without a stop request clears connection and, with the
                // network up, schedules a retry.
                if(!isStopRequested()) {
	                synchronized (GpsdService.this) {
	                	connection = null;
		            }
		            if(isNetworkConnected()) {
			            GpsdService.this.scheduleReconnect(lastStart);
		            }
                }
            }
		}
		
		/**
		 * Splits the text into lines and parses each as NMEA into the given state. It returns 0 on
		 * every path, and exceptions are only printed.
		 */
		public final int processLines(String nmeaMsg, GpsState gps) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						nmeaMsg.getBytes());
				BufferedReader in = new BufferedReader(new InputStreamReader(
						bais));
				String line = null;
				while ((line = in.readLine()) != null) {
					SentenceParser.parseNmea(line, gps, false);
				}
				in.close();
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

    }
	
    /**
     * Works in two phases. The constructor resolves the host and builds the SignalK stream URI on
     * a background thread, then signals a Handler. start waits for that signal and then creates
     * the WebSocket client.
     */
    public class WebSocketConnection implements Connection {
    	
        public URI uri;
    	public int port;
    	public WebSocketClient webSocket;
		public boolean ready;
		
		@Override
		public void halt() {
			// The disconnect task is posted to the client's own handler, and only once a socket
			// exists.
			stopRequested = true;
			if (webSocket != null && webSocket.socket != null) {
				webSocket.handler.post(new DisconnectTask(webSocket));
			}
		}

		public WebSocketConnection(String host, int port) {
			this.port = port;
			ready = false;
			final long lastStart = System.currentTimeMillis();
			// The no-argument Handler binds to the Looper of the thread that builds this
			// connection. It posts 1008 on failure (-1), and any message sets ready so the wait in
			// start always ends.
			final Handler actionHandler = new Handler() {
				 @Override
			     public void handleMessage(Message msg) {
					if(msg.what == -1) {
						if(GpsdService.getHandler() != null) {
			    			Message.obtain(GpsdService.getHandler(), 1008).sendToTarget();
						}
			    	}
			    	ready = true;				
			    }
			};
			
			new Thread() {
				int status = 0;
				
				public void run() {
					InetAddress inetAddress = null;
					try {
						inetAddress = InetAddress.getByName(host);
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
					if(inetAddress == null) {
						status = -1;
						actionHandler.sendEmptyMessage(status);
					}
					else {
							try {
								uri = new URI("ws://" + host + (port == 80 ? "" : ":" + port) + "/signalk/v1/stream?subscribe=all");
							} catch (URISyntaxException e) {
								e.printStackTrace();
								status = -1;
							}
							// status stays 0 on success. On failure uri stays null, and start then
							// drops the connection.
							actionHandler.sendEmptyMessage(status);
					}
				}
			}.start();
		}

		@Override
		public void send(String cmd) {
		}

		/**
		 * Acts only while this object is still the service's current connection, so a late
		 * callback from an old socket cannot clear a newer link. It then schedules a retry.
		 */
		private void dropConnection(long lastStart) {
			synchronized (GpsdService.this) {
				if(connection != this) {
					return;
				}
				connection = null;
			}
			scheduleReconnect(lastStart);
		}

		@Override
		public void start() {
			
			final long lastStart = System.currentTimeMillis();
			final Handler connectHandler = new Handler() {
			
			    @Override
			    public void handleMessage(Message msg) {
			    	// A null uri means resolution or URI building failed.
			    	if(uri == null) {
			    		dropConnection(lastStart);
			    		return;
			    	}
			    	webSocket = new WebSocketClient(uri, new WebSocketClient.Listener() {
	
					    @Override
					    public void onConnect() {
					        stopRequested = false;
					        showNotification(GpsdService.this);
					    }
		
					    @Override
					    public void onTextMessage(final String line) {
					        // Messages that arrive after a stop request are ignored.
					        if(stopRequested) {
					            return;
					        }
					        boolean valid = false;
					        if(line.startsWith("{") || line.startsWith("[")){
				                try {
				                	if(GpsdService.debugMode){
				                		SynoVia.writeLogLine(line);
				                	}
				                	valid = SentenceParser.parseSignalK(line, gpsData);
									if(valid) {
										// With no GPSService left to receive updates, the link is
										// torn down.
										if (gpsService != null) {
											gpsService.onLocationUpdate(null);
											if(handler != null) {
												Message.obtain(handler, 1000).sendToTarget();
											}
										} else { // Service is gone...
											stopRequested = true;
											disconnect();
										}
									}
				                } catch (Exception e) {
		                            e.printStackTrace();
				                }
					        }
					    }
		
					    @Override
					    public void onError(Exception error) {
					    	Logger2.logError("Websocket", "Error! " + error.getMessage());
					    	dropConnection(lastStart);
					    }
		
					    @Override
					    public void onDisconnect(int errorCode, final String reason) {
							// The notification is removed before the retry is scheduled.
							cancelNotification();
							dropConnection(lastStart);
					    }
		
						@Override
						public void onBinaryMessage(byte[] data) {}
				    }, null);
	            	webSocket.connect();
			    }
			};
	
			
			// Polls ready every 100 ms, then hands off to connectHandler so the client is created
			// on that handler's thread instead of this one.
			Thread actionThread = new Thread() {
				public void run() {
					while(!ready) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					connectHandler.sendEmptyMessage(0);
				}
			};
			actionThread.start();
		}

    }
	
	public static void logStatus(GpsdService gpsdService, String msg) {
		// Status messages are not logged.
	}

	public static Handler getHandler() {
		return GpsdService.handler;
	}

	public static boolean isStopRequested() {
		return GpsdService.stopRequested;
	}

	/**
	 * These static setters return the value they assign.
	 */
	public static boolean setStopRequested(boolean stopRequested) {
		return GpsdService.stopRequested = stopRequested;
	}

	 
    public static GpsState getGpsData() {
		return GpsdService.gpsData;
	}

	public static GPSService getGpsService() {
		return GpsdService.gpsService;
	}

	/**
	 * Posts an ongoing, non-clearable notification with id 2 that opens SynoVia with extra
	 * action=GpsdService. FLAG_UPDATE_CURRENT replaces the extras of an existing matching
	 * PendingIntent.
	 */
	public static void showNotification(GpsdService gpsdService) {
        Bundle extras = new Bundle();
        extras.putString("action", "GpsdService");
        Intent notificationIntent = new Intent(gpsdService, SynoVia.class);
        notificationIntent.putExtras(extras);
        PendingIntent notifyPIntent = PendingIntent.getActivity(gpsdService, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = NotificationHelper.buildNotification(
        		gpsdService, 
        		"Gpsd connected", 
        		"Connected to " + host + ":" + port,
        		R.drawable.gps_notify,
        		null, 
        		notifyPIntent, 
        		null, 
        		null);
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        gpsdService.notificationManager.notify(2, notification);
    }

    public final void cancelNotification() {
		if(notificationManager != null) {
	    	notificationManager.cancel(2);
		}
	}
    
    public static void dismissNotification(GpsdService gpsdService) {
		gpsdService.cancelNotification();
	}
    
    public static boolean setRunning(boolean running) {
		return GpsdService.running = running;
	}

    /**
     * The second argument is not read; the method always clears the service's field and returns
     * null.
     */
    public static Connection clearConnection(GpsdService gpsdService, Connection connection) {
		gpsdService.connection = null;
		return null;
	}
	
	public static boolean setWatchEnabled(GpsdService gpsdService, boolean watchEnabled) {
		return gpsdService.watchEnabled = watchEnabled;
	}

	@SuppressLint("InlinedApi")
	public void scheduleReconnect(long lastStart) {
		long now = System.currentTimeMillis();
		long retryInterval = prefs == null ? 10000 : prefs.getLong("retryInterval", 10000);
		// Checked after the stored interval is read, so a stop leaves the stored value unchanged
		// and sets no alarm.
		if(isStopRequested()) {
			return;
		}
		if(now - lastStart < retryInterval) {
			retryInterval = Math.min(retryInterval * 3, 60000);
		} else {
			retryInterval = 10000;
		}
		prefs.edit().putLong("retryInterval", retryInterval).commit();
    	final Intent intent = new Intent();
        intent.setClass(this, GpsdService.class);
        intent.setAction("com.example.synovia.gpsd.RECONNECT");
        final PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
        		PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From API 23 setAndAllowWhileIdle lets the alarm fire in Doze idle mode; older versions
        // use plain set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + retryInterval, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, now + retryInterval, pendingIntent);
        }
	}

}
