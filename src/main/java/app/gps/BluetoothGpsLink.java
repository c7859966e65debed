/*
 * Keeps a Bluetooth RFCOMM serial link to one GPS receiver, found by its address, and feeds each
 * NMEA text line it reads to the parser and the GPS service. connect() starts a ConnectThread that
 * opens the socket. On success that thread passes the socket to connectTo(socket), which starts a
 * ConnectedThread that reads until the link is stopped, a read fails or no data arrives for 5 s. A
 * failure in either thread uses up one retry and calls reconnect(), which goes back through
 * connectTo(device) until the budget is spent and then calls stop(). The state, the handler and
 * both thread references are static, so every instance shares them, and threads are replaced under
 * the instance lock.
 */
package app.gps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import de.dortetia.synovia.gps.GPSService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import app.files.Logger2;
import app.track.GpsState;

public class BluetoothGpsLink {
	/**
	 * Shared by every instance; each ConnectedThread also gets its own copy. It receives message
	 * code 1000 on closing, on stop and for each accepted sentence.
	 */
	public static Handler handler = null;
	// 0 idle, 1 lost/retrying, 2 connecting, 3 connected, 4 stopped
	public static int state = 0;
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //serial port profile
    private static final UUID MY_SERVICE_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Static: these hold the current connect attempt and the current reading thread for all
     * instances.
     */
    public static ConnectThread connectThread;
    public static ConnectedThread connectedThread;

    public boolean secure = false;

    /**
     * The state is set to 4 first, so setState calls from the running threads are ignored, the
     * read loop ends and its finally block skips the retry. Clearing started lets a later
     * connect() run again. When neither thread exists it returns early, and then it neither
     * notifies the handler nor resets the listener.
     */
    public void stop() {
    	setState(4);
    	retriesLeft=0;
    	started=false;
        if (connectedThread == null && connectThread == null)
        	return;
        synchronized (this) {
        	setState(4);
        	if (connectThread != null) {
                // Closing the socket makes a blocked connect() in that thread fail. The join waits
                // at most 100 ms, so the thread may still be finishing after stop returns.
                connectThread.closeSocket();
                try {
					connectThread.join(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.closeAll();
                setState(4);
                connectedThread = null;
            }
        }
    	
        if (handler!=null)
     	   Message.obtain(handler, 1000).sendToTarget();
	    
	    if (this.listener!=null)
		   this.listener.reset();
        
        
	}
    
	/**
	 * Returns false only when Bluetooth is missing or turned off. Otherwise it returns true, and
	 * if a link was already started it changes nothing. A fresh start writes state 0 directly, not
	 * through setState, so it can also leave the stopped state, then refills the retry budget and
	 * replaces any old threads.
	 */
	public boolean connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
           	Logger2.logError("BT-GPS-Service", "Device does not support Bluetooth");
            return false;
        } else {
            if (!adapter.isEnabled())
            	return false;
        }
    	if (!this.started) {
	        synchronized (this) {
	        	state = 0;
	    		started = true;
	    		// Example: maxRetries 2 gives 3. The first attempt and two retries each take 1 on
	    		// failure, and at 0 reconnect calls stop.
	    		retriesLeft = maxRetries+1;
	            if (connectThread != null) {
	                connectThread.closeSocket();
	                connectThread = null;
	            }
	            if (connectedThread != null) {
	                connectedThread.closeAll();
	                connectedThread = null;
	            }
	            try {
	            	BluetoothAdapter b = BluetoothAdapter.getDefaultAdapter();
	            	if (b!=null)
	            		connectTo(b.getRemoteDevice(this.deviceAddress));
	            }
	            catch(Exception e) {
	            	e.printStackTrace();
	            }
	        }
        }
	    return true;
	}


	/**
	 * Owns a connected socket and its streams and reads NMEA lines until the link is stopped, a
	 * read fails or it has been silent for 5 s, then hands over to reconnect.
	 */
	public class ConnectedThread extends Thread {
        public final BluetoothSocket socket;
        public final InputStream inputStream;
        public final OutputStream outputStream;
        public final PrintStream printStream;
        public boolean connected = false;
        public Handler handler = null;
        public GpsState listener;
        public ConnectedThread(BluetoothSocket socket, GpsState listener, boolean secure, Handler h) {
            this.setName("ConnectedBTThread");
            this.socket = socket;
            this.handler = h;
            this.listener = listener;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            PrintStream tmpPrint=null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
                // If getting a stream throws, the error is only logged and the stream fields that
                // were not set stay null.
                if (tmpOut!=null)
                   tmpPrint = new PrintStream(tmpOut,false,"US-ASCII");
            } catch (IOException e) {
                Logger2.logErrorWithException("BT-ConnectedThread", "streams not created", e);
            }
            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
            this.printStream = tmpPrint;
        }
        @Override
        public void run() {
            BufferedReader br;
            try {
				InputStreamReader isr = new InputStreamReader(inputStream, "US-ASCII");
				br = new BufferedReader(isr,16384);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
            String line;
            long lastdata = SystemClock.uptimeMillis();
            setState(3);
            // A successful connection refills the retry budget, so the count limits failures in a
            // row, not failures in total.
            retriesLeft = maxRetries+1;
            connected = true;
        	// Sent once after connecting. write waits until connected is true, which was set just
        	// above, so it sleeps one 100 ms step and then sends.
        	write("$PMTK314,-1*04\r\n");
            try {
                // stop reading when no data arrived for 5 seconds
                while (state == 3 && (lastdata+5000) > SystemClock.uptimeMillis()) {
                	// Polling ready() instead of blocking in readLine lets the loop notice a state
                	// change or the silence timeout. With no data it sleeps 500 ms, so a silent
                	// link is dropped after about 5 to 5.5 s.
                	if (br.ready()) {
                		line = br.readLine();
                		try {
	                		// Only a sentence the parser accepts triggers processState and a
	                		// handler update. A bad line is logged and skipped without ending the
	                		// loop, and it still counts as fresh data for the timeout.
	                		if(SentenceParser.parseNmea(line, listener, false)) {
	                			service.processState(null);
	                			if (handler!=null)
	        	        			handler.obtainMessage(1000).sendToTarget();
	                		}
                		}
                		catch (Exception lex) {
                			Logger2.logError("SynoVia", "line error "+line);
                			Logger2.logError("SynoVia", "line error "+lex);
                			lex.printStackTrace();
                		}
                		connected = true;
            			lastdata = SystemClock.uptimeMillis();
                	}
                	else {
                		Thread.sleep(500);
                	}
                }
            } catch (IOException e) {
                Logger2.logErrorWithException("BT-ConnectedThread", "reading io failed", e);
                setState(1);
            }
            catch (Exception e) {
            	e.printStackTrace();
                Logger2.logErrorWithException("BT-ConnectedThread", "reading failed", e);
                setState(1);
            }
            finally {
                closeAll();
                // State 3 here means the loop ended on the silence timeout, and 1 means a read
                // failed; each costs one retry. After stop the state is 4, so no reconnect
                // happens.
                if (state==3 || state==1) {
                	retriesLeft--;
                	reconnect();
                }
            }
        }
        /**
         * Waits in 100 ms steps until connected is true or the state leaves 3, and sends only if
         * the state is still 3. An interrupt drops the write.
         */
        public void write(String str) {
            try {
            	int current;
            	while(true) {
            		Thread.sleep(100);
            		current = state;
            		if (current != 3 || connected)
            			break;
            	}
                if (current != 3) return;
                printStream.print(str);
                printStream.flush();
            } catch (InterruptedException e) {
                Logger2.logErrorWithException("BT-ConnectedThread", "write str failed ", e);
            }
        }
        /**
         * Runs when this thread exits and again when the outer class replaces or stops it, so it
         * may run more than once, each time resetting the listener and sending message 1000. An
         * IOException from an earlier close skips the later steps.
         */
        public void closeAll() {
            try {
                if (this.socket != null)
                    this.socket.close();
                if (this.inputStream != null)
                    this.inputStream.close();
                if (this.outputStream != null)
                    this.outputStream.close();
                if (this.listener != null)
                    this.listener.reset();
                if (handler!=null)
                	handler.obtainMessage(1000).sendToTarget();
            } catch (IOException e) {
                Logger2.logErrorWithException("BT-ConnectedThread", "clear streams/socket failed", e);
            }
        }
    }
	
	/**
	 * Opens one RFCOMM socket to the device, then either hands it to connectTo(socket) or
	 * schedules a retry.
	 */
	public class ConnectThread extends Thread {
        public BluetoothSocket socket;
        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket s=null;
            // A secure socket on the serial port UUID is tried first; the insecure one is used
            // only if creating the secure one throws. If both fail, socket stays null and run
            // treats that as a failed connection.
            try {
            	s= device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            } catch (IOException e) {
                Logger2.logErrorWithException("BT-ConnectThread", "create socket failed", e);
                try {
                	s=device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                } catch (IOException e2) {
                	Logger2.logErrorWithException("BT-ConnectThread", "create socket insecure failed", e2);
                }
            }
            socket = s;
        }
        @Override
        public void run() {
            // Device discovery slows down a connection attempt, so it is cancelled before
            // connecting.
            bluetoothAdapter.cancelDiscovery();
            try {
            	if (socket!=null)
            		socket.connect();
                else
                	throw new IOException("no socket");
            } catch (IOException e) {
                setState(1);
                try {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                } catch (IOException e2) {
                    Logger2.logErrorWithException("BT-ConnectThread", "unable to clear() socket during connection failure", e2);
                }
                // Waits 10 s before the next attempt while holding no lock, so stop can run
                // meanwhile; reconnect then returns at once because the state is 4.
                try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
                retriesLeft--;
                reconnect();
                return;
            }
            // The shared reference is cleared first so that connectTo(socket) does not close this
            // newly connected socket when it shuts down the pending connect thread.
            synchronized (BluetoothGpsLink.this) {
                BluetoothGpsLink.connectThread = null;
            }
            connectTo(this.socket);
        }
 
        public void closeSocket() {
            try {
            	if (this.socket != null) {
            		this.socket.close();
            	}
            } catch (IOException e) {
                Logger2.logErrorWithException("BT-ConnectThread", "clear socket failed", e);
            }
        }
    }


	/**
	 * Once the state is 4, every later call is ignored, so threads that are still ending cannot
	 * bring a stopped link back.
	 */
	public final synchronized void setState(int state) {
    	if (BluetoothGpsLink.state == 4) return;
        BluetoothGpsLink.state = state;
    }

	public String deviceAddress;
	/**
	 * Retries allowed after the first attempt. retriesLeft starts at maxRetries+1 and both threads
	 * count it down.
	 */
	public int maxRetries = 0;
	public GpsState listener;
	public GPSService service;
	public int retriesLeft = 0;
	public boolean started=false;
	
    /**
     * Resets the static state and thread references shared by all instances, and stores h as the
     * shared handler.
     */
    public BluetoothGpsLink(GPSService service, String deviceAddress, int numRetries, GpsState listener, boolean secure,  Handler h) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        state = 0;
        handler = h;
        this.deviceAddress = deviceAddress;
        this.maxRetries = numRetries;
        this.retriesLeft = numRetries+1;
        this.secure = secure;
        this.listener=listener;
        this.service = service;
        connectThread = null;
        connectedThread = null;
    }
	
	
    /**
     * Closes any reading thread, and in state 2 the pending connect thread too, then starts a new
     * ConnectThread at top priority and sets state 2. Used by connect() and reconnect().
     */
    public synchronized void connectTo(BluetoothDevice device) {
        if (BluetoothGpsLink.state == 2) {
            if (connectThread != null) {
                connectThread.closeSocket();
                connectThread = null;
            }
        }
        if (connectedThread != null) {
            connectedThread.closeAll();
            connectedThread = null;
        }
        connectThread = new ConnectThread(device);
        connectThread.setPriority(Thread.MAX_PRIORITY);
        connectThread.start();
        setState(2);
    }


	/**
	 * Called by ConnectThread after a successful connect. Starts the reading thread and sets state
	 * 3, which that thread also sets itself.
	 */
	private synchronized void connectTo(BluetoothSocket socket) {
        if (connectThread != null) {
            connectThread.closeSocket();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.closeAll();
            connectedThread = null;
        }
        connectedThread = new ConnectedThread(socket, this.listener, secure, handler);
        connectedThread.start();
        setState(3);
    }


	/**
	 * Returns null when Bluetooth is missing or the address is rejected; the device's name may
	 * also be null.
	 */
	public String getDeviceName() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter!=null) {
				BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
				return device.getName();
			}
		}
		catch (Exception ex) {
			// invalid or unknown address
		}
		return null;
	}


	/**
	 * Does nothing in state 0 or 4. Otherwise it sets state 1 and, while retriesLeft is positive,
	 * connects again from scratch; once retriesLeft reaches 0 it calls stop instead.
	 */
	public synchronized void reconnect() {
		if (BluetoothGpsLink.state == 0 || BluetoothGpsLink.state==4) return;
		BluetoothGpsLink.state = 1;
        if (retriesLeft > 0) {
        	 if (connectThread != null) {
                 connectThread.closeSocket();
                 connectThread = null;
             }
             if (connectedThread != null) {
                 connectedThread.closeAll();
                 connectedThread = null;
             }
             BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
             if (adapter!=null) {
            	 this.connectTo(adapter.getRemoteDevice(deviceAddress));
             }
        }
        else {
        	stop();
        }
		
	}
	
}
