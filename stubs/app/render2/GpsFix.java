package app.render2;

import app.geometry.BoundsRect;
import app.graphics.TileImage;

/**
 * Stand-in for the vector map renderer's shaded image (hill shading): the part sourceRect of image
 * drawn into targetRect with alpha; without an image, a neutral grey.
 */
public class GpsFix implements Primitive {
    public final TileImage image;
    public final BoundsRect sourceRect;
    public final BoundsRect targetRect;
    public final float alpha;

    public GpsFix(TileImage image, BoundsRect sourceRect, BoundsRect targetRect, float alpha) {
        this.image = image;
        this.sourceRect = sourceRect;
        this.targetRect = targetRect;
        this.alpha = alpha;
    }

    @Override
    public int type() {
        return 2;
    }
}
