/*
 * Dialog subclass whose only state is a static host Activity slot.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;

public class BaseDialog2 extends Dialog {
	public static Activity hostActivity;
	protected BaseDialog2(){
		// dont't allocate Object
		super(null);
	}

}
