package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.junit.Test;

/** Tile's own rules (no job uses the tile tree): guessing a level's resolution and the segment offset table. */
public class TileTest {

    private static Resolutions resolutions(int... bitsPerLevel) {
        Resolutions resolutions = new Resolutions();
        resolutions.bitsPerLevel = bitsPerLevel;
        resolutions.minLevel = 0;
        resolutions.maxLevel = bitsPerLevel.length - 1;
        return resolutions;
    }

    @Test
    public void guessResolutionTakesABitPerChildOutsideAndThrowsAtZero() throws IOException {
        Resolutions resolutions = resolutions(24, 2);
        Tile parent = new Tile(0, 1, resolutions);
        parent.halfWidth = 1; // 1 << 22 at 2 bits
        parent.halfHeight = 1;
        Tile child = new Tile(1, 0, resolutions);
        child.halfWidth = 1 << 22; // touches the parent's edges: inside
        child.halfHeight = 1 << 22;
        parent.children.add(child);
        assertTrue(parent.guessResolution());

        child.halfWidth = (1 << 23) + 1; // outside at 2 bits and at 1 bit (1 << 23)
        assertFalse(parent.guessResolution());
        assertEquals(1, resolutions.bitsPerLevel[1]);
        try {
            parent.guessResolution();
            fail();
        } catch (IOException e) {
            assertEquals("Cannot guess resolution for level 1: 1:0, 0:24", e.getMessage());
        }
    }

    /** Decodes a tile of points (0x10) and indexed points (0x20) whose one offset is at 4 in a 20-byte source. */
    private static List<String> decodeWithOffset(int offset) throws IOException {
        File file = File.createTempFile("tile", ".rgn");
        file.deleteOnExit();
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.setLength(20);
            data.seek(4);
            data.write(offset);
            data.write(offset >> 8);
            final List<String> decoded = new ArrayList<>();
            Source source = new Source(data, 0, 20) {
                @Override
                public void decodeSegment(Tile tile, Segment segment, Visitor visitor, boolean indexed, int decodeLevel, BitSet changedSegMask, BaseTask.Callback callback) {
                    decoded.add(Integer.toHexString(segment.type) + ":" + segment.start + "-" + segment.end + (indexed ? " indexed" : ""));
                }
            };
            Tile tile = new Tile(0, 0, resolutions(24));
            tile.halfWidth = 100;
            tile.halfHeight = 100;
            tile.start = 4;
            tile.typeMask = 0x30;
            tile.decodeSegments(-10, 10, -10, 10, 0, 0xff, new BitSet(), source, null, null, null, new Session());
            assertEquals(20, tile.end);
            return decoded;
        }
    }

    @Test
    public void decodeSegmentsHandsOnlyValidOffsetsToTheSource() throws IOException {
        // The data starts at 6, after the table; the offset 10 from the tile's start ends the first segment.
        assertEquals(List.of("10:6-14", "20:14-20 indexed"), decodeWithOffset(10));
        assertEquals(List.of(), decodeWithOffset(17)); // past the tile's end
        assertEquals(List.of(), decodeWithOffset(2)); // not after the table
    }
}
