package app.resource;

/**
 * The owner of a map theme source: the loader that asked for the theme, which receives the
 * theme's style menu once the theme is read.
 */
public interface ResourceMetadata {

    void setStyleMenu(MapStyle styleMenu);
}
