package app.router;

/**
 * Stand-in (with the rest of stubs/app/router) for the routing engine that the app runs in-process
 * on routing segment files when no routing app is bound. A waypoint or nogo point of the engine:
 * ilon and ilat are micro-degrees shifted to be non-negative (lon + 180, lat + 90), radius in
 * metres.
 */
public class Waypoint {
    public String name;
    public int ilon;
    public int ilat;
    public boolean isNogo;
    public double nogoWeight;
    public double radius;

    public double getLatitude() {
        return (ilat - 90000000) / 1E6;
    }

    public double getLongitude() {
        return (ilon - 180000000) / 1E6;
    }

    @Override
    public String toString() {
        return ilon + "," + ilat + "," + name + (isNogo ? "," + radius : "");
    }
}
