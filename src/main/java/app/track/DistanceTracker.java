package app.track;

import de.dortetia.synovia.SynoVia;

/** The distance in metres from the position to the next point of the followed route. */
public class DistanceTracker {
    public static double distance;

    public static void update() {
        TrackPoint next = RouteManager.getCurrentPosition();
        distance = next == null || SynoVia.getNavData() == null ? 0 : TrackManager.distanceFromLocation(SynoVia.getNavData(), next);
    }
}
