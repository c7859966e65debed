package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.display.MapFragmentBase;

public class LongPressTouchListener implements View.OnTouchListener {
	
	public final GestureDetector gestureDetector;
	public final BigViewFragment registry;

	public LongPressTouchListener(BigViewFragment registry,
			GestureDetector gestureDetector) {
		this.registry = registry;
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// While input is locked, the event is not consumed and goes on to other handlers.
		if (MapFragmentBase.inputLocked) {
			return false;
		}
		long hold = motionEvent.getEventTime() - motionEvent.getDownTime();
		// A press held longer than 800 ms opens the view chooser, passing whether
		// topSelection is at least 500.
		if (motionEvent.getAction() == MotionEvent.ACTION_UP && hold > 800L) {
			this.registry.showViewChooser(0, BigViewFragment.topSelection >= 500);
			return true;
		}
		// A cancel never reaches the gesture detector.
		return (motionEvent.getAction() != MotionEvent.ACTION_CANCEL)
				&& (this.gestureDetector.onTouchEvent(motionEvent));
	}
}
