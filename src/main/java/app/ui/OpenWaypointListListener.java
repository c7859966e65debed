/*
 * Click handler that opens the lists activity from the sailing go-to fragment with extras set 3
 * and waypoint 1, and requests a result under code 16.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.dortetia.synovia.display.ListsTabActivityFragment;

public class OpenWaypointListListener implements android.view.View.OnClickListener {
	private final GotoSailingFragment fragment;

	public OpenWaypointListListener(GotoSailingFragment fragment) {

		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putInt("set", 3);
		bundle.putInt("waypoint", 1);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(GotoSailingFragment.activity, ListsTabActivityFragment.class);
		// Starting it through the fragment sends the result back to that fragment.
		fragment.startActivityForResult(intent, 16);
	}
}
