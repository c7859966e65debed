/*
 * On any message, saves the current route asynchronously, flags it for redraw and as ready, then
 * refreshes the display.
 */
package app.track;

import android.os.Handler;
import android.os.Message;

import de.dortetia.synovia.SynoVia;

public class RefreshHandler extends Handler {
    public RefreshHandler() {
    }

    @Override
    public void handleMessage(Message msg) {
        RouteManager.saveRouteAsync(RouteManager.currentRoute);
        RouteManager.needsRedraw = true;
        RouteManager.routeReady = true;
        SynoVia.refreshDisplay();
    }
}
