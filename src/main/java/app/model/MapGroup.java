/*
 * A mutable record grouping map items keyed by integer id, an ordered list of track points, and a
 * title, description, rating, scale and timestamp.
 */
package app.model;

import app.track.TrackPoint;

import java.util.ArrayList;
import java.util.HashMap;

public class MapGroup {
    public int count;
    public String description;

    public HashMap<Integer, MapItem> itemsById = new HashMap<>();

    public ArrayList<TrackPoint> items = new ArrayList<>();
    public double rating;
    public double scale;
    public long timestamp;
    public String title;
}
