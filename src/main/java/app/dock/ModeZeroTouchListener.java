/*
 * Turns a press on the DockView's mode-0 area that lasts more than 800 ms into a request for the
 * large view of mode 0. Every other event, apart from a cancel, goes to the owner's gesture
 * detector; nothing is handled while map input is locked.
 */
package app.dock;

import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.display.MapFragmentBase;

public class ModeZeroTouchListener implements View.OnTouchListener {

    public final DockView owner;

    public ModeZeroTouchListener(DockView dockView) {
        this.owner = dockView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(MapFragmentBase.inputLocked) return false;
        long delay = motionEvent.getEventTime() - motionEvent.getDownTime();
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && delay > 800) {
            // The second argument is true only when the static bigTopSelection is 500 or more,
            // e.g. 500 gives true and 499 gives false.
            owner.showBigViewDialog(0, DockView.bigTopSelection >= 500);
            return true;
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                return false;
            // Short presses and moves reach the gesture detector; only ACTION_CANCEL is held back.
            return owner.gestureDetector.onTouchEvent(motionEvent);
        }
    }
}
