package app.router;

import java.util.List;
import java.util.Map;

/**
 * Stand-in (see Waypoint): the settings of one routing run, as RouteHelper.executeRouting fills
 * them from the request.
 */
public class RoutingParams {
    public String rawTrackPath;
    public String profileName;
    public int turnInstructionFormat;
    public int startDirection;
    public Map<String, String> keyValues;
    public List<Waypoint> nogoPoints;
}
