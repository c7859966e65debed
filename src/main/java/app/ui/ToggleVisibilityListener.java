/*
 * Expands or collapses a content layout on click and turns an arrow icon to match.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.dortetia.synovia.display.WindCloudActivity;

public class ToggleVisibilityListener implements View.OnClickListener {

	public ToggleVisibilityListener(WindCloudActivity activity, ImageView rotationIcon,
			LinearLayout mainLayout) {
		this.rotationIcon = rotationIcon;
		this.contentLayout = mainLayout;
	}

	public final ImageView rotationIcon;
	public final LinearLayout contentLayout;

	@Override
	public void onClick(View v) {
		// Rotation 0 means collapsed. Any other angle counts as expanded, so the next click resets
		// the icon to 0 and hides the layout.
		if (rotationIcon.getRotation() == 0) {
			rotationIcon.setRotation(180);
			contentLayout.setVisibility(View.VISIBLE);
		} else {
			rotationIcon.setRotation(0);
			contentLayout.setVisibility(View.GONE);
		}
	}
}
