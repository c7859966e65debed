package app.task;

import java.io.IOException;

/** Stand-in for the map engine's element: the text of a map element that its decoder reads at offset when the element is loaded. */
public abstract class Element2 {
    public Decoder decoder;
    public int offset;
    public String text;
    public boolean loaded;

    public Element2(Decoder decoder, int offset) {
        this.decoder = decoder;
        this.offset = offset;
    }

    public abstract void load() throws IOException;
}
