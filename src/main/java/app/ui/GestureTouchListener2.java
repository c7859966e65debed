/*
 * Passes each touch to the given gesture detector and reports it handled only when the detector
 * consumed it, so other events go on to the view's normal handling.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener2 implements View.OnTouchListener {
	
	public final GestureDetector gestureDetector;

	public GestureTouchListener2(BigViewFragment fragment,
			GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (this.gestureDetector.onTouchEvent(motionEvent)) {
			return true;
		}
		return false;
	}

}
