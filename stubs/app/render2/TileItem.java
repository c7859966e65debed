package app.render2;

import app.graphics.ShapePaint;

/**
 * Stand-in for the vector map renderer's shape with its paint and offset (a rotation angle).
 */
public class TileItem {
    public final Primitive shape;
    public final ShapePaint paint;
    public final float offset;

    public TileItem(Primitive shape, ShapePaint paint, float offset) {
        this.shape = shape;
        this.paint = paint;
        this.offset = offset;
    }
}
