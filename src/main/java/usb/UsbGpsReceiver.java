/*
 * Watches USB attach, detach and permission broadcasts, picks a serial driver for the device and
 * hands it to a background thread that reads NMEA lines into the parser and notifies the GPS
 * service. start registers the receiver, starts the thread and asks permission for the first
 * device some driver accepts. The permission reply builds the driver and gives it to the thread
 * through setDriver, which opens the gate the thread waits on in awaitDriver. The thread then
 * opens the driver, reads until the stream ends, and goes back to waiting; stop unregisters the
 * receiver and ends the thread. Where both are locked, the monitor's lock is taken before the
 * thread's.
 */
package usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ConditionVariable;

import app.files.Logger2;
import app.gps.SentenceParser;
import app.track.GpsState;

import de.dortetia.synovia.gps.GPSService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

// reads GPS data from a USB serial device
public class UsbGpsReceiver {

	public final UsbDeviceMonitor monitor;
	/**
	 * Starts as NO_OP_LISTENER, so the reader thread can call it before setListener is used.
	 */
	public GpsStateListener listener;
	public GPSService gps;
	public GpsState gpsState;

	/**
	 * Owns the UsbManager, the broadcast receiver and the reader thread; onReceive and awaitDriver
	 * both lock this object before the thread, keeping one lock order.
	 */
	public class UsbDeviceMonitor {

		/**
		 * Thrown by checkStopped to unwind the reader thread out of its loops into run, which then
		 * returns.
		 */
		public class StoppedException extends Exception {
		}

		public class UsbReaderThread extends Thread {

			/**
			 * Value 2 marks a connected driver; readLoop writes its command only then, and
			 * setState keeps ready open exactly while it holds.
			 */
			public int state;
			/**
			 * Written by destroy from another thread and read in checkStopped.
			 */
			public volatile boolean stopped;
			public UsbSerialDriver driver;

			/** Semaphore, opened if driver is set */
			public final ConditionVariable driverReady;
			/**
			 * Starts as EmptyInputStream, so reads before a connection see EOF instead of
			 * dereferencing null.
			 */
			public InputStream input;
			
			public OutputStream output;

			public UsbReaderThread() {
				super();
				input = EmptyInputStream.INSTANCE;
				output = NullOutputStream.INSTANCE;
				state = 0;
				stopped = false;
				driver = null;
				driverReady = new ConditionVariable(false);
				setName("UsbService");
			}

			/**
			 * Opening driverReady wakes a thread blocked in awaitDriver, which then reaches
			 * checkStopped and ends instead of opening a driver.
			 */
			public synchronized void destroy() {
				stopped = true;
				driverReady.open();
				listener.onDisconnected();
				
				if(driver!=null){
					driver.close();
					driver=null;
				}
			}

			/**
			 * Each cycle waits for and opens a driver, marks state 2, tells the listener, reads
			 * until the stream ends, pauses 2 seconds and marks state 4; only StoppedException or
			 * interruption ends the thread.
			 */
			@Override
			public void run() {
				setName("UsbToGPS");
				try {
					setState(1);
					while (true) {
						checkStopped();
						connectLoop();
						setState(2);
						listener.onConnected();
						readLoop();
						sleep(2000);
						setState(4);
					}
				} catch (StoppedException se) {
				} catch (InterruptedException ie) {
				}
			}

			/**
			 * Splits incoming bytes into lines at '\n'. isSENTENCE starts false, so the fragment
			 * before the first newline is dropped; each later newline turns the buffered bytes
			 * into a sentence for parseNmea and clears the buffer.
			 */
			public final void readLoop() throws StoppedException {
				byte[] currentReceivedByte = new byte[4096];
				char[] currentReceivedChar = new char[4096];
				boolean isSENTENCE = false;
				ArrayList<Byte> buffSENTENCE = new ArrayList<Byte>();
				ArrayList<Character> buffCHAR_SENTENCE = new ArrayList<Character>();
				try {
					byte[] command = "$PMTK314,-1*04\r\n".getBytes();
					OutputStream out;
					// State and output are read together under the lock; 16 is the byte length of
					// the command string.
					synchronized (this) {
						if (state != 2) {
							Logger2.logError("UsbGPS", "write() error: not connected");
							out = null;
						} else {
							out = output;
						}
					}
					if (out != null)
						out.write(command, 0, 16);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				// The driver type picks the path: FT230X reads its bulk endpoint directly, the
				// others read the input stream; CP210x bytes go through the char loop, all others
				// through the byte loop.
				boolean isStub=driver instanceof StubUsbDriver;
				boolean isCP210x=driver instanceof Cp210xDriver;
				boolean isFT230x=driver instanceof Ft230xDriver;
				
				try {
					label_read: while(true){
						if(isStub){
							// the stub delivers no data
							throw new NullPointerException();
						}else{
							int numRead;
							if (isFT230x) {
								Ft230xDriver ftDriver = (Ft230xDriver) driver;
								// Waits up to 1000 ms; a negative result, which bulkTransfer
								// returns on failure, ends the loop below like EOF.
								numRead = ftDriver.connection.bulkTransfer(
										ftDriver.inEndpoint, currentReceivedByte,
										4096, 1000);
							} else {
								try {
									numRead = input.read(currentReceivedByte, 0,
											currentReceivedByte.length);
								} catch (IOException ex) {
									// A read error is handled as a disconnect.
									break label_read;
								}
							}

							if(numRead<0){
								// EOF
								break label_read;
							}

							// An exception while parsing one chunk is printed and reading
							// continues with the next chunk.
							try {
								if (isCP210x) {
									// Only the first numRead entries hold data from this read.
									for (int i = 0; i < numRead; i++) {
										currentReceivedChar[i] = (char) currentReceivedByte[i];
									}
								}

								if (isCP210x
										&& numRead > 0) {
									for (int i = 0; i < numRead; i++) {
										if (currentReceivedChar[i] == '\n') {
											if (isSENTENCE == true) {
												char[] NMEA = new char[buffCHAR_SENTENCE
														.size() + 2];
												for (int d = 0; d < buffCHAR_SENTENCE
														.size(); d++) {
													NMEA[d] = buffCHAR_SENTENCE
															.get(d);
												}
												// The terminator is added back because the '\n'
												// itself is never buffered.
												NMEA[NMEA.length - 2] = '\r';
												NMEA[NMEA.length - 1] = '\n';
												String sentence = String.copyValueOf(NMEA, 0, NMEA.length);
												SentenceParser.parseNmea(sentence, gpsState, false);
												// Called once per parsed sentence, with null as the
												// argument.
												gps.onLocationUpdate(null);
											}
											buffCHAR_SENTENCE.clear();
											isSENTENCE = true;
										} else {
											buffCHAR_SENTENCE
													.add(currentReceivedChar[i]);
										}
	
									}
								}
	
								for (int i = 0; i < numRead; i++) {
	
									if (!isCP210x) {
	
										if (currentReceivedByte[i] == '\n') {
											if (isSENTENCE == true) {
												byte[] NMEA = new byte[buffSENTENCE
														.size() + 2];
												// len counts the bytes kept after dropping escape
												// pairs, so it can be less than the buffer size; for
												// example 4 buffered bytes holding one 0x01 0x60
												// pair give len 2.
												int len = 0;
												for (int e = 0; e < buffSENTENCE
														.size(); e++) {
	
													// skip the escape sequence 0x01 0x60
													if (e + 1 < buffSENTENCE.size()
															&& buffSENTENCE.get(e)
																	.byteValue() == 0x1
															&& buffSENTENCE.get(e + 1)
																	.byteValue() == 0x60) {
														e++;
														continue;
													}
													NMEA[len++] = buffSENTENCE.get(e);
												}
												NMEA[len] = '\r';
												NMEA[len + 1] = '\n';
												String sentence = new String(Arrays.copyOf(NMEA, len + 1),
														"US-ASCII");
												SentenceParser.parseNmea(sentence, gpsState, false);
												gps.onLocationUpdate(null);
											}
											buffSENTENCE.clear();
											isSENTENCE = true;
										} else {
											buffSENTENCE.add(currentReceivedByte[i]);
	
										}
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					// Reached only after EOF or a read error; the streams are reset so later reads
					// see EOF and writes are discarded, and a stopped thread ends here instead of
					// sleeping.
					synchronized(this){
						input = EmptyInputStream.INSTANCE;
						output = NullOutputStream.INSTANCE;
						checkStopped();
					}
				} finally {
					// Runs on every exit from readLoop, including StoppedException and runtime
					// exceptions, so the listener always hears of the disconnect.
					synchronized(this){
						listener.onDisconnected();
					}
				}
			}

			/**
			 * After a UsbException, such as missing permission, it marks state 4 and retries every
			 * 2 seconds; wait releases the thread's lock so setDriver can run meanwhile.
			 */
			public final void connectLoop() throws StoppedException {
				while (true) {
					try {
						awaitDriver();
						break;
					} catch (UsbSerialDriver.UsbException e) {
						Logger2.logError("UsbGPS", "connectLoop " + e.getMessage());
					}
					synchronized (this) {
						checkStopped();
						setState(4);
						try {
							wait(2000);
						} catch (InterruptedException ie) {
							checkStopped();
						}
					}
				}
			}

			/**
			 * Blocks until setDriver supplies a driver or destroy opens the gate; checkStopped
			 * before open keeps a destroyed thread from opening a driver.
			 */
			public final void awaitDriver() throws UsbSerialDriver.UsbException, StoppedException {
				driverReady.block();
				synchronized (UsbDeviceMonitor.this) {
					synchronized (this) {
						checkStopped();
						driver.open();
						input = driver.getInputStream();
						output = driver.getOutputStream();
					}
				}
			}

			/**
			 * Set the current driver implementation.
			 */
			public synchronized void setDriver(UsbSerialDriver driver) {
				// Closing the gate before closing the old driver makes the next awaitDriver block
				// until a new driver arrives; a null driver, as on detach, leaves it closed.
				if (this.driver != null) {
					driverReady.close();
					this.driver.close();
				}
				this.driver = driver;
				if (driver != null)
					driverReady.open();
			}

			public final synchronized void setState(int state) {
				this.state = state;
				if (state == 2)
					ready.open();
				else
					ready.close();
			}

			public final synchronized void checkStopped() throws StoppedException {
				if (stopped)
					throw new StoppedException();
			}
		}

		public UsbManager usbManager;
		public Context context;
		public UsbReaderThread readerThread;
		/**
		 * Opened while state is 2 and again in stop, so anything waiting on it is released at
		 * shutdown.
		 */
		public final ConditionVariable ready;
		/**
		 * Collects posted rules; they are applied to each driver built on a permission grant, so
		 * rules posted later reach only later drivers.
		 */
		public final LineConfig events;

		public UsbDeviceMonitor(Context context) {
			this.context = context;
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			ready = new ConditionVariable(false);
			events = new LineConfig();
			if (usbManager == null)
				throw new IllegalStateException("USB not available");
		}

		public void post(LineConfig rule) {
			synchronized (this) {
				events.add(rule);
			}
		}

		/**
		 * Attach only asks permission when some driver accepts the device. Detach clears the
		 * driver only if it belongs to the detached device. A permission grant builds a driver
		 * only when none is set, so a second device does not replace the active one.
		 */
		public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				UsbDevice device = null;

				if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
					device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					UsbSerialDriver drv;
					drv = createDriver(device);
					if (drv != null) {
						// setPackage limits the reply broadcast to this app's package.
						PendingIntent pi = PendingIntent.getBroadcast(
								UsbDeviceMonitor.this.context, 0, new Intent(
										"de.dortetia.synovia.USBReader.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
						usbManager.requestPermission(device, pi);
					}
				} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
					device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					synchronized (UsbDeviceMonitor.this) {
						UsbSerialDriver driver;
						synchronized (readerThread) {
							driver = readerThread.driver;
						}
						if (driver != null) {
							if (device.equals(driver.device))
								readerThread.setDriver(null);
						}
					}

				} else if (action
						.equals("de.dortetia.synovia.USBReader.USB_PERMISSION")) {
					device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						synchronized (UsbDeviceMonitor.this) {

							UsbSerialDriver drv;
							synchronized (readerThread) {
								drv = readerThread.driver;
							}
							if (drv == null) {
								drv = createDriver(device);
								if (drv != null) {
									drv.setParameters(events);
									readerThread.setDriver(drv);
								}
							}

						}
					}
				} else {
					Logger2.logError("UsbGPS", "Unknown action " + action);
				}
			}
		};

		/**
		 * Tries the drivers in a fixed order, FT230X, ACM, PL2303, CP210x, returning the first
		 * whose constructor does not throw UsbException, or null if all reject the device; start
		 * uses it only as a probe.
		 */
		public final UsbSerialDriver createDriver(UsbDevice d) {
			try {
				return new Ft230xDriver(usbManager, d);
			} catch (UsbSerialDriver.UsbException e2) {
				Logger2.logError("UsbGPS", "FT230X: " + e2.getLocalizedMessage());
				try {
					return new AcmDriver(usbManager, d);
				} catch (UsbSerialDriver.UsbException e) {
					Logger2.logError("UsbGPS", "Acm: " + e.getLocalizedMessage());
					try {
						return new Pl2303Driver(usbManager, d);
					} catch (UsbSerialDriver.UsbException e1) {
						Logger2.logError("UsbGPS", "Pl2303 error: " + e1.getMessage());
						try {
							return new Cp210xDriver(usbManager, d);
						} catch (UsbSerialDriver.UsbException e3) {
							Logger2.logError("UsbGPS", "Cp210x error: " + e3.getMessage());
							return null;
						}
					}
				}
			}
		}

		/**
		 * The receiver is registered before the permission request so its reply is not missed;
		 * only the first accepted device is asked for permission.
		 */
		private void start() {
			synchronized (this) {
				IntentFilter attachedFilter = new IntentFilter();
			
				
				attachedFilter
					.addAction("de.dortetia.synovia.USBReader.ACTION_USB_DEVICE_ATTACHED");
				attachedFilter
					.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				attachedFilter
					.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				attachedFilter
					.addAction("de.dortetia.synovia.USBReader.USB_PERMISSION");

				// The flag form of registerReceiver exists from API 33.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					context.registerReceiver(usbReceiver, attachedFilter, Context.RECEIVER_NOT_EXPORTED);
				else
					context.registerReceiver(usbReceiver, attachedFilter);
				readerThread = new UsbReaderThread();
				readerThread.start();
				UsbDevice device = null;
				for (UsbDevice d : usbManager.getDeviceList().values()) {
					if (createDriver(d) != null) {
						device = d;
						break;
					}
				}
				if (device != null) {
					// The system adds the device and the answer to this intent, so it stays mutable.
					PendingIntent pi = PendingIntent.getBroadcast(context, 0,
							new Intent(
									"de.dortetia.synovia.USBReader.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
					usbManager.requestPermission(device, pi);
				} 
			}
		}

		/**
		 * Unregistering first keeps broadcasts from reaching readerThread after it is set to null.
		 */
		private void stop() {
			synchronized (this) {
				context.unregisterReceiver(usbReceiver);
				readerThread.destroy();
				readerThread = null;
				ready.open();
			}
		}

	}

	/**
	 * Shared default listener that ignores both events.
	 */
	public static final GpsStateListener NO_OP_LISTENER =new GpsStateListener(){

		@Override
		public void onConnected() {
			// NO_OP
		}

		@Override
		public void onDisconnected() {
			// no op
		}
	};
	
	public interface GpsStateListener{
		public void onConnected();
		public void onDisconnected();
	}
	
	public void post(LineConfig rule) {
		monitor.post(rule);
	}

	public void start() {
		this.monitor.start();
	}

	public void stop() {
		this.monitor.stop();
	}

	/**
	 * The service also serves as the Context for the monitor, whose constructor throws
	 * IllegalStateException when the USB service is missing.
	 */
	public UsbGpsReceiver(GPSService service, GpsState gpsState,
			boolean force) {
		
		monitor = new UsbDeviceMonitor(service);
		this.listener=NO_OP_LISTENER;
		this.gps=service;
		this.gpsState=gpsState;
	}

	public void setListener(GpsStateListener l) {
		listener=l;
	}
	
	
}
