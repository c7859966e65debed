/*
 * Relays each message's what code to the wrapped handler as an empty message, first storing
 * positive codes as RouteManager's pending route.
 */
package app.track;

import android.os.Handler;
import android.os.Message;

public class ForwardingHandler extends Handler {
    public final Handler sensorHandler;
    public ForwardingHandler(final Handler sensorHandler) {
        this.sensorHandler = sensorHandler;
    }
    @Override
    public void handleMessage(Message msg) {
        // Zero and negative codes are forwarded without touching the pending route.
        if(msg.what > 0) RouteManager.setPendingRoute(msg.what);
        sensorHandler.sendEmptyMessage(msg.what);
    }
}
