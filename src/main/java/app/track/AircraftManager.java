package app.track;

import app.gps.TargetRegistry;

/** Finds the aircraft that TrackingHub registered on the map. */
public class AircraftManager {
    public static TrafficTarget findAircraft(String label) {
        OverlayItem item = label == null ? null : TargetRegistry.targetsByName.get(label);
        return item instanceof TrafficTarget ? (TrafficTarget) item : null;
    }
}
