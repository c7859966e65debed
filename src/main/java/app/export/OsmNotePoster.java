/*
 * Sends one new note on its own thread as a POST whose query string carries latitude, longitude
 * and URL-encoded text. The response body is read and discarded. The shared NotesOverlay flags are
 * updated on every outcome: searching becomes false, and downloading becomes true when an
 * exception is thrown.
 */
package app.export;

import android.preference.PreferenceManager;
import de.dortetia.synovia.SynoVia;
import java.net.URLEncoder;
import app.files.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a new note at the given position to the OpenStreetMap notes API.
 */
public class OsmNotePoster extends Thread {

    public final double lat;
    public final double lon;
    public final String text;

    public OsmNotePoster(NotesOverlay noteListLoader, double lat, double lon, String text) {
        this.lat = lat;
        this.lon = lon;
        this.text = text;


    }

    @Override
    public void run() {

        HttpURLConnection connection = null;

        try {
            // Text is substituted last, so a note containing "xxxx" or "yyyy" is not altered by
            // the earlier replacements.
            // The notes server is the setting "osmapiserver".
            String urlstr=PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("osmapiserver", "https://api.openstreetmap.org") + "/api/0.6/notes?lat=xxxx&lon=yyyy&text=zzzz";
            // Coordinates are narrowed to float before formatting, which keeps roughly seven
            // significant digits.
            urlstr=urlstr.replace("xxxx",Float.toString((float)lat));
            urlstr=urlstr.replace("yyyy",Float.toString((float)lon));
            // URLEncoder applies form encoding, so a space becomes + and & becomes %26, keeping
            // the whole text inside one parameter.
            urlstr=urlstr.replace("zzzz", URLEncoder.encode(text, "UTF-8"));

            URL noteUrl = new URL(urlstr);

            connection = (HttpURLConnection)noteUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "SynoVia");

            connection.connect();

            // Only status 200 counts as success; any other code is logged with the request URL.
            if (connection.getResponseCode()== HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String response = reader.readLine();
                while (response != null) {

                    response = reader.readLine();
                }
            } else {

                Logger2.logError("OsmNotes", "Note Post: " + connection.getResponseCode() +
                        " error " + connection.getResponseMessage() + "\n" + noteUrl);

                // HttpURLConnection.getInputStream throws an IOException for status codes of 400
                // and above, so such responses continue in the IOException handler.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String response = reader.readLine();
                while (response != null) {
                    response = reader.readLine();
                }

            }

            // searching is cleared only after the response has been read to the end.
            NotesOverlay.searching = false;
        } catch (IOException ex) {

            // Any failure clears searching and sets downloading.
            Logger2.logError("SynoVia SE", "Note Post: error 2 " + ex.getMessage());
            NotesOverlay.searching = false;
            NotesOverlay.downloading = true;
        } catch (Exception ex) {
            Logger2.logError("SynoVia SE", "Note Post: error 3 " + ex.getMessage());
            NotesOverlay.searching = false;
            NotesOverlay.downloading = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }


    }
}
