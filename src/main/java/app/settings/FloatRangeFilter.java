/*
 * Input filter that lets an edit through only when the resulting text parses as a float inside the
 * range, and otherwise inserts the default value instead.
 */
package app.settings;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.Locale;

public class FloatRangeFilter implements InputFilter {
    public float min;
    public float max;
    public float defaultValue;

    public FloatRangeFilter(float min, float max, float defaultValue) {
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean trigger = false;
        try {
            // Builds the text as it would be after the edit: the part before dstart, the new
            // characters, then the part after dend.
            float input = Float.parseFloat(dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString());
            // Bounds may be given in either order; equal bounds accept only that one value.
            if (this.max > this.min ?
                    (input >= this.min && input <= this.max) :
                    (input >= this.max && input <= this.min))
                trigger = true;
        } catch (NumberFormatException nfe) {
        }
        if (trigger) return null;
        // The returned text replaces the inserted characters, so an out-of-range or unparseable
        // result, such as an emptied field whose "" fails to parse, puts the default there, e.g.
        // "5.0" for 5f. Locale.US keeps the '.' separator that parseFloat reads.
        return String.format(Locale.US, "%.1f", this.defaultValue);
    }
}
