/*
 * Two doubles used in two ways, chosen by the constructor: kind 2 treats them as a course in
 * degrees and a speed, and kind 1 as a running minimum (course) and maximum (speed).
 */
package geo2;

public class CourseSpeed {
    final public int kind;

    public double course;
    public double speed;

    public CourseSpeed() {
        kind = 1;
        reset();
    }

    @Override
    public String toString() {
        switch (kind) {
            default:
                return super.toString();
            case 2:
                String s = String.format("dir %3.1f° ", course) + "" + " speed %3.1f kn";
                return String.format(s, speed);
        }
    }

    public CourseSpeed(double initialCourse, double initialSpeed) {
        kind = 2;
        course = 0.0D;
        speed = 0.0D;
        setCourse(initialCourse);
        setSpeed(initialSpeed);
    }

    public void reset() {
        // Empty range: since any value is below +∞ and above -∞, the first extendRange sets both
        // bounds.
        course = Double.POSITIVE_INFINITY;
        speed = Double.NEGATIVE_INFINITY;
    }

    public void setRange(double min, double max) {
        // An inverted pair is kept only if one end is infinite: setRange(5, 2) resets, while
        // setRange(2, 5) stores both.
        if (min > max && !Double.isInfinite(max) && !Double.isInfinite(min)) {
            reset();
            return;
        } else {
            course = min;
            speed = max;
            return;
        }
    }

    public void setCourse(double degrees) {
        // Integer division truncates toward zero, so 725 becomes 5 and -30 becomes 330.
        double fullTurns = 360D * (double)((int)degrees / 360);
        course = degrees - fullTurns;
        if (course < 0.0D)
            course += 360D;
    }

    public void setSpeed(double value) {
        if (value < 0.0D) {
            // A negative speed reverses the course: course 10 with speed -5 becomes course 190 and
            // speed 5.
            setCourse(course - 180D);
            speed = 0.0D - value;
            return;
        } else {
            speed = value;
            return;
        }
    }

    public boolean extendRange(double value) {
        boolean changed = false;
        // Returns true when either bound moved.
        if (value < course) {
            course = value;
            changed = true;
        }
        if (value > speed) {
            speed = value;
            changed = true;
        }
        return changed;
    }
}
