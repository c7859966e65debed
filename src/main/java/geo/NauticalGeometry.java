package geo;

import android.content.Context;
import android.content.pm.ResolveInfo;

import java.util.List;

import app.geo2.TileMath;

/** Unit circle of the dials: angle 0 points east and angles grow clockwise on screen. */
public class NauticalGeometry {

    public static double unitX(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    public static double unitY(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    public static List<ResolveInfo> findPlugins(Context context, String category) {
        return TileMath.findPlugins(context, category);
    }
}
