/*
 * Decodes one drawable resource on its own thread and stores it as the owner's defaultIcon; that
 * field keeps its previous value until run() finishes.
 */
package app.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;

import de.dortetia.synovia.sailtimer.R;

/**
 * lädt das Standardsymbol im Hintergrund
 */
public class InfoBitmapLoader extends Thread {
    public final PluginDataOverlay owner;
    public final Context context;

    public InfoBitmapLoader(PluginDataOverlay owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        owner.defaultIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.aftracklogo);
    }
}
