package app.resource;

import java.io.InputStream;

/**
 * A map theme read from a zip: the theme's stream, and the zip that holds the files it names.
 */
public class ZipMapSource implements MapDataSource {
    public final String path;
    public final InputStream stream;
    public final StreamOpener zip;
    public final ResourceMetadata key;

    public ZipMapSource(String path, InputStream stream, StreamOpener zip, ResourceMetadata key) {
        this.path = path;
        this.stream = stream;
        this.zip = zip;
        this.key = key;
    }

    @Override
    public ResourceMetadata getKey() {
        return key;
    }

    @Override
    public InputStream openStream() {
        return stream;
    }

    @Override
    public String getCacheKey() {
        // files named by the theme are taken relative to its folder inside the zip
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    @Override
    public StreamOpener getFetcher() {
        return zip;
    }
}
