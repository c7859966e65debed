/*
 * Represents a tree of rectangular tiles, each with a center and half extents whose scale depends
 * on a per-level bit count held in a Resolutions object shared by the tree. guessResolution and
 * validate walk the tree and check that every child lies within its parent's scaled bounds;
 * guessResolution also lowers a level's bit count when a child does not fit. decodeSegments
 * descends to the tiles of the requested level that overlap a clip rectangle. For each such tile
 * it splits the tile's byte range into typed segments using an offset table, then hands the
 * selected segments to the Source for decoding.
 */
package app.task;

import app.geom.Rects;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class Tile {
    /**
     * Center of the tile; the half extents below are raw values that must pass through
     * scaleForLevel before being added to it.
     */
    public int x;
    public int y;
    public int halfWidth;
    public int halfHeight;
    /**
     * Byte offsets relative to source.baseOffset; an end of 0 means the tile runs to source.size,
     * and a start of 0 makes decodeSegments treat the tile as having no data of its own.
     */
    public long start;
    public long end;
    /**
     * Each of the low eight bits marks one segment type present in the tile's data; every set bit
     * has one slot in decodeSegments.
     */
    public int typeMask;
    public int spare;
    public int index;
    public int level;
    public Resolutions resolutions;
    public List<Tile> children = new ArrayList<Tile>();
    /**
     * Scaled bounds are computed once per call; a failed child makes the method return false after
     * at most one decrement, so the whole check has to run again before the new bit count is
     * tested.
     */
    public boolean guessResolution() throws IOException {
        if (level > 0) {
            final int tileLeft = x - scaledHalfWidth();
            final int tileRight = x + scaledHalfWidth();
            final int tileTop = y - scaledHalfHeight();
            final int tileBottom = y + scaledHalfHeight();

            for (int i = 0; i < children.size(); ++i) {
                final Tile t = children.get(i);
                if (!t.guessResolution()) {
                    return false;
                }
                if (!t.isInside(tileTop, tileBottom, tileLeft, tileRight)) {
                    // Each decrement raises the shift in scaleForLevel by one, doubling this
                    // level's scaled extents and making children more likely to fit.
                    resolutions.bitsPerLevel[level] -= 1;
                    // Running out of bits means no value fits, so the error lists every level from
                    // maxLevel down to minLevel as "level:bits", for example "3:20, 2:18".
                    if (resolutions.bitsPerLevel[level] <= 0) {
                        final StringBuffer levels = new StringBuffer();
                        for (int m = resolutions.maxLevel; m >= resolutions.minLevel; --m) {
                            if (m < resolutions.maxLevel) {
                                levels.append(", ");
                            }
                            levels.append(m);
                            levels.append(':');
                            levels.append(resolutions.bitsPerLevel[m]);
                        }
                        throw new IOException("Cannot guess resolution for level " + level + ": " + levels.toString());
                    }
                    return false;
                }
            }
        }

        return true;
    }
    
    public final int scaleForLevel(int input, int shift) {
        // For example, with 20 bits at this level and shift 0, curShift is 4 and an input of 3
        // becomes 48; with 26 bits, curShift is -2 and an input of 8 becomes 2.
        final int curShift = 24 - resolutions.bitsPerLevel[level] - shift;
        if (curShift >= 0) {
            return input << curShift;
        } else {
            return input >> -curShift;
        }
    }
    
    public final int scaledHalfWidth() {
        return scaleForLevel(halfWidth, 0);
    }

    public int scaledX(int input, int shift) {
        return x + scaleForLevel(input, shift);
    }

    public int scaledY(int input, int shift) {
        return y + scaleForLevel(input, shift);
    }
    
    public int scaledHalfHeight() {
        return scaleForLevel(halfHeight, 0);
    }

    
    /**
     * Tiles above decodeLevel only forward the call; the bounds are closed ranges in the same
     * scaled coordinate space as x and y.
     */
    public void decodeSegments(int clipTop, int clipBottom, int clipLeft, int clipRight, int decodeLevel, int typeFlags, BitSet changedSegMask, Source source, Listener listener, Filter filter, Visitor visitor, Session session) throws IOException {
        if (level < decodeLevel) {
            return; // only decode the right level
        }

        final int tileTop = y - scaledHalfHeight();
        final int tileBottom = y + scaledHalfHeight();
        final int tileLeft = x - scaledHalfWidth();
        final int tileRight = x + scaledHalfWidth();

        if (!Rects.intersects(
                        tileTop,
                        tileBottom,
                        tileLeft,
                        tileRight,
                        clipTop,
                        clipBottom,
                        clipLeft,
                        clipRight)) {
            return; // this tile does not overlap with visible set
        } else if (start != 0L && level == decodeLevel) {
            // leaf tile, decode segments it overlaps
            final Source.Segment[] segs;
            final BaseTask.Callback callback = session.callback;

            final long fileOffset = source.baseOffset + start;
            // An end of 0 marks an open-ended tile, so it is fixed to the source size before the
            // last segment's end is derived from it.
            if (end == 0) {
                setEnd(source.size);
            }
            final long tileEnd = source.baseOffset + end;

            if (start == 0L) {
                // no segments
                segs = null;
            } else {
                int numSegs = 0;
                // Counts the set bits in the low eight bits of typeMask, giving the number of
                // segments stored in the tile.
                for (int i = 0, mask = 0x01; i < 8; ++i, mask <<= 1) {
                    if ((typeMask & mask) != 0) {
                        ++numSegs;
                    }
                }
                if (numSegs == 0) {
                    segs = null;
                } else {
                    // Fixed slots, so that callers can find a type by position: 0x10, 0x20, 0x40
                    // and 0x80 go to slots 0 to 3, and 0x01 to 0x08 go to slots 4 to 7. Slot order
                    // is also the order in which segments appear in the data.
                    final Source.Segment[] found = new Source.Segment[8];
                    if ((typeMask & 0x10) != 0) {
                        found[0] = new Source.Segment(0x10);
                    }
                    if ((typeMask & 0x20) != 0) {
                        found[1] = new Source.Segment(0x20);
                    }
                    if ((typeMask & 0x40) != 0) {
                        found[2] = new Source.Segment(0x40);
                    }
                    if ((typeMask & 0x80) != 0) {
                        found[3] = new Source.Segment(0x80);
                    }
                    if ((typeMask & 0x01) != 0) {
                        System.out.println("Unknown object type: 1");
                        found[4] = new Source.Segment(0x01);
                    }
                    if ((typeMask & 0x02) != 0) {
                        System.out.println("Unknown object type: 2");
                        found[5] = new Source.Segment(0x02);
                    }
                    if ((typeMask & 0x04) != 0) {
                        System.out.println("Unknown object type: 4");
                        found[6] = new Source.Segment(0x04);
                    }
                    if ((typeMask & 0x08) != 0) {
                        System.out.println("Unknown object type: 8");
                        found[7] = new Source.Segment(0x08);
                    }

                    source.seek(fileOffset, callback);
                    // the data starts after a table of 16-bit offsets, one for every segment but the first
                    long prev = fileOffset + (numSegs - 1) * 2;
                    int segIdx = 0;
                    boolean valid = true;
                    for (int i = 0; i < numSegs - 1; ++segIdx, ++i) {
                        // Skips the slots whose type bit is clear; because every set bit has a
                        // slot, this stops within the array.
                        while (found[segIdx] == null) {
                            ++segIdx;
                        }
                        final int low = source.readByte(callback);
                        final int high = source.readByte(callback);
                        // Offsets are little-endian and relative to fileOffset; a value of 0x0010
                        // with fileOffset 1000 ends the current segment at 1016, which is where
                        // the next one starts.
                        final long next = fileOffset + (low | (high << 8));
                        // An offset past the tile's end or not beyond the previous boundary
                        // discards the whole tile, so nothing from it is decoded.
                        if (next > tileEnd) {
                            System.out.println("WARNING: invalid segment end (too big)");
                            valid = false;
                            break;
                        } else if (next <= prev) {
                            System.out.println("WARNING: invalid segment end (too small)");
                            valid = false;
                            break;
                        }
                        if (prev > next) {
                            throw new IOException("A segment's end cannot be before it's start!");
                        }
                        found[segIdx].start = prev;
                        found[segIdx].end = next;
                        prev = next;
                    }
                    if (valid) {
                        // The last present type has no table entry; it takes everything from the
                        // last boundary to tileEnd.
                        while (found[segIdx] == null) {
                            ++segIdx;
                        }
                        if (prev > tileEnd) {
                            throw new IOException("A segment's end cannot be before it's start!");
                        }
                        found[segIdx].start = prev;
                        found[segIdx].end = tileEnd;
                        segs = found;
                    } else {
                        segs = null;
                    }
                }
            }
            if (segs != null) {
                // Only slots 0 to 3 are ever decoded. The 0x80 and 0x40 types go through the
                // filtered path with the session's filter, 0x10 and 0x20 go through the plain
                // path, and the boolean passed is true only for 0x40 and 0x20.
                if ((typeFlags & 0x80) != 0) {
                    if (segs[3] != null) {
                        source.decodeFilteredSegment(this, filter, segs[3], visitor, false, decodeLevel, changedSegMask, session);
                    }
                }
                if ((typeFlags & 0x40) != 0) {
                    if (segs[2] != null) {
                        source.decodeFilteredSegment(this, filter, segs[2], visitor, true, decodeLevel, changedSegMask, session);
                    }
                }
                if ((typeFlags & 0x10) != 0) {
                    if (segs[0] != null) {
                        source.decodeSegment(this, segs[0], visitor, false, decodeLevel, changedSegMask, session.callback);
                    }
                }
                if ((typeFlags & 0x20) != 0) {
                    if (segs[1] != null) {
                        source.decodeSegment(this, segs[1], visitor, true, decodeLevel, changedSegMask, session.callback);
                    }
                }
            }
        } else {
            // interior tile, recursively decode its children
            for (int i = 0; i < children.size(); ++i) {
                children.get(i).decodeSegments(clipTop, clipBottom, clipLeft, clipRight, decodeLevel, typeFlags, changedSegMask, source, listener, filter, visitor, session);
            }
        }
    }
    
    /**
     * Position, extents, offsets and children are filled in by the caller after construction,
     * which is needed before scaling or decoding can run.
     */
    public Tile(int index, int level, Resolutions resolutions) {
        this.index = index;
        this.level = level;
        this.resolutions = resolutions;
    }
    
    /**
     * Same containment walk as guessResolution, but it only reports and never changes the bit
     * counts.
     */
    public boolean validate() {
        if (level > 0) {
            final int tileLeft = x - scaledHalfWidth();
            final int tileRight = x + scaledHalfWidth();
            final int tileTop = y - scaledHalfHeight();
            final int tileBottom = y + scaledHalfHeight();

            for (int i = 0; i < children.size(); ++i) {
                final Tile t = children.get(i);
                if (!t.validate()) {
                    return false;
                }
                if (!t.isInside(tileTop, tileBottom, tileLeft, tileRight)) {
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * Edges are inclusive, so a child that touches its parent's boundary still counts as inside.
     */
    public boolean isInside(int minY, int maxY, int minX, int maxX) {
        final int tileTop = y - scaledHalfHeight();
        final int tileBottom = y + scaledHalfHeight();
        final int tileLeft = x - scaledHalfWidth();
        final int tileRight = x + scaledHalfWidth();
        return (tileTop >= minY) &&
                (tileBottom <= maxY) &&
                (tileLeft >= minX) &&
                (tileRight <= maxX);
    }
    
    public void setEnd(long end) throws IOException {
        // Zero is accepted regardless of start because it is the marker for an end that is still
        // unknown.
        if (end >= start || end == 0L) {
            this.end = end;
        } else {
            throw new IOException("A segment's end cannot be before it's start!");
        }
    }

}
