/*
 * Keeps a static registry of aircraft targets keyed by ICAO id and mirrors each one as a
 * TrafficTarget overlay through TargetRegistry. parseSentence splits comma-separated lines and,
 * for MSG lines, updates the target fields the message type names; updateTarget merges an
 * already-built AircraftInfo. The constructor must run first, since it creates the targets map and
 * stores the context and handler the static methods use. A timer, started with the first new
 * target, drops targets not updated for 60 s, and each change posts message 1000 to the UI
 * handler.
 */
package app.track;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import app.gps.ReplaceTargetTask;
import app.gps.TargetRegistry;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

public class TrackingHub {
	
	public static Context context = null;
	public static Handler uiHandler = null;
	public static Timer cleanupTimer = null;
	public static ConcurrentSkipListMap<String, AircraftInfo> targets = null;
	/**
	 * Fields of the last sentence parseSentence split, shared by all callers.
	 */
	public static String[] fields;
	/**
	 * Reused result buffer for Location.distanceBetween; index 0 receives the distance in metres.
	 */
	public static float[] distanceResult = new float[2];
	

	public TrackingHub(Context context, Handler uiHandler) {
		super();
		TrackingHub.context = context;
		TrackingHub.uiHandler = uiHandler;
		
		targets = new ConcurrentSkipListMap<String, AircraftInfo>();
	}
	
	/**
	 * Returns the existing target, or registers a new one stamped with the current time so the
	 * cleanup sweep does not drop it at once; the first creation also starts the cleanup timer.
	 */
	public static AircraftInfo getOrCreateTarget(String icao) {
		AircraftInfo target = TrackingHub.targets.get(icao);
		
		if (target != null) {
			return target;
		} 
		
		if (TrackingHub.cleanupTimer == null) {
			TrackingHub.cleanupTimer = new Timer();
	 		TrackingHub.cleanupTimer.schedule(
	 			new TimerTask() {
					@Override
					public void run() {
						// cancel stops only later runs; this run still finishes its sweep.
						if (TrackingHub.uiHandler == null) {
							cancel();
						}
						
						// iterate all targets and remove them if they are invalid
						for (AircraftInfo _target : TrackingHub.targets.values()) {
							// The timer ticks every 20 s after a 5 s delay, so a target is dropped
							// 60 to 80 s after its last update.
							if (System.currentTimeMillis() - _target.timestamp > 60000) {
								// remove target from registry
								TrackingHub.targets.remove(_target.icao);
								TargetRegistry.removeTarget(TrackingHub.context, _target.icao);
							}
						}
						
						// notify UI handler
						Handler handler = TrackingHub.uiHandler;
						if (handler != null) {
							Message.obtain(handler, 1000).sendToTarget();
						}
					}
				},
				5000,
				20000);
		}

		
		target = new AircraftInfo();
		target.icao = icao;
		target.timestamp = System.currentTimeMillis();
		
		TrackingHub.targets.put(icao, target);
		
		return target;
	}
	
	/**
	 * Copies position, motion and flight fields into the stored target, keeping its icao; an
	 * unknown aircraft is stored as the passed object itself and gets a new overlay. Both paths
	 * set the overlay value from the distance to the current navigation position.
	 */
	public static void updateTarget(AircraftInfo aircraft) {

		// do we have a track for this one?
		AircraftInfo target = TrackingHub.targets.get(aircraft.icao);
		
		if (target != null) {
			// update information in located target object
			target.heading = aircraft.heading;
			target.latitude = aircraft.latitude;
			target.longitude = aircraft.longitude;
			
			target.flight = aircraft.flight;
			target.speed = aircraft.speed;

			// The incoming timestamp is taken as is, so the cleanup age counts from the caller's
			// time.
			target.timestamp = aircraft.timestamp;
			target.altitude = aircraft.altitude;
			
			// update target on screen
			TrafficTarget map = (TrafficTarget)TargetRegistry.targetsByName.get(aircraft.icao);
			if (map != null) {
				map.label2 = aircraft.flight;
				map.speed = aircraft.speed;
				map.altitude = aircraft.altitude;
				
				map.value = 0;
				Location.distanceBetween(target.latitude, target.longitude, 
						SynoVia.getNavData().getLatitude(), SynoVia.getNavData().getLongitude(), distanceResult);
				map.value = (double)distanceResult[0] / 1862.0;
				((SynoVia)TrackingHub.context).runOnUiThread(new ReplaceTargetTask(map));
			}
		} else {
			// remember information in new target object and put it on the map
			TrackingHub.targets.put(aircraft.icao, aircraft);
			
			TrafficTarget overlay = new TrafficTarget();
			overlay.label = aircraft.icao;
			overlay.label2 = aircraft.flight;
			overlay.speed = aircraft.speed;
			overlay.altitude = aircraft.altitude;
			
			overlay.value = 0;
			Location.distanceBetween(aircraft.latitude, aircraft.longitude, 
					SynoVia.getNavData().getLatitude(), SynoVia.getNavData().getLongitude(), distanceResult);
			overlay.value = (double)distanceResult[0] / 1862.0;
			
			TargetRegistry.addTarget(TrackingHub.context, aircraft.icao, overlay);
		}

		// notify UI handler
		Handler handler = TrackingHub.uiHandler;
		if (handler != null) {
			Message.obtain(handler, 1000).sendToTarget();
		}
	}
		
	public static boolean parseSentence(String line) {
		if (GPSService.logEnabled) {
			SynoVia.writeLogLine(line);
		}

		// split sentence into fields and keep it around for other functions
		TrackingHub.fields = line.split(",");
		
		boolean result = false;

		// String.split drops trailing empty fields, so a line ending in empty fields counts fewer;
		// e.g. MSG,3,1,1 has 4 fields and returns false.
		if (fields.length < 5) {
			return result;
		}

		if (line.startsWith("MSG,")) {
			try {
				// get target object for this icao
				AircraftInfo aircraft = TrackingHub.getOrCreateTarget(fields[4]);

				// decide which field to parse
				switch (fields[1].isEmpty() ? '\0' : fields[1].charAt(0)) {
					case '1': // flight
						if (fields.length > 10) {
							aircraft.icao = fields[4];
							aircraft.flight = fields[10];
							result = true;
						}
						break;
					case '3': // altitude and position
						if (fields.length > 15) {
							aircraft.icao = fields[4];
							// valueOf throws NumberFormatException on an empty or malformed field,
							// caught below; fields set before the throw stay set and result stays
							// false.
							aircraft.altitude = Integer.valueOf(fields[11]);
							aircraft.latitude = Float.valueOf(fields[14]);
							aircraft.longitude = Float.valueOf(fields[15]);
							result = true;
						}
						break;
					case '4': // speed and heading
						if (fields.length > 13) {
							aircraft.icao = fields[4];
							aircraft.speed = Integer.valueOf(fields[12]);
							aircraft.heading = Integer.valueOf(fields[13]);
							
							result = true;
						}
						break;
					case '5': // altitude
						if (fields.length > 11) {
							aircraft.icao = fields[4];
							aircraft.altitude = Integer.valueOf(fields[11]);

							result = true;
						}
						break;
					case '7': // altitude
						if (fields.length > 11) {
							aircraft.icao = fields[4];
							aircraft.altitude = Integer.valueOf(fields[11]);
							result = true;
						}
						break;
					default: // unknown sentence type
						break;
				}
				
				if (result) {
					// Only a successfully parsed message refreshes the timestamp that the cleanup
					// sweep checks.
					aircraft.timestamp = System.currentTimeMillis();

					// update target on screen
					TrafficTarget map = (TrafficTarget)TargetRegistry.targetsByName.get(aircraft.icao);
					if (map != null) {
						map.label2 = aircraft.flight;
						map.speed = aircraft.speed;
						map.altitude = aircraft.altitude;
						
						// Unlike updateTarget, this path sets value to 0 and computes no distance.
						map.value = 0;
						((SynoVia)context).runOnUiThread(new ReplaceTargetTask(map));
					} else {
						TrafficTarget overlay = new TrafficTarget();
						overlay.label = aircraft.icao;
						overlay.label2 = aircraft.flight;
						overlay.speed = aircraft.speed;
						overlay.altitude = aircraft.altitude;
						
						overlay.value = 0;
						
						TargetRegistry.addTarget(context, aircraft.icao, overlay);
					}

					// notify UI handler
					Handler handler = TrackingHub.uiHandler;
					if (handler != null) {
						Message.obtain(handler, 1000).sendToTarget();
					}
				}
				
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		} else {
			// Other lines with at least 5 fields only make sure a target exists for field 4,
			// returning false.
			TrackingHub.getOrCreateTarget(fields[4]);
		}
		
		return result;
	}

	public static AircraftInfo findTarget(String icao) {
		return TrackingHub.targets.get(icao);
	}
}
