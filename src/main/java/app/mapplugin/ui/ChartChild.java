package app.mapplugin.ui;

/** One chart of a bundle, listed under the bundle's title. */
public class ChartChild {
    public String title;
}
