package app.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One layer of a theme's style menu: its key, whether the menu shows it, its names by language,
 * whether it starts checked, and the layers it switches (children).
 */
public class MapStyleEntry {
    public final String key;
    public final boolean visible;
    public final boolean defaultChecked;
    public final Map<String, String> labels = new HashMap<>();
    public final List<MapStyleEntry> children = new ArrayList<>();
    public String defaultLanguage;

    public MapStyleEntry(String key, boolean visible, boolean defaultChecked) {
        this.key = key;
        this.visible = visible;
        this.defaultChecked = defaultChecked;
    }

    /** The name in lang, else in the menu's default language, else the key. */
    public String getLabel(String lang) {
        String label = labels.get(lang);
        if (label == null) {
            label = labels.get(defaultLanguage);
        }
        return label != null ? label : key;
    }
}
