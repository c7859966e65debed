/*
 * Map overlay for an aircraft; toString leaves out speed unless positive, e.g. speed 0 and
 * altitude 3500.7 give label, --, 3500 ft.
 */
package app.track;

public class TrafficTarget extends OverlayItem {
	public String label2 = "--";
	public double speed = 0;
	public double altitude = 0;
	
	public TrafficTarget() {
	}
	
	public String toString() {
		if (speed > 0) {
			return String.format("%s, %s, %d kts, %d ft",
					label, label2, (int)speed, (int)altitude);
		}
		return String.format("%s, %s, %d ft",
				label, label2, (int)altitude);
	}
}
