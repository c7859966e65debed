package app.router;

/**
 * Stand-in (see Waypoint): a nogo area that carries its own radius, so RouteHelper reads none
 * from its name.
 */
public class NogoWaypoint extends Waypoint {
}
