package app.mapplugin.ui;

/**
 * A chart bundle that a map plugin app offers: its id, title, display order, the plugin's
 * package, the chart publisher and where the map opens. Bundles listed here come from plugins
 * installed from the store, so their type is 1 (the row opens the plugin's store page, link being
 * its package name); type 2 would hand the bundle back as a download. status 2 marks a bundle
 * whose plugin is installed.
 */
public class ChartBundle {
    public final String id;
    public final String title;
    public final int order;
    public int type = 1;
    public final String packageName;
    public final String link;
    public final String copy;
    public final double lat;
    public final double lon;
    public final int zoom;
    public int status;

    public ChartBundle(String id, String title, String order, String packageName, String copy, double lat, double lon, int zoom) {
        this.id = id;
        this.title = title;
        this.order = Integer.parseInt(order);
        this.packageName = packageName;
        this.link = packageName;
        this.copy = copy;
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
    }
}
