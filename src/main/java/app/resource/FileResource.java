/*
 * Wraps a slash-separated path as a map data source. The constructor splits the path once into a
 * directory prefix, basePath, and openStream later passes that prefix and the remaining file name
 * to the injected StreamOpener. The metadata given at construction is returned as the key, and the
 * prefix serves as cache key. Equality and hashing use path and basePath only, so two resources
 * with different loaders or metadata still compare equal.
 */
package app.resource;

import app.geo2.TileMath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileResource implements MapDataSource {

    public final String path;
    public final String basePath;
    public StreamOpener loader;
    public ResourceMetadata metadata;

    public FileResource(String path, StreamOpener loader, ResourceMetadata metadata) {
        this.path     = path;
        this.loader   = loader;
        this.metadata = metadata;
        int lastSlash = path.lastIndexOf("/");
        // With no slash, lastIndexOf gives -1 and basePath is empty; for "tiles/a/b.png" it is
        // "tiles/a/".
        basePath = path.substring(0, lastSlash + 1);
    }

    @Override
    public ResourceMetadata getKey()
    {
        return metadata;
    }

    @Override
    public InputStream openStream() throws FileNotFoundException {
        int lastSlash = path.lastIndexOf("/");
        return loader.open(basePath, path.substring(lastSlash + 1) /* fileName part of path */);
    }

    @Override
    public String getCacheKey() {
        return basePath;
    }

    @Override
    public StreamOpener getFetcher() {
        return loader;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof FileResource))
            return false;

        FileResource other = (FileResource) o;
        if (!TileMath.equal(path, other.path))
            return false;

        if (!TileMath.equal(basePath, other.basePath))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the hashes of path and basePath with the usual 31 multiplier.
        int result = 1;
        result = 31 * result + (path == null ? 0 : path.hashCode());
                result = 31 * result + (basePath == null ? 0 : basePath.hashCode());
        return result;
    }

}
