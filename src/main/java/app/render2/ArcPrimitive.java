/*
 * Describes a circle around a tile draw position with a radius, defaulting to a full 360-degree
 * sweep from 0, and reports primitive type 1.
 */
package app.render2;

import geo.TileDrawState;

public class ArcPrimitive implements Primitive {
    public final TileDrawState centre;
    public final float radius;
    public int startAngle, sweepAngle;

    public ArcPrimitive(TileDrawState centre, float radius) {
        this.centre = centre;
        this.radius = radius;
        this.startAngle = 0;
        this.sweepAngle = 360;
    }

    @Override
    public int type() {
        return 1;
    }
}
