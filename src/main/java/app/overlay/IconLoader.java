/*
 * Decodes a drawable resource on a background thread and stores the bitmap, its width and its
 * height in the _icon, _iconWidth and _iconHeight fields of the given AisOverlay.
 */
package app.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import de.dortetia.synovia.sailtimer.R;

public class IconLoader extends Thread {
	
	public final Context context;
	public final AisOverlay holder;

	public IconLoader(AisOverlay holder, Context context) {
		super();
		this.holder = holder;
		this.context=context;
	}
	
	@Override
	public void run() {
            Resources res = context.getResources();
            // The three fields are set one after another on this thread, so another thread can see
            // _icon set before its width and height are.
            holder._icon = BitmapFactory.decodeResource(res, R.drawable.adsb_airplane);
            holder._iconWidth = holder._icon.getWidth();
            holder._iconHeight = holder._icon.getHeight();
	}
}
