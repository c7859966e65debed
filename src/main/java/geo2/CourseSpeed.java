package geo2;

/**
 * kind is 1 for the min/max range form (no-arg constructor) and 2 for the course/speed form; only
 * kind 2 has its own toString.
 */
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

    public CourseSpeed(double d1, double d2) {
        kind = 2;
        course = 0.0D;
        speed = 0.0D;
        setCourse(d1);
        setSpeed(d2);
    }

    public void reset() {
        // An empty range: +infinity and -infinity make the first extendRange call set both bounds.
        course = Double.POSITIVE_INFINITY;
        speed = Double.NEGATIVE_INFINITY;
    }

    public void setRange(double d1, double d2) {
        // A reversed pair with both ends finite empties the range; an infinite end is stored as
        // given.
        if (d1 > d2 && !Double.isInfinite(d2) && !Double.isInfinite(d1)) {
            reset();
            return;
        } else {
            course = d1;
            speed = d2;
            return;
        }
    }

    public void setCourse(double d1) {
        // Wraps into [0, 360): 725 gives 5, and -30 gives -30 then 330.
        double d2 = 360D * (double)((int)d1 / 360);
        course = d1 - d2;
        if (course < 0.0D)
            course += 360D;
    }

    public void setSpeed(double d1) {
        if (d1 < 0.0D) {
            // A negative speed is stored as its magnitude with the course turned 180°, so (90, -5)
            // becomes (270, 5).
            setCourse(course - 180D);
            speed = 0.0D - d1;
            return;
        } else {
            speed = d1;
            return;
        }
    }

    public boolean extendRange(double d1) {
        boolean flag = false;
        if (d1 < course) {
            course = d1;
            flag = true;
        }
        if (d1 > speed) {
            speed = d1;
            flag = true;
        }
        return flag;
    }
}
