/*
 * Builds a FrameLayout with the map view added first and the download selector stacked over it,
 * both filling the frame. The selector starts hidden, and showDownload and hideDownload switch it
 * on and off.
 */
package com.brinotor.android.nms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.brinotor.android.nms.NMSMapView;

/**
 * Holds the chart (NMSMapView) and, above it, the selector of the area to download, shown while
 * BrinotorMobileServices.enableDownloadAreaSelector() is in force.
 */
public class NMSMapFragment extends Fragment {

    private NMSMapView mapView;
    private NMSDownloadMapView downloadMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(requireContext());
        // The map view is built with a reference to this fragment.
        mapView = new NMSMapView(requireContext(), this);
        downloadMapView = new NMSDownloadMapView(requireContext());
        // GONE means the selector neither draws nor receives touches until showDownload.
        downloadMapView.setVisibility(View.GONE);
        layout.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // It is added second, so it lies above the map and draws over it.
        layout.addView(downloadMapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public NMSDownloadMapView getDownloadMapView() {
        return downloadMapView;
    }

    /**
     * Null until the fragment's view is created.
     */
    public NMSMapView getMapView() {
        return mapView;
    }

    /**
     * Call this only after onCreateView, since downloadMapView is created there.
     */
    public void hideDownload() {
        downloadMapView.setVisibility(View.GONE);
    }

    public void showDownload() {
        downloadMapView.setVisibility(View.VISIBLE);
        // The selector is redrawn at once, so its frame matches the view's current size.
        downloadMapView.onZoomChanged();
    }
}
