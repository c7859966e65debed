package app.resource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The style menu of a map theme: its layers in theme order, the preference key that stores the
 * chosen layer, and the layer chosen by default.
 */
public class MapStyle {
    public final String prefKey;
    public final String defaultValue;
    public final Map<String, MapStyleEntry> entries = new LinkedHashMap<>();

    public MapStyle(String prefKey, String defaultValue) {
        this.prefKey = prefKey;
        this.defaultValue = defaultValue;
    }

    public MapStyleEntry findEntry(String key) {
        return entries.get(key);
    }
}
