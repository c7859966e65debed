/*
 * Common base for the GPS location sources. It holds the GPSService and GpsState each source
 * reports into as untyped fields that subclasses cast back, and declares the start, stop and
 * update-interval contract.
 */
package app.gps;

import de.dortetia.synovia.gps.GPSService;

import java.util.Map;

import osm.PoiCategory;
import osm.PoiException;
import app.track.GpsState;

//
// Base class for the GPS location sources
//

public abstract class GpsProviderBase {
    public Object service = null;
    public Object target = null;

    public abstract void stop();
    public abstract void setUpdateInterval(long interval, float minDist);
    public abstract boolean start(boolean nmeaSupport) ;
    /**
     * Treats target as a Map keyed by idx and throws PoiException when the key is absent or maps
     * to null.
     */
    public PoiCategory getEntry(int idx) throws PoiException {

        PoiCategory category;

        if(((Map) target).get(idx) != null)
                category = (PoiCategory) ((Map) target).get(idx);
        else
            throw new PoiException();

        return category;
    }
    public GpsProviderBase() {}
    public GpsProviderBase(GPSService service, GpsState target) {
        this.service = service;
        this.target = target;
    }
}
