package app.settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

// set input type for allowed characters in edit field to signed numeric
public class NumericEditBinder implements EditTextPreference.OnBindEditTextListener {

    /**
     * The fragment argument is not kept.
     */
    public NumericEditBinder(GpsSettingsFragment fragment) { }

    // method to set input type for editText
    @Override
    public void onBindEditText(@androidx.annotation.NonNull EditText editText) {
        // Allows digits and a leading minus sign, with no decimal point.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

}
