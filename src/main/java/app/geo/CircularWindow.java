package app.geo;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
<pre>
 *  Keeps track of circular angle statistics over a window of angles:
 *  circular mean, deviation range and total turn.
</pre>
 */


public class CircularWindow {


    /**
     * Angles are stored in radians, oldest first, with at most maxCount entries after each
     * addAngle.
     */
    public final CopyOnWriteArrayList<Double> angles = new CopyOnWriteArrayList<Double>();
    public int maxCount;                 //maximum buffer size
    public double meanAngle;             //current mean angle in radians
    public double totalTurn;             //total estimated turn
    public double cosSum;                //sum of cosines
    public double sinSum;                //sum of sines
    public double squaredDeviationSum;   //squared deviation sum
    public double lastAngle;             //the last recorded angle
    /**
     * Sentinel meaning no previous angle; reset sets it, so the first addAngle adds nothing to
     * totalTurn.
     */
    private static final double nullAngle = 361;



    /** Define an empty circular buffer for angle computation.
     * @param amount the buffer maximum size
     */
    public CircularWindow(int amount) {
        // amount must be at least 1.
        if(amount<1) throw new IllegalArgumentException("The buffer size must be positive.");
        maxCount = amount;
        reset();
    }

    /** Return the mean of all stored values.
     * @return  the circular mean in degrees [0-360].
     */
    public double getMeanDegrees() {
        // meanAngle comes from atan2 in (-π, π], so negative means are moved into [0, 360). For
        // example, -90 becomes 270.
        double meanDeg = Math.toDegrees(this.meanAngle);
        if (meanDeg < 0) { meanDeg += 360; }
        return meanDeg;
    }

    /** Return the circular mean of all values, relative to the first stored angle.
     * @return the relative circular mean in degrees [-180 - +180]
     */
    public double getCircularMean() {
        if(this.angles.size()==0) return 0;

        Iterator<Double> iterator = this.angles.iterator();
        double avgX = 0;
        double avgY = 0;
        double localAngle = 0;

        //get circular interval start:
        double intervalStart = this.angles.get(0);

        while(iterator.hasNext()) {
            //mean = atan2{sum(sin a), sum(cos a)}
            //calculate local angle, relative to interval
            localAngle = iterator.next() - intervalStart;
            avgX += Math.cos(localAngle);
            avgY += Math.sin(localAngle);
        }

        return Math.toDegrees(Math.atan2(avgY,avgX));
    }

    /**
     * Return an array with the following information about the present window:
     * - the mean angle, in degrees
     * - the smallest deviation from the mean - a negative number
     * - the largest deviation from the mean - a (probably) positive number
     * In case of no values stored, an array filled with 0 is returned.
     * @return  array with the mean angle and the smallest and largest deviation
     * present in the current window, or a 0-filled array if no data
     * is present.
     */
    public double[] getSummary() {
        if(this.angles.size() == 0) {
            return new double[] { 0, 0, 0 };
        }

        double localAngle = 0;
        // this mean angle is in range [0, 2*Pi)
        double mean = Math.toRadians(this.getMeanDegrees());
        double sin = 0;
        // Both start at 0, so minimum is never above 0 and maximum never below 0, even if all
        // deviations share a sign.
        double minimum = 0;   //minimum deviation from mean
        double maximum = 0;   //maximum deviation from mean
        synchronized(this.angles) {
            for(double angle : this.angles) {
                //deviation on the current angle range [-180,+180]
                localAngle = angle - mean;
                //collect all circular deviations from the mean
                sin = Math.sin(localAngle);
                // atan2 wraps the deviation into (-180, 180]. For angle 10° and mean 350°, the raw
                // value -340° becomes 20°.
                localAngle = Math.toDegrees(Math.atan2(sin, Math.cos(localAngle)));
                if(minimum > localAngle) { minimum = localAngle; }
                if(maximum < localAngle) { maximum = localAngle; }
            }
        }
        return new double[] { Math.toDegrees(mean), minimum, maximum };
    }

    //clears all stored angles and sums
    public void reset() {
        this.angles.clear();
        this.totalTurn = this.cosSum = this.sinSum = this.squaredDeviationSum = 0.0d;
        this.lastAngle = nullAngle;
    }

    //adds an angle to the sum
    public void addAngle(double value) {
        // Input is in degrees; storage and the sums use radians.
        double radValue = Math.toRadians(value);

        //add the radian angles and update the mean
        this.sinSum+=Math.sin(radValue);
        this.cosSum+=Math.cos(radValue);
        // The mean is updated before the deviation term, so the new term uses the mean that
        // already includes this value.
        this.meanAngle=Math.atan2(this.sinSum,this.cosSum);

        //update the squared deviation sum
        this.squaredDeviationSum = this.squaredDeviationSum + (radValue - this.meanAngle) * (radValue - this.meanAngle);

        //update the total turn
        if (lastAngle != nullAngle) {
            // lastAngle holds the previous angle negated, so this is the turn from it to value.
            totalTurn += GeoFormat.angleDifference(-lastAngle, value);
        }
        lastAngle = GeoFormat.angleDifference(value, 0.0);

        //add the angle in radians and remove the first entry
        this.angles.add(radValue);
        // Eviction happens after the add. The oldest value's deviation is removed using the
        // current mean, not the mean from when it was added.
        if (this.angles.size() > this.maxCount) {
            radValue = this.angles.get(0);
            this.angles.remove(0);
            this.sinSum-=Math.sin(radValue);
            this.cosSum-=Math.cos(radValue);
            this.squaredDeviationSum -= (radValue - this.meanAngle) * (radValue - this.meanAngle);
            this.totalTurn -= Math.toDegrees(radValue);
        }
    }


    /** Display angle information.
    @return Present buffer data in human readable format.
     */
    @Override
    public String toString() {
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("Size "); strbuf.append(this.angles.size());
        strbuf.append(" max "); strbuf.append(this.maxCount);
        strbuf.append(" [ ");

        Iterator<Double> iterator = this.angles.iterator();
        while(iterator.hasNext()) {
            strbuf.append((float)Math.toDegrees(iterator.next().doubleValue()));
            strbuf.append(" ");
        }

        strbuf.append(" ]");
        return strbuf.toString();
    }
}
