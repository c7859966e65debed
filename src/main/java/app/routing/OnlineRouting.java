package app.routing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.track.TrackDatabase;

/**
 * Routing by an online server: the OSRM server (routing site 3, OnlineRoutingThread) and the
 * BRouter web server (site 2, RoutingThread). Their addresses are the settings "osrm_server" and
 * "brouter_server". running is set by the caller before a thread starts and cleared when it ends;
 * active while a request is on the way.
 */
public class OnlineRouting {
    public static final String OSRM_SERVER = "https://router.project-osrm.org";
    public static final String BROUTER_SERVER = "https://brouter.de";
    public static boolean active;
    public static boolean running;
    public static TrackDatabase database;

    /** The body of a GET request; an HTTP status other than 200 throws. */
    public static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + address);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
