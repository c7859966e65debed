/*
 * Draws the map's scale bar and its caption line in the lower-left part of a view. drawScaleBar
 * reads zoom, center, scale, projection and names from SynoVia.mapFragment. It renders the bar,
 * the distance caption and a "name - zoom - credits" line into an offscreen bitmap, and rebuilds
 * that bitmap only when one of the remembered last* values differs. Each draw then copies the
 * cached bitmap onto the canvas, shifted up by labelBottom plus bottomPadding from the view's
 * bottom. Distance units and label size come from preferences through getPrefs, which also clears
 * lastZoom so the next draw rebuilds.
 */
package app.dock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import app.settings.AppSettings;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.ui.DecimalFormatHelper;
import app.overlay.WaypointOverlay;
import app.util.CoordUtil;
import geo.projection.Projection;
import geo.projection.MapProjection;

public class ScaleBarView extends View {
    public Projection mapLayer;
    /**
     * This is the cached rendering, copied to the canvas on every draw and replaced only when the
     * map state changes.
     */
    public Bitmap bitmap;
    public boolean enabled = true;
    public Context context;
    public float offsetX = (float) 10;
    public float bottomPadding = (float) 10;
    public Paint linePaint;
    public Paint textPaint;
    public float xdpi;
    public float lineWidth = (float) 2;
    public int distFormat;
    public int minZoom = 2;
    /**
     * labelBottom is the baseline of the caption's second line inside the bitmap; drawing lifts
     * the bitmap by this amount so that line sits above the bottom padding.
     */
    public int labelBottom = 40;
    public boolean showScale = true;
    /**
     * lastZoom and the fields up to lastSubtitle are the cache keys compared before each draw; a
     * mismatch in any of them forces a rebuild.
     */
    public int lastZoom = -1;
    public float lastCenter = 0;
    public String lastName = "";
    public String lastFileType = "";
    public double lastScaleValue;
    public float lastLayerScale;
    public String lastTitle;
    public String lastSubtitle;
    public int textSize = 18;

    /**
     * Requires textPaint to exist already, since the size is applied to it here.
     */
    public void getPrefs() {
        this.distFormat = GPSPrefs.getDistFormat(this.context);
        this.textSize = AppSettings.getWptViewLabelSize(this.context);
        this.textPaint.setTextSize((float) this.textSize);
        // Setting lastZoom to 0 forces the next draw to rebuild, because drawing only proceeds at
        // zoom ≥ minZoom, which defaults to 2.
        this.lastZoom = 0;
    }

    public final void drawScaleBar(Canvas canvas, View drawingView) {
        // In map mode 17 nothing is drawn at all, not even the cached bitmap.
        if (SynoVia.mapFragment.getMapMode() == 17) {
            return;
        }
        int zoom = SynoVia.mapFragment.getZoomScale();
        // Below minZoom, or while disabled, the canvas is left untouched.
        if (this.enabled && zoom >= this.minZoom) {
            Projection mapLayer = SynoVia.mapFragment.getProjection();
            if (mapLayer == null) {
                return;
            }

            int centreX = mapLayer.getWidth() / 2;
            int centreY = mapLayer.getHeight() / 2;
            GeoPoint geoPointCentre = SynoVia.mapFragment.getMapCenter();
            // the cached bitmap is only rebuilt when the map state has changed
            if (!(this.lastZoom == zoom
                    && (int) CoordUtil.scaleE6(geoPointCentre.latitudeE6, geoPointCentre.latitudeE6, geoPointCentre.latitudeE6, 1000000.0d)
                    == (int) CoordUtil.scaleE6(this.lastCenter, this.lastCenter, this.lastCenter, 1000000.0d)
                    && this.lastName.startsWith(SynoVia.mapFragment.getMapName())
                    && this.lastFileType.startsWith(SynoVia.mapFragment.getMapCredits())
                    && this.lastScaleValue == ((double) SynoVia.mapFragment.getScale())
                    && this.lastLayerScale == mapLayer.getMetersPerPixel()
                    && this.lastTitle.equals(SynoVia.mapFragment.getMapName())
                    && this.lastSubtitle.equals(SynoVia.mapFragment.getDepthUnit2()))) {
                // The projection is fetched again for the rebuild; if it is null here, the bitmap
                // is left as it was, yet the last* keys below are still updated.
                if ((this.mapLayer = SynoVia.mapFragment.getProjection()) != null) {
                    // The bitmap matches the size of the drawing view and is recreated on every
                    // rebuild.
                    this.bitmap = Bitmap.createBitmap(drawingView.getWidth(), drawingView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas2 = new Canvas(this.bitmap);
                    this.textPaint.setTextSize(WaypointOverlay.textSizeFor(this.textSize));
                    if (this.showScale) {
                        double scale = (double) SynoVia.mapFragment.getScale();
                        // A MapProjection layer ignores the fragment's scale factor, so its
                        // distances use a factor of 1.
                        if (this.mapLayer instanceof MapProjection) {
                            scale = 1.0d;
                        }
                        // bigScale is xdpi divided by meters per pixel; e.g. xdpi 160 with 10 m/px
                        // gives 16, and with scale 1 the value below becomes 0.016.
                        float bigScale = ((float) (this.xdpi / 1.0d)) / this.mapLayer.getMetersPerPixel();
                        double kmPerPixels2 = ((((double) bigScale) / 1.0d) / scale) / 1000.0d;
                        // Format 0 divides by 1.852; format 1 divides by 1.852 and multiplies by
                        // 1.153296464; any other format keeps the value, e.g. 0.016 becomes about
                        // 0.00864 in format 0.
                        if (this.distFormat == 0) {
                            kmPerPixels2 /= 1.852d;
                        } else if (this.distFormat == 1) {
                            kmPerPixels2 = ((kmPerPixels2 / 1.852d) * 1.153296464d) / 1.0d;
                        }
                        int unitIndex;
                        // Walks scaleSteps while each next entry is closer to the value. It stops
                        // at the first entry that is not closer, so step - 1 is the chosen entry.
                        double bestValue = Math.abs(GeoFormat.scaleSteps[0] - kmPerPixels2);
                        int step = 1;
                        // The walk assumes scaleSteps has at least one entry; it stops at the
                        // first entry that is not closer, so it finds the nearest entry only if
                        // the distances fall and then rise along the array.
                        while (step < GeoFormat.scaleSteps.length && bestValue > Math.abs(GeoFormat.scaleSteps[step] - kmPerPixels2)) {
                            bestValue = Math.abs(GeoFormat.scaleSteps[step] - kmPerPixels2);
                            step++;
                        }
                        double remaining = GeoFormat.scaleSteps[step - 1];
                        StringBuilder builder = new StringBuilder();
                        unitIndex = this.distFormat;
                        Resources res = SynoVia.getAppContext().getResources();
                        StringBuffer buffer = new StringBuffer();
                        // Values below 1 use the three-decimal format, so small distances keep
                        // their digits; larger values use the plain decimal format.
                        if (remaining < 1.0d) {
                            DecimalFormatHelper.appendFormatted(GeoFormat.threeDecimalFormat, remaining, buffer, ' ');
                            // The unit text is the distFormat-th entry of the distformat string
                            // array, so distFormat must be a valid index into it.
                            buffer.append(res.getStringArray(R.array.entryvalues_list_distformat)[unitIndex]);
                        } else {
                            DecimalFormatHelper.appendFormatted(GeoFormat.decimalFormat, remaining, buffer, ' ');
                            buffer.append(res.getStringArray(R.array.entryvalues_list_distformat)[unitIndex]);
                        }
                        // The caption is the number followed by the unit and then the fragment's
                        // depth-unit text, with no separator between those last two.
                        String scaleCaption = builder.append(buffer.toString()).append(SynoVia.mapFragment.getDepthUnit2()).toString();
                        // The chosen step is scaled back with 1.85f rather than the 1.852 used
                        // above, and format 1 also divides by 1.153296464 first.
                        if (this.distFormat == 0) {
                            remaining = (1.85f * remaining);
                        } else if (this.distFormat == 1) {
                            remaining = (1.85f * (remaining / 1.153296464d));
                        }
                        // pix is the bar length in pixels, truncated to an int, e.g. a step of 0.5
                        // with format 2, 10 m/px and scale 1 gives 0.5 × 10 × 1 × 1000 = 5000.
                        float pix = (int) (remaining * this.mapLayer.getMetersPerPixel() * scale * 1000.0d);
                        Rect textbounds = new Rect();
                        this.textPaint.getTextBounds(scaleCaption, 0, scaleCaption.length(), textbounds);
                        // Layout example: with text height 20 and lineWidth 2, plus is 4 and start
                        // is 28, so the caption baseline sits at 26, the bar at 31–33 and the end
                        // ticks at 28–35.
                        int plus = (int) (((double) textbounds.height()) / 5.0d);
                        int start = textbounds.height() + plus + (((int) this.lineWidth) * 2);
                        // The horizontal bar is drawn first, then a tick at its right end and one
                        // at x = 0, each 7 pixels tall.
                        canvas2.drawRect(0.0f, (float) (start + 3), pix, ((float) (start + 3)) + this.lineWidth, this.linePaint);
                        canvas2.drawRect(pix, (float) start, pix + this.lineWidth, (float) (start + 7), this.linePaint);
                        canvas2.drawRect(0.0f, (float) start, this.lineWidth, (float) (start + 7), this.linePaint);
                        canvas2.drawText(scaleCaption, 0.0f, ((float) textbounds.height()) + this.lineWidth + ((float) plus), this.textPaint);
                        StringBuilder builder2 = new StringBuilder().append(" - ");
                        String necScale = "";
                        MapView mapView = MapFragmentBase.mapView;
                        boolean showPercent;
                        // The percent label is used when the map view has no layer, or when its
                        // layer's step equals its tile count; without a map view, the zoom number
                        // is shown.
                        if (mapView != null) {
                            MapLayer mapSource = mapView.mapSource;
                            showPercent = mapSource == null || mapSource.getStep() == mapView.mapSource.getTileCount();
                        } else {
                            showPercent = false;
                        }
                        if (showPercent) {
                            // For example, a scale of 1.5 appends "150%"; in the zoom branch, the
                            // same scale appends the zoom level followed by " (150%)".
                            builder2.append((int) (SynoVia.mapFragment.getScale() * 100.0f));
                            builder2.append("%");
                        } else {
                            builder2.append(SynoVia.mapFragment.getZoomScale());
                            if (SynoVia.mapFragment.getScale() != 1.0f) {
                                builder2.append(" (").append((int) (SynoVia.mapFragment.getScale() * 100.0f)).append("%").append(")");
                            }
                        }
                        // Credits are added after a " - ©" prefix only when the credits string is
                        // not empty.
                        if (SynoVia.mapFragment.getMapCredits().length() > 0) {
                            necScale = new StringBuilder().append(" - \u00a9 ").append(SynoVia.mapFragment.getMapCredits()).toString();
                        }
                        String temp = builder2.append(necScale).toString();
                        canvas2.drawText(SynoVia.mapFragment.getMapName() + temp, 0.0f, (float) (textbounds.height() + start + 7), this.textPaint);
                        // With the example heights, this is 20 + 28 + 7 = 55, the baseline of the
                        // name line.
                        this.labelBottom = textbounds.height() + start + 7;
                    }
                }

                // The keys are stored after every rebuild attempt, so an unchanged map state skips
                // all of the work above on the next draw.
                this.lastZoom = zoom;
                this.lastCenter = (float) geoPointCentre.latitudeE6;
                this.lastName = SynoVia.mapFragment.getMapName();
                this.lastFileType = SynoVia.mapFragment.getMapCredits();
                this.lastScaleValue = (double) SynoVia.mapFragment.getScale();
                this.lastLayerScale = mapLayer.getMetersPerPixel();
                this.lastTitle = SynoVia.mapFragment.getMapName();
                this.lastSubtitle = SynoVia.mapFragment.getDepthUnit2();
            }

            int bottom = drawingView.getBottom();
            drawingView.getHeight();
            int canvasHeight = canvas.getHeight();
            // This works out to bottom − labelBottom − bottomPadding, e.g. 800 − 55 − 10 = 735,
            // truncated to an int.
            int top = canvasHeight - (int) (canvasHeight - bottom + this.labelBottom + this.bottomPadding);
            canvas.translate(this.offsetX, (float) top);
            // The same rectangle serves as source and destination, so the bitmap is copied 1:1
            // without scaling, minus its last row and column.
            Rect source = new Rect(0, 0, drawingView.getWidth() - 1, drawingView.getHeight() - 1);
            canvas.drawBitmap(this.bitmap, source, source, null);
        }
    }

    /**
     * getPrefs runs last because it needs both the context and textPaint set up first.
     */
    public ScaleBarView(Context context) {
        super(context);
        this.context = context;
        this.lastScaleValue = 1.0d;
        this.linePaint = new Paint();
        this.linePaint.setColor(Color.BLACK);
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.FILL);
        this.linePaint.setAlpha(255);
        this.textPaint = new Paint();
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setAlpha(255);
        this.textPaint.setTextSize((float) this.textSize);
        this.xdpi = context.getResources().getDisplayMetrics().xdpi;
        float density = context.getResources().getDisplayMetrics().ydpi;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        getPrefs();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Any exception thrown while drawing is discarded, so a failure leaves only this frame
        // without a scale bar.
        try {
            drawScaleBar(canvas, this);
        } catch (Exception e) {
        }
    }

    public void setTextSize(int size) {
    }

    /**
     * The new width takes effect only when the bitmap is next rebuilt, since lineWidth is not one
     * of the cache keys.
     */
    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    /**
     * Like the line width, a new format shows only after the next rebuild, because distFormat is
     * not compared against the cached state.
     */
    public void setDistFormat(int distformat) {
        this.distFormat = distformat;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
