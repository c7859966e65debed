package app.gpsd;

import android.net.TrafficStats;

import app.files.Logger2;
import app.geo.GeoFormat;
import app.gps.SentenceParser;
import app.track.ExtendedLocation;
import app.track.GpsState;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 *
 * TCP server thread ("gpsd") on the given port.
 * Accepts up to 10 clients, each served by its own ClientHandler thread,
 * and builds the gpsd JSON, gpsd status and NMEA reports sent to them.
 *
 */


public class GpsdServer extends Thread {



	public ServerSocket mServerSocket = null;

    public static String[] satelliteSentences = new String[60];
    public static String[] satelliteIds = new String[60];

	public ExtendedLocation location = null;
    public GpsState gpsData = null;





    public boolean m_bStop = false;

	public int port = -1;




    public boolean bUseGGA = false;
    public int loopCounter = 1;

    public boolean generated;

	
	//GPSD variables
	public int sequence = 0;
	public int fixQuality = 0;
	public long lastTime = 0;
    public long lastSentTime = -1;
    public long timeOfDay =0;
    public float climbRate = 0;
	public double latitude = 0;
	
	public GpsdServer(int port, GpsState gpsData){
		setName("gpsd");
        this.gpsData = gpsData;
		this.port = port;
	}

	/**
	 * gpsd JSON report: a TPV object on every call,
	 * preceded by a SKY object with the satellites on every fifth call.
	 */
	public String GpsReport()
	{
		String gpsReport;

        generated = true;

        if (loopCounter % 5 == 0) {
            StringBuilder sb = new StringBuilder();
            StringBuilder sor = new StringBuilder();
            sor.append("{\"class\":\"SKY\",\"tag\":\"GSV\",\"device\":\"");
            sor.append("SynoVia GPS Device");
            sor.append("\"");
            sor.append(",\"hdop\":");
            sor.append(GeoFormat.formatDecimalDegrees(gpsData.hdop));
            sor.append(",\"satellites\":[");

            //[{"PRN":8,"el":11,"az":59,"ss":30,"used":false},{"PRN":11,"el":21,"az":110.503906,"ss":25,"used":false},
            //{"PRN":14,"el":45,"az":308.296875,"ss":42,"used":true},{"PRN":18,"el":27,"az":225.59375,"ss":39,"used":false},
            //{"PRN":19,"el":72,"az":99.394531,"ss":43,"used":false},{"PRN":15,"el":28,"az":59.765625,"ss":31,"used":false},
            //{"PRN":22,"el":17,"az":293.701172,"ss":35,"used":true},{"PRN":6,"el":50,"az":196.625000,"ss":33,"used":true},
            //{"PRN":25,"el":55,"az":39.785156,"ss":43,"used":true},{"PRN":29,"el":23,"az":160.744141,"ss":31,"used":false},
            //{"PRN":9,"el":58,"az":321.621094,"ss":36,"used":true},{"PRN":2,"el":16,"az":146.425781,"ss":30,"used":false}]}
            for (int i = 0; i < satelliteSentences.length; i++) {
                if (satelliteSentences[i] != null)
                    sor.append(satelliteSentences[i]);
            }
            sor.append("]}");


            sb.append(sor.toString());
            sb.append("\n");


            sb.append(buildTpv());
            gpsReport = sb.toString();
        } else {
            gpsReport = buildTpv();

        }

        loopCounter++;
        return gpsReport;
	}

    /**
     * build TPV string
     */
    public String buildTpv() {
        StringBuilder sor = new StringBuilder();
        sor.append("{\"class\":\"TPV\",\"tag\":\"GLL\",\"device\":\"");
        sor.append("SynoVia GPS Device");
        sor.append("\",\"mode\":");
        sor.append(fixQuality > 0 && fixQuality < 3 ? "2" : fixQuality >= 3 ? "3" : "0");
        sor.append(",\"time\":\"");
        String time;
        if (location == null) {
            time = new String();
        } else {
            long locationTime = location.getTime();
            SimpleDateFormat sdf_time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
            Calendar localDate = GregorianCalendar.getInstance();
            int dstOffset = localDate.get(Calendar.DST_OFFSET);
            int zoneOffset = localDate.get(Calendar.ZONE_OFFSET);
            localDate.setTimeInMillis(locationTime - (dstOffset + zoneOffset));
            time = sdf_time.format(localDate.getTime());
        }
        sor.append(time);
        sor.append("\",\"ept\":");
        sor.append("0"); // precision
        sor.append(",\"lat\":");
        sor.append(gpsData.latitude);
        sor.append(",\"lon\":");
        sor.append(gpsData.longitude);
        sor.append(",\"alt\":");
        sor.append(GeoFormat.formatDecimalDegrees(gpsData.getAltitude()));
        sor.append(",\"speed\":");
        sor.append(GeoFormat.formatDecimalDegrees(gpsData.speed));
        sor.append(",\"track\":");
        sor.append(GeoFormat.formatDecimalDegrees(gpsData.getBearing()));
        sor.append(",\"climb\":");
        sor.append(climbRate);
        sor.append("}");
        return sor.toString();
    }


	/**
	 * NMEA output: an RMC sentence on every call,
	 * followed by the wind sentences (MWD, VWR) except on every fifth call.
	 */
	public String buildNmeaSentences() {
        StringBuilder nmea = new StringBuilder();

        if (loopCounter % 5 == 0) {
            nmea.append(buildRmcSentence());
        } else {
            nmea.append(buildRmcSentence());
            nmea.append(location == null ? new String() : buildMWDSentence());
            nmea.append(location == null ? new String() : buildVWRSentence());
        }

        loopCounter++;
        return nmea.toString();
	}


    /**
     	  	RMC - Recommended Minimum Navigation Information.
     			 $GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A
     			 Where:
     			     RMC          Recommended Minimum sentence C
     			     123519       Fix taken at 12:35:19 UTC
     			     A            Status A = active or V = void
     			     4807.038,N   Latitude 48 deg 07.038' N
     			     01131.000,E  Longitude 11 deg 31.000' E
     			     022.4        Speed over the ground in knots
     			     084.4        Track angle in degrees True
     			     230394       Date - 23rd of March 1994
     			     003.1,W      Magnetic Variation
     			     *6A          The checksum data, always begins with *
     */
    public String buildRmcSentence()
    {
        if (location ==null)return new String();
        StringBuilder rmc = new StringBuilder("$GPRMC,");

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float speed = location.getSpeed();
        // RMC gives the speed in knots: m/s / 0.51444.
        speed = speed / 0.51444f;
        float bearing = location.getBearing();

        float speedOverGround = speed;
        float courseOverGround = bearing;
        long locationTime = location.getTime();
        SimpleDateFormat sdf_time = new SimpleDateFormat("HHmmss.SS");
        Calendar localDate = GregorianCalendar.getInstance();
        int dstOffset = localDate.get(Calendar.DST_OFFSET);
        int zoneOffset = localDate.get(Calendar.ZONE_OFFSET);
        long gpsTime = locationTime-(dstOffset+zoneOffset);
        localDate.setTimeInMillis(gpsTime);
        String time = sdf_time.format(localDate.getTime());
        time=time.substring(0,9);
        rmc.append(time).append(",");
        rmc.append("A,");

        String latText ="";
        String lngText ="";
        latitude = location.getLatitude();

        latText += String.format("%02d", (int)Math.abs(latitude));
        double minutes = ((latitude-(int)latitude)*60);
        latText += String.format("%02d", (int)Math.abs(minutes)) + ".";
        minutes = ((minutes-(int)minutes)*10000);
        latText += String.format("%04d", (int)Math.abs(minutes));

        latText += String.format(",%c,", latitude>0?'N':'S');
        longitude = location.getLongitude();

        lngText += String.format("%03d", (int)Math.abs(longitude));
        minutes = ((longitude-(int)longitude)*60);
        lngText += String.format("%02d", (int)Math.abs(minutes)) + ".";
        minutes = ((minutes-(int)minutes)*10000);
        lngText += String.format("%04d", (int)Math.abs(minutes));

        lngText += String.format(",%c", longitude>0?'E':'W');

        rmc.append(latText);
        rmc.append(lngText).append(",");


        rmc.append(speedOverGround).append(",");
        rmc.append(courseOverGround).append(",");
        sdf_time = new SimpleDateFormat("ddMMyy");
        String date = sdf_time.format(localDate.getTime());
        rmc.append(date).append(",");
        rmc.append("0.0,E,A");
        rmc.append("*");
        String checksum = SentenceParser.nmeaChecksum(rmc.toString());

        rmc.append(checksum);
        rmc.append("\r\n");
        return rmc.toString();

    }

    /**
     * Relative wind speed and angle; empty without wind data or while slower than the minimum speed.
     */
    private String buildVWRSentence() {
        if (location ==null)return new String();
        double twa = location.apparentWindAngle;

        StringBuilder vwr = new StringBuilder("$WIVWR,");
        //  $--VWR,x.x,a,x.x,N,x.x,M*hh
        if(location.apparentWindSpeed < 0 )return new String();
        if(location.getSpeed() < GpsState.minSpeed)return new String();
        vwr.append(String.format(Locale.US, "%3.1f,%s,",Math.abs(twa), twa < 0.0 ? "L" : "R"));
        vwr.append(String.format(Locale.US, "%3.1f,N,", location.apparentWindSpeed / 0.51444));
        vwr.append(String.format(Locale.US, "%3.1f,M,",location.apparentWindSpeed));
        vwr.append(String.format(Locale.US, "%3.1f,K*",location.apparentWindSpeed*3.6));

        String checksum = SentenceParser.nmeaChecksum(vwr.toString());
        vwr.append(checksum).append("\r\n");
        return vwr.toString();
    }


    /***
     * Field Number:
     1. Wind direction, Degrees, true
     2. T = True
     3. Wind direction, degrees, magnetic
     4. M = Magnetic
     5. Wind speed, knots
     6. N = Knots
     7. Wind speed, meters/second
     8. M - Meters / second.
     9. Checksum
     */
    private String buildMWDSentence() {
        if (location ==null)return new String();
        StringBuilder mmwd = new StringBuilder("$WIMWD,");
        if(location.speedMs < 0 )return new String();
        mmwd.append(String.format(Locale.US,"%3.1f,T,",location.bearingDeg)); //track true
        mmwd.append(String.format(Locale.US,"%3.1f,M,",0.0));
        mmwd.append(String.format(Locale.US,"%3.1f,N,",location.speedMs / 0.51444));
        mmwd.append(String.format(Locale.US,"%3.1f,M*",location.speedMs));

        String checksum = SentenceParser.nmeaChecksum(mmwd.toString());
        mmwd.append(checksum).append("\r\n");
        return mmwd.toString();
    }

    /**
     * gpsd "O=" status line, alternating the GGA and RMC tags; ",O=?" without a location.
     */
    public String buildGpsdStatus() {
        double latitude = 0 ;
        double longitude = 0 ;
        float speedMps =-1;
        String gpsdStatus = ",O=?";

        if (location ==null) return gpsdStatus;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        speedMps = location.getSpeed();
        speedMps = speedMps * 3.6f;

        gpsdStatus = ",O=";

        gpsdStatus = gpsdStatus+(bUseGGA?"GGA ":"RMC ");
        this.bUseGGA = !this.bUseGGA; //switch for next update
        gpsdStatus = gpsdStatus+timeOfDay
                +"."+sequence
                +" 0.005 "
                +latitude
                +" "
                +longitude
                +" "
                +location.getAltitude() //altitude
                + " ? ? "
                +location.getBearing()
                +" "
                + speedMps
                +" 0.000 ? ? ? "
                +"3";


        return gpsdStatus;

    }

	/**
	 * waiting for new connection from socket "ServerSocket"
	 * each connected client is served by its own thread - ClientHandler
	 * if "m_bStop" is "true" finish service
	 */
	@Override
	public void run() {
		
		try {
			
			TrafficStats.setThreadStatsTag(0xF00D);
			mServerSocket = new ServerSocket(this.port);
			//run until stop from upstream
			mServerSocket.setSoTimeout(10000);
			while(!m_bStop){
				try {
					Socket s = mServerSocket.accept();
					s.setKeepAlive(true);
					ClientHandler client;
										
					if(_client.size() > 9 /*max 10 clients*/) continue;
					
					client = new ClientHandler(s, this);
							
					_client.add(client);
					client.start();	
					
				} catch (SocketTimeoutException e) {
					//---- NO LOG for timer neutral exception. This exception send automatic after 10s (set).
				} catch (SocketException e) {
					String msg = "Polling: " + e.getMessage();
					Logger2.logError("gpsd", msg);
					break;					
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}																
									
			}
		
		} catch (Exception e) {			
			Logger2.logError("gpsd", "Error on Server Socket Connect!:");
			e.printStackTrace();
		} finally {
			TrafficStats.clearThreadStatsTag();
		}
	}


    public final List<ClientHandler> _client = new ArrayList<>();

	/**
	 * Finish all tasks
	 * Stop service "ServerSocket"
	 */
	public void shutdown(){
		m_bStop = true;
			
		for(int i = 0 ; i < _client.size(); i++){
			ClientHandler handler = _client.get(i);
			handler.stopRequested = true;
			try {
				handler.join(1000);
			} catch (InterruptedException e) {
                Logger2.logError(handler.toString(), "requestExitAndWait() InterruptedException:");
				e.printStackTrace();
			}
		}
			
		
		try {
			
			if(mServerSocket != null) mServerSocket.close();
		
			this.join(100);
		} catch (InterruptedException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}

}
