package app.androidgraphics;

import android.graphics.Path;

import app.graphics.NauticalGeometry;

/**
 * Stand-in for the vector map renderer's Android path.
 */
public class AndroidPathGeometry implements NauticalGeometry {
    public final Path path = new Path();
}
