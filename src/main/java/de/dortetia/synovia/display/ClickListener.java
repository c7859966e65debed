/*
 * Click listener whose onClick ignores the tapped view and does nothing.
 */
package de.dortetia.synovia.display;

import android.view.View;

public class ClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
	}
}
