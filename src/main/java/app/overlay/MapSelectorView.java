/*
 * Draws a row of square slots along the top of the map and turns taps on them into map selections.
 * Each draw makes one slot for every enabled index-0 route area that contains the map center, plus
 * a leading outlined slot unless reversed is set. drawOverlay rebuilds trackIds on every draw, and
 * hitTest and onTouch index into that list, so a tap is matched against the row as last drawn.
 * getPrefs sets visibility and reversed, and setRotation stores the heading that the draw uses to
 * rotate the canvas.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import app.geo.GeoPoint;
import app.settings.AppSettings;
import app.track.MapManager;
import app.track.RouteArea;
import app.ui.BrinotorMapFragment;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;

import geo.projection.Projection;

import java.util.ArrayList;

/**
 * Die Kartenauswahl ist implementiert, um die Karte per Touch wechseln zu können
 */
public class MapSelectorView extends BaseOverlay {

    /**
     * Holds the ids of the last drawn row in drawing order: entry i is slot i + 1 when the leading
     * field is shown and slot i when reversed.
     */
    public ArrayList<Long> trackIds = new ArrayList<>();

    /**
     * Slot edge length in pixels; drawOverlay may shrink it when the row does not fit.
     */
    public float itemSize = 50;
    public boolean visible = true;
    public SelectionListener<Long> listener;
    public final Paint inactivePaint = new Paint();
    public final Paint activePaint = new Paint();
    public final Paint outlinePaint = new Paint();
    /**
     * When true, there is no leading field and ids start at slot 0; getPrefs sets it from
     * AppSettings.isNeverOnline.
     */
    public boolean reversed = false;
    /**
     * Degrees from setRotation, truncated to an int.
     */
    public int heading;

    public MapSelectorView(Context context, MapSelectorView.SelectionListener<Long> listener) {
        super(context);
        this.listener = listener;
        inactivePaint.setColor(Color.GRAY);
        inactivePaint.setAlpha(200);
        inactivePaint.setAntiAlias(true);
        inactivePaint.setStyle(Style.STROKE);
        inactivePaint.setStrokeWidth(3);
        activePaint.setColor(Color.YELLOW);
        activePaint.setAlpha(200);
        activePaint.setAntiAlias(true);
        activePaint.setStyle(Style.STROKE);
        activePaint.setStrokeWidth(3);
        // The outline paint copies the inactive stroke settings and changes only the color; it is
        // used for the leading field.
        outlinePaint.set(inactivePaint);
        outlinePaint.setColor(Color.DKGRAY);
        final float scale = context.getResources().getDisplayMetrics().density;
        // The size is 40 density-independent pixels, so a density of 2 gives 80 pixels.
        itemSize = 40 * scale;
    }

    @Override
    public void onDraw(Canvas table) {
        super.onDraw(table);
        if (SynoVia.mapFragment instanceof BrinotorMapFragment)
            drawOverlay(table, this);
    }

    @Override
    public void drawExtras(Canvas table, View callback) {
    }

    public void setLocation(GeoPoint value) {
    }

    @Override
    public void getPrefs() {
        // The bar is visible when the preference has not been stored.
        visible = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("mapselectorvisible", true);
        reversed = AppSettings.isNeverOnline(SynoVia.getAppContext());
    }

    public void setColor(int col) {
    }

    public void setPointerTyp(int typ) {
    }

    /**
     * Auswahlleiste zeichnen
     *
     * @param table    Canvas
     * @param callback die aufrufende Ansicht
     */
    @Override
    public void drawOverlay(Canvas table, View callback) {
        if (!visible)
            return;

        MapFragmentBase mapActivity = SynoVia.mapFragment;
        // The bar is skipped while the map is panning or in any map mode other than 0.
        if (MapFragmentBase.mapPanState != 0)
            return;
        if (MapFragmentBase.getMapMode() != 0)
            return;

        Projection projection = mapActivity.getProjection();
        if (projection == null)
            return;
        if (projection.getHeight() == 0)
            return;

        Point dim = mapActivity.getScreenCoords();
        if (dim.x == 0 && dim.y == 0)
            return;
        GeoPoint pos = mapActivity.getMapCenter();
        table.save();
        // Rotates by 360 - heading around the screen center; a heading of 90 rotates by 270.
        table.rotate(360 - heading, (dim.x / 2), (dim.y / 2));

        // Iterates over a copy of MapManager.maps rather than the shared list.
        ArrayList<RouteArea> activeMaps = new ArrayList<>(MapManager.maps);
        trackIds.clear();
        int activeIndex = -1;
        // cnt starts at the slot index of the first id, so it matches the slot numbering of the
        // drawing loop below.
        int cnt = reversed ? 0 : 1;
        for (app.track.RouteArea area : activeMaps) {
            if (area.enabled && area.index == 0) {
                if (area.containsPoint(pos.latitudeE6, pos.longitudeE6, mapActivity.getZoomScale())) {
                    trackIds.add(area.routeId);
                    // A slot is highlighted only when zoomCounter is 1 and the area is
                    // MapManager.firstMapId; otherwise activeIndex stays -1 and no slot uses
                    // activePaint.
                    if (mapActivity.zoomCounter == 1 && area.routeId == MapManager.firstMapId)
                        activeIndex = cnt;
                    cnt++;
                }
            }
        }

        RectF r = new RectF();
        // The size shrinks when the slots do not fit. For example, a width of 300, 10 ids, the
        // leading field and a size of 40 give 300 / 11 = 27. The smaller size stays in the field
        // for later draws and hit tests.
        if (dim.x < (itemSize * (trackIds.size() + (reversed ? 0 : 1))))
            itemSize = dim.x / (trackIds.size() + (reversed ? 0 : 1));
        for (int i = reversed ? 0 : 1; i < trackIds.size() + (reversed ? 0 : 1); i++) {
            // Each slot is inset by 2 pixels on every side; with itemSize 40, slot 1 spans x 42 to
            // 78.
            r.set(i * itemSize + 2, 2, i * itemSize + itemSize - 2, itemSize -
                    2);
            table.drawRoundRect(r, 5, 5, activeIndex == i ? activePaint :
                    inactivePaint);
        }
        // The leading field always sits in slot 0 and uses the darker outline.
        if (!reversed) {
            r.set(2, 2, itemSize - 2, itemSize - 2);
            table.drawRoundRect(r, 5, 5, outlinePaint);
        }
        // Undoes the rotation so that later drawing on the shared canvas is unaffected.
        table.restore();
    }

    /**
     * Prüft, ob ein Tippen auf die Auswahlleiste fällt
     */
    @Override
    public boolean hitTest(MotionEvent e, MapFragmentBase callback) {
        if (MapFragmentBase.inputLocked)
            return false;

        int x = (int) e.getX();
        int y = (int) e.getY();
        // Only ACTION_DOWN can count as a hit; every other action returns false.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The slot index is x / itemSize truncated; with itemSize 40, x = 95 gives slot 2,
                // which is trackIds entry 1 when the leading field is shown.
                if (y < itemSize && x / itemSize < (trackIds.size() +
                        (reversed ? 0 : 1))) {
                    if (!reversed && (int) (x / itemSize) == 0) {
                        // erstes Feld trifft immer
                    } else {
                        // While zoomCounter is nonzero, the slot of firstMapId does not count as a
                        // hit, so the tap is left to other handlers.
                        if (SynoVia.mapFragment.zoomCounter != 0 && trackIds.get((int) (x / itemSize) - (reversed ? 0 : 1)) == MapManager.firstMapId)
                            return false;
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Hier wird die Karte gewechselt
     */
    @Override
    public boolean onTouch(MotionEvent e, MapFragmentBase callback) {
        if (MapFragmentBase.inputLocked)
            return false;

        int x = (int) e.getX();
        int y = (int) e.getY();
        // Unlike hitTest, this applies to any action type but uses the same slot geometry.
        if (y < itemSize && x / itemSize < (trackIds.size() + (reversed ?
                0 : 1))) {
            long trackId;
            if (!reversed && (int) (x / itemSize) == 0) {
                // -2 marks the leading field, and select() accepts it as the one negative id.
                trackId = -2;
            } else {
                if (SynoVia.mapFragment.zoomCounter != 0 && trackIds.get((int) (x / itemSize) - (reversed ? 0 : 1)) == MapManager.firstMapId)
                    return false;
                trackId = trackIds.get((int) (x / itemSize) - (reversed ? 0 : 1));
            }
            select(trackId);
            return true;
        }
        return false;
    }

    /**
     * Karte auswählen und die Karte neu zeichnen
     *
     * @param trackId Id der Karte, -2 für das erste Feld
     */
    public boolean select(long trackId) {
        // Without a listener nothing is selected and false is returned.
        if (listener != null) {
            // negative Ids außer -2 werden ignoriert
            if (trackId != -2 && trackId < 0)
                return false;

            ((MapFragmentBase.MapSelectorListener) listener).onHeightSelected(trackId);

            // The map is refreshed only after the listener has been told of the new id.
            MapFragmentBase.refreshMap();
            return true;
        }
        return false;
    }

    /**
     * Das Interface wird von der MapFragmentBase implementiert
     */
    public interface SelectionListener<T> {
    }

    @Override
    public void setOffset(int offset) {

    }

    @Override
    public void setRotation(float rotation) {
        // Only the heading is stored; super is not called, so the view itself stays unrotated and
        // drawOverlay rotates the canvas instead.
        this.heading = (int) rotation;
    }
}
