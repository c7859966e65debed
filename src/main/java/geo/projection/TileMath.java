/*
 * Both helpers clamp their result to 0 through 2^z - 1, so positions past the poles or the date
 * line stay on the grid.
 */
package geo.projection;

// Номер тайла по широте/долготе для заданного зума
public abstract class TileMath
        extends Projection {

    public static long latToTileY(double latitude, byte z) {
        double sinLatitude = Math.sin(latitude * (Math.PI / 180));
        // (256L << z) / 256 is 2^z, so latitude 0 gives row 2^(z-1).
        return (long) Math.min(Math.max(
                (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * (256L << z) / 256, 0),
                Math.pow(2, z) - 1);
    }

    public static long lonToTileX(double longitude, byte z) {
        return (long) Math.min(Math.max((longitude + 180) / 360 * (256L << z) / 256, 0), Math.pow(2, z) - 1);
    }

}
