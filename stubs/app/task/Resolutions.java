package app.task;

/** Stand-in for the map engine's resolutions: bits of coordinate resolution of each zoom level of a map, from minLevel to maxLevel. */
public class Resolutions {
    public int[] bitsPerLevel;
    public int minLevel;
    public int maxLevel;
}
