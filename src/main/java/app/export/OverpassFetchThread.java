/*
 * Asks an Overpass server for features within a tiny box around one point and posts the returned
 * text to a Handler as message what 100, so it is handled on that handler's thread. The mode
 * selects the tags in the query: 2 for leisure, amenity and shop, 3 for seamark and waterway.
 * Nothing is cached to disk. The class shares NotesOverlay's static searching and downloading
 * flags and checks the overlay's fragment before posting.
 */
package app.export;

import android.preference.PreferenceManager;
import de.dortetia.synovia.SynoVia;
import android.os.Handler;

import app.files.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OverpassFetchThread extends Thread {
    public final double lon;
    public final double lat;
    public final NotesOverlay notesOverlay;
    /**
     * Only the values 2 and 3 replace the xxxx placeholder in the query.
     */
    public final int mode;
    /**
     * Receives the result. When it is a NotesHandler, the text ends up in the fragment's
     * onNotesReceived.
     */
    public final Handler handler;

    public OverpassFetchThread(NotesOverlay pNotesOverlay, Handler pHandler, double pLon, double pLat, int pMode)
    {
        notesOverlay = pNotesOverlay;
        handler = pHandler;
        lon = pLon;
        lat = pLat;
        mode = pMode;
    }

    @Override
    public void run()
    {
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedReader reader;
        String xmlData = null;

        StringBuilder sb = new StringBuilder();

        try {

            // The Overpass server is the setting "overpassserver".
            String urlString = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("overpassserver", "https://overpass-api.de") + "/api/interpreter?data=[timeout:60]xxxx;&redirect=no;&template=ids.popup;&bbox=left,bottom,right,top";
            // The box is ±0.001 degrees, far smaller than the notes box. Lon 10.0 and lat 50.0
            // give roughly 9.999,49.999,10.001,50.001.
            urlString = urlString.replace("left", Float.toString((float) lon - 0.001f));
            urlString = urlString.replace("bottom", Float.toString((float) lat - 0.001f));
            urlString = urlString.replace("right", Float.toString((float) lon + 0.001f));
            urlString = urlString.replace("top", Float.toString((float) lat + 0.001f));

            // The query is inserted only after the coordinate words are replaced, so those
            // replacements never touch its text. Its quotes, apostrophes and less-than sign are
            // already percent-encoded because the string goes into the URL as is. For any other
            // mode, xxxx stays in the URL unchanged.
            if (mode == 2)
                urlString = urlString.replace("xxxx","[out:popup(%22Leisure:%22;[%27leisure%27];%22name%22;)(%22Amenity:%22;[%27amenity%27];%22name%22;)(%22Shop:%22;[%27shop%27];%22name%22;)];(node(bbox);way(bbox););(._;%3C;);out");
            if (mode == 3)
                urlString = urlString.replace("xxxx","[out:popup(%22Seamark:%22;[%27seamark:type%27];%22seamark:name%22;)(%22Waterway:%22;[%27waterway%27];%22name%22;)];(node(bbox);way(bbox););(._;%3C;);out");

            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "SynoVia");
            urlConnection.connect();

            // As in the notes fetch, only a 200 reply sets xmlData; other statuses are logged with
            // the URL and nothing is posted.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

                String line2;

                while ((line2 = reader.readLine()) != null) {
                    sb.append(line2).append("\n");
                }
                xmlData = sb.toString();
            } else {
                Logger2.logError("SynoVia SE", "Note HTTP: " + urlConnection.getResponseCode() + " error " + urlConnection.getResponseMessage() + "\n" + url);
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String line2;

                while ((line2 = reader.readLine()) != null) {
                    sb.append(line2).append("\n");
                }
            }

            if (xmlData != null) {
                // When the overlay has no fragment, the reply is dropped and no message is sent.
                if (notesOverlay.fragment != null) {
                    // The raw text travels as msg.obj, which NotesHandler casts back to String.
                    handler.sendMessage(handler.obtainMessage(100, xmlData));
                }
                File destinationFile =
                        NotesOverlay.notesDir;
            }

            NotesOverlay.searching = false;

        } catch (IOException e) {
            Logger2.logError("SynoVia SE", "Note HTTP: error 2 " + e.getMessage());
            File destinationFile =
                    NotesOverlay.notesDir;
            // Failures clear searching and set downloading true, the same shared flags the notes
            // fetch uses.
            NotesOverlay.searching = false;
            NotesOverlay.downloading = true;
        } catch (Exception e) {
            Logger2.logError("SynoVia SE", "Note HTTP: error 3 " + e.getMessage());
            File destinationFile =
                    NotesOverlay.notesDir;
            NotesOverlay.searching = false;
            NotesOverlay.downloading = true;
        }
        finally

        {

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            // Clearing the flag here as well means it ends false on every path out of the try,
            // even an Error the catches above do not take.
            NotesOverlay.searching = false;
        }

    }
}
