/*
 * Writes a GEMF archive with two range records into a temporary folder, starts MapList and imports
 * the file through it. The test then checks that the imported area spans zoom 3 to 5, which are
 * the first values of the two range records.
 */
package app.gmef;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.track.MapList;
import app.track.RouteArea;

/** A GEMF tile archive, under the format's own extension .gemf, imported into the map list with the zoom range its header names. */
@RunWith(RobolectricTestRunner.class)
public class GmefMapSourceTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the archive
     * never outlives the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void importsGemfArchive() throws Exception {
        File file = new File(folder.getRoot(), "lake.gemf");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(4);
            out.writeInt(256);
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(3);
            // writeBytes keeps only the low byte of each char, so "OSM" takes exactly three bytes,
            // the count written just before it.
            out.writeBytes("OSM");
            out.writeInt(2);
            for (int[] range : new int[][]{{3, 4, 4, 2, 2}, {5, 16, 17, 10, 11}}) {
                for (int value : range) {
                    out.writeInt(value);
                }
                out.writeInt(0);
                out.writeLong(0);
            }
        }

        MapList.start();
        RouteArea map = MapList.importMap(file.getPath());
        assertEquals(3, map.minZoom);
        assertEquals(5, map.maxZoom);
    }
}
