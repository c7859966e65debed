/*
 * Serves two channels. Objects-at-point results are passed straight to their listeners. Search
 * results arrive in stages and are gathered in mSearchList, so each OnSearchWithStatusListListener
 * notification carries every object found so far, together with a start, in-progress or end
 * status. Both channels use a static NMSWatcher that delivers on the main thread.
 */
package com.brinotor.android.nms.core.listen;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSGeoObject;
import com.brinotor.android.nms.BrinotorMobileServices;

import java.util.ArrayList;
import java.util.List;

public class NMSSearchWatcher {
  private static NMSWatcher<BrinotorMobileServices.OnSearchWithStatusListListener, SearchExecutor> searchtWatcher = new NMSWatcher<BrinotorMobileServices.OnSearchWithStatusListListener, SearchExecutor>();
  private static SearchExecutor scExecutor  = new SearchExecutor();

  private static NMSWatcher<BrinotorMobileServices.OnObjectsAtPointListener, ObjectAtPointsExecutor> objectsAtPointWatcher = new NMSWatcher<BrinotorMobileServices.OnObjectsAtPointListener, ObjectAtPointsExecutor>();
  private static ObjectAtPointsExecutor otpExecutor  = new ObjectAtPointsExecutor();

  /**
   * Gathers the results of one search; it is guarded by its own monitor in onSearchEvent, and
   * emptied when a search starts and after it ends.
   */
  private static List<NMSGeoObject> mSearchList = new ArrayList<NMSGeoObject>();

  public static class SearchEvent {
    public NMSEnum.NMSGeoObjectSearchStatus status;
    public List<NMSGeoObject> list;

    public SearchEvent(NMSEnum.NMSGeoObjectSearchStatus status, List<NMSGeoObject> list) {
      this.status = status;
      // Copies the list because mSearchList keeps changing and is cleared after the end event,
      // while a posted notification may run later on the main thread; the copy fixes what
      // listeners see at the time of the event.
      this.list = new ArrayList<NMSGeoObject>();
      this.list.addAll(list);
    }
  }

  public static class SearchExecutor extends Executor {
    public void processEvent(NMSWatcher.NMSAbstractListener listener, Object event) {
      SearchEvent data = (SearchEvent)event;
      ((BrinotorMobileServices.OnSearchWithStatusListListener)listener).onSearchWithStatus(data.status, data.list);
    }
  }

  public static class ObjectAtPointsExecutor extends Executor {
    public void processEvent(NMSWatcher.NMSAbstractListener listener, Object event) {
      ((BrinotorMobileServices.OnObjectsAtPointListener)listener).objectsAtPoint((List)event);
    }
  }

  public static void addListener(BrinotorMobileServices.OnSearchWithStatusListListener listener) {
    searchtWatcher.addListener(listener);
  }

  public static void addListener(BrinotorMobileServices.OnObjectsAtPointListener listener) {
    objectsAtPointWatcher.addListener(listener);
  }

  public static void onObjectsAtPointEvent(Object data) {
    objectsAtPointWatcher.notifyChanged(otpExecutor, data);
  }

  /**
   * Status codes: 0 clears the list and reports start; 1 appends and reports in progress; 2
   * appends, reports end, then clears. For example, 1 with [a, b] and then 2 with [c] sends
   * InProgress [a, b], then End [a, b, c], and leaves the list empty. Any other code reports start
   * without touching the list.
   */
  public static void onSearchEvent(int status, Object data) {
    synchronized (mSearchList) {
      NMSEnum.NMSGeoObjectSearchStatus searchStatus = NMSEnum.NMSGeoObjectSearchStatus.NMSGeoObjectSearchStart;
      switch (status) {
        case 0:
          mSearchList.clear();
          break;
        case 1:
          searchStatus = NMSEnum.NMSGeoObjectSearchStatus.NMSGeoObjectSearchInProgress;
          mSearchList.addAll((List<NMSGeoObject>)data);
          break;
        case 2:
          searchStatus = NMSEnum.NMSGeoObjectSearchStatus.NMSGeoObjectSearchEnd;
          mSearchList.addAll((List<NMSGeoObject>)data);
          break;
      }
      searchtWatcher.notifyChanged(scExecutor, new SearchEvent(searchStatus, mSearchList));
      if (searchStatus == NMSEnum.NMSGeoObjectSearchStatus.NMSGeoObjectSearchEnd) {
        mSearchList.clear();
      }
    }
  }

  public static void removeListener(BrinotorMobileServices.OnObjectsAtPointListener listener) {
    objectsAtPointWatcher.removeListener(listener);
  }

  public static void removeListener(BrinotorMobileServices.OnSearchWithStatusListListener listener) {
    searchtWatcher.removeListener(listener);
  }
}
