/*
 * Each connected socket gets its own thread, which reads the client byte by byte. Bytes are
 * gathered into commands ended by CR, LF or ';', and a streaming report is sent whenever a watch
 * flag is set and a second has passed. Reads time out so the loop keeps waking while the client is
 * silent. This lets it send reports and notice either stop flag. Fix data is copied into shared
 * fields of the server under the server's lock before each report. On exit the thread closes its
 * socket and removes itself from the server's client list.
 */
package app.gpsd;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import app.files.Logger2;

/**
 * Serves one client of GpsdServer. It greets with a gpsd VERSION object, then follows the client's
 * commands: ?WATCH={"enable":true,"json":true} streams gpsd JSON reports once a second,
 * ?WATCH={...,"nmea":true} or the old "r" streams NMEA instead, ?WATCH={"enable":false} stops the
 * stream, ?POLL; sends one report and the old "o" an "O=" status line. The reports come from the
 * server's GpsState.
 */
public class ClientHandler extends Thread {
    public final Socket socket;
    public final GpsdServer server;
    public volatile boolean stopRequested = false;
    public boolean watchJson;
    public boolean watchNmea;

    public ClientHandler(Socket socket, GpsdServer server) {
        this.socket = socket;
        this.server = server;
        setName("gpsd client");
    }

    @Override
    public void run() {
        try {
            // The 200 ms timeout bounds each blocking read, so the stop flags and the report
            // schedule are checked about five times a second even with no input.
            socket.setSoTimeout(200);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            send(out, "{\"class\":\"VERSION\",\"release\":\"3.17\",\"rev\":\"SynoVia\",\"proto_major\":3,\"proto_minor\":11}\r\n");
            StringBuilder command = new StringBuilder();
            // Starting at 0 sends the first report as soon as a watch is enabled.
            long nextReport = 0;
            while (!stopRequested && !server.m_bStop) {
                int c;
                try {
                    c = in.read();
                } catch (SocketTimeoutException e) {
                    // -2 means no byte yet, unlike -1 for end of stream, so the loop skips
                    // appending and goes on to the report check.
                    c = -2;
                }
                if (c == -1)
                    break;
                if (c == '\n' || c == '\r' || c == ';') {
                    if (command.length() > 0)
                        handleCommand(command.toString().trim(), out);
                    command.setLength(0);
                } else if (c >= 0) {
                    command.append((char) c);
                }
                long now = System.currentTimeMillis();
                if ((watchJson || watchNmea) && now >= nextReport) {
                    send(out, report());
                    // The next time counts from now, not from the last schedule, so a late wake-up
                    // shifts every later report.
                    nextReport = now + 1000;
                }
            }
        } catch (IOException e) {
            Logger2.logError("gpsd", "client: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (server._client) {
                // Without this the closed handler would stay in the server's client list.
                server._client.remove(this);
            }
        }
    }

    public void handleCommand(String command, OutputStream out) throws IOException {
        if (command.startsWith("?WATCH=")) {
            try {
                JSONObject watch = new JSONObject(command.substring(7));
                // enable defaults to true and nmea wins over json: {"nmea":true,"json":true}
                // streams NMEA only, {"enable":false} clears both. On bad JSON the old flags stay
                // and the reply reports them.
                boolean enable = watch.optBoolean("enable", true);
                watchNmea = enable && watch.optBoolean("nmea", false);
                watchJson = enable && !watchNmea && watch.optBoolean("json", true);
            } catch (JSONException e) {
                Logger2.logError("gpsd", "bad WATCH " + command);
            }
            send(out, "{\"class\":\"WATCH\",\"enable\":" + (watchJson || watchNmea) + ",\"json\":" + watchJson
                    + ",\"nmea\":" + watchNmea + "}\r\n");
        } else if (command.startsWith("?POLL")) {
            update();
            send(out, server.buildTpv() + "\r\n");
        } else if (command.equalsIgnoreCase("r")) {
            // Toggles NMEA and always drops JSON, so a second "r" stops streaming entirely.
            watchNmea = !watchNmea;
            watchJson = false;
        } else if (command.equalsIgnoreCase("o")) {
            update();
            send(out, "GPSD" + server.buildGpsdStatus() + "\r\n");
        }
    }

    /** Takes the current fix from the server's GpsState. */
    public void update() {
        // All four fields change under the server's lock, and report() reads under the same lock.
        // sequence grows by one on every report, ?POLL and "o".
        synchronized (server) {
            server.location = server.gpsData.fix;
            server.fixQuality = server.gpsData.fixState > 0 ? 1 : 0;
            server.timeOfDay = server.gpsData.fix.getTime() / 1000;
            server.sequence++;
        }
    }

    public String report() {
        update();
        synchronized (server) {
            if (watchNmea)
                return server.buildNmeaSentences();
            // Only JSON reports get CRLF here; NMEA text is sent as buildNmeaSentences returns it.
            return server.GpsReport() + "\r\n";
        }
    }

    public static void send(OutputStream out, String text) throws IOException {
        // US-ASCII encoding turns any non-ASCII character into '?'; the flush sends each line at
        // once.
        out.write(text.getBytes("US-ASCII"));
        out.flush();
    }
}
