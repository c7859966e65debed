/*
 * Binds the edit field of a numeric preference so that its keyboard accepts whole numbers,
 * including negative ones.
 */
package app.settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

public class NumberEditBinder implements EditTextPreference.OnBindEditTextListener {
    public NumberEditBinder(GpsSettingsFragment fragment) {
    }

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        // The signed flag lets a leading minus sign through.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
}
