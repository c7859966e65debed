package app.geo;

/**
 * Tracks a value and its velocity. variance, gain and errorVariance hold the value variance, the
 * value-velocity covariance and the velocity variance.
 */
public class KalmanFilter {

    public double processNoise;

    public double estimate;
    public double velocity;
    public double variance;
    public double gain;
    public double errorVariance;

    /**
     * <p>
     * A Kalman filter for a single value, estimating the value together with
     * its rate of change (velocity).
     * </p>
     * 
     * @param p_q
     *            The process noise.
     */
    
    public KalmanFilter(double p_q) {
	processNoise = p_q;
	estimate = 0;
	velocity = 0;
	// The huge starting variance makes the first update take almost the whole measurement, since
	// k2 = dk/(dk+noise) is close to 1.
	variance = 1E10;
	gain = 0;
	errorVariance = p_q;
    }

    public void update(double p_measurement, double p_noise, double p_timeInc) {
	double x;
	double dk;

	/*
	 * MULTIPLICATION PHASE Predict the current state x, and the amount of uncertainty, dk, that will occur if this prediction is wrong.
	 */

	x = velocity * p_timeInc + estimate;
	estimate = x;
	double q2 = processNoise * p_timeInc * p_timeInc;
	double q3 = q2 * p_timeInc;
	dk = q3 * p_timeInc / 4 + (p_timeInc * p_timeInc * errorVariance + p_timeInc * 2 * gain) + variance;
	variance = dk;
	gain = q3 / 2 + p_timeInc * errorVariance + gain;
	errorVariance = q2 + errorVariance;

	/*
	 * COMBINATION PHASE Blend the current state x, with the current measurement p_measurement, relative to the relative uncertainties to
	 * arrive at a new estimate.
	 * 
	 * The uncertainty in the measurement p_measurement is given as p_noise
	 */
	double k1 = 1 / (dk + p_noise);
	// k2 and k3 are the gains applied to the residual y for the value and for the velocity.
	double k2 = dk * k1;
	double k3 = k1 * gain;
	double y = p_measurement - x;

	x = x + (k2 * y);
	estimate = x;
	velocity = y * k3 + velocity;
	errorVariance = errorVariance - k3 * gain;
	gain = gain - gain * k2;
	variance = dk - k2 * dk;

    }
}
