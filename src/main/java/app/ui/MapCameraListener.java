/*
 * Keeps the map fragment in step with camera moves of the map view. A camera target of exactly 0,0
 * is treated as unset, and the stored MapFragmentBase center is put back. A new positive zoom is
 * copied into the engine and the fragment, then rounded to a whole zoom level that setZoomLevel
 * may adjust.
 */
package app.ui;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

import de.dortetia.synovia.display.MapFragmentBase;

public class MapCameraListener implements NMSMapView.OnCameraMoveListener {
	public final BrinotorMapFragment mapFragment;
	public final NMSMapView mapView;

	public MapCameraListener(BrinotorMapFragment mapFragment, NMSMapView nmsMapView) {
	    	this.mapFragment = mapFragment;
	    	this.mapView = nmsMapView;
	    }

	@Override
	public void onCameraChange(NMSCameraPosition position) {
		NMSLocationCoordinate2D newCenter = position.getTarget();
		if (newCenter.getLatitude() == 0.0 && newCenter.getLongitude() == 0.0 && mapView != null)
		{
			mapFragment.setMapCenterE6(MapFragmentBase.mapLatE6, MapFragmentBase.mapLonE6);
		}
		if (position.getZoom() > 0) {
			if (position.getZoom() != mapFragment.mapEngine.zoomFactor) {
				mapFragment.mapEngine.zoomFactor = position.getZoom();
				mapFragment.zoom = position.getZoom();
				// Adding 0.5 before truncating rounds to the nearest level: zoom 12.6 gives (int)
				// 13.1 = 13, and zoom 12.4 gives 12.
				mapFragment.zoomLevel = (int) (mapFragment.zoom + 0.5f);
				mapFragment.zoomLevel = mapFragment.setZoomLevel(mapFragment.zoomLevel);
			}
		}
		if ((int) (1e6 * newCenter.getLatitude()) != MapFragmentBase.mapLatE6 || (int) (1e6 * newCenter.getLongitude()) != MapFragmentBase.mapLonE6) {
		}

	}

}
