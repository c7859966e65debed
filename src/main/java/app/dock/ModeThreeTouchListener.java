/*
 * Turns a press on the DockView's mode-3 area that lasts more than 800 ms into a request for the
 * large view of mode 3. Every other event, apart from a cancel, goes to the owner's gesture
 * detector; nothing is handled while map input is locked.
 */
package app.dock;

import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.display.MapFragmentBase;

public class ModeThreeTouchListener implements View.OnTouchListener {

    public final DockView owner;

    public ModeThreeTouchListener(DockView dockView) {
        this.owner = dockView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(MapFragmentBase.inputLocked) return false;
        // For example, down at 500 ms and up at 1300 ms gives exactly 800, which does not exceed
        // the limit, so that release goes to the gesture detector.
        long delay = motionEvent.getEventTime() - motionEvent.getDownTime();
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && delay > 800) {
            owner.showBigViewDialog(3, false);
            // Consuming the long-press release keeps the gesture detector from also treating it as
            // a tap.
            return true;
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                return false;
            return owner.gestureDetector.onTouchEvent(motionEvent);
        }
    }
}
