/*
 * Handles a tap on a row of the info dialog list by closing the dialog and taking the object at
 * the tapped index from the stored list. It wraps that object in a new PointInfo and asks the
 * overlay's map fragment to load its details.
 */
package app.export;

import android.content.DialogInterface;

import com.brinotor.android.nms.NMSGeoObject;

import java.util.List;

import app.track.PointInfo;

public class ObjectSelectListener implements DialogInterface.OnClickListener {
    public final TideCurrentOverlay overlay;
    public final List objects;

    public ObjectSelectListener(TideCurrentOverlay overlay, List objects) {
        this.overlay = overlay;
        this.objects = objects;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        dlg.dismiss();
        NMSGeoObject object = (NMSGeoObject) objects.get(which);
        PointInfo pi = new PointInfo();
        pi.geoObject = object;
        overlay.mapFragment.loadGeoObjectInfo(pi);
    }
}
