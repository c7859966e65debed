package app.export;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base for map overlay views. getPrefs and onUpdate do nothing, and onMapTouch returns false, so the
 * touch is not consumed.
 */
public abstract class AbstractMapOverlay extends View {
  public AbstractMapOverlay(Context context)
    {
      super(context);
    }
  public abstract void setMode(int mode);
  public abstract void drawMarker(Canvas canvas, View mapView);
  public abstract void updateReadout();

  public void getPrefs() {}

  public void onUpdate() {}

  public boolean onMapTouch(MotionEvent event, View mapView) { return false;}
}
