package app.task;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the map engine's decoder of a map file: it opens the file at path when first needed
 * and reads labels from the label section that the caller locates (the file's directory of
 * sections is not read).
 */
public class Decoder {
    public final String path;
    public Labels labels;
    private final long labelsOffset;
    private final long labelsSize;

    public Decoder(String path, long labelsOffset, long labelsSize) {
        this.path = path;
        this.labelsOffset = labelsOffset;
        this.labelsSize = labelsSize;
    }

    public void ensureOpen() throws IOException {
        if (labels == null) {
            labels = new Labels(new Source(new RandomAccessFile(path, "r"), labelsOffset, labelsSize));
        }
    }

    /** Labels stored as 8-bit text, each ended by a zero byte. */
    public static class Labels {
        private final Source source;

        public Labels(Source source) {
            this.source = source;
        }

        /** The label at offset from the start of the label section. */
        public String read(int offset, BaseTask.Callback callback) throws IOException {
            final StringBuilder text = new StringBuilder();
            source.seek(source.baseOffset + offset, callback);
            for (long i = offset; i < source.size; ++i) {
                final int c = source.readByte(callback);
                if (c == 0) {
                    break;
                }
                text.append((char) c);
            }
            return text.toString();
        }
    }
}
