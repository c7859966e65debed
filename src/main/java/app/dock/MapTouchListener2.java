/*
 * Handles touches on dock slot 2: a release after more than 800 ms opens the big view dialog,
 * passing whether DockView.bigDown2Selection is at least 500; other events except cancels reach
 * the gesture detector.
 */
package app.dock;

import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.display.MapFragmentBase;

public class MapTouchListener2  implements View.OnTouchListener{
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(MapFragmentBase.inputLocked) return false;
        long duration =event.getEventTime() - event.getDownTime();
        // Returning true consumes the long release, so the gesture detector never sees that
        // ACTION_UP.
        if(event.getAction() == MotionEvent.ACTION_UP && duration > 800){
            host.showBigViewDialog(2, DockView.bigDown2Selection >= 500);
            return true;
        }
        if(event.getAction() != MotionEvent.ACTION_CANCEL){
            return host.gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    public final DockView host;
    public MapTouchListener2(DockView host){
        this.host = host;
    }
}
