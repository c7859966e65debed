/*
 * Created without a Looper argument, so messages run on the constructing thread.
 */
package app.geo;

import android.os.Handler;
import android.os.Message;

public class BitmapLoadHandler extends Handler {

    public BitmapLoadHandler(BitmapCache p_map) {

    }

    @Override
    public void handleMessage(final Message p_message) {
    }

}
