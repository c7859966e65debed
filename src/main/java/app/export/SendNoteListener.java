/*
 * Dialog button handler that closes the dialog and sends the typed comment for the given
 * coordinates through an OsmNotePoster thread.
 */
package app.export;

import android.content.DialogInterface;
import android.widget.EditText;

public class SendNoteListener implements DialogInterface.OnClickListener {
    public final NotesOverlay overlay;
    public final double lat;
    public final double lon;
    public final EditText editText;

    public SendNoteListener(NotesOverlay overlay, double lat, double lon, EditText editText) {
        this.overlay = overlay;
        this.lat = lat;
        this.lon = lon;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        final double lat = this.lat;
        final double lon = this.lon;
        // The text is read when the button is clicked, so it holds what the user typed, not the
        // box's state when the dialog was built.
        final String comment = this.editText.getText().toString();
        Thread t = new OsmNotePoster(this.overlay, lat, lon, comment);
        // Priority 1 equals Thread.MIN_PRIORITY, matching the other fetch threads.
        t.setPriority(1);
        t.start();
    }
}
