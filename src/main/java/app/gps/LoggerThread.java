/*
 * Runs a background loop that samples the host's latest location at a timed pace and appends
 * qualifying points to the current track through TrackManager. The constructor reads the wait
 * multiplier and the mode from preferences and tunes a speed/course filter for each mode. setMode
 * and setFactor change these values later and pass them on to an optional chained logger. The loop
 * runs while state is 1. stopLogging sets state to 2, stops the chained logger, and may then start
 * a new track and export the selected one.
 */
package app.gps;

import android.preference.PreferenceManager;

import de.dortetia.synovia.prefs.GPSPrefs;

import app.files.Logger2;
import app.files.StoragePaths;
import app.settings.AppSettings;
import app.track.ExtendedLocation;
import app.track.Track;
import app.track.TrackManager;
import app.track.TrackPoint;

public class LoggerThread extends Thread
{
    /**
     * The loop runs only while this is 1, and stopLogging writes 2. It is volatile so the loop
     * thread sees a write made from another thread.
     */
    public volatile int state;
    public LoggerHost source = null;
    /**
     * Base wait in milliseconds between samples. run recalibrates it on each pass and keeps it
     * within 101 to 1400, resetting it to 1000 otherwise.
     */
    public long interval = 1000;
    /**
     * Time at which the previous pass ended. A value of 0 means no pass has been measured yet, so
     * the next wait uses 1000 * factor and no recalibration happens.
     */
    public long lastFixTime = 0;
    /**
     * Used only in mode 7, where it is compared with distanceTo against the last stored location.
     */
    public double minDistance;
    /**
     * Multiplier on the wait of each pass. It must not be 0, because run divides the elapsed time
     * by it.
     */
    public int factor;
    public int mode;
    
    /**
     * Location of the first stored point, and in mode 7 of the last stored point. It stays null
     * until the first point is written.
     */
    public ExtendedLocation lastLocation = null;
    public long trackId = -1;
    public SpeedCourseFilter filter;
    
    /**
     * Second logger that follows this one: it receives mode and factor changes and is stopped
     * together with this logger.
     */
    public LoggerThread chained = null;
    
    public LoggerThread(LoggerHost service)
    {
        super();

        this.setName("Logger-Thread");
        this.source = service;

        this.minDistance = 0.05;
        
        // factor is read before setMode runs, so for modes 1, 2, 3 and 8 the preference value is
        // replaced by 1.
        this.factor = GPSPrefs.getLogSeconds(service.getApplicationContext());        
        this.mode = GPSPrefs.getLogMode(service.getApplicationContext());
        
        this.setMode(this.mode);
        
        this.filter = new SpeedCourseFilter(service.getApplicationContext());
        // The filter starts from zero speed and zero course. Modes without a case below keep the
        // filter's own defaults for all other parameters.
        this.filter.adjustedSpeed = 0.0;
        this.filter.lastCourse = 0.0;
        
        switch (mode)
        {
            case 3:
                this.filter.minSpeed = 10 * 60;
                this.filter.slowSpeed = 0.257;
                this.filter.maxSpeed = 90;
                this.filter.speedLimit = 1.54;
                this.filter.speedOffset = GPSPrefs.getSmartAngle(service.getApplicationContext());
                this.filter.speedFactor = 50.0;
                this.filter.threshold = 1.0;
                break;
                
            case 1:
                this.filter.minSpeed = 10 * 60;
                this.filter.slowSpeed = 3.08;
                this.filter.maxSpeed = 90;
                this.filter.speedLimit = 33.44;
                this.filter.speedOffset = GPSPrefs.getSmartAngle(service.getApplicationContext());
                this.filter.speedFactor = 255.0;
                this.filter.threshold = 5.0;
                break;

            // Modes 2 and 8 share one parameter set. In every set, speedOffset comes from the
            // smart-angle preference.
            case 8:
            case 2:
                this.filter.minSpeed = 10 * 60;
                this.filter.slowSpeed = 0.51;
                this.filter.maxSpeed = 90;
                this.filter.speedLimit = 5.14;
                this.filter.speedOffset = GPSPrefs.getSmartAngle(service.getApplicationContext());
                this.filter.speedFactor = 70.0;
                this.filter.threshold = 5.0;
                break;
                
        }
        
        // Points are added to the track id last stored in AppSettings.
        this.trackId = AppSettings.getLastTrackId(service.getApplicationContext());
    }
    
    /**
     * Synchronized, so concurrent stop calls run one at a time. With no chained logger only the
     * state write happens; the new-track and export steps run only after a chained logger has been
     * stopped.
     */
    public synchronized void stopLogging()
    {
    	this.state = 2;

    	if (chained != null)
        {
            chained.stopLogging();
            // Cleared so that a second call neither stops it again nor repeats the track and
            // export steps.
            chained = null;
            
            // start a new track
            if (mode != 5)
            {
                // The new track begins with the host's latest fix as its first point.
                TrackPoint first = new TrackPoint();
                first.copyFromFix(source.getLastLocation());        
                
                TrackManager.startTrack(this.source.getApplicationContext(), this.trackId, first);                
            }
            
            if (PreferenceManager.getDefaultSharedPreferences(this.source.getApplicationContext()).getBoolean("savetrackonstop", false))
            {
                // The file name is the selected track's name, or None when the track list is null
                // or empty or nothing is selected. The track at the selected index is then written
                // as GPX into the export directory.
                String path = StoragePaths.exportDir + ((TrackManager.tracks != null && TrackManager.tracks.size() >0 && TrackManager.selectedIndex != -1) ? TrackManager.tracks.get((int)TrackManager.selectedIndex).name : "None") + ".gpx";
                
                Track tr = TrackManager.getTrackAt((int)TrackManager.selectedIndex);
                
                TrackManager.exportTrack(tr, 0, 0, path);
            }            
        }
    }
    
    /**
     * Any mode other than 4 forces the factor to 1, so for example a value of 5 takes effect only
     * in mode 4. The result is also copied to the chained logger.
     */
    public void setFactor(int factor)
    {
        if (this.mode != 4)
        {
            factor = 1;
        }

        this.factor = factor;
        if (this.chained != null)
        {
            chained.factor = factor;
        }
    }
    
    
    /**
     * The mode is passed to the chained logger before the switch, so the chained logger's own mode
     * handling runs first.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
        
        if (this.chained != null)
        {
            this.chained.setMode(mode);
        }
        
        switch (this.mode)
        {
            case 0:
                // disabled, has to be stopped
            	if (this.chained != null)
            	{
            		this.stopLogging();
            	}
                break;

            case 8:
                GPSPrefs.getSmartAngle(source.getApplicationContext());
                // Modes 1, 2, 3 and 8 always sample with a factor of 1.
                factor = 1;
                break;
                
            case 1:
            case 2:
            case 3:
                GPSPrefs.getSmartAngle(source.getApplicationContext());
                factor = 1;
                break;

            case 5:
                if (this.chained != null)
                {                    
                    this.stopLogging();
                }
                break;
                
            case 6:
                if (this.chained != null)
                {                    
                    this.stopLogging();
                }
                
                break;

        }
        
        // Zeroing this makes the next pass wait 1000 * factor and skip recalibration, because the
        // old timing no longer applies.
        this.lastFixTime = 0;
    }
    
    @Override
    public void run() 
    {
        // One point object is reused on every pass. Each add therefore passes new TrackPoint(tp)
        // rather than tp itself, which the next pass overwrites.
        TrackPoint tp = new TrackPoint();
        
        while (this.state == 1)
        {
            long warteZeit = 0;
            long ltime = System.currentTimeMillis();
            
            ExtendedLocation extLoc = this.source.getLastLocation();

            // New location to new track point
            tp.copyFromFix(extLoc);
            
            try
            {
                // State stopped, it should not append any points to the logger
                if (this.source.getState() != 1 || !this.source.isRecording())
                {
                    // interrupted() also clears the interrupt flag. If the flag was set, the
                    // thread ends here.
                    if (interrupted()) 
                    {
                        return;
                    }

                    Thread.sleep(this.interval);
                }
                else
                {
                    // store first trackpoint and filter it
                    if (this.lastLocation == null) 
                    {
                        this.lastLocation = new ExtendedLocation(extLoc);
                        TrackManager.addPoint(this.source.getApplicationContext(), this.trackId, new TrackPoint(tp), null);
                        this.filter.filter(tp);
                    }

                    // check if next location should be an trackpoint
                    else 
                    {
                        switch (this.mode) 
                        {
                            case 3:
                            case 1:
                            case 2:
                            case 8:
                                // In the filtered modes, the filter alone decides whether a point
                                // is stored.
                                if (this.filter.filter(tp)) 
                                {
                                    TrackManager.addPoint(this.source.getApplicationContext(), this.trackId, new TrackPoint(tp), null);
                                }
                                break;

                            case 7:
                                // Mode 7 stores a point only after the location has moved more
                                // than minDistance from the last stored location. lastLocation is
                                // then moved to the new location.
                                if (extLoc.distanceTo(this.lastLocation) > this.minDistance) 
                                {
                                    TrackManager.addPoint(this.source.getApplicationContext(), this.trackId, new TrackPoint(tp), null);
                                    this.lastLocation.copyFrom(extLoc);
                                }
                                break;

                            // Mode 6 and any unlisted mode store every sampled point.
                            case 6:
                                TrackManager.addPoint(this.source.getApplicationContext(), this.trackId, new TrackPoint(tp), null);
                                break;
                                
                            default: 
                                TrackManager.addPoint(this.source.getApplicationContext(), this.trackId, new TrackPoint(tp), null);
                        }
                    }

                    if (interrupted()) 
                    {
                        return;
                    }

                    if (this.lastFixTime == 0) 
                    {
                        // No loop timing measured yet
                        warteZeit = 1000 * this.factor;
                    }
                    else
                    {
                        // Example: an interval of 800 and a factor of 3 give a wait of 2400 ms.
                        warteZeit = this.interval * this.factor;
                    }

                    Thread.sleep(warteZeit);
                }
            } 
            catch (InterruptedException e) 
            {
                // An interrupt during sleep is logged and the loop continues. The exception clears
                // the interrupt flag, so afterwards only state ends the loop.
                Logger2.logErrorWithException("SynoVia SE", "Run logger exception.", e);
            }
            
            // recalibrate the interval from the measured loop duration
            if (this.lastFixTime > 0 && source != null && source.getState()==1 )
            {
                // Elapsed time covers the whole previous pass, including its wait. Example: with
                // interval 1000 and factor 1, a pass of 1250 ms gives gf 1250 and a new interval
                // of 1000 / 1.25 = 800. A pass of 800 ms gives 1250.
                long diff = System.currentTimeMillis() - this.lastFixTime;

                // diff / factor is long division before the conversion to double, so any remainder
                // is dropped.
                double gf = diff / this.factor;

                double newSpeed = this.interval;

                newSpeed = newSpeed / (gf / 1000);

                this.interval = (long)newSpeed;

                // Results at or below 100 or above 1400 reset to 1000, which limits how far one
                // slow or fast pass can shift the pacing.
                if (this.interval<=100 || this.interval>1400)
                {
                    this.interval = 1000;
                }               
            }
            
            // Stamped on idle passes too, so recalibration can start from the second pass once the
            // host is in state 1.
            this.lastFixTime = System.currentTimeMillis();
        }        
    }    
}
