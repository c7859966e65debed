package app.s57;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

/** Job 63, the reader: a small S-57 cell written here as ISO 8211 records, read into its objects with the catalogue's classes and attributes. */
public class S57DecoderTest {

    private static final String[][] DESCRIPTIONS = {
            {"DSID", "RCNM!RCID!EXPP!INTU!DSNM!EDTN!UPDN!UADT!ISDT", "(b11,b14,2b11,3A,2A(8))"},
            {"DSPM", "RCNM!RCID!HDAT!VDAT!SDAT!CSCL!DUNI!HUNI!PUNI!COUN!COMF!SOMF", "(b11,b14,3b11,b14,4b11,2b14)"},
            {"VRID", "RCNM!RCID!RVER!RUIN", "(b11,b14,b12,b11)"},
            {"SG2D", "*YCOO!XCOO", "(2b24)"},
            {"SG3D", "*YCOO!XCOO!VE3D", "(3b24)"},
            {"FRID", "RCNM!RCID!PRIM!GRUP!OBJL!RVER!RUIN", "(b11,b14,2b11,2b12,b11)"},
            {"ATTF", "*ATTL!ATVL", "(b12,A)"},
            {"FSPT", "*NAME!ORNT!USAG!MASK", "(B(40),3b11)"},
    };

    /** The cell: a light with its attributes at an isolated node, and two soundings. */
    static byte[] cell() throws Exception {
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        ArrayList<String[]> ddr = new ArrayList<>();
        for (String[] d : DESCRIPTIONS) {
            ddr.add(new String[]{d[0], "1600;&   " + d[0] + "\u001f" + d[1] + "\u001f" + d[2] + "\u001e"});
        }
        cell.write(record(ddr));
        cell.write(record(fields("DSID", bin(10, 1, 1, 4, 1, 1, 4, 1) + "GB5X01SW.000\u001f3\u001f0\u001f" + "20240101" + "20230505" + "\u001e")));
        cell.write(record(fields("DSPM", bin(20, 1, 1, 4, 2, 1, 17, 1, 23, 1, 22000, 4, 1, 1, 1, 1, 1, 1, 1, 1, 10000000, 4, 10, 4) + "\u001e")));
        // isolated node 7 at 50.5 N, 1.25 W; sounding node 8 with two depths
        cell.write(record(fields("VRID", bin(110, 1, 7, 4, 1, 2, 1, 1) + "\u001e",
                "SG2D", bin(505000000, 4, -12500000, 4) + "\u001e")));
        cell.write(record(fields("VRID", bin(110, 1, 8, 4, 1, 2, 1, 1) + "\u001e",
                "SG3D", bin(500000000, 4, 10000000, 4, 123, 4, 501000000, 4, 11000000, 4, 57, 4) + "\u001e")));
        cell.write(record(fields("FRID", bin(100, 1, 20, 4, 1, 1, 1, 1, 75, 2, 1, 2, 1, 1) + "\u001e",
                "ATTF", bin(75, 2) + "1,3\u001f" + bin(107, 2) + "2\u001f" + bin(116, 2) + "Test light\u001f\u001e",
                "FSPT", bin(110, 1, 7, 4, 1, 1, 255, 1, 255, 1) + "\u001e")));
        cell.write(record(fields("FRID", bin(100, 1, 21, 4, 1, 1, 2, 1, 129, 2, 1, 2, 1, 1) + "\u001e",
                "FSPT", bin(110, 1, 8, 4, 1, 1, 255, 1, 255, 1) + "\u001e")));
        return cell.toByteArray();
    }

    @Test
    public void readsNodesSoundingsAndFeatureAttributes() throws Exception {
        TrackStore store = new TrackStore(true);
        new S57Decoder().decode(new ByteArrayInputStream(cell()), store, false);

        assertEquals("GB5X01SW.000", store.sourceName);
        assertEquals("0", store.tag);
        TrackStore.Track light = store.trackMap.get(20);
        assertEquals(KindRegistry.Kind.LIGHTS, light.kind);
        assertEquals(1, light.segments.index);
        assertEquals("1,3", AttributeFormatter.format(light.params.get(AttributeCodes.AttributeCode.COLOUR), AttributeCodes.AttributeCode.COLOUR));
        assertEquals("Fl", AttributeFormatter.formatValue(light.params.get(AttributeCodes.AttributeCode.LITCHR), AttributeCodes.AttributeCode.LITCHR));
        assertEquals("Test light", light.params.get(AttributeCodes.AttributeCode.OBJNAM).value);
        TrackStore.Sample node = store.sampleA.get(light.segments.points.get(0).time);
        assertEquals(50.5, node.x, 1e-9);
        assertEquals(-1.25, node.y, 1e-9);

        TrackStore.Track soundings = store.trackMap.get(21);
        assertEquals(KindRegistry.Kind.SOUNDG, soundings.kind);
        long key = soundings.segments.points.get(0).time;
        assertFalse(store.sampleA.containsKey(key));
        TrackStore.Range depths = store.blocksB.get(key);
        assertNotNull(depths);
        assertEquals(2, depths.values.size());
        assertEquals(12.3, store.sampleC.get(depths.values.get(0)).z, 1e-9);
        assertEquals(5.7, store.sampleC.get(depths.values.get(1)).z, 1e-9);
        assertEquals(50.1, store.sampleC.get(depths.values.get(1)).x, 1e-9);
        // the cell's extent, over its nodes and soundings
        assertEquals(50.5, store.globalBounds.maxY, 1e-9);
        assertEquals(-1.25, store.globalBounds.minX, 1e-9);
        assertEquals(1.1, store.globalBounds.maxX, 1e-9);
    }

    /** Little-endian binary subfields: value, width, value, width, ... */
    private static String bin(long... valueWidth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < valueWidth.length; i += 2) {
            for (int b = 0; b < valueWidth[i + 1]; b++) {
                sb.append((char) ((valueWidth[i] >> (8 * b)) & 0xff));
            }
        }
        return sb.toString();
    }

    private static ArrayList<String[]> fields(String... tagData) {
        ArrayList<String[]> list = new ArrayList<>();
        for (int i = 0; i < tagData.length; i += 2) {
            list.add(new String[]{tagData[i], tagData[i + 1]});
        }
        return list;
    }

    private static byte[] record(ArrayList<String[]> fields) {
        StringBuilder dir = new StringBuilder(), area = new StringBuilder();
        for (String[] f : fields) {
            dir.append(f[0]).append(String.format("%04d%05d", f[1].length(), area.length()));
            area.append(f[1]);
        }
        dir.append('\u001e');
        int base = 24 + dir.length();
        String leader = String.format("%05d3LE1 09%05d ! 4504", base + area.length(), base);
        return (leader + dir + area).getBytes(StandardCharsets.ISO_8859_1);
    }
}
