/*
 * Runs a route recalculation off the UI thread and then signals a Handler, so the caller learns
 * when the work has ended.
 */
package app.ui;

import android.os.Handler;

import app.track.RouteManager;

public class BackgroundTaskThread extends Thread
{
	private final long startTime;
	private final int mode;
	private final boolean flag;
	private final Handler handler;

	public BackgroundTaskThread(final RouteListFragment2 fragment, final long time, final int dataMode, final boolean bForceRefresh, final Handler h)
	{
		super();

		startTime = time;
		mode = dataMode;
		flag = bForceRefresh;
		handler = h;
	}
	
	
	//Recalculates the route in the background, then notifies the handler
	@Override
	public void run()
	{
        try
        {
        	RouteManager.recalculate(startTime,mode,flag);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Sent after the try block, so the handler gets message 0 even when recalculation threw.
        handler.sendEmptyMessage(0);
	}
}
