package tile;

/**
 * Stand-in for the vector map renderer's error for a tile image that can't be decoded.
 */
public class TileDecodeException extends RuntimeException {

    public TileDecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
