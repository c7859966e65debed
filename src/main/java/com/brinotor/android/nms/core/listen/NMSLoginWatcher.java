/*
 * Relays authentication status strings to every registered OnAuthenticationListener through a
 * shared static NMSWatcher, on the main thread.
 */
package com.brinotor.android.nms.core.listen;

import com.brinotor.android.nms.BrinotorMobileServices;

public class NMSLoginWatcher {
  private static NMSWatcher<BrinotorMobileServices.OnAuthenticationListener, StatusChangeExecutor> loginWatcher = new NMSWatcher<BrinotorMobileServices.OnAuthenticationListener, StatusChangeExecutor>();
  private static StatusChangeExecutor scExecutor  = new StatusChangeExecutor();

  public static class StatusChangeExecutor extends Executor {
    public void processEvent(NMSWatcher.NMSAbstractListener listener, Object event) {
      ((BrinotorMobileServices.OnAuthenticationListener)listener).onStatusChanged((String)event);
    }
  }

  public static void addListener(BrinotorMobileServices.OnAuthenticationListener listener) {
    loginWatcher.addListener(listener);
  }

  /**
   * The string is passed unchanged to each listener's onStatusChanged. Listeners added or removed
   * before a posted job runs change who receives it.
   */
  public static void onStatusEvent(String data) {
    loginWatcher.notifyChanged(scExecutor, data);
  }

  public static void removeListener(BrinotorMobileServices.OnAuthenticationListener listener) {
    loginWatcher.removeListener(listener);
  }
}
