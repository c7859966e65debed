/*
 * Draws one selected tile overlay layer over the map and manages which MapLayer implementation
 * backs it. setOverlaySelection chooses the layer by index. When MapManager reports
 * hasNextOverlay, it parses overlays.xml into a TileSource and builds or reuses a MapTileLayer or
 * OsmTileView; otherwise it creates an OsmPoolMap for a file-based overlay. drawOverlay then
 * scales the canvas and picks a sample size from the map zoom and offset. A RedrawHandler is
 * handed to each layer it creates and invalidates the view that last drew when it receives what 0
 * or 1000.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.dock.MapLayer;
import app.files.Logger2;
import app.files.StoragePaths;
import app.geo.GeoPoint;
import app.map2.OsmPoolMap;
import app.map4.OsmTileView;
import app.settings.AppSettings;
import app.tiles.MapTileLayer;
import app.tiles.OsmTileSource;
import app.tiles.TileSource;
import app.track.MapListParser;
import app.track.MapManager;
import app.track.RouteArea;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;

import geo.projection.Projection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Diese Ansicht zeigt die Overlay Layers
 */
public class OverlayView extends BaseOverlay {

    /**
     * die selektierte Map, wenn es keine gibt, dann wird die Overlay Ansicht nicht gezeichnet
     */
    public int selection = -1;
    /**
     * die selektierte Map
     */
    public MapLayer overlay = null;
    /**
     * A 0 to 255 value derived by getPrefs from the transparency setting and passed to
     * overlay.setRotation.
     */
    public int alpha = 128;
    /**
     * Passed back into locationToPoint on each draw and replaced by its result; a null result
     * stops the draw.
     */
    public Point anchor = null;
    /**
     * Versatz, der zur Zoomstufe addiert wird
     */
    public int offset;
    /**
     * Ansicht um Nachzuzeichnen
     */
    public View view;
    /**
     * Standortkoordinate
     */
    public GeoPoint location;
    Paint activePaint = new Paint();
    Paint inactivePaint = new Paint();
    Paint outlinePaint = new Paint();

    /**
     * The TileSource from the last parse in setOverlaySelection; if parsing throws, it is the
     * default OsmTileSource named "none".
     */
    public TileSource settings;

    public OverlayView(Context context) {
        super(context);
        // overlay is still null here, so this only sets alpha.
        getPrefs();
    }

    /**
     * Overlay zeichnen
     *
     * @param table    Canvas
     * @param callback die aufrufende Ansicht
     */
    @Override
    public void drawOverlay(Canvas table, View callback) {
        if (selection == -1)
            return;

        if (callback instanceof MapView) {
            MapView trackMap = (MapView) callback;
            // Nothing is drawn while the MapView reports a touchMode other than 0.
            if (trackMap.touchMode != 0)
                return;
        }
        MapFragmentBase mapActivity = SynoVia.mapFragment;
        // Remembered so that RedrawHandler can invalidate the view that drew last.
        this.view = callback;
        // Tile Map
        if (overlay != null) {
            Projection projection = mapActivity.getProjection();
            if (projection == null)
                return;
            if (projection.getHeight() == 0)
                return;

            Point dim = mapActivity.getScreenCoords();
            if (dim.x == 0 && dim.y == 0)
                return;
            if ((anchor = projection.locationToPoint(mapActivity.getMapCenter(),
                    mapActivity.getZoomScale(), dim, anchor)) == null)
                return;
            float zoom = projection.getScale();
            float stretch = projection.getStretch();
            // Projection scale divided by stretch; a scale of 2 with a stretch of 2 gives 1, so no
            // zoom-level lookup happens.
            zoom /= stretch;
            overlay.setRotation(alpha);
            overlay.setViewport(mapActivity.getMapCenter());
            int sampleSize = overlay.getSampleSize(mapActivity.getZoomScale());
            if (zoom != 1) {
                int index = MapManager.indexOfScale(zoom);
                // If offset plus the scale index is an allowed zoom, that level's sample size is
                // used and zoom resets to 1.
                if (overlay.isZoomAllowed(offset + index)) {
                    sampleSize = overlay.getSampleSize(offset + index);
                    zoom = 1;
                }
            }
            table.save();
            // The canvas is scaled only for a stretch above 1.
            if (stretch > 1f) {
                table.scale(stretch, stretch);
            }
            // Three cases: the sample matches the map zoom and fills the callback's bounds; it is
            // coarser and nothing is drawn; or it is finer and a power-of-two zoom is derived.
            if (sampleSize == mapActivity.getZoomScale()) {
                overlay.setCenter((int) (0 / stretch), (int) (0 / stretch));
                overlay.setBounds(callback.getWidth(), callback.getHeight());
            } else if (sampleSize > mapActivity.getZoomScale()) {
                // Restored before the early return so that save and restore stay balanced.
                table.restore();
                return;
            } else if (sampleSize < mapActivity.getZoomScale()) {
                // For example, a map zoom of 14 and a sample size of 12 give 2 to the power of (14 - 12) = 4.
                zoom = 1 << (mapActivity.getZoomScale() - sampleSize);
                overlay.setCenter((int) (0 / zoom / stretch), (int) (0 / zoom / stretch));
                overlay.setAlpha(1);
            }
            // setAlpha receives the zoom factor left by the branches above.
            overlay.setAlpha(zoom);
            overlay.drawTiles(table);
            table.restore();
        }
    }


    /**
     * zusätzliche Zeichenoperationen, hier keine
     *
     * @param table    Canvas
     * @param callback die aufrufende Ansicht
     */
    @Override
    public void drawExtras(Canvas table, View callback) {

    }

    /**
     * setzen des Versatzes
     *
     * @param offset Versatz
     */
    @Override
    public void setOffset(int offset) {
        this.offset = offset;
        // Applies the new offset to the current layer right away.
        if (overlay != null)
            overlay.getSampleSize(offset);
    }

    /**
     * zu benutzende {@link MapLayer} setzen
     *
     * @param selection Index des Layers
     */
    public void setOverlaySelection(int selection) {
        this.selection = selection;
        if (selection != -1) {
            // MapManager is told the index first, because hasNextOverlay is read right after.
            MapManager.setOverlayIndex(selection);
            if (MapManager.hasNextOverlay) {
                int curselection = this.selection;
                String filename = StoragePaths.confDir + "overlays.xml";
                File f = new File(filename);
                // The asset is copied to confDir/overlays.xml before the file is parsed.
                MapManager.copyOverlaysAsset(f);

                // This default source named "none" is kept if parsing fails.
                TileSource res = new OsmTileSource();
                res.name = "none";
                SAXParserFactory spf = SAXParserFactory.newInstance();
                try {
                    SAXParser sp = spf.newSAXParser();
                    if (sp != null) {
                        InputStream is = new FileInputStream(f);
                        // MapListParser receives the selection index, and its current source
                        // becomes the result.
                        MapListParser parser = new MapListParser(res, curselection);
                        sp.parse(is, parser);
                        res = parser.current;
                        is.close();
                    }
                } catch (Exception ex) {
                    Logger2.logError("SynoVia SE", "SAXParser: " + ex);
                }
                settings = res;

                // An existing tile layer is reused and only given the new source.
                if (overlay != null && (overlay instanceof MapTileLayer || overlay instanceof OsmTileView)) {
                    // letzten Typ wiederverwenden
                    overlay.setListener(res);
                    return;
                } else {
                    if (overlay != null) {
                        // The old layer's load() is called before it is replaced.
                        overlay.load();
                    }
                    // An OsmTileSource gets a MapTileLayer; any other source gets an OsmTileView.
                    if (settings instanceof OsmTileSource)
                        overlay = new MapTileLayer(SynoVia.getAppContext(), settings, new RedrawHandler());
                    else
                        overlay = new OsmTileView(SynoVia.getAppContext(), settings, new RedrawHandler());
                    overlay.setViewport(location);
                    overlay.getSampleSize(offset);
                    return;
                }
            } else {
                if (overlay != null) {
                    overlay.load();
                }
                overlay = new OsmPoolMap(SynoVia.getAppContext(), 1, 0, new RedrawHandler());
                overlay.setViewport(location);
                overlay.getSampleSize(offset);
                // The local index is shifted past the file paths to index MapManager.overlays;
                // with 3 paths, selection 5 becomes 2, while this.selection keeps 5.
                selection -= MapManager.overlayFilePaths.size();
                ArrayList<RouteArea> overlays = MapManager.overlays;
                String currName = overlays != null && selection < overlays.size() ?
                        MapManager.overlays.get(selection).source : null;
                // A layer that holds the file is kept; otherwise the current map id and
                // this.selection reset to -1 and control falls through to clearing overlay.
                if (overlay.containsFile(currName))
                    return;
                MapManager.setCurrentMapId(-1);
                this.selection = -1;
                overlay.load();
            }
        } else if (overlay != null)
            overlay.load();
        // Reached when selection is -1 or the overlay file was not found, so no layer remains.
        this.overlay = null;
    }

    /**
     * in preferences ist die Transparenz
     */
    @Override
    public void getPrefs() {
        // The setting is scaled from 0 to 100 to 0 to 255; 50 gives 127.
        alpha = (int) (2.55d * AppSettings.getOvlTrans(SynoVia.getAppContext()));
        if (overlay != null)
            overlay.setRotation(alpha);
    }

    /**
     * Standortkoordinate setzen
     *
     * @param value {@link GeoPoint}
     */
    public void setLocation(GeoPoint value) {
        location = value;
    }

    public class RedrawHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Both 0 and 1000 trigger a redraw; other codes are ignored.
            switch (msg.what) {
                case 0:
                case 1000:
                    if (view != null)
                        view.invalidate();
                    break;
                default:
                    break;

            }
        }
    }
}
