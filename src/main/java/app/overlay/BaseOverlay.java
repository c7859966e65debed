package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import app.ui.BrinotorMapFragment;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;

/**
 * Die Overlays sind Zeichenebenen über der Karte
 */
public abstract class BaseOverlay extends View {
    public final Context context;

    /**
     * Overlay erstellen
     *
     * @param context Context
     */
    public BaseOverlay(Context context) {
        super(context);
        this.context = context;
    }

    public void reset() {
    }


    @Override
    public void onDraw(Canvas table) {
        super.onDraw(table);
        // An overlay draws itself only under a BrinotorMapFragment. Otherwise it is drawn only
        // through explicit drawOverlay calls.
        if (SynoVia.mapFragment instanceof BrinotorMapFragment)
            drawOverlay(table, this);
    }


    @Override
    public void setRotation(float rotation) {
        super.setRotation(rotation);
    }

    /**
     * zeichnen der Overlays, dieses muss in Subklassen überschrieben werden
     * @param canvas
     * @param callback die aufrufende Ansicht
     */
    public abstract void drawOverlay(Canvas canvas, View callback);

    /**
     * das wird überschrieben, um Zeichenoperationen an die Subklasse zu übergeben
     * @param canvas
     * @param callback die aufrufende Ansicht
     */
    public abstract void drawExtras(Canvas canvas, View callback);

    /**
     * Verarbeitet ein Touch-Ereignis, true wenn es verbraucht wurde
     */
    public boolean onTouch(MotionEvent e, MapFragmentBase callback) {
        // By default the event is not consumed.
        return false;
    }

    /**
     * Prüft, ob ein Touch-Ereignis das Overlay trifft
     */
    public boolean hitTest(MotionEvent e, MapFragmentBase callback) {
        // By default the overlay is never hit.
        return false;
    }

    public abstract void setOffset(int offset);

    public abstract void getPrefs();

}
