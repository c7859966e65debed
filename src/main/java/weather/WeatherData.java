package weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.dortetia.synovia.SynoVia_App;

/**
 * The weather at a point from an OpenWeatherMap compatible service: the current observation and
 * the forecast. The service's address is the setting "weatherserver", its key "weatherkey".
 */
public class WeatherData {
    public static final String DEFAULT_SERVER = "https://api.openweathermap.org";
    /** What the wind overlay shows: 0 at the map centre, 1 at the position, 2 at the first position, 3 and 4 the sensor. */
    public static int refreshCount = 3;
    public static volatile boolean fetching, ready, noStation;
    /** Where the service last answered that it has no station: noStation holds there alone. */
    public static volatile double noStationLat, noStationLon;
    public static volatile Sample current;
    public static volatile List<Sample> forecasts;
    public static final Map<String, Bitmap> iconCache = new HashMap<>();

    public static long getUpdateTime() {
        Sample s = current;
        return s == null ? 0 : s.time;
    }

    public static double getWindSpeed() {
        Sample s = current;
        return s == null ? 0 : s.windSpeed;
    }

    /** Whether the service answered that it has no station at this point. */
    public static boolean noStationAt(double lat, double lon) {
        return noStation && lat == noStationLat && lon == noStationLon;
    }

    public static String server(Context ctx) {
        String s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("weatherserver", DEFAULT_SERVER);
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static String url(String path, double lat, double lon) {
        Context ctx = SynoVia_App.instance;
        return server(ctx) + path + "?lat=" + lat + "&lon=" + lon + "&appid="
                + PreferenceManager.getDefaultSharedPreferences(ctx).getString("weatherkey", "");
    }

    /** Fetches the current weather at a point in the background. */
    public static void requestWeather(final double lat, final double lon) {
        fetching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    current = parseSample(new JSONObject(new String(fetch(url("/data/2.5/weather", lat, lon)), "UTF-8")));
                } catch (StationMissingException e) {
                    noStationLat = lat;
                    noStationLon = lon;
                    noStation = true;
                } catch (Exception e) {
                    // no data this time; the overlay asks again later
                } finally {
                    fetching = false;
                }
            }
        }).start();
    }

    /** One sample from the service's JSON: a current observation or a forecast list entry. */
    public static Sample parseSample(JSONObject json) {
        Sample s = new Sample();
        s.time = json.optLong("dt") * 1000L;
        s.stationName = json.optString("name", "");
        JSONObject main = json.optJSONObject("main");
        if (main != null) {
            s.temperature = main.optDouble("temp", 0);
            s.pressure = (float) main.optDouble("grnd_level", main.optDouble("pressure", 0));
            s.referencePressure = (float) main.optDouble("sea_level", main.optDouble("pressure", 0));
        }
        JSONObject wind = json.optJSONObject("wind");
        if (wind != null) {
            s.windSpeed = wind.optDouble("speed", 0);
            s.windDirection = wind.optInt("deg", 0);
        }
        JSONArray weather = json.optJSONArray("weather");
        if (weather != null && weather.length() > 0) s.iconCode = weather.optJSONObject(0).optString("icon", "");
        return s;
    }

    /** The samples of a forecast answer. */
    public static List<Sample> parseForecast(JSONObject json) {
        List<Sample> list = new ArrayList<>();
        JSONArray entries = json.optJSONArray("list");
        String city = json.optJSONObject("city") != null ? json.optJSONObject("city").optString("name", "") : "";
        for (int i = 0; entries != null && i < entries.length(); i++) {
            Sample s = parseSample(entries.optJSONObject(i));
            s.stationName = city;
            list.add(s);
        }
        return list;
    }

    /** The body of a GET; a 404 means the service has no station there. */
    public static byte[] fetch(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        try {
            if (c.getResponseCode() == 404) throw new StationMissingException();
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    public static class StationMissingException extends IOException {
    }
}
