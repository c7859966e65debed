package app.polar;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Polars for the laylines: a .pol file is read, interpolated, and gives the best angles. */
public class PolarTableTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsPolarAndFindsBestAngles() throws Exception {
        PolarTable polar = load("boat.pol", "TWA\t6\t10\n45\t4.0\t5.5\n90\t5,0\t7,0\n150\t4.0\t6.0\n");
        assertEquals(7.0, polar.speedAt(10, 90), 1e-9);
        // Between the 6 and 10 knot tables and between the listed angles.
        assertEquals(6.0, polar.speedAt(8, 90), 1e-9);
        assertEquals(6.5, polar.speedAt(10, 120), 1e-9);
        // Mirrored to the other tack.
        assertEquals(5.5, polar.speedAt(10, 315), 1e-9);
        polar.computeBestAngles();
        assertEquals(45, polar.getUpwindAngle(10), 0);
        assertEquals(180, polar.getDownwindAngle(10), 0);

        // A comma-separated polar keeps its commas as the delimiter.
        PolarTable commas = load("boat.csv", "TWA,6,10\n90,5,7\n");
        assertEquals(7.0, commas.speedAt(10, 90), 1e-9);

        PolarTable fallback = new PolarTable();
        fallback.generateDefaultTable();
        assertEquals(0.0, fallback.speedAt(12, 15), 1e-9);
        assertEquals(7.5, fallback.speedAt(12, 90), 1e-9);
        assertEquals(-1, new PolarTable().getUpwindAngle(10), 0);
    }

    private PolarTable load(String name, String text) throws Exception {
        File file = folder.newFile(name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        PolarTable polar = new PolarTable();
        polar.loadFile(file.getPath());
        return polar;
    }
}
