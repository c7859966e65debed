package weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dortetia.synovia.SynoVia_App;

/** Job 74: the weather at a point and its forecast come from the weather service (here on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class WeatherDataTest {
    HttpServer server;
    String query;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] body = ("{\"name\":\"Hamburg\",\"dt\":1700000000,\"main\":{\"temp\":283.15,\"pressure\":1009,"
                    + "\"sea_level\":1012,\"grnd_level\":1008},\"wind\":{\"speed\":7.5,\"deg\":250},"
                    + "\"weather\":[{\"icon\":\"10d\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/data/2.5/forecast", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(SynoVia_App.instance).edit()
                .putString("weatherserver", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .putString("weatherkey", "k1").commit();
        WeatherData.current = null;
        WeatherData.noStation = false;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void readsTheCurrentWeatherAndNoticesAMissingStation() throws Exception {
        WeatherData.requestWeather(53.5, 10.0);
        for (int i = 0; i < 100 && WeatherData.fetching; i++) Thread.sleep(50);

        assertEquals("lat=53.5&lon=10.0&appid=k1", query);
        Sample s = WeatherData.current;
        assertEquals("Hamburg", s.stationName);
        assertEquals(1700000000000L, WeatherData.getUpdateTime());
        assertEquals(7.5, WeatherData.getWindSpeed(), 1e-9);
        assertEquals(250, s.windDirection);
        assertEquals(283.15, s.temperature, 1e-9);
        assertEquals(1008f, s.pressure, 1e-6);
        assertEquals(1012f, s.referencePressure, 1e-6);
        assertEquals("10d", s.iconCode);

        // No forecast station there: the service answers 404 and no forecast is ready.
        ForecastFetcher forecast = new ForecastFetcher(53.5, 10.0);
        forecast.start();
        forecast.join(5000);
        assertTrue(WeatherData.noStation);
        assertFalse(WeatherData.ready);
    }
}
