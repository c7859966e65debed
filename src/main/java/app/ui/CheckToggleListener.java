/*
 * Click handler that flips the checked state of the checked text view given at construction.
 */
package app.ui;

import android.view.View;
import android.widget.CheckedTextView;

public class CheckToggleListener implements android.view.View.OnClickListener {

	private final CheckedTextView checkable;

	public CheckToggleListener(RouteListFragment2 fragment, CheckedTextView checkable) {

		this.checkable = checkable;
	}

	@Override
	public void onClick(View v) {
		// Each click inverts the current state.
		checkable.setChecked(checkable.isChecked() ? false : true);
	}
}
