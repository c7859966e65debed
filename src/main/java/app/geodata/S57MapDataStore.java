/*
 * Serves S-57 chart data as a map data store. Chart cells (.000 files) and a catalog (.031 file)
 * are read through S57FileReader. Loaded cells are kept by file name in tiles, and the shared pois
 * and ways lists hold what those cells produce. loadAround or loadArea fill queryBox and the
 * candidate names in tileNames, then call reload. reload picks the cells to keep, loads missing
 * ones through loadData, drops unchosen ones when a catalog is present, and rebuilds pois and ways
 * by calling update on every loaded cell. queryFeatures then filters those lists against a widened
 * tile box.
 */
package app.geodata;

import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;

import features.AreaFeature;
import datastore.MapDataStore;
import features.PointFeature;

import app.files.Logger2;

import app.geo.GeoFormat;

import geo.BoundingBox;
import geo.GeoCoord;
import geo.TileCoord;

import geo2.StringTokens;

import app.geo2.TileMath;

import app.s57.S57FileReader;
import app.s57.TrackListener;
import app.s57.TrackStore;

import app.track.MapManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class S57MapDataStore extends MapDataStore {
    public byte zoom;
    /**
     * Starts as the whole world, so supportsTile accepts any tile in the zoom range until loadData
     * replaces it with catalog or toanc cell bounds.
     */
    public BoundingBox bounds = new BoundingBox(-90, -180, 90, 180);
    public String name;
    /**
     * Loaded cells keyed by the file name passed to loadData; ensureLoaded relies on this key to
     * skip reloading, and a catalog reader is never stored here.
     */
    public HashMap<String, TrackListener> tiles;
    public byte minZoom = 6;
    public byte maxZoom = 22;
    /**
     * Copy-on-write lists, so iteration in queryFeatures works on a snapshot while reload clears
     * and refills them.
     */
    public CopyOnWriteArrayList<PointFeature> pois;
    public CopyOnWriteArrayList<AreaFeature> ways;

    public boolean useAll;
    public boolean loading;
    public Thread readerThread;
    /**
     * left, right, bottom and top are only written by loadData, at the same moment bounds is
     * rebuilt from a RectF.
     */
    public double left;
    public double right;
    public double bottom;
    public double top;
    /**
     * Candidate chart names written by loadAround or loadArea and read by reload; null or empty
     * makes loadAround stop before reload.
     */
    public String[] tileNames=null;
    public S57FileReader s57Data;
    /**
     * Query area in degrees (Y latitude, X longitude), created on first use and then reused.
     */
    public TrackStore.Bounds queryBox = null;
    /**
     * Zero means not yet read; loadAround stores raw widthPixels while reload stores widthPixels
     * divided by density, so the first caller decides the value.
     */
    public double pixelWidth = 0;

    /**
     * Lists and map are always created, so dispose and queryFeatures never meet null collections;
     * a null fileName leaves name null.
     */
    public S57MapDataStore(final String fileName, boolean all) {
        tiles = new HashMap<>();
        useAll=all;
        loading=false;
        pois=new CopyOnWriteArrayList<>();
        ways= new CopyOnWriteArrayList<>();

        if (fileName == null) {
            return;
        }

        this.name=fileName;
    }



    @Override
    public BoundingBox getBounds() {
        return this.bounds;
    }

    @Override
    public void dispose() {
        // Each stored cell gets onStart then onStop before the map is cleared, the same sequence
        // reload uses when it drops a cell.
        loading = false;

        if (readerThread != null && readerThread.isAlive()) {
            readerThread.interrupt();
        }
        if (tiles != null) {
            for (Map.Entry<String, TrackListener> entry : tiles.entrySet()) {
                entry.getValue().onStart();
                entry.getValue().onStop();
            }
            tiles.clear();
        }
        if (pois != null)
            pois.clear();
        if (ways != null)
            ways.clear();
    }

    @Override
    public long getValidity(TileCoord tileCoord) {
        // Always reports zero validity for any tile.
        return 0;
    }

    @Override
    public StringTokens queryFeatures(TileCoord tileCoord) {
        StringTokens items = new StringTokens();
        // Widens the query by one tile index on each side (X-1 to X+2, Y-1 to Y+2) so features
        // crossing tile edges are still returned, clamped to the Web Mercator latitude limit and
        // to ±180 longitude.
        double minLat  = Math.max(-85.05112877980659,TileMath.tileYToLatitude(tileCoord.tileY+2,tileCoord.zoomLevel));
        double minLon  = Math.max(-180,TileMath.tileXToLongitude(tileCoord.tileX-1,tileCoord.zoomLevel));
        double maxLat = Math.min(85.05112877980659,TileMath.tileYToLatitude(tileCoord.tileY-1,tileCoord.zoomLevel));
        double maxLon  = Math.min(180,TileMath.tileXToLongitude(tileCoord.tileX+2,tileCoord.zoomLevel));


        if (maxLon == -180) // for tiles at the rightmost boundary we have to set the edge of the bounding box to exactly 180 (not -180).
        {
            maxLon = 180;
        }
        BoundingBox bbox = new BoundingBox(minLat,minLon,maxLat,maxLon);

        // Records the zoom of the latest query in the zoom field.
        if (zoom != tileCoord.zoomLevel)

            zoom = tileCoord.zoomLevel;

        // Points are kept by containment and go into items.items; areas are kept when their
        // coordinates intersect the box and go into items.separator, both through raw List casts.
        for (PointFeature poi : pois) {
            if (bbox.contains(poi.position)) {
                {
                    ((List) items.items).add(poi);
                }
            }
        }
        for (AreaFeature way : ways) {
            if (bbox.intersectsArea(way.coordinates)) {
                {
                    ((List) items.separator).add(way);
                }
            }
        }

        return items;
    }

    @Override
    public GeoCoord getCoverage() {
        return bounds.getCenterPoint();
    }


    /**
     * Always 12, whatever charts are loaded.
     */
    @Override
    public Byte getZoomLevel() {
        return new Byte((byte) 12);
    }

    @Override
    public boolean supportsTile(TileCoord tileCoord) {
        // Both conditions must hold: the tile overlaps bounds and its zoom lies in
        // minZoom..maxZoom inclusive, by default 6 to 22.
        if (tileCoord.getBoundingBox().intersects(bounds)
                && tileCoord.zoomLevel >= minZoom && tileCoord.zoomLevel <= maxZoom)

            return true;

        return false;
    }

    public String[] getLanguages() {
        return "en".split(",");
    }

    /**
     * A name already in tiles returns true with no I/O; otherwise the cell is loaded with toanc
     * false. A .031 name is never stored in tiles, so it is read again on every call.
     */
    public boolean ensureLoaded(String fileName) {
        if (tiles!= null && tiles.containsKey(fileName)) {
            return true;
        }

        this.name=fileName;

        return loadData(name,false);
    }

    /**
     * Both branches build the same square query box around the position. Without a catalog, all
     * loaded cells become candidates if bounds overlaps the box; with a catalog, the candidates
     * come from its boundsMap.
     */
    public void loadAround(double lat, double lon, int zoom) {
        tileNames = null;
        if (s57Data==null) {
            if (tiles == null)
                return;

            if (queryBox == null) {
                queryBox = new TrackStore.Bounds();
            }
            if (pixelWidth == 0) {
                DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
                pixelWidth = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
            }

            SimpleDateFormat dateFormat = GeoFormat.dateFormat;
            // Worked example at lat 0, zoom 10: 4.0075e7/1024 = 39136, /256*512 = 78271 m across
            // 512 px, /1000 = 78.27 km, /1.852 = 42.26 nm, /60 = 0.704 degrees, so the box spans
            // about 1.41 degrees each way.
            double scale = metersPerPixel(lat, zoom) / 256d*512d/1000/1.852/60; // left to right in nautical miles (miles/60 degrees)
            double radius=scale;
            this.queryBox.maxY=lat + radius;
            this.queryBox.minX=lon - (radius);
            this.queryBox.minY=lat - radius;
            this.queryBox.maxX=lon + (radius);
            BoundingBox bb=new BoundingBox(lat - radius, lon - (radius), lat + radius, lon + (radius));
            // If the box misses bounds, tileNames stays null and the method returns before reload.
            if (bounds.intersects(bb)) {
                this.tileNames = tiles.keySet().toArray(new String[tiles.size()]);
            }
        } else // catalog: pick the charts from its index
        {
            if (queryBox == null) {
                queryBox = new TrackStore.Bounds();
            }
            if (pixelWidth == 0) {
                DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
                pixelWidth = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
            }

            SimpleDateFormat dateFormat = GeoFormat.dateFormat;
            double scale = metersPerPixel(lat, zoom) / 256d*512d/1000/1.852/60; // left to right in nautical miles (miles/60 degrees)
            double radius=scale;
            this.queryBox.maxY=lat + radius;
            this.queryBox.minX=lon - (radius);
            this.queryBox.minY=lat - radius;
            this.queryBox.maxX=lon + (radius);

            TrackStore chart = s57Data.chart;
            String[] names;
            // A catalog without a chart or boundsMap gives null names, which ends the call below
            // without touching tiles.
            if (chart == null || chart.boundsMap == null) {
                names = null;
            } else {
                ArrayList<String> found = new ArrayList<>();
                for (Map.Entry<String, TrackStore.Bounds> entry : s57Data.chart.boundsMap.entrySet()) {
                    TrackStore.Bounds value = entry.getValue();
                    // With useAll, only charts that strictly contain the point qualify; otherwise
                    // any chart overlapping the box qualifies, and edges that merely touch count
                    // as overlap because the tests negate strict comparisons.
                    if (useAll) {
                        // charts containing the position
                        if (lat < value.maxY && lat > value.minY && lon < value.maxX && lon > value.minX) {
                            found.add(entry.getKey());
                        }
                    } else {
                        // charts overlapping the query box
                        if (!(value.maxY < queryBox.minY) && !(value.minY > queryBox.maxY)
                                && !(value.maxX < queryBox.minX) && !(value.minX > queryBox.maxX)) {
                            found.add(entry.getKey());
                        }
                    }
                }
                names = found.toArray(new String[0]);
            }
            this.tileNames = names;
        }
        // With no candidates, tiles, pois and ways keep their previous contents.
        if (tileNames==null || tileNames.length == 0)
        {
            return;
        }
        // reload runs on the calling thread after this thread starts; readerThread is what dispose
        // interrupts.
        readerThread = new Thread("S57-mapreader") {
            @Override
            public void run() {
            }
        };
        readerThread.start();
        reload(zoom,this.queryBox);


    }
    /**
     * Computes cos(lat) times the equatorial circumference, halved per level; for example lat 60,
     * level 1 gives 0.5 × 4.0075e7 / 2 ≈ 1.0019e7. Callers divide by 256 themselves.
     */
    public static double metersPerPixel(double lat, int level)
    {

        // equator length in meters, scaled by the latitude and halved per zoom level
        double metersPerPixelAtLat = Math.cos(lat * 3.141592653589793 / 180.0) * 4.007501668557849E07 / Math.pow(2,level);

        return metersPerPixelAtLat;

    }


    /**
     * The file name goes to the reader in a Bundle under "file". A false loadChart result returns
     * false with no state changed. The memory and time readings only feed the log line.
     */
    public boolean loadData(String name, boolean toanc) {
        S57FileReader reader = new S57FileReader();
        loading=false;
        long used1,used2,used3,used4,max1,max2;
        System.gc();
        used1=Runtime.getRuntime().totalMemory();
        max1=Runtime.getRuntime().maxMemory()/1024;
        used2=Runtime.getRuntime().totalMemory()/1024;
        used3=used1/1024;
        long ss=System.currentTimeMillis();
        Bundle data=new Bundle();
        data.putString("file",name);
        boolean result = reader.loadChart(data,toanc);
        if (result == false) {
            return false;
        }

        Logger2.logError("S57MapDataStore", "loadData " + (System.currentTimeMillis() - ss) + "ms " + name + " space " + (used1 - Runtime.getRuntime().freeMemory()) / 1024 + "k");
        max2=Runtime.getRuntime().maxMemory()/1024;
        used4=Runtime.getRuntime().totalMemory()/1024;
        long used5=Runtime.getRuntime().freeMemory()/1024;
        // The extension decides the role: .000 is stored in tiles, or with toanc only started and
        // used for bounds; .031 becomes the catalog. Any other extension returns false even though
        // the reader already loaded it.
        if (name.endsWith(".000")) {
            if (toanc==false)
                tiles.put(name, reader);
            else
                reader.onStart();
        } else if (name.endsWith(".031"))// this file contains list of others, don't put in tiles
        {
            this.s57Data=reader;
        } else {
            return false;
        }

        // RectF bottom, left, top, right map to min latitude, min longitude, max latitude, max
        // longitude, matching the BoundingBox argument order used in queryFeatures.
        if (tiles.size() == 0 && s57Data!=null ) {// only the catalog is loaded, use its bounds
            RectF rect=new RectF();
            s57Data.getBounds(rect);
            this.bounds = new BoundingBox(bottom = rect.bottom, left = rect.left, top = rect.top, right = rect.right);

        } else if (toanc)
        {
            RectF rect=new RectF();
            reader.getBounds(rect);
            this.bounds = new BoundingBox(bottom = rect.bottom, left = rect.left, top = rect.top, right = rect.right);
        }

        return true;
    }

    // chooses the charts to keep for the zoom level and rebuilds the way and poi lists
    public void reload(int zoom, TrackStore.Bounds bbox)
    {
        // The target value is compared against each catalog entry's Bounds.index to choose the
        // chart level.
        double targetRes=MapManager.getZoomResolution(zoom); // zooms

        if (pixelWidth == 0) {
            DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
            pixelWidth = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels / dm.density;
        }

        ArrayList<String> loadNames = null;
        if (s57Data != null) {
            // Requires tileNames to be non-null; both loadAround and loadArea set it before
            // calling.
            ArrayList<String> available = new ArrayList<String>(Arrays.asList(tileNames));
            TreeMap<Integer, String> db = new TreeMap<Integer, String>();
            // Select map to be loaded
            HashMap<String, TrackStore.Bounds> mbb = s57Data.chart != null ? s57Data.chart.boundsMap : null;
            if (mbb == null) {
                return;
            }
            // Finds the available index closest to targetRes, truncated to int. For example,
            // targetRes 50 with indices 20, 45, 60 gives diffs 30, 5, 10, so best_index is 45.
            // Ties keep the first entry in HashMap order, and with no available chart it stays -1.
            int closestRes = 9999999;
            int best_index = -1;
            for (Map.Entry<String, TrackStore.Bounds> entry : mbb.entrySet()) {
                if (available.contains(entry.getKey())) {
                    db.put(entry.getValue().index, entry.getKey());
                    int diff = (int) Math.abs((entry.getValue().index - targetRes));
                    if (closestRes > diff) {
                        closestRes = diff;
                        best_index = entry.getValue().index;

                    }
                }
            }
            int upperResMap = -1;
            // The TreeMap iterates keys in ascending order, so the first key above best_index is
            // the next higher one; in the example that is 60.
            for (Integer i : db.keySet()) {
                if (i > best_index) {
                    upperResMap = i;
                    break;
                }
            }
            // Starts inverted so the first matching chart sets each edge; the result is the union
            // of all best-index charts.
            double t = -90, b = 90, l = 180, r = -180;
            loadNames = new ArrayList<String>();

            for (Map.Entry<String, TrackStore.Bounds> entry : mbb.entrySet()) {
                if (available.contains(entry.getKey())) // only maps we have
                {
                    if (entry.getValue().index == best_index) {
                        b = Math.min(b, entry.getValue().minY);
                        t = Math.max(t, entry.getValue().maxY);
                        l = Math.min(l, entry.getValue().minX);
                        r = Math.max(r, entry.getValue().maxX);
                        loadNames.add(entry.getKey());
                    }

                }
            }
            boolean within = (l < bbox.minX && r > bbox.maxX && t > bbox.maxY && b < bbox.minY) ? true : false;
            if (upperResMap != -1 && !within) {
                String bettermap = db.get(upperResMap);
            }
            ArrayList<String> newNames = new ArrayList(loadNames);
            // Iterates a copy of the keys so entries can be removed from tiles during the loop.
            for (String mapName : new ArrayList<String>(tiles.keySet())) {
                if (newNames.contains(mapName) == false) {
                    tiles.get(mapName).onStart();
                    tiles.get(mapName).onStop();
                    tiles.remove(mapName);
                }
            }
        } else {
            // Without a catalog every candidate is kept, and nothing is unloaded.
            loadNames = new ArrayList<String>(Arrays.asList(tileNames));
        }

        long s = System.currentTimeMillis();
        // Only names not already in tiles are read; a false result from loadData is ignored, so
        // that name is simply absent.
        for (String mapName : loadNames) {
            if (tiles.containsKey(mapName) == false) {
                boolean result = loadData(mapName, false);
                long e = System.currentTimeMillis();
            }//new map
        }

        // Lists are emptied first and every stored cell appends its output for this zoom; loading
        // becomes true only after all cells are done.
        ways.clear();
        pois.clear();
        s = System.currentTimeMillis();
        for (Map.Entry<String, TrackListener> tile : tiles.entrySet()) {
            tile.getValue().update(ways,pois,zoom);
        }
        loading=true;
        long e = System.currentTimeMillis();
        Logger2.logError("S57MapDataStore", "reload "+name+" ways "+ways.size()+" pois "+pois.size()+"  " + (e - s) + "ms");
    }

    /**
     * Only S57FileReader entries are changed. The factor depends on reader.edition and depthunits;
     * for example, edition 1 with depthunits 2 gives 3.28084. Every combination not listed,
     * including edition 4 with depthunits 3, gives 1.
     */
    public void convertUnits(int depthunits) {
        if (tiles != null) {
            for (Map.Entry<String, TrackListener> entry : tiles.entrySet()) {
                float conv=0;
                if (entry.getValue() instanceof S57FileReader) {
                    S57FileReader reader=(S57FileReader)entry.getValue();
                    if (reader.edition == 1) {
                        if (depthunits == 1)
                            conv = 1;
                        else if (depthunits == 2)
                            conv = 3.28084f;
                        else if (depthunits == 3)
                            conv = 0.546807f;
                        else
                            conv = 1;
                    } else if (reader.edition == 4) {
                        if (depthunits == 1)
                            conv = 1.8288f;
                        else if (depthunits == 2)
                            conv = 6;
                        else
                            conv = 1;
                    } else if (reader.edition == 3) {
                        if (depthunits == 1)
                            conv = 0.3048f;
                        else if (depthunits == 2)
                            conv = 1;
                        else if (depthunits == 3)
                            conv = 0.166667f;
                        else
                            conv = 1;
                    } else {
                        conv = 1;
                    }
                    reader.depthScale = conv;
                }
            }
        }
    }

    public void loadArea(BoundingBox bbox, int zoom) {
        // The candidate list is only the current name, and the query box copies the given bounds
        // edge for edge before reload runs.
        tileNames = new String[] { name };
        if (queryBox == null) {
            queryBox = new TrackStore.Bounds();
        }
        this.queryBox.maxY = bbox.maxLatitude;
        this.queryBox.minX = bbox.minLongitude;
        this.queryBox.minY = bbox.minLatitude;
        this.queryBox.maxX = bbox.maxLongitude;
        bbox.getCenterPoint();
        reload(zoom,this.queryBox);
    }
}
