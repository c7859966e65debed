/*
 * True only when called from the main looper's thread.
 */
package app.track;

import android.os.Looper;

public final class ThreadUtils {

	public static boolean isOnMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

}
