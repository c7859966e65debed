/*
 * Checkbox click handler that shows or masks the text of one password field, according to the
 * checkbox's new checked state.
 */
package synovia.tiles;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class PasswordToggleListener implements View.OnClickListener {
    public final EditText editText;

    public PasswordToggleListener(EditText view) {
        this.editText = view;
    }

    public void onClick(View view) {
        EditText textField = this.editText;
        CheckBox cb = (CheckBox) view;
        if (cb.isChecked()) {
            // A null transformation shows the characters as typed.
            textField.setTransformationMethod(null);
        } else {
            textField.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

}
