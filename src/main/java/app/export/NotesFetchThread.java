/*
 * Loads map notes for the area around one point, either from a cached XML file or from the notes
 * API, and hands the XML to NotesOverlay. The caller gives a longitude and latitude and starts the
 * thread. run parses the cache when the file is under about an hour old; otherwise it downloads
 * the reply, saves it and parses it. Status passes through NotesOverlay's static notesDir,
 * searching and downloading fields, which OverpassFetchThread also writes.
 */
package app.export;

import android.preference.PreferenceManager;
import de.dortetia.synovia.SynoVia;
import app.files.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotesFetchThread extends Thread {
    /**
     * Centre longitude of the queried box in degrees; it and lat are set once in the constructor
     * and only read in run.
     */
    public final double lon;
    public final double lat;

    public NotesFetchThread(double pLon, double pLat)
    {
        lon = pLon;
        lat = pLat;

    }

    @Override
    public void run()
    {
        File destinationFile =
                new File(NotesOverlay.notesDir, "osm-notes.xml");

        // 3600024 ms is just over one hour. A younger cache file is parsed with loadNotes, and run
        // returns with no network call and without touching searching or downloading.
        if (destinationFile.exists() && ((System.currentTimeMillis() - destinationFile.lastModified()) < 3600024L)) {
            // not for the first hour
            InputStream in;
            try {
                in = new FileInputStream(
                        destinationFile);
                // The stream is closed only after loadNotes has consumed it.
                NotesOverlay.loadNotes(in);
                in.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return;
        }

        URL url = null;
        HttpURLConnection urlConnection = null;
        BufferedReader reader;
        String xmlData = null;

        StringBuilder sb = new StringBuilder();

        try {

            // Each placeholder word is replaced once, in this order, by a coordinate ±0.03 degrees
            // from the point. For example, lon 10.0 and lat 50.0 give bbox 9.97,49.97,10.03,50.03.
            // The notes server is the setting "osmapiserver".
            String urlString = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("osmapiserver", "https://api.openstreetmap.org") + "/api/0.6/notes?bbox=left,bottom,right,top";
            urlString = urlString.replace("left", Float.toString((float) lon - 0.03f));
            urlString = urlString.replace("bottom", Float.toString((float) lat - 0.03f));
            urlString = urlString.replace("right", Float.toString((float) lon + 0.03f));
            urlString = urlString.replace("top", Float.toString((float) lat + 0.03f));

            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "SynoVia");
            urlConnection.connect();

            // Only a 200 reply fills xmlData. Any other status leaves it null, so the block that
            // saves and parses below is skipped.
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



                FileOutputStream out;
                try {
                    // Each download overwrites the cache file, and the new modification time
                    // restarts the one-hour window checked above. A failed write is only printed,
                    // and parsing still goes ahead from the string in memory.
                    out = new FileOutputStream(destinationFile);
                    out.write(xmlData.getBytes());
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                NotesOverlay.loadNotesXml(xmlData);
                destinationFile =
                        NotesOverlay.notesDir;
            }

            // Reached after both a 200 and a non-200 reply; the catch blocks clear the flag
            // themselves when an exception ends the fetch.
            NotesOverlay.searching = false;

        } catch (IOException e) {
            // Connection, read and URL-building failures all land here (MalformedURLException is
            // an IOException). They leave searching false and set downloading true.
            Logger2.logError("SynoVia SE", "Note HTTP: error 2 " + e.getMessage());
            destinationFile =
                    NotesOverlay.notesDir;
            NotesOverlay.searching = false;
            NotesOverlay.downloading = true;
        } catch (Exception e) {
            // Runtime failures, for example from loadNotesXml, get the same flag handling under a
            // different log text.
            Logger2.logError("SynoVia SE", "Note HTTP: error 3 " + e.getMessage());
            destinationFile =
                    NotesOverlay.notesDir;
            NotesOverlay.searching = false;
            NotesOverlay.downloading = true;
        }
        finally

        {

            // Disconnect runs on every path that opened a connection, failures included.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }

    }
}
