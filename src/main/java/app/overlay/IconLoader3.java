/*
 * Decodes the route overlay's bitmaps from app resources on a separate thread and writes each one
 * straight into the public fields of the given RouteOverlay. It also sets the two anchor offsets
 * that go with them. The overlay sees each field only once run() has assigned it; until then the
 * field keeps its earlier value.
 */
package app.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;

import de.dortetia.synovia.sailtimer.R;

/**
 * lädt die Symbole des Routen-Overlays im Hintergrund
 */
public class IconLoader3 extends Thread {
    public final RouteOverlay overlay;
    public final Context context;

    public IconLoader3(RouteOverlay overlay, Context context) {
        this.overlay = overlay;
        this.context = context;
    }

    @Override
    public void run() {
        overlay.positionIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.endflag);
        // The anchor is half the width and the full height, so the flag's bottom center sits on
        // the point; a 32 by 48 bitmap gives (16, 48).
        overlay.positionIconOffset.set(overlay.positionIcon.getWidth() / 2,
                overlay.positionIcon.getHeight());

        overlay.pointIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.segment_point);

        overlay.bridgeFixedIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.info_bridge_closed);
        overlay.bridgeOpenedIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.info_bridge_open);
        overlay.lockIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.info_lock_gate);
        overlay.weirIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.info_weir);
        overlay.portageIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.info_put_in);
        overlay.fordIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.info_null);
        // One offset serves all the bridge icons, and it is computed only from the size of
        // bridgeOpenedIcon.
        overlay.bridgeIconOffset.set(overlay.bridgeOpenedIcon.getWidth() / 2,
                overlay.bridgeOpenedIcon.getHeight());
    }
}
