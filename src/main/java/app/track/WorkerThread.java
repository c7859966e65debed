/*
 * Reloads NvDataManager on its own minimum-priority thread, then sends empty message 0 to the
 * reply handler to signal completion.
 */
package app.track;

import android.os.Handler;

public class WorkerThread extends Thread {

	public final Handler replyHandler;

	public WorkerThread (NvDataManager mainHandlerHolder, String name, Handler handler) {
		super(name);

		this.replyHandler = handler;
	}

	@Override
	public void run() {

		this.setPriority(Thread.MIN_PRIORITY);

		NvDataManager.reload();

		/* reply to the waiting handler */
		replyHandler.sendEmptyMessage(0);
	}

}
