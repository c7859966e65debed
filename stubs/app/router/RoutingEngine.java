package app.router;

import java.io.File;
import java.util.List;

/**
 * Stand-in (see Waypoint) for the in-process routing engine. With no road data it joins the
 * waypoints by great circles, a point every 100 m, as BRouterService does; nogo areas, profile and
 * segment files are not used. A waypoint list of fewer than two points, or a segment folder that is
 * not there, gives an error message as the engine does.
 */
public class RoutingEngine {
    public boolean quiet;
    public String errorMessage;
    public RoutedTrack foundTrack;
    public RoutedTrack rawTrack;
    private final String segmentDir;
    private final List<Waypoint> waypoints;
    private final RoutingParams params;

    public RoutingEngine(Object outFile, Object logFile, String segmentDir, List<Waypoint> waypoints, RoutingParams params) {
        this.segmentDir = segmentDir;
        this.waypoints = waypoints;
        this.params = params;
    }

    public void doRun(long maxRunningTime) {
        if (waypoints == null || waypoints.size() < 2) {
            errorMessage = "at least two waypoints needed";
            return;
        }
        if (segmentDir == null || !new File(segmentDir).isDirectory()) {
            errorMessage = "segment folder " + segmentDir + " not found";
            return;
        }
        RoutedTrack track = new RoutedTrack(params != null ? params.profileName : null);
        for (int i = 0; i + 1 < waypoints.size(); i++)
            track.addLeg(waypoints.get(i), waypoints.get(i + 1), i == 0);
        foundTrack = track;
        rawTrack = track;
    }
}
