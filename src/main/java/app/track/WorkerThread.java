package app.track;

import android.os.Handler;

public class WorkerThread extends Thread {

	public final Handler replyHandler;

	public WorkerThread (MainHandlerHolder mainHandlerHolder, String n, Handler h) {
		super(n);

		this.replyHandler = h;
	}

	@Override
	public void run() {

		this.setPriority(Thread.MIN_PRIORITY);

		MainHandlerHolder.reload();

		/* reply to the waiting handler */
		replyHandler.sendEmptyMessage(0);
	}

}
