/*
 * Handler that reads each message's what code and acts on nothing.
 */
package app.track;

import android.os.Handler;
import android.os.Message;

public class MessageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) { 
        int what = msg.what;
    }
}
