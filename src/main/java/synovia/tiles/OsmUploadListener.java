/*
 * Dialog click handler that reads a user name and password from two text fields. When both are
 * non-empty and the file path ends in .gpx, it starts a GpxUploader on a new thread named
 * OSM-Upload to send that file as a track. Each non-empty credential is then written to the shared
 * preferences in the form returned by PositionUploader.shiftCharsForward, whether or not an upload
 * was started.
 */
package synovia.tiles;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import app.track.PositionUploader;

import java.io.IOException;

public class OsmUploadListener implements DialogInterface.OnClickListener {
    public final EditText userField;
    public final EditText passwordField;
    public final String filePath;
    public final SharedPreferences prefs;

    public OsmUploadListener(EditText userField, EditText passwordField, String filePath, SharedPreferences prefs) {
        this.userField = userField;
        this.passwordField = passwordField;
        this.filePath = filePath;
        this.prefs = prefs;
    }

    public void onClick(DialogInterface dialog, int which) {
        String username = userField.getText().toString();
        String password = passwordField.getText().toString();
        try {
            String gpxPath = filePath;
            // All three conditions must hold, otherwise nothing is uploaded and only the
            // preferences are written.
            if (username != null && username.length() != 0 &&
                    password != null && password.length() != 0 &&
                    gpxPath != null && gpxPath.endsWith(".gpx")) {
                GpxUploader thread = new GpxUploader(gpxPath, "track", true,
                        "SynoVia upload", username, password, gpxPath);
                new Thread(thread, "OSM-Upload").start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (username.length()>0) prefs.edit().putString("user_name", PositionUploader.shiftCharsForward(username)).apply();
        if (password.length()>0) prefs.edit().putString("user_pwd", PositionUploader.shiftCharsForward(password)).apply();
    }
}
