package app.task;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the map engine's task over a map file: it keeps its request (proto, path, mode, get)
 * and its decoder; running it opens the decoder.
 */
public abstract class BaseTask {
    public final String proto;
    public final String path;
    public final int mode;
    public final int get;
    public final Decoder decoder;

    public BaseTask(String proto, String path, int mode, int get, Decoder decoder) {
        this.proto = proto;
        this.path = path;
        this.mode = mode;
        this.get = get;
        this.decoder = decoder;
    }

    public abstract void execute();

    public void runWith(Callback callback) {
        try {
            decoder.ensureOpen();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Goes with every read that a task makes. */
    public static class Callback {
    }
}
