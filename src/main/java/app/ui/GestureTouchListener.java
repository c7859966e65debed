package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Passes touch events on to a gesture detector.
 */
public class GestureTouchListener implements View.OnTouchListener {

	/** The gesture detector. */
	public final GestureDetector gestureDetector;

	/**
	 * Instantiates a new gesture touch listener.
	 *
	 * @param gotoSailingFragment the goto sailing fragment
	 * @param gestureDetector the gesture detector
	 */
	public GestureTouchListener(GotoSailingFragment gotoSailingFragment, GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	/**
	 * Returning true consumes the event; false lets the view's own touch handling deal with events
	 * the detector did not claim.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (this.gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return false;
	}
}
