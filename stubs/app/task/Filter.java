package app.task;

/** Chooses which lines and areas of a segment are handed to the Visitor. */
public interface Filter {
    boolean accept(int type);
}
