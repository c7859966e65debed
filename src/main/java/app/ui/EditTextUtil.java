/*
 * Reads an EditText's content as a string trimmed of leading and trailing whitespace; getText,
 * asString and textOf all return exactly what readText returns.
 */
package app.ui;

import android.widget.EditText;

public final class EditTextUtil {
	public static String readText(EditText editText) {
		return editText.getText().toString().trim();
	}

	public static String getText(EditText editText) {
		return readText(editText);
	}

	public static String asString(EditText editText) {
		return readText(editText);
	}

	public static String textOf(EditText editText) {
		return readText(editText);
	}
}
