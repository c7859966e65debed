/*
 * Deletes the photo shown in a FotoView from the track database, from the matching point's tags
 * and from the viewer's list, then shows the photo now at the current index or hides the viewer.
 * TrackManager holds the shared database, current track and overlayDirty flag.
 */
package app.dock;

import android.view.View;

import de.dortetia.synovia.display.views.FotoView;

import app.track.TrackContract;
import app.track.TrackDatabase;
import app.track.TrackManager;
import app.track.TrackPoint;

public class PhotoDeleteListener implements View.OnClickListener {

    public final FotoView photoView;

    public PhotoDeleteListener(FotoView photoView) {
        this.photoView = photoView;
    }

    @Override
    public void onClick(View view) {
        FotoView photoComp = photoView;
        long pointId = photoComp.photos.get(photoComp.currentIndex).id;
        String filename = photoComp.photos.get(photoComp.currentIndex).label;

        //remove from database
        TrackDatabase db = TrackManager.database;
        long trackId = TrackManager.getCurrentTrack().id;

        if (db.findTrack(trackId) != null) {
            // Single quotes in the label are doubled so it fits inside the SQL string literal; the
            // row is deleted only if the current track still exists in the database.
            db.database.delete(TrackContract.extensionUri, "track_id=" + trackId + " AND trkpt_id=" + pointId + " AND trkext_id=4 AND trkext_value='" + (filename == null ? null : filename.replace("'", "''")) + "'", null);
        }

        //remove from trackpoint
        for (TrackPoint p : TrackManager.getCurrentTrack().points) {

            if(p.sequence != pointId)continue;

            p.tags.remove(filename);
            if(p.tags.size()==0)p.tags=null;

            TrackManager.overlayDirty = true;
            break;
        }

        //remove from photos-array
        photoComp.photos.remove(photoComp.currentIndex);
        // Example: with 3 photos at index 2, removal leaves 2 photos, so the index wraps to 0.
        if(photoComp.currentIndex>=photoComp.photos.size()){
            photoComp.currentIndex=0;
        }

        //hide the viewer when no photo is left, otherwise show the current one
        if(photoComp.photos.size()==0){
            photoComp.setVisibility(View.GONE);
        }else{
            photoComp.showPhoto(photoComp.photos, photoComp.currentIndex);
        }
    }

}
