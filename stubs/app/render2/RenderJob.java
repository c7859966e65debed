package app.render2;

import android.graphics.Color;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.graphics.GraphicsProvider;
import app.render3.RenderSettings;
import app.resource.MapDataSource;
import app.resource.MapStyle;
import app.resource.MapStyleEntry;

/**
 * Stand-in for the vector map renderer's render theme, read on its own thread (run). Of the
 * theme XML it reads the map background and the style menu, which it hands to the theme's owner;
 * the drawing rules are not read, the stand-in renderer draws every map alike.
 */
public class RenderJob implements Runnable {
    public final GraphicsProvider graphicFactory;
    public final MapDataSource source;
    public final RenderSettings settings;
    public int background;
    public MapStyle styleMenu;
    public volatile boolean done;

    public RenderJob(GraphicsProvider graphicFactory, MapDataSource source, RenderSettings settings) {
        this.graphicFactory = graphicFactory;
        this.source = source;
        this.settings = settings;
        this.background = settings.backgroundColor;
    }

    @Override
    public void run() {
        try (InputStream in = source.openStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            MapStyleEntry layer = null;
            String defaultLanguage = null;
            List<Object[]> overlays = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "rendertheme":
                        String color = parser.getAttributeValue(null, "map-background");
                        if (color != null) {
                            background = Color.parseColor(color);
                        }
                        break;
                    case "stylemenu":
                        styleMenu = new MapStyle(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "defaultvalue"));
                        defaultLanguage = parser.getAttributeValue(null, "defaultlang");
                        break;
                    case "layer":
                        layer = new MapStyleEntry(parser.getAttributeValue(null, "id"),
                                "true".equals(parser.getAttributeValue(null, "visible")),
                                "true".equals(parser.getAttributeValue(null, "enabled")));
                        layer.defaultLanguage = defaultLanguage;
                        styleMenu.entries.put(layer.key, layer);
                        break;
                    case "name":
                        if (layer != null) {
                            layer.labels.put(parser.getAttributeValue(null, "lang"), parser.getAttributeValue(null, "value"));
                        }
                        break;
                    case "overlay":
                        if (layer != null) {
                            overlays.add(new Object[]{layer, parser.getAttributeValue(null, "id")});
                        }
                        break;
                    default:
                        break;
                }
            }
            // overlays may be defined after the layers that switch them
            for (Object[] pair : overlays) {
                MapStyleEntry overlay = styleMenu.findEntry((String) pair[1]);
                if (overlay != null) {
                    ((MapStyleEntry) pair[0]).children.add(overlay);
                }
            }
        } catch (Exception e) {
            // an unreadable theme leaves the background of the settings and no style menu
        }
        if (styleMenu != null && source.getKey() != null) {
            source.getKey().setStyleMenu(styleMenu);
        }
        synchronized (this) {
            done = true;
            notifyAll();
        }
    }

    /** Waits until the theme has been read, as the renderer does before it draws a tile. */
    public synchronized void await() throws InterruptedException {
        while (!done) {
            wait();
        }
    }
}
