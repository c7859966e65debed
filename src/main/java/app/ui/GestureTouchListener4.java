/*
 * Touch listener that forwards each event to the given gesture detector and reports the event
 * consumed exactly when the detector handled it.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.display.GoToFragment;

public class GestureTouchListener4 implements View.OnTouchListener {
	private final GestureDetector detector;

	public GestureTouchListener4(GoToFragment fragment, GestureDetector detector) {

		this.detector = detector;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (detector.onTouchEvent(event)) {
			return true;
		}
		return false;
	}
}
