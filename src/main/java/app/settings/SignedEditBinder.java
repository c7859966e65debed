package app.settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

// set input type for allowed characters in edit field to numeric + minus
public class SignedEditBinder implements EditTextPreference.OnBindEditTextListener {

    /**
     * The fragment argument is not kept.
     */
    public SignedEditBinder(GpsSettingsFragment fragment) { }

    // set input type for edit text field
    @Override
    public void onBindEditText(@androidx.annotation.NonNull EditText editText) {
        // Digits plus a leading minus sign only.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

}
