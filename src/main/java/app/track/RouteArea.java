/*
 * Describes a map area by a micro-degree bounding box, an optional polygon and per-zoom tile
 * rectangles, and answers whether points and tiles fall inside it. The box fields must be set
 * before enable(true), which turns them into tileBounds for every zoom in the range. containsPoint
 * tries those tile rectangles first, then the polygon if setPolygon gave one, else the box,
 * shifting longitudes for dateline-crossing areas.
 */
package app.track;

import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import app.geo.GeoBounds;
import app.geo2.TileMath;
import app.text.HtmlLabelWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RouteArea {
    public long routeId = -1;
    public long lastUpdate = 0;
    public String name = "None";
    public int index = 0;
    public GeoBounds filter;
    public double scale = 0;
    
    public String label = "";
    public int minZoom = 2;
    public int maxZoom = 22;
    public boolean enabled = false;
    /**
     * Disabling leaves earlier tileBounds in place; enabling rebuilds them from the current
     * min/max fields.
     */
    public void enable(boolean on){ 
        enabled = on;
        if(enabled){ // precompute tile bounds per zoom level
            // If either zoom limit is 1, no bounds are built and any previous ones remain.
            if(maxZoom != 1 && minZoom != 1){
                // This rewrites the field itself, e.g. a range of 0..10 becomes 2..10, while 0..2
                // stays unchanged.
                if(maxZoom > 2 && minZoom < 2) minZoom = 2;
                tileBounds.clear();
                for(int z=minZoom; z<=maxZoom; z++){
                    // The first corner pairs minLon with maxLat, the second maxLon with minLat,
                    // giving Rect(left, top, right, bottom).
                    Point a = new Point(
                            TileMath.lonToTileX (minLon/1E6, z),
                            TileMath.latToTileY (maxLat/1E6, z));
                    Point b = new Point(
                            TileMath.lonToTileX (maxLon/1E6, z),
                            TileMath.latToTileY (minLat/1E6, z));
                    // Edges count as inside; when the box crosses the dateline, left can exceed
                    // right, and containsPoint then skips that rectangle.
                    tileBounds.put(z, new Rect(a.x, a.y, b.x, b.y));
                }
            }
        } 
    }
    
    public static final Uri MAPS_URI = Uri.parse("content://de.example.synovia.sailtimer/maps");
    public static final Uri CONTENT_URI = MAPS_URI;
    public String source = "None";
    public long timeMillis = 0;
    
    /**
     * Bounds in micro-degrees (degrees × 1E6), e.g. 52.5° is stored as 52500000.
     */
    public int minLat = 0;
    public int minLon = 0;
    public int maxLat = 0;
    public int maxLon = 0;
    /**
     * When set, containsPoint adds 360° to negative longitudes before the polygon or box test.
     */
    public boolean crossDateline = false;
    public int count = 0;
    public int visibleCount = 0;
	public int tileCount = 0;
	public int selected = 0;
    
    public int pointCount = 0;
    public ArrayList<MapPoint> points = new ArrayList<MapPoint>();
    public ArrayList<MapPoint> polygon = null;
    
    public Map <Integer,Rect> tileBounds = new HashMap <Integer,Rect>(); 
    /**
     * Shared scratch point that each containsPoint call overwrites.
     */
    public Point testPoint = new Point();
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        HtmlLabelWriter.append(b,name," ","");
        // Prints the maxLat/minLon corner, then the minLat/maxLon corner.
        b.append(maxLat).append(" ").append(minLon).append( " / ").append("").append(minLat).append(" ").append(maxLon);      
        return b.toString();
    }
    /**
     * Returns the text after the last dot of source, or all of it when there is no dot, since
     * lastIndexOf gives -1, e.g. "None" stays "None"; content: sources below KitKat give the
     * string "null".
     */
    public String getName() {
        if(source.startsWith("content:")){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) return "null";
            source.endsWith(".multimap");
        }
        return source.substring(source.lastIndexOf('.')+1);
    }
    /**
     * Both limits are inclusive; a range of exactly 1..1 marks the area as never visible.
     */
    public boolean isZoomVisible(int z){
        if(minZoom==1 && maxZoom==1) return false;
        if(z < minZoom || z > maxZoom) return false;
        return true;
    }

    public void setPolygon(ArrayList<MapPoint> p){
        polygon = p;
    }
    public void setCrossDateline(boolean b){
        crossDateline  = b;
    }
    public void setPoints(ArrayList<MapPoint> newPoints) {
        points = newPoints;
        // pointCount is taken once here, so later changes to the list don't update it.
        pointCount = newPoints.size();
    }
    
    /**
     * Whether the tile lies in the tile bounds of its zoom level, edges included; without bounds
     * for that zoom, whether the tile's north-west corner is in the area.
     */
    public boolean containsTile(int x, int y, int zoom) {
        Rect r = tileBounds.get(zoom);
        if (r != null) return x >= r.left && x <= r.right && y >= r.top && y <= r.bottom;
        // Any tile outside tileBounds still reaches the polygon or box test.
        return containsPoint((int) (TileMath.tileYToLatitude(y, zoom) * 1E6), (int) (TileMath.tileXToLongitude(x, zoom) * 1E6), zoom);
    }

    /**
     * Checks whether a point (latitude and longitude in micro-degrees) lies within this area:
     * 	first against the precomputed tile bounds of the given zoom level, then against
     * 	the polygon if one is set, else against the bounding box.
     */
    public boolean containsPoint(int lat, int lon, int zoom){
        // Only a hit returns early; a miss falls through to the polygon or box, so a point outside
        // the tile rectangles can still count as inside.
        if(tileBounds.size() > 0){
            testPoint.set((int) TileMath.lonToTileX ((float)(lon/1E6), zoom), (int) TileMath.latToTileY((float)(lat/1E6), zoom));
            int tx = testPoint.x, ty = testPoint.y;
            // Empty or inverted rectangles, such as dateline-crossing ones, are skipped.
            if(tileBounds.containsKey(zoom) && tileBounds.get(zoom).left < tileBounds.get(zoom).right  && tileBounds.get(zoom).top < tileBounds.get(zoom).bottom){
                if(tx >= tileBounds.get(zoom).left && tx <= tileBounds.get(zoom).right && ty >= tileBounds.get(zoom).top && ty <= tileBounds.get(zoom).bottom) {
                    return true;
                }
            }	
        }
        if(crossDateline) {
            // e.g. -179000000 becomes 181000000, to compare with a box whose maxLon runs past
            // 180°.
            if(lon < 0) lon += 360000000;
        }
        if(polygon != null) {
            // ray crossing algorithm
            int pathLength = polygon.size();  
            boolean inpoly = false;  
            float x = (float) (lon / 1E6);  
            float y = (float) (lat / 1E6);  
            int i, j = pathLength - 1;  
            // Each edge from vertex j to vertex i whose latitudes straddle y toggles the flag when
            // it meets the horizontal line left of x; an odd count means inside, and an empty
            // polygon returns false.
            for(i = 0; i < pathLength; i++) {  
                if ( ((polygon.get(i).destination.latitude < y && polygon.get(j).destination.latitude >= y) ||  (polygon.get(i).destination.latitude >= y && polygon.get(j).destination.latitude < y))
                   && (polygon.get(i).destination.longitude <= x || polygon.get(j).destination.longitude <= x)) {  
                    // The straddle test above guarantees the two latitudes differ, so the division
                    // never has a zero divisor.
                    if (polygon.get(i).destination.longitude + (y - polygon.get(i).destination.latitude) / (polygon.get(j).destination.latitude - polygon.get(i).destination.latitude) * (polygon.get(j).destination.longitude - polygon.get(i).destination.longitude) < x) {  
                        inpoly = !inpoly;  
                    }  
                }  
              j = i;  
            }  
            return inpoly;  
        }else {
            // Strict comparisons put points on the box edges outside.
            if(lat < maxLat && lat > minLat) {
                // With maxLon above 180° the box wraps, e.g. maxLon 190000000 and lon -175000000
                // gives 185000000, inside if it exceeds minLon.
                if(maxLon > 180000000 && lon < 0 ? (lon + 360000000 < maxLon && lon + 360000000 > minLon) : (lon < maxLon && lon > minLon)) return true;
            }
        }
        return false;
    }
    
}
