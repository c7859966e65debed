/*
 * Handles touches on dock slot 0 of a DockView: releasing a press held over 800 ms opens the big
 * view dialog, and other events except cancels go to the host's gesture detector.
 */
package app.dock;

import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.display.MapFragmentBase;

public class MapTouchListener0 implements View.OnTouchListener{
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the map input lock is set, returning false leaves the event unconsumed.
        if(MapFragmentBase.inputLocked) return false;
        long duration =event.getEventTime() - event.getDownTime();
        if(event.getAction() == MotionEvent.ACTION_UP && duration > 800) {
            host.showBigViewDialog(0, false );
            return true;
        }
        if(event.getAction() != MotionEvent.ACTION_CANCEL) {
            return host.gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    public final  DockView host;
    public MapTouchListener0(DockView host){
        this.host = host;
    }
}
