/*
 * Hides the given FotoView on click and leaves its photo list and current index as they are.
 */
package app.dock;

import android.view.View;

import de.dortetia.synovia.display.views.FotoView;

public class PhotoHideListener implements View.OnClickListener {

    public final FotoView photoView;

    public PhotoHideListener(FotoView photoView) {
        this.photoView = photoView;
    }

    @Override
    public void onClick(View view) {
        photoView.setVisibility(View.GONE);
    }

}
