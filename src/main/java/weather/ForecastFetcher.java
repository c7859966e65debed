package weather;

import org.json.JSONObject;

/** Fetches the forecast at a point into WeatherData.forecasts. */
public class ForecastFetcher extends Thread {
    public final double lat, lon;

    public ForecastFetcher(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public void run() {
        try {
            WeatherData.forecasts = WeatherData.parseForecast(new JSONObject(new String(
                    WeatherData.fetch(WeatherData.url("/data/2.5/forecast", lat, lon)), "UTF-8")));
            WeatherData.ready = true;
        } catch (WeatherData.StationMissingException e) {
            WeatherData.noStationLat = lat;
            WeatherData.noStationLon = lon;
            WeatherData.noStation = true;
        } catch (Exception e) {
            // no forecast this time; the overlay asks again when it is opened again
        } finally {
            WeatherData.fetching = false;
        }
    }
}
