/*
 * Merges incoming AIS messages into a shared, MMSI-keyed target map and keeps ship static data in
 * an in-memory cache backed by a SQLite "ships" table. processMessage does its work on a new
 * low-priority thread for each message. On first use it opens the database, applies group
 * assignments from a text file, and starts a worker thread and a cleanup timer. It then either
 * merges the message into a known target or registers a new one, and for position reports computes
 * range and CPA/TCPA. All state is static, so the constructor resets it for the whole class, and
 * close() writes every cached ship back to the table before clearing the targets.
 */
package app.track;

import track.AisTarget;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.util.CoordUtil;

import de.dortetia.synovia.AisAlarmService;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.data.Country;

import app.files.StoragePaths;

import app.geo.GeoPoint;

import app.gps.TargetRegistry;
import app.gps.TargetUpdateTask;

import app.geo2.TileMath;

import app.settings.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Receives AIS target messages and manages the AIS target list
 * and the cache of ship static data.
 */
public class AisManager {
	static public Handler handler;
	/** Format of a target's ETA (month, day, hour and minute, as AIS sends it). */
	static public SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM. HH:mm", Locale.US);
	
	/**
	 * Set while openSql runs; processMessage drops any message that arrives meanwhile rather than
	 * queueing it.
	 */
	static public boolean opening = false;
	
	public static boolean dontShowMoored;
	
	/**
	 * When true, CriticalCPA raises no alarm for any target slower than GpsState.minSpeed.
	 */
	static public boolean dontAlarmMoored ;
	/**
	 * Alarm distance in nautical miles; zero turns CPA evaluation off, and it also gates targets
	 * by their current range.
	 */
	static public float cpaLimit=0;// nm
	/**
	 * Only approaches expected within this many minutes can raise an alarm.
	 */
	static public long tcpaLimit=15;// minutes
	/**
	 * With cacheDb still null, a false value makes the next processed message run the one-time
	 * database and group setup.
	 */
	static public boolean groupsLoaded = false;
	
	static public SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, hh:mm");
	
	/**
	 * Null until openSql succeeds and again after close(); processMessage treats null as "not yet
	 * initialised".
	 */
	static public  SQLiteDatabase cacheDb;
	static public Context context;
	
	static public File sqliteFile;

	/**
	 * loadFromCache and saveToCache do nothing and return false while this is false.
	 */
	static public boolean cacheReady=false;
	 
	/**
	 * Ship static data keyed by MMSI string; sorted map written row by row to the database in
	 * close().
	 */
	static public TreeMap<String,Ship> shipsCache;
	/**
	 * Concurrent map because each message is merged on its own background thread while other code
	 * reads targets.
	 */
	static public ConcurrentSkipListMap<String,AisTarget> targets ;
	
	static public int mmsiColumn =-1;
	static public int nameColumn =-1;	
	static public int callsignColumn =-1;
	static public int typeColumn =-1;
	static public int lengthColumn =-1;
	static public int widthColumn =-1;
	static public int groupColumn =-1;
	
	/**
	 * Runs CacheCleanupTask every 60 s after a 5 s delay; created once on first setup and
	 * cancelled in close().
	 */
	static public Timer watchDog = null;
    
		
	/**
	 * Resets every static field, so a new instance discards the previous targets and cache, and
	 * reloads the alarm and mooring settings.
	 */
	public AisManager(Context ctx, String cFile, Handler aHandler) {
	
		context = ctx; handler = aHandler;

		sqliteFile = new File(cFile);
		groupsLoaded = false;
		cacheReady = false;		
		shipsCache = new TreeMap<String,Ship>();
		
		targets = new ConcurrentSkipListMap<String,AisTarget>() ; 
		targets.clear();
		
		TargetRegistry.removeTarget(context, null);

		cacheDb = null;
	    // Alarm distance comes from settings, while the TCPA window is fixed at 15 minutes.
	    cpaLimit = AppSettings.getAisAlarmDistance(SynoVia.getAppContext());
	    tcpaLimit = 15;

	    SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
	    dontAlarmMoored = s.getBoolean("aisdontalarmmooring", false);
	    dontShowMoored = AppSettings.isAisDontShowMooring(SynoVia.getAppContext());
	}
    
	/**
	 * Builds a label from the MMSI prefix plus the country whose MID matches, comparing against
	 * each MID with its first character dropped. For example, "211123456" matches no prefix, so
	 * the code is "211". "002111234" is read from positions 2–4 as "211". For "021112345", the
	 * code is "211" and the label starts with "021". Needs at least 3 characters, and 5 or 6 for
	 * the prefixed cases, or substring throws. Returns "" when nothing matches.
	 */
	static public String getCountry(String mmsi) {
		String number=mmsi.substring(0,3);
		String radiostation = "";
		String firstDigits = "" + number;
		
		// "00" must be tested before the single "0" branch, which would otherwise catch these
		// MMSIs.
		if(mmsi.startsWith("00")) {
		   number=mmsi.substring(2,5);
		}
		else if(mmsi.startsWith("0")) { 
			number=mmsi.substring(1,4);
			radiostation=firstDigits;
		}
		else if(mmsi.startsWith("111")) {
			radiostation="SAR aircraft ";
			number=mmsi.substring(3,6);
		}
		else if(mmsi.startsWith("99")) {
			number=mmsi.substring(2,5);
		}
		else if(mmsi.startsWith("98")) { 
			radiostation="Craft with a parent ship ";
			number=mmsi.substring(2,5);
		}
		else if(mmsi.startsWith("970")) {
			radiostation="AIS SART ";
			number=mmsi.substring(3,6);
		}
		else if(mmsi.startsWith("972")) {
			// The code is cleared for MOB and EPIRB devices, so no three-digit country code is
			// looked up.
			radiostation="MOB device ";
			number="";
		}
		else if(mmsi.startsWith("974")) {
			radiostation="EPIRB ";
			number="";
		}
		
		for ( int i: Country.getValues()) {
			if(number.equals(Country.getMid(i).substring(1)))
			{
				radiostation=radiostation+Country.getName(i);
				break;
			}
		}
		return radiostation;
	}

	/**
	 * Returns the name of an AIS aid-to-navigation type.
	 */
	static public String getAidTypeName(int aid) {
		// Maps aid codes 1–36 to names; any other value, including 0, gives "unknown ".
		String s = "unknown ";
		
		if(aid==1)
			s = "Reference Point";  
		else if(aid==2)
			s = "RACON";            
		else if(aid==3)
			s = "Fixed Structure off shore";
		else if(aid==4)
			s = "Spare";
		else if(aid==5)
			s = "Light";
		else if(aid==6)
			s = "Light, Sectors";
		else if(aid==7)
			s = "Leading Light Front";
		else if(aid==8)
			s = "Leading Light Rear";
		else if(aid==9)
			s = "Beacon, Cardinal N";
		else if(aid==10)
			s = "Beacon, Cardinal E";
		else if(aid==11)
			s = "Beacon, Cardinal S";
		else if(aid==12)
			s = "Beacon, Cardinal W";
		else if(aid==13)
			s = "Beacon, Port Hand";
		else if(aid==14)
			s = "Beacon, Starboard Hand";
		else if(aid==15)
			s = "Beacon, Preferred Channel Port Hand";
		else if(aid==16)
			s = "Beacon, Preferred Channel Starboard Hand";
		else if(aid==17)
			s = "Beacon, Isolated Danger";
		else if(aid==18)
			s = "Beacon, Safe Water";
		else if(aid==19)
			s = "Beacon, Special Mark";
		else if(aid==20)
			s = "Cardinal Mark N";
		else if(aid==21)
			s = "Cardinal Mark E";
		else if(aid==22)
			s = "Cardinal Mark S";
		else if(aid==23)
			s = "Cardinal Mark W";
		else if(aid==24)
			s = "Port Hand Mark";
		else if(aid==25)
			s = "Starboard Hand Mark";
		else if(aid==26)
			s = "Preferred Channel Port Hand";
		else if(aid==27)
			s = "Preferred Channel Starboard Hand";
		else if(aid==28)
			s = "Isolated Danger";
		else if(aid==29)
			s = "Safe Water";
		else if(aid==30)
			s = "Special Mark";
		else if(aid==31)
			s = "Light Vessel/Rig";			
		else if(aid==32)
			s = "GpsGate Buddy";	
		else if(aid==33)
			s = "Position Report";	
		else if(aid==34)
			s = "Distress";	
		else if(aid==35)
			s = "ARPA radar target";	
		else if(aid==36)
			s = "APRS Position Report";			
		else
			return s;
		
		return s;
	}
	
	/**
	 * Maps AIS ship type codes by value or decade, e.g. 36 to "Sailing" and 75 to "Cargo". Zero
	 * and unlisted codes such as 38 or 55 give "--".
	 */
	static public String getShipTypeName(int shiptype) {
		String shiptypename = "--";

		if((shiptype)==0)
			return shiptypename;
		        
	   if(shiptype>=20 && shiptype<=29)
	       shiptypename="Wing in ground";
	   else if(shiptype==30)
	       shiptypename="Fishing";
	   else if(shiptype==31 || shiptype==32)
	       shiptypename="Towing";
	   else if(shiptype==33 || shiptype==34)
	       shiptypename="Diving ops";
	   else if(shiptype==35)
	       shiptypename="Military ops";
	   else if(shiptype==36)
	       shiptypename="Sailing";
	   else if(shiptype==37)
	       shiptypename="Pleasure Craft";
	   else if(shiptype>=40 && shiptype<=49)
	       shiptypename="High speed craft";
	   else if(shiptype==50)
	       shiptypename="Pilot Vessel";
	   else if(shiptype==51)
	       shiptypename="SAR vessel";
	   else if(shiptype==52)
	       shiptypename="Tug";
	   else if(shiptype==53)
	       shiptypename="Port Tender";
	   else if(shiptype>=60 && shiptype<=69)
	       shiptypename="Passenger";
	   else if(shiptype>=70 && shiptype<=79)
	       shiptypename="Cargo";
	   else if(shiptype>=80 && shiptype<=89)
	       shiptypename="Tanker";
	   else if(shiptype>=90 && shiptype<=99)
	       shiptypename="Other Type";
	          
	   return shiptypename;
	}
	
	/**
	 * Loads ship static data including name, callsign, type, dimensions and group from the cache.
	 * 
	 * @param t Target object which is fed with static data
	 * @return true: static data could be found in cache.
	 */
	static public synchronized boolean loadFromCache(AisTarget t) {
		// Copies name, callsign, type, dimensions and group (into flags) from the cache into the
		// target, overwriting what the message carried.
		if(shipsCache==null)
			return false;
		if(!cacheReady) { 
			return false;
		}

		Ship s = shipsCache.get(t.mmsi);
		// A match was found.  Now get the fields
		if(s!=null) {
			t.prefixText = s.name;
			t.callsign = s.callsign;
			t.typeCode = s.type;
			t.length = s.length;
			t.beam = s.width;
			t.flags = s.grp;
			
			return true;
		}
		return false;
	}

	/**
	 * Stores ship static data including MMSI, name, callsign, type and dimensions in the cache.
	 * 
	 * @param t Target object whose static data is saved
	 * @return true: the cache is ready and was updated
	 */
    static public synchronized boolean saveToCache(AisTarget t) {		
		// Merges rather than replaces: for a known MMSI only non-empty or positive fields
		// overwrite, so a message lacking a callsign keeps the cached one. The timestamp is always
		// updated.
		if(shipsCache==null)
			return false;
		if(!cacheReady)
			return false;

		Ship s = shipsCache.get(t.mmsi);
		// A match was found.  Now get the fields
		if(s!=null) {
			if(t.prefixText.length()>0)
				s.name = t.prefixText;
			if(t.callsign.length()>0)
				s.callsign = t.callsign;
			if(t.typeCode>0)
				s.type = t.typeCode;
			if(t.length>0)
				s.length = t.length;
			if(t.beam>0)
				s.width = t.beam;
				
			s.time=t.timestamp;
		} 
		else
		{
			// New entries start in group 0, and their time field is not set here.
			s = new Ship();
			s.mmsi = t.mmsi;
			s.name = t.prefixText;
			s.callsign = t.callsign;
			s.type = t.typeCode;
			s.length = t.length;
			s.width = t.beam;
			s.grp = 0;
			 
			shipsCache.put(s.mmsi, s);			
		}		
		
		t.mmsi.equals("123456789");
		return true;
	}
	 
	/**
	 * Saves the ship cache to the database and closes it.
	 */
	public void close() {
		      
		if(watchDog!=null)
			watchDog.cancel();
		watchDog = null;

		if(cacheDb!=null) { 
					
			if(shipsCache!=null && null!=cacheDb && cacheDb.isOpen() ) {
				try {
			    	for (Map.Entry<String,Ship> entry
			    			: shipsCache.entrySet()) {
			    		
			    		Ship s = entry.getValue();
			    		ContentValues values = new ContentValues();
			    		
			    		if(s.name.length()>0)
			    			values.put("name",s.name);
			    		if(s.callsign.length()>0)
			    			values.put("callsign", s.callsign);
			    		if(s.type>0)
			    			values.put("type", s.type);
			    		if(s.length>0)
			    			values.put("length", s.length);
			    		if(s.width>0)
			    			values.put("width", s.width);			    		
			    		if(s.grp>0)
			    			values.put("grp", s.grp);			    		
			    		
						// Ships with no stored field are skipped so no empty rows are written; the
						// time column alone does not count.
						if(values.size()==0)
							continue; // no useful data in ship object
						
						values.put("time",s.time);  
			    		
						cacheDb.beginTransaction();
						
						// Update first; a count of 0 means no row has this MMSI, so the row is
						// inserted with the MMSI added.
						long rc = cacheDb.update("ships", values,"mmsi=?", new String[] { s.mmsi }); 					
						if(rc==0)
						{   // if update unsuccessful, try to insert
							values.put("mmsi", s.mmsi);
							cacheDb.insert("ships", null, values);
						}
						cacheDb.setTransactionSuccessful();
						cacheDb.endTransaction();
			    	}

				} catch (Exception e) {
					e.printStackTrace();
				} finally { 
					// If an exception interrupted a ship between begin and end, its open
					// transaction is ended here, which rolls it back.
					if(cacheDb.inTransaction())
						cacheDb.endTransaction();
				}
		    }
	    	SQLiteDatabase.releaseMemory();
    		cacheDb.close(); 
	    	cacheDb = null;						 				
			// Called only when a database was open; the registry's handling of a null key is
			// defined in TargetRegistry.
			TargetRegistry.removeTarget(context, null);						
		}
		targets.clear();
	}

	/**
	 * Opens the ship cache database.
	 */
	static public void openSql() {
	          
		// Raised before the null checks, so it is cleared on every path that reaches the end or
		// the catch block.
		opening = true;
		
		try { 
			if(sqliteFile==null || sqliteFile.getAbsolutePath()==null)
				return;
			
			// Opens or creates the database at the configured path with schema version 2 through
			// the helper.
			ShipDatabaseHelper sdbh = new ShipDatabaseHelper(
			            		  context, sqliteFile.getAbsolutePath(), null, 2);
			cacheDb = sdbh.getWritableDatabase();
			
			 long rc = DatabaseUtils.longForQuery(cacheDb, "SELECT COUNT(*) FROM ships",null); 
			 
		} catch (Exception e) {
			// Leaving cacheDb null makes the next processed message retry the whole setup, because
			// groupsLoaded is still false.
			e.printStackTrace();
			cacheDb = null;
			opening=false;
			return;
		}
		
		opening=false;
        return;          

	}

	/**
     * Calculates CPA and TCPA of a target relative to the own position
     * and stores them in the target.
     * @param t target
     * @param gps own ship position
     * @return always false
     */
    public static boolean  CriticalCPA(AisTarget t, ExtendedLocation gps) {
        // Every early exit writes the "no alarm" pair (cpa 100, tcpa −100) into the target.
        if(cpaLimit==0)
        {
            t.cpa=100;
            t.tcpa=-100;
            return false;         	
        }
        // Targets already farther away than the alarm distance are not evaluated.
        if (t.closestRange > cpaLimit) {   
            t.cpa=100;
            t.tcpa=-100;
            return false;         	
        }
        // check if target is moored, at anchor or not under command
        if(dontAlarmMoored && (t.navStatus==5 ||t.navStatus==1 ||t.navStatus==2) && t.speed<GpsState.minSpeed)
        {
            t.cpa=100;
            t.tcpa=-100;
            return false; 
        }
            
        // Applies the same suppression to any target slower than GpsState.minSpeed, whatever its
        // navStatus.
        if(dontAlarmMoored && (t.speed < GpsState.minSpeed) ){
            t.cpa=100;
            t.tcpa=-100;
            return false;         	            
        }
                
        // calculate own ship controls
        long now = System.currentTimeMillis();

		double who = gps.getSpeed();
		
        // Dividing by 0.51444 converts metres per second to knots, the unit the target's speed
        // uses.
        double whospeed = who/0.51444;
        double whocourse = gps.getBearing(); 
        	
        double xt = t.longitude;
        double yt = t.latitude;
              
        double whatspeed = t.speed;
        double whatcourse = t.course;

        // Knots times 1852 gives metres per hour, so the time below comes out in hours.
        double whospeedm = whospeed*1852;
        double whatspeedm = whatspeed*1852;

        if ( (whospeedm<0.000001) && (whatspeedm<0.000001) ) {
             // both not moving
             t.cpa = 100;
             t.tcpa = -100;
             return false;        	
        }                 

        // A degree is 60 nm and a nautical mile is 1852 m, so 0.01° of latitude is 1111.2 m. The
        // longitude difference is then scaled by cos(latitude).
        double difflong = (xt - gps.getLongitude()) * 60d * 1852d;
        double difflat = (yt - gps.getLatitude()) * 60d * 1852d;

        // unit correction in {'m', 's', 'deg'}
        double difflongm = Math.cos( gps.getLatitude() * Math.PI / 180d ) * difflong;

        // courses to math angles in radian
        double beta1 = (90d - whocourse) * Math.PI / 180d; // own ship
        // 90° minus course turns a compass course into a math angle: north (0°) becomes 90° and
        // east (90°) becomes 0°.
        double ownShipCourseCos = Math.cos( beta1 );
        double ownShipCourseSin = Math.sin( beta1 );
        double beta3 = (90d - whatcourse) * Math.PI / 180d; // other ship
        double targetCourseCos = Math.cos( beta3 );
        double targetCourseSin = Math.sin( beta3 );

        // calcuate relative speed factors = (V1)-(V2) where V1 and V2 are vectors
        double relSpeedFactorX = (ownShipCourseCos * whospeedm) - (targetCourseCos * whatspeedm);
        // Relative velocity, own minus target, in metres per hour on the x (east) and y (north)
        // axes.
        double relSpeedFactorY = (ownShipCourseSin * whospeedm) - (targetCourseSin * whatspeedm);

        
        // Squared magnitude of the relative velocity; near zero means the distance is not
        // changing, so TCPA is set to 0.
        double varianz = Math.abs( ( relSpeedFactorX * relSpeedFactorX) ) + Math.abs( ( relSpeedFactorY * relSpeedFactorY) );
  
        double tcpaHours;
        // TCPA in hours is the dot product of relative velocity and relative position, divided by
        // the squared speed. Example: target 1852 m due north and stationary, own ship heading
        // north at 10 kn (18520 m/h), gives 1852·18520/18520² = 0.1 h, or 6 min.
        if ( Math.abs(varianz) < 0.000001) 
                 tcpaHours = 0;
        else 
                 tcpaHours = ( (relSpeedFactorX*difflongm) + (relSpeedFactorY*difflat) ) / varianz;

        // TCPA in minutes
        double tcpa = tcpaHours * 60;
        t.tcpa = tcpa;

        // A negative TCPA means the closest approach has already passed; only future approaches
        // inside the window are evaluated.
        if ( tcpa>0 && tcpa < tcpaLimit) {
               // positions of both ships at TCPA
               PointF p  = TileMath.destinationPoint(gps.getLatitude() , gps.getLongitude(), whocourse , whospeed *tcpaHours,null);
               PointF p2 = TileMath.destinationPoint(t.location.getLatitude(), t.location.getLongitude(), t.course, t.speed*tcpaHours,null);

               double range = TileMath.rangeAndBearing(p.y,p.x, p2.y,p2.x,null).x;
               
               // now we know the future cpa distance in nm
               t.cpa = range;               

               // This is the only path that keeps the computed cpa and tcpa, and it raises the AIS
               // alarm. Every other path ends with cpa 100 and tcpa −100, meaning no alarm. The
               // method returns false on every path.
               if(range<cpaLimit) {
                       String s = String.format("%s %s  CPA %3.1f nm - TCPA %d:%02d ", t.mmsi, t.prefixText, range, (int)(t.tcpa ), (int)((t.tcpa*60d)%60));                       
                       // The alarm service is started only when the GPS service exists; the target
                       // keeps its computed cpa and tcpa.
                       if (SynoVia.gpsService != null)
                           SynoVia.gpsService.startService(SynoVia.gpsService.alarmIntent(AisAlarmService.class));
                       return false;
               }
               else
            	   t.cpa = 100;

        }
        else
        	t.cpa = 100;

        t.tcpa = -100;
        return false;
   }

    
	/**
     * Merges an AIS target message into the target list on a background thread.
     * Opens the ship cache database and loads the ship groups on first use.
     * 
     * @param t  received AIS target
     */    
    public static void processMessage(final AisTarget t) {
    	
    	// Messages are dropped, not queued, while the app exits or the database is opening.
    	if(SynoVia.exiting)
    		return;

		if (opening)
			return;

    	// One thread per message at minimum priority; the setup, cache access and merging below
    	// all run on it.
    	Thread t1 = new Thread(new Runnable() {
			@Override
			public void run() {
				// One-time setup: open the database, write groups into the "ships" table, then
				// start the worker thread and timer.
				if (cacheDb == null && !groupsLoaded) {
					if (opening)
						return;

					openSql();
					
					if(cacheDb==null)
						return;
					
					File grpFile = new File(StoragePaths.confDir, "aisgroup.txt");
					if (grpFile.exists()) {
						FileInputStream iStream = null;
						SQLiteDatabase db = cacheDb;
						try {
							iStream = new FileInputStream(grpFile);
							InputStreamReader inStream = new InputStreamReader(iStream);
							BufferedReader br = new BufferedReader(inStream);
							String line = br.readLine();
							// All group lines go into one transaction; it is marked successful
							// only after the whole file is read, so an IOException rolls back
							// every line.
							db.beginTransaction();
							// each line: mmsi[,group]
							while (line != null) {
								String[] grpStr = line.split(",");
								String mmsi = grpStr[0];
								// A missing or unparsable group defaults to 1. For example,
								// "211123456, 3" gives 3 after trim, while "211123456" and
								// "211123456,x" give 1.
								int grpTmp = 1;
								if (grpStr.length > 1) {
									try {
										grpTmp = Integer.valueOf(grpStr[1].trim());
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}

								ContentValues values = new ContentValues();
								values.put("grp", grpTmp);

								long rc = db.update("ships", values, "mmsi=?", new String[] { mmsi });
								if (rc == 0) {
									values.put("mmsi", mmsi);
									db.insert("ships", null, values);
								}
								line = br.readLine();
							}
							db.setTransactionSuccessful();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							db.endTransaction();
							if (iStream != null) {
								try {
									iStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// Without a group file, every stored ship is reset to group 0.
						String sql = "UPDATE ships SET grp = 0;";
						cacheDb.execSQL(sql);
					}

					// Now that everything is loaded, we mark this as ready
					if (cacheDb != null) {
						groupsLoaded = true;
						// Started only on a successful setup, and the timer is created once.
						new AisThread("AISManager-Thread").start();
						// start the periodic cache task
						if(watchDog==null ) {
							watchDog = new Timer();
							watchDog.schedule(new CacheCleanupTask(), 5000,60000);
						}
					}
				}

				AisTarget tt = targets.get(t.mmsi);

				if (tt != null) {

					// Skipped for types 21 and 9 and MMSIs starting "199". Types above 4, except
					// 18, store their static data; other types, such as position report 1, pull
					// cached name and dimensions into the message before the merge.
					if (t.messageType != 21 && t.messageType != 9 && !t.mmsi.startsWith("199")) {
						if (t.messageType > 4 && t.messageType != 18)
							AisManager.saveToCache(t);
						else
							AisManager.loadFromCache(t);
					}

					// Fields overwrite the stored target only when the message carries a value
					// (non-empty, positive, non-zero, or turnRate not −128), so position reports
					// do not erase static data. Flags are always copied.
					if (t.prefixText.length() > 0)
						tt.prefixText = t.prefixText;
					if (t.callsign.length() > 0)
						tt.callsign = t.callsign;
					if (t.destination.length() > 0)
						tt.destination = t.destination;
					if (t.imo.length() > 1)
						tt.imo = t.imo.trim();
					if (t.positionAccuracy > 0)
						tt.positionAccuracy = t.positionAccuracy;

					if (t.epfdType > 0)
						tt.epfdType = t.epfdType;
					if (t.transmitterType > 0)
						tt.transmitterType = t.transmitterType;
					if (t.aisVersion > 0)
						tt.aisVersion = t.aisVersion;

					if (t.length > 0)
						tt.length = t.length;
					if (t.beam > 0)
						tt.beam = t.beam;
					if (t.draught > 0)
						tt.draught = t.draught;
					if (t.typeCode > 0)
						tt.typeCode = t.typeCode;
					if (t.messageType > 0)
	                    tt.messageType = t.messageType;

					if (t.course > 0)
						tt.course = t.course;
					if (t.heading > 0)
						tt.heading = t.heading;
					if (t.latitude != 0)
						tt.latitude = t.latitude;
					if (t.longitude != 0)
						tt.longitude = t.longitude;
					if (t.altitude != 0)
						tt.altitude = t.altitude;
					if (t.navStatus > 0)
						tt.navStatus = t.navStatus;
					if (t.speed > 0)
						tt.speed = t.speed;
					if (t.turnRate != -128)
						tt.turnRate = t.turnRate;

					if (t.timestamp > 0)
						tt.timestamp = t.timestamp;

					if (t.eta > 0)
						tt.eta = t.eta;
					if (t.offsetLatitude > 0)
						tt.offsetLatitude = t.offsetLatitude;
					if (t.offsetLongitude > 0)
						tt.offsetLongitude = t.offsetLongitude;

					if (t.extraInfo.length() > 0)
						tt.extraInfo = t.extraInfo;
					tt.flags = t.flags;

					double bDist = 1852;
					tt.location.setLatitude(tt.latitude);
					tt.location.setLongitude(tt.longitude);
					// difference between target position and own ship position

					bDist = tt.location.distanceTo(SynoVia.getNavData());
					// Range to own ship converted from the distance in metres; CriticalCPA
					// compares it with cpaLimit.
					tt.closestRange = CoordUtil.toNauticalMiles(bDist, bDist, bDist, 1862.0);
					// Only position-bearing message types extend the track and get CPA evaluation.
					if (tt.messageType == 1 ||tt.messageType == 2 ||tt.messageType == 3 || tt.messageType == 9 || tt.messageType == 18 || tt.messageType == 19) {
						if (tt.latitude != 0.0) {
							// Lock on the history list so appending does not interleave with other
							// holders of the same lock.
							synchronized (tt.positionHistory) {
								tt.positionHistory.add(new GeoPoint(tt.latitude, tt.longitude));
							}
						}
						AisManager.CriticalCPA(tt, SynoVia.getNavData());
					}

					((SynoVia) context).runOnUiThread(new TargetUpdateTask(tt));
				} else {
					t.location.setLatitude(t.latitude);
					t.location.setLongitude(t.longitude);
					double bDist = 1852;

					// difference between target position and own ship position
					bDist = t.location.distanceTo(SynoVia.getNavData());
					t.closestRange = CoordUtil.toNauticalMiles(bDist, bDist, bDist, 1862.0);

					// For new targets the cache is skipped for types 21, 9 and 8, using the same
					// store-or-load rule as for known targets.
					if (t.messageType != 21 && t.messageType != 9 && t.messageType != 8) {
						if (t.messageType > 4 && t.messageType != 18)
							AisManager.saveToCache(t);
						else
							AisManager.loadFromCache(t);
					}

					// Stored before registration, so a second message for this MMSI merges into
					// this object.
					targets.put(t.mmsi, t);

					// Display entry: known non-ship sources are labelled by message type; others
					// use the name and ship type.
					ShipTarget st = new ShipTarget();
					st.label = t.mmsi;
					st.name = t.mmsi;

					if (t.messageType == 9)
						st.callsign = "Aircraft " + t.mmsi;
					else if (t.messageType == 4)
						st.callsign = "Base Station " + t.mmsi;
					else if (t.messageType == 8 && (t.channel == 11 || t.channel == 31))
						st.callsign = "Weather " + t.mmsi;
					else if (t.messageType == 14)
						st.callsign = "Safety Msg " + t.mmsi;
					else {
						st.callsign = t.prefixText;
						st.status = getShipTypeName(t.typeCode);
						if (t.messageType == 21)
							st.status = "AtoN";
					}
					st.region = t.callsign;
					st.speed = t.speed;
					st.target = t;

					// Safety messages get value 0 instead of their range.
					if (t.messageType == 14) // safety message
						st.value = 0;
					else
						st.value = t.closestRange;

					if (t.messageType == 1 || t.messageType == 2 || t.messageType == 3 || t.messageType == 9 || t.messageType == 18 || t.messageType == 19) {
						if (t.latitude != 0.0) {
							t.positionHistory.add(new GeoPoint(t.latitude, t.longitude));
						}
						AisManager.CriticalCPA(t, SynoVia.getNavData());
					}
					TargetRegistry.addTarget(context, t.mmsi, st);
				}
			}

		});
    	t1.setPriority(Thread.MIN_PRIORITY);
    	t1.start();
    }
    
    /**
     * Returns null for an MMSI not yet received or cleared by close().
     */
    static public AisTarget getTarget(String mmsi) {
    	return targets.get(mmsi);
    }
}
