/*
 * A generic listener registry. notifyChanged runs an executor's processEvent once for each
 * listener on the main thread: directly when the caller is already on it, otherwise through a
 * Handler on the main looper. Listeners live in a CopyOnWriteArrayList that is read when the job
 * runs, so a posted job sees registrations made after it was posted, and callbacks may add or
 * remove listeners without breaking the loop.
 */
package com.brinotor.android.nms.core.listen;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class NMSWatcher <INTERFACE extends NMSWatcher.NMSAbstractListener, EXECUTOR extends Executor> {
  public interface NMSAbstractListener extends ListenerListOwner.AbstractListener {
  }

  public class NotifyThread implements Runnable {
    public final EXECUTOR executor;
    public final Object inData;

    public NotifyThread(EXECUTOR executor, Object inData) {
      this.executor = executor;
      this.inData = inData;
    }

    public void run() {
      for (INTERFACE listener : listeners) {
        executor.processEvent(listener, inData);
      }
    }
  }


  private CopyOnWriteArrayList<INTERFACE> listeners;
  private Handler mHandler;
  public NMSWatcher() {
    listeners = new CopyOnWriteArrayList<INTERFACE>();

    // Bound to the main looper, so the watcher can be built on any thread.
    mHandler = new Handler(Looper.getMainLooper());
  }

  public void addListener(INTERFACE listener) {
    NMSListenerListOwner.addListenerToList(listeners, listener);
  }

  public void notifyChanged(EXECUTOR executor, Object inData) {
    Runnable job = new NotifyThread(executor, inData);
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mHandler.post(job);
    } else {
      job.run();
    }
  }

  public void removeListener(INTERFACE listener) {
    NMSListenerListOwner.removeListenerFromList(listeners, listener);
  }


}
