package app.render2;

import geo.TileDrawState;

/**
 * Stand-in for the vector map renderer's geometry helper.
 */
public final class CoordinateUtils {

    /** The points turned by angle degrees around the first point. */
    public static TileDrawState[] transform(TileDrawState[] points, float angle) {
        TileDrawState[] turned = new TileDrawState[points.length];
        double rad = Math.toRadians(angle), cos = Math.cos(rad), sin = Math.sin(rad);
        for (int i = 0; i < points.length; i++) {
            double dx = points[i].x - points[0].x, dy = points[i].y - points[0].y;
            turned[i] = new TileDrawState(points[0].x + dx * cos - dy * sin, points[0].y + dx * sin + dy * cos);
        }
        return turned;
    }
}
