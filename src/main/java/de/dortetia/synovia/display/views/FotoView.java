/*
 * Shows one photo note at a time from a list of route pins and lets the user move through that
 * list. The constructor inflates the dialog layout into this view, wires its close and delete
 * buttons, and sends touches on the gesture overlay to a touch listener. showPhoto stores the list
 * and index, loads the image file named by the pin's label into the image view and centers the map
 * on the pin. The inner gesture listener shares the list and index: horizontal flings step through
 * the photos with wrap-around, and a single tap opens the current file in an external image
 * viewer.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dock.FotoTouchListener;
import app.dock.PhotoHideListener;
import app.dock.PhotoDeleteListener;

import app.overlay.RouteOverlay;

/**
 * View to show the Photo Notes
 */
public class FotoView extends LinearLayout {

    public final Context context;
    public GestureDetector gestureDetector;
    /**
     * Assigned 0 in the static initializer at the end of the class.
     */
    public static final int DEFAULT_INDEX;
    /**
     * Replaced on each showPhoto call; the gesture listener reads from whichever list was passed
     * last.
     */
    public List<RouteOverlay.Pin> photos = new ArrayList<>();
    public ImageView photoView;
    /**
     * Position in photos of the pin being shown; flings move it and wrap it at both ends.
     */
    public int currentIndex;

    public FotoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.removeAllViews();

        View layout = View.inflate(context, R.layout.dialog_foto, null);

        photoView = (ImageView) layout.findViewById(R.id.foto);

        // Close button
        ImageView del = layout.findViewById(R.id.close);
        // The close and delete listeners get this view, so they can act on it and on its current
        // photo.
        del.setOnClickListener(new PhotoHideListener(this));
        // Delete button
        ImageView ext = layout.findViewById(R.id.delete);
        ext.setOnClickListener(new PhotoDeleteListener(this));

        addView(layout);

        gestureDetector = new GestureDetector(new FotoGestureListener());

        LinearLayout mPhotoGesturesOverlayLayout = (LinearLayout) layout.findViewById(R.id.foto_gestures);
        // Touches on the overlay go to this listener together with this view.
        mPhotoGesturesOverlayLayout.setOnTouchListener(new FotoTouchListener(this));
        requestLayout();
        invalidate();
    }

    /**
     * show the selected photo
     *
     * @param photos list of photo notes
     * @param index index of the photo to show
     */
    public void showPhoto(List<RouteOverlay.Pin> photos, int index) {
        // Without an image view, neither the list nor the index is stored.
        if (photoView != null) {
            this.photos = photos;
            this.currentIndex = index;
            try {
                // The pin's label holds the image's file path.
                File imgFile = new File(photos.get(index).label);

                // If the file is missing, the index is still updated, but the image and the map
                // position stay as they were.
                if (imgFile.exists()) {

                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                    photoView.setImageBitmap(myBitmap);

                    // Scroll MAP to photo position
                    SynoVia.mapFragment.centerOn(photos.get(index).latitude, photos.get(index).longitude);
                }
            } catch (Exception e) {
                // Any failure is only printed, including an index outside the list, which get
                // throws.
                e.printStackTrace();
            }
        }
    }

    public class FotoGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true from onDown lets the detector go on to report taps and flings for the
            // same touch.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // Opens the current photo's file in whatever activity handles image viewing.
            String neu = photos.get(currentIndex).label;
            Intent i = new Intent();
            i.setAction(android.content.Intent.ACTION_VIEW);

            // Use a content URI on Android N and above
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(SynoVia.getAppContext(),
                        "com.example.synovia.sailtimer", new File(neu));
            } else {
                uri = Uri.parse("file://" + neu);
            }

            i.setDataAndType(uri, "image/*");
            // Lets the receiving app read the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Needed because the activity is started from the application context, not from an
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(i);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling that moves less than 100 px horizontally is not handled, whatever its speed
            // or vertical travel.
            if (Math.abs(e1.getX() - e2.getX()) < 100.0f) {
                return false;
            } else {
                // A left-to-right fling goes forward. For example, with 3 photos at index 2, the
                // index becomes 3 and wraps to 0.
                if (e1.getX() < e2.getX()) {
                    // Rechts-Swipe
                    currentIndex++;
                    if (currentIndex >= photos.size()) currentIndex = 0;
                    // Show Photo
                    showPhoto(photos, currentIndex);
                } else {
                    // Links-Swipe
                    currentIndex--;
                    // A right-to-left fling goes back. For example, at index 0 with 3 photos, -1
                    // wraps to 2.
                    if (currentIndex < 0) currentIndex = photos.size() - 1;
                    // Show Photo
                    showPhoto(photos, currentIndex);
                }
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }
    }
    static {
        DEFAULT_INDEX = 0;
    }

}
