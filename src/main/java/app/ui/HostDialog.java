/*
 * Dialog subclass holding a static Activity reference shared by all users.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;

public class HostDialog extends Dialog {

		protected HostDialog() {
		super(null);
	}


	/**
	 * the Activity
	 */
		public static Activity activity;
}
