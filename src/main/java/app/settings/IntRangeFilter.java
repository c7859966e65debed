/*
 * Input filter that rejects an edit unless the field text with the new characters appended parses
 * as an int within the range.
 */
package app.settings;

import android.text.InputFilter;
import android.text.Spanned;

public class IntRangeFilter implements InputFilter {
    public int min;
    public int max;

    public IntRangeFilter(int min, int max, int defaultValue) {
        this.min = min;
        this.max = max;
    }

    public IntRangeFilter(String min, String max, String defaultValue) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
        // Parsed only so a non-numeric string throws NumberFormatException; the value is not
        // stored.
        Integer.parseInt(defaultValue);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean trigger = false;
        try {
            // Joins the whole current text and the whole source, e.g. field "9" plus typed "5"
            // gives 95.
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (this.max > this.min ?
                    (input >= this.min && input <= this.max) :
                    (input >= this.max && input <= this.min))
                trigger = true;
        } catch (NumberFormatException nfe) {
        }
        if (trigger) return null;
        // Returning "" drops the inserted characters, while null keeps them. Bounds may come in
        // either order.
        return "";
    }
}
