package geo2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.geo2.TileMath;
import app.resource.StreamOpener;

/**
 * Either a polar vector, whose origin (the length, read as length too) and bearing (the angle,
 * read as angle too) are the same objects, or the contents of a zipped map theme: entries lists
 * its XML render themes, and open and readEntry hand out its files.
 */
public class Vector2 extends Position implements StreamOpener {

    public Measurement origin;
    public Measurement bearing;
    public final List<String> entries = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();

    public Vector2(Measurement length, Measurement angle) {
        this.length = this.origin = length;
        this.angle = this.bearing = angle;
    }

    /** length and angle in degrees. */
    public Vector2(double length, double angle) {
        this(new Speed(length), new Angle(angle));
    }

    /** Reads the whole zip; the stream is closed afterwards. */
    public Vector2(ZipInputStream zip) throws IOException {
        this(0.0, 0.0);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TileMath.copyStream(zip, out);
                files.put(entry.getName(), out.toByteArray());
                if (entry.getName().toLowerCase().endsWith(".xml")) {
                    entries.add(entry.getName());
                }
            }
        } finally {
            zip.close();
        }
    }

    /** The file at fileName relative to basePath inside the zip. */
    @Override
    public InputStream open(String basePath, String fileName) throws FileNotFoundException {
        String path = ((basePath == null ? "" : basePath) + fileName).replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        byte[] data = files.get(path);
        if (data == null) {
            throw new FileNotFoundException(path);
        }
        return new ByteArrayInputStream(data);
    }

    /** The theme file of the given path; the source names the theme that asks for it. */
    public InputStream readEntry(String path, String source) throws FileNotFoundException {
        return open("", path);
    }
}
