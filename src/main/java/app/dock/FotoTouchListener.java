/*
 * Forwards touches on a FotoView to that view's gesture detector, unless map input is locked or
 * the gesture was cancelled.
 */
package app.dock;

import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.FotoView;

public class FotoTouchListener implements View.OnTouchListener  {
    public final FotoView foto;
    public FotoTouchListener(FotoView foto) {
        this.foto = foto;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false while input is locked leaves the event unconsumed, so other handlers can
        // still receive it.
        if(MapFragmentBase.inputLocked) return false;
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            return false;
        return foto.gestureDetector.onTouchEvent(motionEvent);
    }
}
