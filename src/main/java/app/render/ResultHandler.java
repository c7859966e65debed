/*
 * Handler whose handleMessage ignores every message it receives.
 */
package app.render;

import android.os.Handler;
import android.os.Message;

public class ResultHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		
	}
	
}
