package mapview;

import android.view.View;

/**
 * What a long press on the map opens: the context menu of the pressed view.
 */
public interface MapTouchTarget {
    void showContextMenu(View v);
}
