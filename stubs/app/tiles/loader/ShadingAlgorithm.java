package app.tiles.loader;

import java.nio.ByteBuffer;

/**
 * Stand-in for the vector map renderer's shading algorithm: it turns the elevation samples of one
 * elevation file into a grey raster.
 */
public abstract class ShadingAlgorithm implements TaskScheduler {

    public abstract byte[] render(ByteBuffer inputData, int size, int stride, int border, TileStore.TileEntry entry);
}
