/*
 * Runs one export from the file dialog. onConfirm closes the dialog, builds the target path from
 * the chosen format and shows an indeterminate progress dialog. It then runs
 * RouteManager.exportRoute on a new thread, and that thread ends by posting to a Handler made on
 * the calling thread. The handler closes the progress dialog and, only when sendMail is set, hands
 * the finished file on to mail or a viewer.
 */
package app.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;

import java.io.File;

import app.files.StoragePaths;
import app.track.RouteManager;
import app.ui.FileDialogFactory;
import de.dortetia.synovia.sailtimer.R;
import synovia.tiles.FileViewer;

/**
 * The file dialog of the shown route's share button: writes the current route to the export
 * folder as GPX (format 0) or KML (1, 2), then shares it by mail (target 0) or opens it (target 1).
 */
public class ExportDialogHandler implements FileDialogFactory.FileDialogCallback {
    public final RouteOverlay owner;

    public ExportDialogHandler(RouteOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(String fileName, boolean withGroup, boolean withFav, final boolean sendMail, final int target, final int format) {
        final Activity activity = owner.mapFragment.getActivity();
        activity.removeDialog(R.layout.file_dialog);
        // Format 0 adds ".gpx", 1 ".kml", 2 ".kml.txt" and any other value no extension; fileName
        // "trip" with format 2 gives exportDir + "trip.kml.txt".
        final String path = StoragePaths.exportDir + fileName + (format == 0 ? ".gpx" : format == 1 ? ".kml" : format == 2 ? ".kml.txt" : "");
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(owner.getResources().getText(R.string.waiting_while_loading));
        progress.setIndeterminate(true);
        progress.show();
        // Created on the thread calling onConfirm, so handleMessage, with the dismiss and
        // startActivity, runs there and not on the export thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progress.dismiss();
                // Without sendMail only the progress closes; the file stays in the export folder.
                if (!sendMail) return;
                if (target == 0) {
                    Intent mail = new Intent(Intent.ACTION_SEND);
                    mail.setType("text/plain");
                    mail.putExtra(Intent.EXTRA_SUBJECT, "SynoVia");
                    // A content URI with a read grant, so the chosen mail app can read a file it
                    // could not open by path.
                    Uri uri = FileProvider.getUriForFile(activity, "de.dortetia.synovia.sailtimer", new File(path));
                    mail.putExtra(Intent.EXTRA_STREAM, uri);
                    mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(mail, owner.getResources().getText(R.string.send_mail)));
                } else if (target == 1) {
                    FileViewer.openFile(activity, path);
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                try {
                    // withGroup takes precedence over withFav: group gives 1, fav alone 2, neither
                    // 0, and both set gives 1.
                    RouteManager.exportRoute(format, withGroup ? 1 : withFav ? 2 : 0, path);
                } catch (Exception e) {
                    // the message below still closes the progress dialog
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void onCancel() {
        // Cancelling only removes the dialog; nothing is written.
        owner.mapFragment.getActivity().removeDialog(R.layout.file_dialog);
    }
}
