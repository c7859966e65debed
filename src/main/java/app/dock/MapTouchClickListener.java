/*
 * Routes touches on the map area of a DockView to the owner's gesture detector. On finger-up it
 * also fires the view's click first, so any click listener runs as well.
 */
package app.dock;

import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.display.MapFragmentBase;

public class MapTouchClickListener implements View.OnTouchListener {

    public final DockView owner;

    public MapTouchClickListener(DockView dockView) {
        this.owner = dockView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (MapFragmentBase.inputLocked) return false;
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // performClick runs on ACTION_UP before the detector sees the event, so the click and
            // the gesture handling both happen for the same release.
            view.performClick();
        }
        // Cancelled gestures are not passed to the detector and are reported as unconsumed.
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            return false;
        return owner.gestureDetector.onTouchEvent(motionEvent);
    }
}
