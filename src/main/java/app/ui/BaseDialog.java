/*
 * Holds a status-marker callback type and a static flag that is set when settings change.
 */
package app.ui;

import android.app.Dialog;

public class BaseDialog extends Dialog {
	protected BaseDialog() {
		super(null);
	}

	public interface Marker {
		void mark(int status);
	}

	public static boolean settingsChanged;
}
