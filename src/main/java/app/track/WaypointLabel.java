/*
 * Holds a waypoint label's title, subtitle and state, which starts as "new".
 */
package app.track;

// Datenhalter für Wegpunktmarkierungen
public class WaypointLabel {
	public String title;
	public String subtitle;
	public String state;
	public WaypointLabel() {
		state = "new";
	}
}
