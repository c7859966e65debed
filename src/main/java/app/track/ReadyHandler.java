package app.track;

import android.os.Handler;
import android.os.Message;

public class ReadyHandler extends Handler {

	public ReadyHandler(NvDataManager owner) {
	}

	@Override
	public void handleMessage (Message msg) {
		/*
		 * initialization completed
		 */
		NvDataManager.isReady = true;

		/*
		 * notify our caller about completion of the thing
		 */
		Handler handler = NvDataManager.handler;
		if (handler != null) {
			Message.obtain(handler, 108).sendToTarget();
		}
	}

}
