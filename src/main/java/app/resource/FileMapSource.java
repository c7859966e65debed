/*
 * Maps a theme file on disk to a MapDataSource that is its own StreamOpener, so the theme and
 * every file it names are read from the theme file's folder.
 */
package app.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A map theme in a file; the files it names are read relative to the theme's folder.
 */
public class FileMapSource implements MapDataSource, StreamOpener {
    public final File file;
    public final ResourceMetadata key;

    public FileMapSource(File file, ResourceMetadata key) throws FileNotFoundException {
        // A missing path or a directory is rejected here, so openStream can rely on a regular
        // file.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        this.file = file;
        this.key = key;
    }

    @Override
    public ResourceMetadata getKey() {
        return key;
    }

    @Override
    public InputStream openStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public String getCacheKey() {
        // The parent folder plus a separator, e.g. "/maps/sea/" for "/maps/sea/theme.xml", so
        // relative names can be appended directly.
        return file.getParent() + File.separator;
    }

    @Override
    public StreamOpener getFetcher() {
        return this;
    }

    @Override
    public InputStream open(String basePath, String fileName) throws FileNotFoundException {
        // A null or empty basePath opens files next to the theme; otherwise basePath is a
        // subfolder of it, e.g. "symbols" and "buoy.svg" give "<theme folder>/symbols/buoy.svg".
        File base = basePath == null || basePath.isEmpty() ? file.getParentFile() : new File(file.getParentFile(), basePath);
        return new FileInputStream(new File(base, fileName));
    }
}
