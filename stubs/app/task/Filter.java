package app.task;

/** Stand-in for the map engine's filter: it chooses which lines and areas of a segment are handed to the Visitor. */
public interface Filter {
    boolean accept(int type);
}
