/*
 * Passes touches on a view to a GestureDetector, with two exceptions: touches are refused while
 * MapFragmentBase.inputLocked is set, and a press held more than 800 ms opens the view chooser
 * when it is released.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.display.MapFragmentBase;

public class GestureTouchListener3 implements View.OnTouchListener {

	public GestureTouchListener3(
			BigViewFragment callbacks,
			GestureDetector gestureDetector) {

		this.callbacks = callbacks;
		this.gestureDetector = gestureDetector;

	}
	
	public final GestureDetector gestureDetector;
	public final BigViewFragment callbacks;

	public boolean onTouch(View v, MotionEvent event) {

		if (MapFragmentBase.inputLocked)
			return false;
		
		// Example: down at 1000 ms and up at 1900 ms gives 900, which is over 800, so
		// showViewChooser runs; its second argument is true when bottomSelection is 500 or more.
		long delta = event.getEventTime() - event.getDownTime();

		if (delta > 800) {
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				callbacks.showViewChooser(
						1,
						BigViewFragment.bottomSelection >= 500
								);
				return true;
			}
		}
		// A cancelled gesture is not passed to the detector and is reported as not consumed.
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			return false;
		}

		return gestureDetector.onTouchEvent(event);
	}
}
