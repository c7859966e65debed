/*
 * Relays refreshed product lists to every registered OnRefreshProductsListListener through a
 * shared static NMSWatcher, on the main thread.
 */
package com.brinotor.android.nms.core.listen;

import com.brinotor.android.nms.BrinotorMobileServices;

import java.util.List;

public class NMSProductWatcher {
  private static NMSWatcher<BrinotorMobileServices.OnRefreshProductsListListener, RefreshListExecutor> productWatcher = new NMSWatcher<BrinotorMobileServices.OnRefreshProductsListListener, RefreshListExecutor>();
  private static RefreshListExecutor refreshExecutor  = new RefreshListExecutor();

  public static class RefreshListExecutor extends Executor {
    public void processEvent(NMSWatcher.NMSAbstractListener listener, Object event) {
      ((BrinotorMobileServices.OnRefreshProductsListListener)listener).onRefresh((List)event);
    }
  }

  public static void addListener(BrinotorMobileServices.OnRefreshProductsListListener listener) {
    productWatcher.addListener(listener);
  }

  /**
   * data must be a List or null, because RefreshListExecutor casts it for each listener. A wrong
   * type throws during dispatch, which for a posted job happens on the main thread rather than in
   * this caller.
   */
  public static void onRefreshEvent(Object data) {
    productWatcher.notifyChanged(refreshExecutor, data);
  }

  public static void removeListener(BrinotorMobileServices.OnRefreshProductsListListener listener) {
    productWatcher.removeListener(listener);
  }
}
