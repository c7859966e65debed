package app.data;

/**
 * Stand-in for the vector map renderer's border sides of a raster: 1 west, 2 north, 3 east,
 * 4 south; west and east run vertically.
 */
public final class BorderSide {
    public static final int WEST = 1;
    public static final int NORTH = 2;
    public static final int EAST = 3;
    public static final int SOUTH = 4;

    public static boolean isVertical(int side) {
        return side == WEST || side == EAST;
    }
}
