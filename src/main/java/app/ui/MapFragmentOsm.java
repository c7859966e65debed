/*
 * Builds the map screen in code: a RelativeLayout holding a new MapView that fills it, with the
 * base class views added by initMapViews. onCreateView picks the map source from the stored
 * offline map id, falls back to the online source, and restores the saved centre. onPause stores
 * that centre in degrees. onDestroyView releases the MapView and clears both view references.
 */
package app.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.settings.AppSettings;
import app.track.MapManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;

/**
 * The map fragment for the map sources of MapManager (online tiles, offline maps and charts),
 * drawn by {@link MapView} with the overlays above.
 */
public class MapFragmentOsm extends MapFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(inflater.getContext());
        if (mapView != null) mapView.savePrefsAndRelease();
        mapView = new MapView(inflater.getContext(), this);
        root.addView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initMapViews(root);
        setExtraPositionVisible(!SynoVia.fullScreen);
        // -1 when no offline map id was ever stored.
        long mapId = PreferenceManager.getDefaultSharedPreferences(inflater.getContext()).getLong("offlinemapid", -1);
        // Without an offline map the chosen online source of maps.xml is shown.
        if (MapManager.getMapById(mapId) == null) MapManager.tileSource = MapManager.getTileSource((int) AppSettings.getOnlineMapSelection(inflater.getContext()));
        // An id that names no known map becomes -1, so the switch uses the tile source chosen
        // above.
        mapView.switchMapSource(zoomLevel, MapManager.getMapById(mapId) != null ? mapId : -1, 0);
        setMapCenterE6(mapLatE6, mapLonE6);
        return root;
    }

    @Override
    public void onPause() {
        // mapLatE6 and mapLonE6 are microdegrees: 54500000 becomes 54.5.
        AppSettings.setLastLatLon(SynoVia.getAppContext(), mapLatE6 / 1e6, mapLonE6 / 1e6);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) mapView.savePrefsAndRelease();
        mapView = null;
        currentMapView = null;
        super.onDestroyView();
    }
}
