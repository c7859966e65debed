/*
 * Loads a chart's extent and zoom range from x57db chart databases and reports them through the
 * MapLayer getters, most of them as degrees times 1000000. supportsFile reads the shared
 * maps.x57db index beside a chart. It takes the JSON entry stored under an m/rl/ or m/vl/ key
 * chosen by usingDefault and converts its Mercator meter boxes with toGeoPoint. It then closes the
 * index and points path at the r. or v. chart file. containsFile opens a chart file itself, fills
 * the database's ChartMeta list from the same kind of JSON, and overwrites the bounds from
 * MapManager.currentMap when one is set. The constructor sets usingDefault by whether a plugin
 * package can be found, supportsFile may flip it, and setViewSize and supportsFile both recenter
 * the one shared MapProjection.
 */
package app.chart;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Handler;

import de.dortetia.synovia.SynoVia;

import java.util.ArrayList;
import java.util.Collections;

import app.track.MapManager;
import app.track.RangeMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dock.MapLayer;

import app.geo.GeoBounds2;
import app.geo.GeoPoint;
import app.geo.GeoPoint2;

import geo.projection.MapProjection;
import geo.projection.Projection;

import app.tiles.TileSource;

/**
 * Keeps one chart's bounds, center and zoom range in public fields and hands them out through the
 * overridden getters, often as degrees times 1000000 truncated to int.
 */
public class ChartLayer2 extends MapLayer {

    /**
     * Chart bounds in degrees. supportsFile fills them from the index entry and containsFile may
     * overwrite them from MapManager.currentMap. getStartX, getOffsetX, getStartY and getOffsetY
     * return north, south, east and west times 1000000.
     */
    public double north;
    public double south;
    public double west;
    public double east;
    /**
     * Center in degrees. getZoomOffset and getLayerIndex return it times 1000000, and supportsFile
     * centers mapController on it.
     */
    public double centerLat;
    public double centerLon;
    /**
     * Starting zoom handed to the MapProjection constructor and to setViewSize; getSampleSize
     * overwrites it with each clamped request.
     */
    public int zoomLevel = 13;
    /**
     * Last pair passed to setViewSize; when set through setViewport these hold latitudeE6 and
     * longitudeE6.
     */
    public int posX = 0;
    public int posY = 0;
    /**
     * Placeholder until containsFile or supportsFile sets it; getTitle returns it.
     */
    public String path = "/data/local/tmp/None.sqlitedb";
    public MapProjection mapController;
    /**
     * The constructor sets this to null, so the non-x57db branch of containsFile passes null to
     * ChartDatabase unless a caller assigns the field first.
     */
    public Handler handler = null;
    /**
     * Zoom indices from MapManager.findNearestScaleIndex; getSampleSize clamps every request into
     * minScale..maxScale.
     */
    public int maxScale;
    public int minScale;
    public String copyright = "";
    public ChartDatabase db;
    public String name;
    /**
     * True selects the m/rl/ key prefix in the index and the r. chart file prefix, false selects
     * m/vl/ and v. The constructor sets it by plugin presence, and supportsFile flips it when the
     * preferred key is absent.
     */
    public boolean usingDefault = true;



    // Converts metric map coordinates (Mercator, earth circumference 40030178.6 m) to latitude/longitude.
    public static GeoPoint2 toGeoPoint(int x, int y)
    {
        GeoPoint2 point = new GeoPoint2(0.0,0.0);
        // 0.5*(e^t - e^-t) is sinh t with t = pi - y*2pi/C, and latitude is atan(sinh t) in
        // degrees. So y = C/2 gives t = 0 and latitude 0, y = 0 gives about 85.05, and larger y
        // lies further south.
        point.latitude = Math.atan(0.5D * (Math.exp(3.141592653589793D - y * 6.283185307179586D / 40030178.618589394D) - Math.exp(-(3.141592653589793D - y * 6.283185307179586D / 40030178.618589394D)))) * 57.29577951308232D;

        // Linear in x: x = 0 gives -180, x = C/2 gives 0 and x = C gives 180.
        point.longitude = (x / 40030178.618589394D * 360.0D - 180.0D);

        return point;
    }

    /**
     * Stores the pair for getCurrentPosition and recenters mapController on it at the current
     * zoomLevel.
     */
    @Override
    public void setViewSize(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.mapController.setCenterAndZoom(x, y, this.zoomLevel);
    }

    /**
     * Passes latitudeE6 as x and longitudeE6 as y, so posX and posY end up holding them.
     */
    @Override
    public void setViewport(GeoPoint geopoint) {
        this.setViewSize(geopoint.latitudeE6, geopoint.longitudeE6);
    }



    /**
     * For an x57db file, opens it without a handler, reads the JSON list stored under the chart's
     * name, and appends one ChartMeta per element to db.chartEntries. Other files are only opened,
     * with this.handler. Afterwards, zoom range, bounds, center, name and label are copied from
     * MapManager.currentMap when it is set, replacing what supportsFile derived.
     */
    @Override
    public boolean containsFile(String fileName) {
        if (fileName.endsWith("x57db"))
        {
            // Takes the text between the last slash and the last dot, so /sd/charts/Baltic.x57db
            // gives Baltic.
            this.name = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
            this.path = fileName;
            this.db = new ChartDatabase(fileName, null);
            this.db.open(false);
            if (db.database != null && db.database.isOpen())
            {
                String stringValue = db.getDataValue(((db.valid)? "m/rl/" : "m/vl/") + name);

                // fall back to the other chart variant if the preferred one is missing
                if ((stringValue == null) && (db.ready == false))
                {
                    // The retry happens only while db.ready is false, and the flipped value stays
                    // in db.valid.
                    db.valid = (!db.valid);
                    stringValue = db.getDataValue(((db.valid) ? "m/rl/" : "m/vl/") + name);
                }
                if (stringValue != null)
                {
                    try
                    {
                        // A malformed array, or an element without a cover array, throws
                        // JSONException. The catch then ends parsing, and entries already added
                        // stay in the list unsorted.
                        JSONArray jsonArray = new JSONArray(stringValue);
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ChartDatabase.ChartMeta chartMeta = new ChartDatabase.ChartMeta();
                            chartMeta.name = jsonObject.optString("name");
                            // A missing key gives type 1, or 0 for the scale and for each
                            // coordinate.
                            chartMeta.zoom = jsonObject.optInt("type", 1);
                            chartMeta.order = jsonObject.optInt("scale", 0);
                            // ChartMeta fields are reused: y holds xmin, level ymax, height xmax,
                            // width ymin, zoom the type and order the scale.
                            chartMeta.y = jsonObject.optInt("xmin", 0);
                            chartMeta.level = jsonObject.optInt("ymax", 0);
                            chartMeta.height = jsonObject.optInt("xmax", 0);
                            chartMeta.width = jsonObject.optInt("ymin", 0);
                            // (xmin, ymax) becomes the southwest corner and (xmax, ymin) the
                            // northeast one, since larger y maps to lower latitude in toGeoPoint.
                            GeoPoint2 topLeft = toGeoPoint(chartMeta.y, chartMeta.level);
                            GeoPoint2 bottomRight = toGeoPoint(chartMeta.height, chartMeta.width);
                            GeoBounds2 bounds = new GeoBounds2();
                            chartMeta.reader = bounds;
                            bounds.south = topLeft.latitude;
                            bounds.west = topLeft.longitude;
                            bounds.north = bottomRight.latitude;
                            bounds.east = bottomRight.longitude;

                            // cover is an array of integer arrays, copied element by element into
                            // coordinates; getJSONArray throws when it is missing.
                            JSONArray cover = jsonObject.getJSONArray("cover");
                            chartMeta.coordinates = new ArrayList<>();
                            for (int tt = 0; tt < cover.length(); tt++) {
                                JSONArray coverpart = cover.getJSONArray(tt);
                                ArrayList<Integer> coverValues = new ArrayList<Integer>();
                                for (int zz = 0; zz < coverpart.length(); zz++) {
                                    coverValues.add(coverpart.getInt(zz));
                                }
                                chartMeta.coordinates.add(coverValues);
                            }

                            // x stores the zoom index MapManager finds for this entry's scale.
                            chartMeta.x = MapManager.findNearestScaleIndex(chartMeta.order);
                            db.chartEntries.add(chartMeta);
                        }
                        // Sorting runs once, after every element has been read.
                        Collections.sort(db.chartEntries, new TileOrderComparator(db));
                        if (db.valid) {
                            MapManager.findNearestScaleIndex(db.chartEntries.get(0).order);
                            MapManager.findNearestScaleIndex(db.chartEntries.get(db.chartEntries.size() - 1).order);
                        }

                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            this.path = fileName;
            this.db = new ChartDatabase(fileName, this.handler);
            this.db.open(false);
        }
        if (MapManager.currentMap != null)
        {
            this.minScale = MapManager.currentMap.minZoom;
            this.maxScale = MapManager.currentMap.maxZoom;
            this.north = MapManager.currentMap.maxLat;
            this.centerLat = MapManager.currentMap.count;
            this.south = MapManager.currentMap.minLat;
            this.west = MapManager.currentMap.minLon;
            this.centerLon = MapManager.currentMap.visibleCount;
            this.east = MapManager.currentMap.maxLon;
            this.name = MapManager.currentMap.name;
            this.copyright = MapManager.currentMap.label;
        }
        // Returns false whether or not anything was loaded.
        return false;
    }

    /**
     * Reads the shared maps.x57db index beside the file, not the file itself, and derives bounds,
     * center and zoom range from the chart's JSON entry. It returns true when an entry string was
     * found, even if its JSON failed to parse. this.db is null afterwards in both branches.
     */
    @Override
    public boolean supportsFile(String file) {
        boolean status = false;


        if (file.endsWith("x57db")) {
            this.path = file;
            this.name = file.substring(file.lastIndexOf("/") + 1, file.lastIndexOf("."));
            // Example: /sd/charts/Baltic.x57db gives the name Baltic and the index
            // /sd/charts/maps.x57db.
            String mapName = file.substring(0, file.lastIndexOf("/") + 1) + "maps.x57db";
            this.db = new ChartDatabase(mapName,null);
            this.db.open(false);
            if (db.database != null && db.database.isOpen())
            {
                String stringValue = db.getDataValue(((usingDefault)? "m/rl/" : "m/vl/") +name);

                // fall back to the other chart variant if the preferred one is missing
                if (stringValue == null) {
                    // Unlike containsFile, this flips the layer's own usingDefault, and it stays
                    // flipped when the second key is missing too.
                    this.usingDefault = (!this.usingDefault);

                    stringValue = db.getDataValue(((usingDefault) ? "m/rl/" : "m/vl/") + name);
                }
                if (stringValue != null)
                {
                    // largestScale starts at 0 so that any positive scale replaces it.
                    int largestScale = 0;
                    // 999999999 only serves as the
                    // starting minimum.
                    int smallestScale = 999999999;
                    // After the loop, type holds the type of the last scale entry read, and that
                    // value chooses the branch below.
                    int type = 1;
                    JSONObject simplejson = null;
                    boolean hasScaleEntries = false;

                    try
                    {
                        JSONArray jsonArray = new JSONArray(stringValue);
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Entries with "sc" and entries with "scale" may be mixed. The first
                            // "sc" entry whose value is not 6000000 sets the bounds and ends the
                            // loop with hasScaleEntries false, so the largest-scale block below is
                            // skipped.
                            if (jsonObject.has("sc"))
                            {
                                // Any "sc" entry resets hasScaleEntries, so a later "sc" entry cancels
                                // earlier "scale" entries.
                                hasScaleEntries = false;
                                // an entry with a scale other than 6000000 gives the chart area directly
                                if (jsonObject.optInt("sc", 0) != 6000000) {
                                    int x1 = jsonObject.optInt("x1", 0);
                                    int y1 = jsonObject.optInt("y1", 0);
                                    int x2 = jsonObject.optInt("x2", 0);
                                    int y2 = jsonObject.optInt("y2", 0);
                                    GeoPoint2 topLeft = toGeoPoint(x1, y1);
                                    GeoPoint2 bottomRight = toGeoPoint(x2, y2);
                                    this.north = bottomRight.latitude;
                                    this.east = bottomRight.longitude;
                                    this.south = topLeft.latitude;
                                    this.west = topLeft.longitude;
                                    break;
                                }
                            }
                            else if (jsonObject.has("scale"))
                            {
                                hasScaleEntries = true;
                                type = jsonObject.optInt("type", 1);
                                int scale = jsonObject.optInt("scale", 0);
                                // simplejson keeps the first entry with the highest scale, because
                                // an equal scale does not replace it.
                                if (scale > largestScale) {
                                    largestScale = scale;
                                    simplejson = jsonObject;
                                }
                                if (scale < smallestScale) {
                                    smallestScale = scale;
                                }
                                hasScaleEntries = true;
                            }
                        }

                        // True only when the loop ran to its end and a scale entry came after the
                        // last sc entry; otherwise the sc bounds, or the values the fields already
                        // held, stay in place.
                        if (hasScaleEntries)
                        {

                            if (simplejson != null)
                            {
                                // Type 1 takes the single highest-scale box; any other type takes
                                // the union of every box at that scale.
                                if (type == 1) {
                                    this.usingDefault = true;
                                    int xmin = simplejson.optInt("xmin", 0);
                                    int ymax = simplejson.optInt("ymax", 0);
                                    int xmax = simplejson.optInt("xmax", 0);
                                    int ymin = simplejson.optInt("ymin", 0);
                                    GeoPoint2 topLeft = toGeoPoint(xmin, ymax);
                                    GeoPoint2 bottomRight = toGeoPoint(xmax, ymin);
                                    this.north = bottomRight.latitude;
                                    this.south = topLeft.latitude;
                                    this.west = topLeft.longitude;
                                    this.east = bottomRight.longitude;

                                }
                                else
                                {
                                    this.usingDefault = false;

                                    // union of all entries with the largest scale
                                    largestScale = simplejson.optInt("scale",0);
                                    // The starting values are inverted, so the first matching box
                                    // replaces all four. For example, boxes spanning 10..12 and
                                    // 11..14 degrees east give west 10 and east 14.
                                    this.north = -90;
                                    this.south = 90;
                                    this.west = 180;
                                    this.east = -180;

                                    for (int y = 0; y < jsonArray.length(); y++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(y);
                                        if (largestScale == jsonObject.optInt("scale", 0)) {
                                            int xmin = jsonObject.optInt("xmin", 0);
                                            int ymax = jsonObject.optInt("ymax", 0);
                                            int xmax = jsonObject.optInt("xmax", 0);
                                            int ymin = jsonObject.optInt("ymin", 0);
                                            GeoPoint2 topLeft = toGeoPoint(xmin, ymax);
                                            GeoPoint2 bottomRight = toGeoPoint(xmax, ymin);

                                            if (this.north < bottomRight.latitude)
                                                this.north = bottomRight.latitude;

                                            if (this.south > topLeft.latitude)
                                                this.south = topLeft.latitude;

                                            if (this.west > topLeft.longitude)
                                                this.west = topLeft.longitude;
                                            if (this.east < bottomRight.longitude)
                                                this.east = bottomRight.longitude;
                                        }
                                    }
                                }

                            }

                        }
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                    }

                    // Both centers are computed from the final bounds, whichever branch set them.
                    this.centerLat = RangeMapper.mapRange(this.north, this.south, 2D, this.south);
                    this.centerLon = RangeMapper.mapRange(this.east, this.west, 2D, this.west);
                    if (hasScaleEntries)
                    {
                        // smallestScale sets maxScale and largestScale sets
                        // minScale.
                        this.maxScale = MapManager.findNearestScaleIndex(smallestScale);
                        this.minScale = MapManager.findNearestScaleIndex(largestScale);
                        // The non-default variant widens the range: maxScale becomes 22 and
                        // minScale drops by 3, so 9 becomes 6.
                        if (this.usingDefault == false)
                        {
                            this.maxScale = 22;
                            this.minScale -= 3;
                        }

                        String.format("soom min %d max %d  scale min %d max %d", new Object[] {
                                Integer.valueOf(this.minScale),
                                Integer.valueOf(this.maxScale),
                                Integer.valueOf(smallestScale),
                                Integer.valueOf(largestScale)
                        });


                    }
                    // Set whenever a JSON string was found, even if parsing threw.
                    status = true;
                }
            }
            // The index is closed here, so load and later calls find db null after supportsFile.
            this.db.close();
            this.db = null;

            if (status)
            { this.path = mapName.substring(0,mapName.length() - 10);
                if (this.usingDefault)
                    path += "r." + this.name  + ".x57db";
                else path += "v." + this.name + ".x57db";

                this.copyright = "Nautische Veröffentlichung GmbH";
                // Centers on the E6 center at zoom maxScale.
                this.mapController.setCenterAndZoom((int) (this.centerLat * 1000000D), (int) (this.centerLon * 1000000D), this.maxScale);
            }
        } else
        {
            // Any other file closes a database left from before and reports false.
            if (this.db != null)
            {
                this.db.close();
            }
            this.db = null;
        }
        return status;
    }

    public ChartLayer2(Context context, Handler handler) {

        // The handler argument is not stored.
        this.handler = null;

        Context fd = null;
        try {
            fd = SynoVia.getAppContext().createPackageContext("com.example.synovia.mapplugin.s57", 3);
        }
        catch(PackageManager.NameNotFoundException e) {
            // plugin is not installed
        }
        // usingDefault starts false when a context for the plugin package can be created, and true
        // when the lookup throws NameNotFoundException.
        if (fd != null)
            usingDefault = false;
        else usingDefault = true;
        // The projection starts at zoomLevel 13.
        this.mapController = new MapProjection(this.zoomLevel);
    }

    /**
     * Meters per pixel of mapController at its current zoom.
     */
    @Override
    public double getExtent() {
        return this.mapController.getMetersPerPixel();
    }

    /**
     * Drawing, setListener, setCenter and setBounds do nothing in this layer.
     */
    @Override
    public void drawTiles(Canvas canvas) {
    }

    @Override
    public void setSource(String name) {
        this.name = name;
    }



    @Override
    public void setListener(TileSource layer) {
    }

    @Override
    public void setCenter(int x, int y) {
    }

    @Override
    public void setBounds(int x, int y) {
    }

    /**
     * Clamps and stores the zoom: with minScale 5 and maxScale 18, a request of 20 gives 18 and 2
     * gives 5. If minScale exceeds maxScale, minScale is returned.
     */
    @Override
    public int getSampleSize(int zoom) {
        this.zoomLevel = Math.max(this.minScale, Math.min(this.maxScale, zoom));
        return this.zoomLevel;
    }

    /**
     * Closes db when one is set but keeps the reference.
     */
    @Override
    public void load() {
        if (this.db != null)
        {
            this.db.close();
        }
    }

    /**
     * centerLat as an E6 int, so 54.5 gives 54500000; the cast truncates toward zero.
     */
    @Override
    public int getZoomOffset() {
        return (int) (this.centerLat * 1000000D);
    }

    /**
     * centerLon as an E6 int, truncated the same way.
     */
    @Override
    public int getLayerIndex() {
        return (int) (this.centerLon * 1000000D);
    }

    @Override
    public String getName2() {
        return this.copyright;
    }

    /**
     * Always reports size 0.
     */
    @Override
    public long getSize() {
        return 0
                ;
    }

    @Override
    public String getTitle() {
        return this.path;
    }

    /**
     * Built from the last pair passed to setViewSize.
     */
    @Override
    public GeoPoint getCurrentPosition() {
        return new GeoPoint(this.posX, this.posY);
    }

    /**
     * Returns posX, the first value last passed to setViewSize.
     */
    @Override
    public int getZoomLevel() {
        return this.posX;
    }

    /**
     * Returns posY, the second value last passed to setViewSize.
     */
    @Override
    public int getMaxZoom() {
        return this.posY;
    }

    @Override
    public String getUrl() {
        return this.name;
    }


    /**
     * North bound in E6 units.
     */
    @Override
    public int getStartX() {
        return (int) (this.north * 1000000D);
    }

    /**
     * East bound in E6 units.
     */
    @Override
    public int getStartY() {
        return (int) (this.east * 1000000D);
    }

    /**
     * Returns the maxScale zoom index.
     */
    @Override
    public int getTileCount() {
        return this.maxScale;
    }

    /**
     * South bound in E6 units.
     */
    @Override
    public int getOffsetX() {
        return (int) (this.south * 1000000D);
    }

    /**
     * West bound in E6 units.
     */
    @Override
    public int getOffsetY() {
        return (int) (this.west * 1000000D);
    }

    /**
     * Returns the minScale zoom index.
     */
    @Override
    public int getStep() {
        return this.minScale;
    }


    /**
     * Exposes the same MapProjection that setViewSize and supportsFile recenter.
     */
    @Override
    public Projection getCanvasLayer() {
        return this.mapController;
    }
}
