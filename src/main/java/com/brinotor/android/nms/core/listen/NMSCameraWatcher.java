/*
 * Turns camera moves, reported as raw numbers, into NMSCameraPosition objects. It hands them to
 * every registered OnCameraMoveListener through one shared static NMSWatcher, which delivers on
 * the main thread, and MoveExecutor unpacks the CameraEvent for each listener.
 */
package com.brinotor.android.nms.core.listen;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSCameraWatcher {
  private static NMSWatcher<NMSMapView.OnCameraMoveListener, MoveExecutor> cameraWatcher = new NMSWatcher<NMSMapView.OnCameraMoveListener, MoveExecutor>();
  private static MoveExecutor moveExecutor  = new MoveExecutor();

  public static class CameraEvent {
    public NMSCameraPosition position;

    public CameraEvent(NMSCameraPosition position) {
      this.position =position;
    }
  }

  public static class MoveExecutor extends Executor {
    public void processEvent(NMSWatcher.NMSAbstractListener listener, Object event) {
      CameraEvent data = (CameraEvent)event;
      ((NMSMapView.OnCameraMoveListener)listener).onCameraChange(data.position);
    }
  }

  public static void addListener(NMSMapView.OnCameraMoveListener listener) {
    cameraWatcher.addListener(listener);
  }

  /**
   * The values go straight into cameraWithTarget: a call with (52.5, 13.4, 12f, 90.0) yields a
   * position whose target is coordinate (52.5, 13.4), with zoom 12 and direction 90.
   */
  public static void onCameraMoveEvent(double latitude, double longtitude, float zoom, double direction) {
    cameraWatcher.notifyChanged(moveExecutor, new CameraEvent(NMSCameraPosition.cameraWithTarget(new NMSLocationCoordinate2D(latitude, longtitude), zoom, direction)));
  }

  public static void removeListener(NMSMapView.OnCameraMoveListener listener) {
    cameraWatcher.removeListener(listener);
  }
}
