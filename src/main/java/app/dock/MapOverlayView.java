/*
 * A plain View that delegates its drawing to an AbstractMapOverlay, letting the overlay draw
 * markers onto this view's canvas. Nothing extra is drawn until setMapContainer has supplied an
 * overlay.
 */
package app.dock;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.export.AbstractMapOverlay;

public class MapOverlayView extends View {
    public AbstractMapOverlay container;
    public MapOverlayView(Context context)
    {
        super(context);
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The view itself is passed so the overlay can read its size or other view state while
        // drawing.
        if(container != null) container.drawMarker(canvas, this);
    }
    public void setMapContainer(AbstractMapOverlay container)
    {
        this.container = container;
    }
}
