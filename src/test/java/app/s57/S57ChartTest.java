/*
 * Builds a minimal S-57 cell byte by byte as ISO 8211 records, imports it through the map list and
 * checks the bounds and the drawn tile, then checks area priorities and symbols straight from
 * attribute values. The cell() method assembles the descriptive record from DESCRIPTIONS, then one
 * data record per field group, through three helpers: bin() packs integers, fields() pairs tags
 * with data, record() adds leader and directory. The drawing check only passes if the light lands
 * in the centre of the tile and the soundings, which lie far east, leave no pixel in it.
 */
package app.s57;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.track.MapList;
import app.track.RouteArea;

/** An S-57 cell imported in the map list, chosen and drawn by the map view: its light where the cell puts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class S57ChartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each row is a tag, its subfield names joined by '!' and its format controls; cell() turns
     * every row into one field of the descriptive record, so each data field below must follow the
     * widths its row declares.
     */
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
    private static byte[] cell() throws Exception {
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        ArrayList<String[]> ddr = new ArrayList<>();
        for (String[] d : DESCRIPTIONS) {
            // Field data: the leading controls, then names and format separated by the unit
            // terminator 0x1f and closed by the field terminator 0x1e.
            ddr.add(new String[]{d[0], "1600;&   " + d[0] + "\u001f" + d[1] + "\u001f" + d[2] + "\u001e"});
        }
        // The descriptive record goes first, ahead of every data record whose fields it describes.
        cell.write(record(ddr));
        // The binary part follows (b11,b14,2b11): RCNM one byte, RCID four, EXPP and INTU one
        // each; then three 0x1f-ended text subfields and two fixed eight-character ones.
        cell.write(record(fields("DSID", bin(10, 1, 1, 4, 1, 1, 4, 1) + "GB5X01SW.000\u001f3\u001f0\u001f" + "20240101" + "20230505" + "\u001e")));
        cell.write(record(fields("DSPM", bin(20, 1, 1, 4, 2, 1, 17, 1, 23, 1, 22000, 4, 1, 1, 1, 1, 1, 1, 1, 1, 10000000, 4, 10, 4) + "\u001e")));
        // isolated node 7 at 50.5 N, 1.25 W; sounding node 8 with two depths
        cell.write(record(fields("VRID", bin(110, 1, 7, 4, 1, 2, 1, 1) + "\u001e",
                "SG2D", bin(505000000, 4, -12500000, 4) + "\u001e")));
        // Node 8 carries two SG3D triples, so its soundings lie at 50.0 N and 50.1 N, east of the
        // light; the third value of each triple is its depth.
        cell.write(record(fields("VRID", bin(110, 1, 8, 4, 1, 2, 1, 1) + "\u001e",
                "SG3D", bin(500000000, 4, 10000000, 4, 123, 4, 501000000, 4, 11000000, 4, 57, 4) + "\u001e")));
        // FSPT's NAME is B(40), five bytes: RCNM 110 in one and RCID 7 in four, the same pair as
        // the VRID of the isolated node, which ties this feature to that point.
        cell.write(record(fields("FRID", bin(100, 1, 20, 4, 1, 1, 1, 1, 75, 2, 1, 2, 1, 1) + "\u001e",
                "ATTF", bin(75, 2) + "1,3\u001f" + bin(107, 2) + "2\u001f" + bin(116, 2) + "Test light\u001f\u001e",
                "FSPT", bin(110, 1, 7, 4, 1, 1, 255, 1, 255, 1) + "\u001e")));
        // The second feature points the same way at node 8, so it takes the two soundings.
        cell.write(record(fields("FRID", bin(100, 1, 21, 4, 1, 1, 2, 1, 129, 2, 1, 2, 1, 1) + "\u001e",
                "FSPT", bin(110, 1, 8, 4, 1, 1, 255, 1, 255, 1) + "\u001e")));
        return cell.toByteArray();
    }

    @Test
    public void drawsImportedCell() throws Exception {
        File file = folder.newFile("GB5X01SW.000");
        Files.write(file.toPath(), cell());
        // The chart theme comes from the S-57 plugin app.
        PackageInfo theme = new PackageInfo();
        theme.packageName = "org.example.mapplugin.s57";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(theme);
        MapList.start();
        RouteArea map = MapList.importMap(file.getPath());
        // The cell's north, west and south, over its light and soundings.
        assertEquals("50500000 -1250000 50000000", map.maxLat + " " + map.minLon + " " + map.minLat);

        // The light at 50.5 N, 1.25 W in the middle of the view, its soundings far outside.
        Bitmap shown = MapList.show(map, 50500000, -1250000, 14, Color.DKGRAY);
        // Counts the opaque pixels, each of which must lie within 5 px of the centre 128,128; near
        // > 0 then proves the light was drawn at all, since an empty tile would pass the loop.
        int near = 0;
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 256; y++) {
                if (Color.alpha(shown.getPixel(x, y)) > 0) {
                    assertTrue(x + "," + y, Math.abs(x - 128) <= 5 && Math.abs(y - 128) <= 5);
                    near++;
                }
            }
        }
        assertTrue(near > 0);
    }

    @Test
    public void prioritisesAreasByTheirAttributes() {
        // a dam of category 3 takes its own row, a seabed any surface at water level 3; without them the kind's row
        TrackStore.Track dam = new TrackStore(false).new Track(), seabed = new TrackStore(false).new Track();
        dam.kind = KindRegistry.Kind.DAMCON;
        seabed.kind = KindRegistry.Kind.SBDARE;
        // Without CATDAM the dam takes its kind's row; with category 3 it moves to the symbol row.
        assertEquals(PriorityLookup.area2Priority, PriorityLookup.priorityOf(dam));
        dam.params.put(AttributeCodes.AttributeCode.CATDAM, AttributeFormatter.decode(AttributeCodes.AttributeCode.CATDAM, "3"));
        assertEquals(PriorityLookup.areaSymbolPriority, PriorityLookup.priorityOf(dam));
        // and the symbol of its category, as a refinery's
        assertEquals("CHINFO06", SymbolLookup.buildSymbol(dam));
        TrackStore.Track refinery = new TrackStore(false).new Track();
        refinery.kind = KindRegistry.Kind.PRDARE;
        refinery.params.put(AttributeCodes.AttributeCode.CATPRA, AttributeFormatter.decode(AttributeCodes.AttributeCode.CATPRA, "5"));
        assertEquals("FLASTK01", SymbolLookup.buildSymbol(refinery));
        seabed.params.put(AttributeCodes.AttributeCode.NATSUR, AttributeFormatter.decode(AttributeCodes.AttributeCode.NATSUR, "4"));
        // A surface value alone leaves the seabed at the unknown priority, and only WATLEV 3
        // raises it.
        assertEquals(PriorityLookup.unknownPriority, PriorityLookup.priorityOf(seabed));
        seabed.params.put(AttributeCodes.AttributeCode.WATLEV, AttributeFormatter.decode(AttributeCodes.AttributeCode.WATLEV, "3"));
        assertEquals(PriorityLookup.area2Priority, PriorityLookup.priorityOf(seabed));
    }

    /** Little-endian binary subfields: value, width, value, width, ... */
    private static String bin(long... valueWidth) {
        // Writes each value's lowest byte first, one char per byte: bin(300, 2) gives 0x2C then
        // 0x01. Negative values come out in two's complement, so -12500000 fills four bytes.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < valueWidth.length; i += 2) {
            for (int b = 0; b < valueWidth[i + 1]; b++) {
                sb.append((char) ((valueWidth[i] >> (8 * b)) & 0xff));
            }
        }
        return sb.toString();
    }

    /**
     * Reads the arguments in tag and data pairs; an odd count throws on the missing data.
     */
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
            // Directory entry: tag, four-digit field length, five-digit offset into the field
            // area. Lengths count chars, which equal bytes only because the record is encoded in
            // ISO 8859-1 below.
            dir.append(f[0]).append(String.format("%04d%05d", f[1].length(), area.length()));
            area.append(f[1]);
        }
        dir.append('\u001e');
        // Base address of the field area, after the 24-char leader and the directory with its
        // terminator. For one VRID field of 9 chars: directory 14 chars, base 38, record length
        // 47.
        int base = 24 + dir.length();
        String leader = String.format("%05d3LE1 09%05d ! 4504", base + area.length(), base);
        // ISO 8859-1 maps each char 0 to 255 to one byte, so the raw bytes from bin() pass through
        // unchanged.
        return (leader + dir + area).getBytes(StandardCharsets.ISO_8859_1);
    }
}
