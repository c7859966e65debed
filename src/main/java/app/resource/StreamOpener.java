package app.resource;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens the files that a map theme names (symbols, patterns), relative to the theme.
 */
public interface StreamOpener {

    InputStream open(String basePath, String fileName) throws FileNotFoundException;
}
