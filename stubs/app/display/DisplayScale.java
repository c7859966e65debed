package app.display;

/**
 * Stand-in for the vector map renderer's symbol scale: the size factor of map icons.
 */
public final class DisplayScale {
    public static float factor = 1.0F;
}
