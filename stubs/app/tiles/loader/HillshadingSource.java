package app.tiles.loader;

/**
 * Stand-in for the vector map renderer's hill shading set-up: the loader of the shaded elevation
 * tiles, whose index of elevation files prepare builds.
 */
public class HillshadingSource {
    public final TileLoader loader;
    public TileStore store;

    public HillshadingSource(TileLoader loader) {
        this.loader = loader;
    }

    public void prepare() {
        store = loader.openStore();
    }
}
