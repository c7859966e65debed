/*
 * Holds one wind measurement (type, index, validity flag, direction, angle, speed) and renders
 * time, magnetic direction and speed in knots as text.
 */
package navdata;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class WindReading {
    public int type;
    public int index;
    public boolean valid;
    public double direction;
    public double angle;
    public double speed;
    public SimpleDateFormat timeFormat;

    /**
     * Only the type comes from the caller; valid stays false and the numbers start at zero.
     */
    public WindReading(int t) {
        type = 0;
        index = 0;
        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        type = t;
        direction = 0.0;
        angle = 0.0;
        speed = 0.0;
    }

    @Override
    public String toString() {
        String s = "Time " + timeFormat.format(new Date(0)) + "\n";
        s += "Direction " + String.format("%3.1f\u00B0M", direction) + "\n";
        s += "Speed " + String.format("%3.1f", speed) + " kts\n";
        return s;
    }
}
