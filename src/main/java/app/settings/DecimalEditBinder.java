package app.settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

// set input type for allowed characters in edit field to signed numeric
public class DecimalEditBinder implements EditTextPreference.OnBindEditTextListener {

    /**
     * The fragment argument is not kept.
     */
    public DecimalEditBinder(GpsSettingsFragment fragment) { }

    // set input type for edit text field
    @Override
    public void onBindEditText(@androidx.annotation.NonNull EditText editText) {
        // Keyboard and input are limited to signed whole numbers.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

}
