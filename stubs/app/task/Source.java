package app.task;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.BitSet;

/**
 * Stand-in for the map engine's reader of a tile data section: size bytes of a map file from
 * baseOffset. It reads the objects of a segment as far as the tile tree needs them: a point's type,
 * label and position; a line's or area's type, label and first position, its further points
 * (the bit stream of deltas) are skipped, not decoded.
 */
public class Source {
    public final long baseOffset;
    public final long size;
    private final RandomAccessFile file;

    public Source(RandomAccessFile file, long baseOffset, long size) {
        this.file = file;
        this.baseOffset = baseOffset;
        this.size = size;
    }

    /** A segment of one object type (0x10, 0x20, 0x40, 0x80, ...) from start to end in the file. */
    public static class Segment {
        public final int type;
        public long start;
        public long end;

        public Segment(int type) {
            this.type = type;
        }
    }

    public void seek(long offset, BaseTask.Callback callback) throws IOException {
        file.seek(offset);
    }

    public int readByte(BaseTask.Callback callback) throws IOException {
        final int b = file.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private int readLittleEndian(int bytes, BaseTask.Callback callback) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; ++i) {
            value |= readByte(callback) << (8 * i);
        }
        return value;
    }

    /** Hands each point of the segment to the visitor: type, 3 bytes label, 2 bytes dx and dy, subtype. */
    public void decodeSegment(Tile tile, Segment segment, Visitor visitor, boolean indexed, int decodeLevel, BitSet changedSegMask, BaseTask.Callback callback) throws IOException {
        seek(segment.start, callback);
        while (file.getFilePointer() < segment.end) {
            int type = readByte(callback) << 8;
            final int label = readLittleEndian(3, callback);
            final int x = tile.scaledX((short) readLittleEndian(2, callback), 0);
            final int y = tile.scaledY((short) readLittleEndian(2, callback), 0);
            if ((label & 0x800000) != 0) {
                type |= readByte(callback);
            }
            visitor.visit(segment, type, label & 0x3fffff, x, y);
        }
    }

    /**
     * Hands each line (line true) or area of the segment that the filter accepts to the visitor:
     * type, 3 bytes label, 2 bytes dx and dy, the bit stream's length (2 bytes when the type's top
     * bit is set), its base byte and the bit stream.
     */
    public void decodeFilteredSegment(Tile tile, Filter filter, Segment segment, Visitor visitor, boolean line, int decodeLevel, BitSet changedSegMask, Session session) throws IOException {
        final BaseTask.Callback callback = session.callback;
        seek(segment.start, callback);
        while (file.getFilePointer() < segment.end) {
            final int type = readByte(callback);
            final int label = readLittleEndian(3, callback);
            final int x = tile.scaledX((short) readLittleEndian(2, callback), 0);
            final int y = tile.scaledY((short) readLittleEndian(2, callback), 0);
            final int length = readLittleEndian((type & 0x80) != 0 ? 2 : 1, callback);
            seek(file.getFilePointer() + 1 + length, callback);
            final int objectType = type & (line ? 0x3f : 0x7f);
            if (filter.accept(objectType)) {
                visitor.visit(segment, objectType, label & 0x3fffff, x, y);
            }
        }
    }
}
