package app.vectormap;

import java.io.File;
import java.io.FileFilter;

import app.map5.MultiMapSource;

/**
 * Accepts the theme files (.xml) in the folder of a multimap.
 */
public class MultiMapFileFilter implements FileFilter {
    public final MultiMapSource source;

    public MultiMapFileFilter(MultiMapSource source) {
        this.source = source;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(".xml");
    }
}
