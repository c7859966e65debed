/*
 * Fixed-length array of doubles, at least one slot and all starting at 0, with a text dump.
 */
package app.geo;

public class DoubleBuffer {

    public final double[]	values;

    public DoubleBuffer(int p_size) {
	// size must be >= 1
	if (p_size < 1) {
	    throw new IllegalArgumentException("The buffer size must be positive.");
	}
	values = new double[p_size];
	for (int i=0; i<values.length; i++) {
	    values[i] = 0;
	}
    }

    @Override
    public String toString() {
	StringBuffer strbuffer = new StringBuffer("Full: ");
	strbuffer.append(false).append('\n');

	for (int i = 0; i < values.length; ++i) {
	    // Example: size 2 gives "<<0.0>> [0.0] " after the header line.
	    strbuffer.append((i == 0) ? "<<" : "[").append(values[i]).append(i == 0 ? ">> " : "] ");
	}
	return strbuffer.toString();
    }


}
