/*
 * Runs on the Looper it was created with. Each message clears the shared searching flag and passes
 * msg.obj, cast to String, to the overlay fragment's onNotesReceived.
 */
package app.export;

import android.os.Handler;
import android.os.Message;

public class NotesHandler extends Handler {
    public final NotesOverlay notesOverlay;

    public NotesHandler(NotesOverlay notesOverlay)
    {
        this.notesOverlay = notesOverlay;
    }

    @Override
    public void handleMessage(Message msg)
    {
        NotesOverlay.searching = false;
        notesOverlay.fragment.onNotesReceived(null, (String) msg.obj);
    }
}
