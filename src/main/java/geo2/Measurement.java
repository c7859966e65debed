/*
 * Holds a double value with a unit string and a validity flag. The constructors go through the
 * overridable setValue, so a subclass's rules apply at creation. Number conversions truncate, and
 * equals and compareTo look at value alone, ignoring unit and validity.
 */
package geo2;

import java.util.Locale;

/**
 * Base class for all measurements which have a value and a unit.
 */
public class Measurement extends Number implements Comparable<Object>
{
        public boolean valid = true;
        public double value;
        public String unit;

        public Measurement() {
                value = 0;
                unit = "";
        }

        public Measurement(double _value, String _unit) {
                setValue(_value);
                unit = _unit;
        }

        public Measurement(double _value, String _unit, boolean _valid) {
                setValue(_value);
                unit = _unit;
                valid = _valid;
        }

        static public double roundTo(double d, int precision) {
                // Math.rint rounds half to even: roundTo(3.14159, 2) gives 3.14, but roundTo(2.5,
                // 0) gives 2.0.
                double multi = Math.pow(10f, precision);
                return Math.rint(d * multi)/multi;
        }

        public Measurement copy() {
                return new Measurement(value, unit, valid);
        }

        public double getValue()
        {
                return value;
        }
        public void setValue(double value) { this.value = value; }

        @Override
        public double doubleValue() {
                return value;
        }

        @Override
        public int intValue() {
                // Truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
                return Double.valueOf(value).intValue();
        }

        @Override
        public long longValue() {
                return Double.valueOf(value).longValue();
        }

        @Override
        public float floatValue() {
                return Double.valueOf(value).floatValue();
        }

        @Override
        public String toString() {
                // Two decimals with a US decimal point: value 12.5 with unit km gives "12.50 km".
                return String.format(Locale.US, "%.02f %s", getValue(), unit);
        }

        @Override
        public Object clone() {
                return copy();
        }

        @Override
        public boolean equals(Object v) {
                return (v instanceof Measurement) && (value == ((Measurement)v).value);
        }

        @Override
        public int compareTo(Object obj) {
                // Equal values and non-Measurement arguments both yield 0.
                if ((obj instanceof Measurement) && (value != ((Measurement)obj).value))
                        return value > ((Measurement)obj).value ? 1 : -1;
                return 0;
        }

}
