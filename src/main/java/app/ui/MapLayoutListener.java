/*
 * Passes the map view's size to the map engine after each layout pass. The work is posted to
 * MapFragmentBase.containerView so it runs after the current layout finishes. It is skipped while
 * the inner map fragment or its view is null.
 */
package app.ui;

import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import de.dortetia.synovia.display.MapFragmentBase;

public class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final BrinotorMapFragment mapFragment;

	public MapLayoutListener(BrinotorMapFragment mapFragment) {
		this.mapFragment = mapFragment;
	}

	@Override
	public void onGlobalLayout() {
		MapFragmentBase.containerView.post(new Runnable() {
			@Override
			public void run() {
				Fragment fragment = mapFragment.mapFragment;
				if (fragment != null) {
					if(fragment.getView() != null)
					{
						mapFragment.viewWidth = mapFragment.mapFragment.getView().getWidth();
						mapFragment.viewHeight = mapFragment.mapFragment.getView().getHeight();
						mapFragment.mapEngine.setViewport(mapFragment.viewWidth, mapFragment.viewHeight, 1, 256, 256);
					}
				}
			}
		});
	}
}
