package app.brinotor;

import android.content.Context;
import android.os.Handler;

import app.zalmelin.SqliteMapSource;

/**
 * The entry of the Brinotor charts in the chart list (source "Brinotor.brinotor", no file): the
 * charts come through the Brinotor SDK, which covers the world up to zoom 22.
 */
public class BrinotorMapSource extends SqliteMapSource {

    public BrinotorMapSource(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    public boolean supportsFile(String source) {
        if (!source.endsWith("brinotor")) {
            return false;
        }
        this.path = source;
        this.name = source.substring(0, source.lastIndexOf('.'));
        this.title = this.name;
        this.top = 85.05112877980659;
        this.bottom = -85.05112877980659;
        this.left = -180;
        this.right = 180;
        this.minZoom = 2;
        this.maxZoom = 22;
        this.cache.setCenterAndZoom(0, 0, 2);
        return true;
    }
}
