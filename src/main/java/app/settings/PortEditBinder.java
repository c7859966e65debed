package app.settings;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

// Binds a listener to an EditText preference to ensure a number is entered that is within specified range.
public class PortEditBinder implements EditTextPreference.OnBindEditTextListener {

    public PortEditBinder(GpsSettingsFragment fragment) { }

    // enforce number within valid port range in edit field
    @Override
    public void onBindEditText(@androidx.annotation.NonNull EditText editText) {
        // No signed flag is set, so only digits can be entered.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // set filter to let input string be within valid port range
        editText.setFilters(new InputFilter[] { new IntRangeFilter("1", "65535", "2947")});
    }

}
