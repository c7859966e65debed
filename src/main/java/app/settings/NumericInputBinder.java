/*
 * Restricts a preference's edit box to signed whole-number entry. setFilters replaces any filters
 * already on the box with a single IntRangeFilter built with 1, 9999 and 10. The fragment passed
 * in is not kept.
 */
package app.settings;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

public class NumericInputBinder implements EditTextPreference.OnBindEditTextListener {
    public NumericInputBinder(GpsSettingsFragment fragment) {
    }

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setFilters(new InputFilter[]{
                new IntRangeFilter(1, 9999, 10)});
    }
}
