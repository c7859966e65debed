/*
 * Angle in degrees whose setter maps negative values into [0, 360) by adding 360. Values at or
 * below -720 become 0 and mark the angle invalid, while positive values are kept as given.
 */
package geo2;

/**
 * A simple Measurement for angles.
 */
public class Angle extends Measurement
{
        public int unitIndex = 1;

        public double getRadians()
        {
                return Math.toRadians(value);
        }

        public Angle(double _value)
        {
                super(0, "°");
                setValue(_value);
        }

        @Override
        public double getValue()
        {
                return value;
        }

        /**
         * -30 becomes 330 and -400 becomes 320, -720 becomes 0 with valid false, and 400 stays
         * 400. This setter never sets valid back to true.
         */
        @Override
        public void setValue(double _value) {
                value = _value;
                if(value < 0) {
                        if(value <= -720)
                        {
                                value = 0;
                                this.valid = false;
                                return;
                        }
                        while(value < 0) value += 360;
                }
        }


        public Angle(double _value, boolean _valid)
        {
                super(0, "°");
                setValue(_value);
                // Set after setValue, so this flag overrides the false that a value at or below
                // -720 leaves.
                this.valid = _valid;
        }

        public double complementAngle() {
                // 30 gives 330, but 0 gives 360, since the setter does not reduce positive values.
                setValue(360-value);
                return value;
        }

        public void setRadians(double radians) {
                setValue(Math.toDegrees(radians));
        }

        public void setDegrees(double degrees) {
                setValue(degrees);
        }

        /** The angle mirrored at north: 30 becomes 330. */
        public void negate() {
                setValue(-value);
        }

        static {
                Angle angle0 = new Angle(0);
        }

        @Override
        public Measurement copy() {
                Angle angle = new Angle(value, valid);
                angle.unitIndex = unitIndex;
                angle.unit = unit;

                return angle;
        }

        @Override
        public Object clone() {
                return copy();
        }

}
