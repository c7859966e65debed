/*
 * Constructor allocates, for size cells, a validity flag array, two-component vectors and a value
 * array.
 */
package app.track;

public class GridBuffers {

    public GridBuffers(int size, double minValue, double maxValue) {
        // buffers are allocated but not kept
        boolean[]               valid      = new boolean  [size];
        double[][]              vector     = new double[size][2];
        double[]                value      = new double   [size];
    }
}
