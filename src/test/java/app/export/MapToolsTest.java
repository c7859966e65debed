/*
 * Exercises the weather, OSM notes, Overpass and place search tools of the map's long-press menu
 * against a local HttpServer. serve() registers canned answers per path, and each tool's server
 * preference is pointed at host(). tool() opens the menu by a simulated long press, and
 * drawUntil() keeps drawing and idling while the app's background threads fetch. Every handler
 * records its request in asked, which the tests use both to wait on and to check the exact query
 * sent.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.track.MapManager;
import app.track.PointInfo;
import app.track.WaypointManager;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;
import weather.WeatherData;

/** The tools of the map's long-press menu, with their online hosts on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapToolsTest {
    /**
     * Created by serve() on a free port and stopped after each test.
     */
    HttpServer server;
    /** Each path asked for, with its query (and a POST's method). */
    final Map<String, String> asked = new ConcurrentHashMap<>();

    /** The hosts on this machine: each path answers the given body. */
    void serve(String[][] answers) throws Exception {
        // Port 0 lets the system pick a free port, which host() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String[] answer : answers) {
            server.createContext(answer[0], exchange -> {
                // Only the latest request per path is kept, so a later POST replaces an earlier
                // GET on the same path.
                asked.put(answer[0], exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery());
                byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
                // Any path ending in .png answers a 20 by 20 blue PNG instead of its given body.
                if (answer[0].endsWith(".png")) {
                    Bitmap icon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
                    icon.eraseColor(Color.BLUE);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.PNG, 100, png);
                    body = png.toByteArray();
                }
                // The length is the exact body size, so clients reading to the end get the whole
                // answer.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
    }

    @After
    public void stop() {
        // server stays null when a test fails before serve() runs.
        if (server != null) server.stop(0);
    }

    String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void touch(View v, long down, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        // Advancing the looper 60 ms after each event lets the view's handlers run before the next
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    /** A long press at the map's centre, and the tool chosen in its menu. */
    static void tool(int item) {
        MapView map = MapFragmentBase.mapView;
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // All events share one down time so the view sees a single gesture.
        touch(map, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding for a second of looper time, well past the long-press timeout, makes the menu
        // appear before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(map, down, MotionEvent.ACTION_UP, x, y);
        // The argument is the item's index in the long-press menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the screen until the condition holds, as the display does while threads fetch. */
    static void drawUntil(BooleanSupplier done) throws Exception {
        // At most 50 rounds of 100 ms looper time plus 100 ms real sleep, about 5 s real time; on
        // timeout it just returns, and the caller's assertions fail.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            LaunchApp.drawScreen(SynoVia.mapFragment.getActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the fetching threads time to run, which looper time alone does
            // not.
            Thread.sleep(100);
        }
    }

    @Test
    public void weatherForecastAtThePressedPoint() throws Exception {
        LaunchApp.launch();
        serve(new String[][] {{"/img/w/10d.png", ""}});
        // The forecast service: no station at sea (404), Hamburg's forecast elsewhere.
        byte[] forecast = ("{\"city\":{\"name\":\"Hamburg\"},\"list\":[{\"dt\":1700000000,\"main\":{\"temp\":283.15},"
                + "\"wind\":{\"speed\":7.5,\"deg\":250},\"weather\":[{\"icon\":\"10d\"}]}]}").getBytes(StandardCharsets.UTF_8);
        // Added after start; the handler answers 404 with no body when the query begins
        // "lat=0.0&", and the forecast JSON otherwise.
        server.createContext("/data/2.5/forecast", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            asked.put("/data/2.5/forecast", "GET " + query);
            boolean atSea = query.startsWith("lat=0.0&");
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(atSea ? 404 : 200, atSea ? -1 : forecast.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!atSea) out.write(forecast);
            }
        });
        // commit() writes at once, so the tool reads the local host on its first request.
        PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit().putString("weatherserver", host()).commit();

        // "Weather forecast" at sea: the service has no station there, and no forecast is shown.
        SynoVia.mapFragment.centerOn(0.0, 0.0);
        tool(8);
        // Waits both for the request and for the fetch to finish, so noStation is final when
        // checked.
        drawUntil(() -> asked.containsKey("/data/2.5/forecast") && !WeatherData.fetching);
        assertTrue(WeatherData.noStation);
        assertFalse(WeatherData.ready);
        ((WeatherOverlay) MapFragmentBase.mapContainer).panel.findViewById(R.id.closeweather).performClick();

        // At another point the forecast is asked again: the panel shows the icon of its first forecast.
        SynoVia.mapFragment.centerOn(53.5, 10.0);
        tool(8);
        WeatherOverlay panel = (WeatherOverlay) MapFragmentBase.mapContainer;
        // The cached bitmap appears only after WeatherIconFetcher has loaded the forecast's icon
        // "10d" from /img/w/10d.png, which serve() answers with the blue PNG.
        drawUntil(() -> panel.cachedBitmap != null);
        assertEquals("GET lat=53.5&lon=10.0&appid=", asked.get("/data/2.5/forecast"));
        assertEquals("Hamburg", WeatherData.forecasts.get(0).stationName);
        // Pixel (5,5) lies inside the 20 by 20 icon, so blue proves the served image is the one
        // shown.
        assertEquals(Color.BLUE, ((BitmapDrawable) panel.weatherImage.getDrawable()).getBitmap().getPixel(5, 5));
        panel.panel.findViewById(R.id.closeweather).performClick();
    }

    @Test
    public void osmNotesAndOverpassObjectsAroundThePressedPointAndANewNote() throws Exception {
        LaunchApp.launch();
        serve(new String[][] {
                {"/api/0.6/notes", "<osm version=\"0.6\"><note lon=\"10.01\" lat=\"53.51\"><id>42</id><status>open</status>"
                        + "<comments><comment><user>anna</user><text>Jetty closed</text></comment>"
                        + "<comment><text>still closed</text></comment></comments></note></osm>"},
                {"/api/interpreter", "<p>Amenity: Harbour office</p>"}});
        // Notes and Overpass both use this one local server, told apart by their paths.
        PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit()
                .putString("osmapiserver", host()).putString("overpassserver", host()).commit();
        SynoVia.mapFragment.centerOn(53.5, 10.0);

        // "OSM notes and objects": the notes of the area around the point become the map's markers.
        tool(7);
        NotesOverlay panel = (NotesOverlay) MapFragmentBase.mapContainer;
        LaunchApp.drawScreen(SynoVia.mapFragment.getActivity());
        panel.layout.findViewById(R.id.downloadnotes).performClick();
        // The single note in the answer becomes the only PointInfo listener.
        drawUntil(() -> MapManager.listeners != null && MapManager.listeners.size() == 1);
        // The bounding box is the pressed point plus and minus 0.03 degrees: 10.0 gives 9.97 to
        // 10.03, and 53.5 gives 53.47 to 53.53.
        assertEquals("GET bbox=9.97,53.47,10.03,53.53", asked.get("/api/0.6/notes"));
        PointInfo note = MapManager.listeners.get(0);
        assertEquals("Note 42 (open)", note.title);
        assertEquals(53.51, note.lat, 1e-9);
        assertEquals(10.01, note.lon, 1e-9);
        // The second comment has no user, so its line is its text alone.
        assertEquals("[anna: Jetty closed, still closed]", note.lines.toString());

        // The objects at the point from Overpass, shown as their popup.
        panel.layout.findViewById(R.id.downloadinfo).performClick();
        // Chooses the third entry of the dialog that the info button opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        drawUntil(() -> asked.containsKey("/api/interpreter") && !NotesOverlay.searching);
        shadowOf(Looper.getMainLooper()).idle();
        // The Overpass box is much tighter: 0.001 degrees around the point.
        assertTrue(asked.get("/api/interpreter").contains("bbox=9.999,53.499,10.001,53.501"));
        assertEquals("Amenity: Harbour office", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString().trim());

        // A new note at the point.
        panel.layout.findViewById(R.id.writenote).performClick();
        AlertDialog write = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) write.findViewById(R.id.etComments)).setText("Buoy missing");
        // The negative button is the one that sends the note here.
        write.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waits until the POST has replaced the earlier GET in asked.
        drawUntil(() -> asked.get("/api/0.6/notes").startsWith("POST"));
        // The space in the note text arrives encoded as a plus sign.
        assertEquals("POST lat=53.5&lon=10.0&text=Buoy+missing", asked.get("/api/0.6/notes"));
        panel.layout.findViewById(R.id.closeinfo).performClick();
    }

    @Test
    public void placeSearchOnlineGoesToThePlaceChosen() throws Exception {
        LaunchApp.launch();
        serve(new String[][] {{"/search", "[{\"lat\":\"54.3233\",\"lon\":\"10.1228\",\"display_name\":\"Kiel, Schleswig-Holstein\"},"
                + "{\"lat\":\"-33.5\",\"lon\":\"151.2\",\"display_name\":\"Kiel Street\"}]"}});
        PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit().putString("geocoderserver", host()).commit();

        // "Search", online at OSM.
        tool(6);
        SearchOverlay panel = (SearchOverlay) MapFragmentBase.mapContainer;
        ((Spinner) panel.searchView.findViewById(R.id.searchType)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        panel.searchEdit.setText("Kiel");
        // The search starts from the keyboard's search action rather than a button.
        panel.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Both places in the answer, including the far one, are listed; nothing is filtered.
        drawUntil(() -> panel.addresses.size() == 2);
        assertEquals("GET format=json&limit=6&q=Kiel", asked.get("/search"));

        // The first place chosen: a waypoint there, and the map goes to it.
        ListView list = panel.searchView.findViewById(R.id.adrlist);
        // Builds the first row through the adapter to click its text view directly.
        TextView first = panel.addressAdapter.getView(0, null, list).findViewById(R.id.textoben);
        assertEquals("Kiel, Schleswig-Holstein", first.getText().toString());
        first.performClick();
        // Choosing a place sets the current waypoint, named "Search", at its coordinates.
        assertEquals("Search", WaypointManager.currentWpt.name);
        assertEquals(54.3233, WaypointManager.currentWpt.latitude, 1e-6);
        // The asserted view mode is the one the map takes after going to the place.
        assertEquals(5, MapFragmentBase.viewMode);
        panel.searchView.findViewById(R.id.closesearch).performClick();
    }
}
