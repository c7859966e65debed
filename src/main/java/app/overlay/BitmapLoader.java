/*
 * Decodes the ic_handle_arrow_down drawable on its own thread and stores the result in the owning
 * NvMarkerOverlay's markerIcon field, so the owner must cope with a null icon until run has
 * finished.
 */
package app.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;

import de.dortetia.synovia.R;

// Background task to load the bitmap
	public class BitmapLoader extends Thread {

        public final Context context;
        public final NvMarkerOverlay owner;

		public BitmapLoader(NvMarkerOverlay owner, Context context) {
			super();
            this.owner = owner;
            this.context = context;
		}

		public void run() {
            owner.markerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_handle_arrow_down);

            if (owner.markerIcon != null) {
                owner.markerIcon.getWidth();
                owner.markerIcon.getHeight();
            }

		}
	}
