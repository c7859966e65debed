/*
 * Abstract callback with start and stop notifications and an update carrying area features, track
 * pins and an integer progress value.
 */
package app.s57;

import java.util.concurrent.CopyOnWriteArrayList;
import features.AreaFeature;
import features.PointFeature;

public abstract class TrackListener {

    public abstract void onStart();

    public abstract void onStop();

    public abstract void update(CopyOnWriteArrayList<AreaFeature> areaFeatures, CopyOnWriteArrayList<PointFeature> trackPins, int bandProgress);
}
