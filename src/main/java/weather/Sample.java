package weather;

/** One observation or forecast of the weather service. */
public class Sample {
    public long time;
    public String stationName = "";
    /** Degrees the wind comes from. */
    public int windDirection;
    /** Metres per second. */
    public double windSpeed;
    /** Kelvin. */
    public double temperature;
    /** hPa at the station, and at sea level for comparison. */
    public float pressure, referencePressure;
    public String iconCode = "";
}
