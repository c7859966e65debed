/*
 * Decodes the note_marker drawable on its own thread and stores it in the owning MarkerOverlay's
 * markerIcon, which stays null until then, so drawing and touch handling wait.
 */
package app.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;

import de.dortetia.synovia.sailtimer.R;

public class MarkerIconLoader extends Thread {
	
	public final Context context;

    public final MarkerOverlay owner;
	public MarkerIconLoader(MarkerOverlay owner, Context context) {
		super();
		this.owner = owner;
		this.context = context;
	}

	@Override
	public void run() {
		owner.markerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.note_marker);
		if (owner.markerIcon != null) {
			owner.markerIcon.getWidth();
			owner.markerIcon.getHeight();
		}
	}
}
