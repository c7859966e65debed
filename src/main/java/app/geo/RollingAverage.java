package app.geo;

/** <pre>
 * Keeps track of the average for a number of values with a given maximum count.
 * However the newest values will overwrite the oldest ones.
</pre> */
public class RollingAverage {

    public double sum;                  // sum of the stored values
    /**
     * Next slot to write. After each add it is in 0..length-1, and full becomes true once every
     * slot has been written.
     */
    public int writeIndex;
    public final double[] samples;
    public boolean full;

    /** Keep track of the last values, e.g. the last 5:
     *  RollingAverage roller = new RollingAverage(5); */
    public RollingAverage(int capacity) {
        if(capacity<1) throw new IllegalArgumentException("The buffer size must be positive.");
        samples = new double[capacity];
        clear();
    }

    /**
    <pre>
     * Reset cached data - the next method call will return 0.
    </pre>
     */
    public void clear() {
        writeIndex = 0;
        sum = 0;
        full = false;
        // Zeroing matters because add subtracts the slot's old value before overwriting it.
        for(int i=0; i<samples.length; i++) { samples[i]=0; }
    }

    /** Return the moving average of all stored values.
    */
    public double getAverage() {
        // number of registered values
        int div = full? samples.length : writeIndex;
        // Until full, only writeIndex values count. With capacity 5, adding 2 and 4 gives 6 / 2 =
        // 3.
        return ( (div==0) ? 0 : sum / div);
    }

    /** Add numerical data, updating previous values as necessary.
     * @param value some new registration
     */
    public void add(double value) {
        //pointer are put back
        if (writeIndex >= samples.length) { writeIndex = 0; }
        //subtract the previous value
        sum -= samples[writeIndex];
        //add the new value
        sum += value;
        //and register it
        samples[writeIndex] = value;
        //move to the next position
        writeIndex++;
        //is the buffer full?
        if (writeIndex == samples.length) { full = true; writeIndex = 0; }
    }

    /** Display debug information on buffer pointer positions and data
     * @return a small textual representation of the present buffer state.
     */
    @Override
    public String toString() {
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("Full: "); strbuf.append(full); strbuf.append("\n");
        for (int i=0; i < samples.length; i++) {
            // The slot at writeIndex, marked << >>, is the next one to be overwritten.
            strbuf.append(i == writeIndex ? "<<" : "[");
            strbuf.append(samples[i]);
            strbuf.append(i == writeIndex ? ">> " : "] ");
        }
        return strbuf.toString();
    }

    public void addSample(double value) {
        add(value);
    }

    public double getEstimate() {
        return getAverage();
    }
}
