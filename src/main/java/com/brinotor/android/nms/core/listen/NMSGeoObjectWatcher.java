/*
 * Delivers completion notices to registered NMSGeoObject.OnCompleteListener instances through a
 * shared static NMSWatcher, on the main thread. An event either reaches every listener or, when it
 * names a target, only that listener.
 */
package com.brinotor.android.nms.core.listen;

import android.util.Log;

import com.brinotor.android.nms.NMSGeoObject;

public class NMSGeoObjectWatcher {

  public static interface OnCompleteFilterListener extends NMSWatcher.NMSAbstractListener {
    public abstract void onComplete(long regionId);
  }

  private static NMSWatcher<NMSGeoObject.OnCompleteListener, CompleteExecutor> completeWatcher = new NMSWatcher<NMSGeoObject.OnCompleteListener, CompleteExecutor>();
  private static CompleteExecutor cExecutor  = new CompleteExecutor();

  public static class CompleteEvent {
    public NMSGeoObject.OnCompleteListener target;

    public CompleteEvent(NMSGeoObject.OnCompleteListener target) {
      this.target = target;
    }
  }

  public static class CompleteExecutor extends Executor {
    public void processEvent(NMSWatcher.NMSAbstractListener listener, Object event) {
      NMSGeoObject.OnCompleteListener target = ((CompleteEvent)event).target;
      // A null target broadcasts to everyone; otherwise only the registered listener identical
      // (==) to the target is called. With a and b registered, onCompleteEvent(a) calls
      // a.onComplete() once and skips b, and a target that is not registered reaches nobody.
      if (target == null || target == listener) {
        Log.i("NMSGeoObjectWatcher", "onComplete()");
        ((NMSGeoObject.OnCompleteListener) listener).onComplete();
      }
    }
  }

  public static void addListener(NMSGeoObject.OnCompleteListener listener) {
    completeWatcher.addListener(listener);
  }

  public static void onCompleteEvent() {
    completeWatcher.notifyChanged(cExecutor, new CompleteEvent(null));
  }

  public static void onCompleteEvent(NMSGeoObject.OnCompleteListener listener){
    completeWatcher.notifyChanged(cExecutor, new CompleteEvent(listener));
  }

  public static void removeListener(NMSGeoObject.OnCompleteListener listener) {
    completeWatcher.removeListener(listener);
  }
}
