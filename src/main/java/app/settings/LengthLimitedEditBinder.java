/*
 * Limits a preference edit field to signed whole numbers of at most four characters. A minus sign
 * counts toward the limit, so -999 fits but -1000 does not.
 */
package app.settings;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

// limits length of string in edit field to 4 characters
public class LengthLimitedEditBinder implements EditTextPreference.OnBindEditTextListener {

    public LengthLimitedEditBinder(GpsSettingsFragment fragment) { }

    @Override
    public void onBindEditText(@androidx.annotation.NonNull EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    }

}
