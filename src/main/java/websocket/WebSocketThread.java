/*
 * Runs the Traccar live connection. run() starts the WebSocketClient on this thread, and the
 * client then calls back into this object as its Listener. Each text message is parsed as JSON:
 * device entries fill deviceNames, and positions are saved as waypoints under those names. close()
 * hands the disconnect to the client's own handler thread.
 */
package websocket;

import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import app.files.Logger2;
import app.gps.SentenceParser;
import app.track.WaypointManager;
import traccar.TraccarConnection;

/**
 * The Traccar live socket: connects the client off the caller's thread and turns the devices and
 * positions that the server pushes ({"devices":[...]}, {"positions":[...]}) into buddy waypoints
 * named after each device, as GpsGate buddies are kept.
 */
public class WebSocketThread extends Thread implements TraccarConnection, WebSocketClient.Listener {
    public final Context context;
    public final WebSocketClient client;
    /**
     * Maps a Traccar device id to its display name; it is filled by device entries and read by
     * positions in the same or later messages.
     */
    public final HashMap<Long, String> deviceNames = new HashMap<>();
    /**
     * Written by the socket callbacks and read from other threads, hence volatile.
     */
    public volatile boolean connected;

    public WebSocketThread(Context context, WebSocketClient client) {
        setName("Traccar");
        this.context = context;
        this.client = client;
        // Replaces any listener the client was built with; it must be set before the socket's
        // first event, since the callbacks call listener directly.
        client.listener = this;
    }

    @Override
    public void run() {
        // connect() returns without effect when the client already holds a socket.
        client.connect();
    }

    @Override
    public void close() {
        // disconnect() blocks until the close ends and then quits the client's looper, so it is
        // posted to the client's handler instead of running on the caller's thread.
        client.handler.post(new DisconnectTask(client));
    }

    @Override
    public void onConnect() {
        connected = true;
    }

    @Override
    public void onTextMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONArray devices = json.optJSONArray("devices");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                // A device without "name" falls back to its "uniqueId"; a repeated id replaces the
                // stored name.
                deviceNames.put(device.getLong("id"), device.optString("name", device.optString("uniqueId")));
            }
            JSONArray positions = json.optJSONArray("positions");
            for (int i = 0; positions != null && i < positions.length(); i++) {
                JSONObject position = positions.getJSONObject(i);
                long deviceId = position.getLong("deviceId");
                // A position whose device has not been listed yet is named from its id, so
                // deviceId 7 becomes "Traccar 7".
                String name = deviceNames.containsKey(deviceId) ? deviceNames.get(deviceId) : "Traccar " + deviceId;
                // Speed is turned into metres per second below, so 10 knots gives 5.1444.
                Location loc = new Location("traccar");
                loc.setLatitude(position.getDouble("latitude"));
                loc.setLongitude(position.getDouble("longitude"));
                // Traccar sends knots
                loc.setSpeed((float) (position.optDouble("speed", 0) * 0.51444));
                loc.setBearing((float) position.optDouble("course", 0));
                loc.setTime(SentenceParser.parseIsoTime(position.optString("fixTime")));
                // Formats the fix as a sentence and hands it to WaypointManager under the device
                // name, once per position.
                WaypointManager.saveWaypoint(context, name, SentenceParser.formatSentence(loc, 0));
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing required key (id, deviceId, latitude, longitude) ends
            // the message here; entries handled before the failure stay saved, and the raw message
            // is logged.
            Logger2.logError("Traccar", message + " " + e.getMessage());
        }
    }

    @Override
    public void onBinaryMessage(byte[] data) {
    }

    @Override
    public void onDisconnect(int code, String reason) {
        connected = false;
    }

    @Override
    public void onError(Exception error) {
        Logger2.logError("Traccar", "Error " + error.getMessage());
    }
}
