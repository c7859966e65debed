package app.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * A map theme (render theme XML): its stream, the owner that asked for it, the prefix its
 * relative file names start from, and the opener of those files (null: next to the theme).
 */
public interface MapDataSource {

    ResourceMetadata getKey();

    InputStream openStream() throws IOException;

    String getCacheKey();

    StreamOpener getFetcher();
}
