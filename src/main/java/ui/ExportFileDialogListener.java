/*
 * Exports routes to a file when the file dialog is confirmed. The target path is built from the
 * export directory, the typed name and an extension chosen by format, and an indeterminate
 * progress dialog is shown meanwhile. RouteManager.exportRoute then runs on a background thread.
 * When that thread finishes, it posts an empty message to a Handler, which dismisses the progress
 * dialog and optionally shares the file through a chooser or opens it with FileViewer.
 */
package ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;

import de.dortetia.synovia.sailtimer.R;
import app.ui.FileDialogFactory;
import app.export.RouteOverlay2;
import app.track.RouteManager;
import app.files.StoragePaths;
import synovia.tiles.FileViewer;

import java.io.File;

public class ExportFileDialogListener implements FileDialogFactory.FileDialogCallback {

    /**
     * Supplies the activity and resources that each dialog, intent and viewer call needs.
     */
    public final RouteOverlay2 fragment;


    public ExportFileDialogListener(RouteOverlay2 fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onConfirm(String filename, boolean useRoutes, boolean useWaypoints, boolean sendAfter, final int action, final int format) {
        fragment.mapFragment.getActivity().removeDialog(R.layout.file_dialog);
        // No separator is inserted, so exportDir must end with one. The chain below maps the
        // format to an extension: for example, format 2 appends ".kml.txt", and any value outside
        // 0 to 4 gets no extension.
        final String filePath = StoragePaths.exportDir + filename;
        // Append the extension belonging to the chosen export format
        final String exportPath = format != 0 ? format != 1 ? format != 2 ? format != 3 ? format != 4 ? filePath : filePath + ".igc" : filePath + ".ovl" : filePath + ".kml.txt" : filePath + ".kml" : filePath + ".gpx";
        ProgressDialog progDialog = new ProgressDialog(fragment.mapFragment.getActivity());
        progDialog.setMessage(fragment.getResources().getText(R.string.waiting_while_loading));
        progDialog.setIndeterminate(true);
        // Cancelling this dialog only hides it; the export thread keeps running and the handler
        // still calls dismiss.
        progDialog.setCancelable(true);
        progDialog.show();

        // Runs on the UI thread once the export thread has finished
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                progDialog.dismiss();
                // Action 0 shares the file, action 1 opens it, and any other action leaves nothing
                // to do after dismissal.
                if (sendAfter) {
                    switch (action) {
                        case 0:
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SynoVia");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "Data comes here");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(fragment.mapFragment.getActivity(),
                                        "com.example.tracker.sailtimer",
                                        new File(exportPath));
                                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                emailIntent.setDataAndType(fileUri, "text/plain");
                                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //Permission to read from File
                                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); //Permission to write to File
                            } else {
                                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + exportPath));
                            }
                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            fragment.mapFragment.getActivity().startActivity(Intent.createChooser(emailIntent, fragment.getResources().getText(R.string.send_mail)));
                            break;
                        case 1:
                            FileViewer.openFile(fragment.mapFragment.getActivity(), exportPath);
                            break;
                    }


                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                try {
                    // Any exception is swallowed, so the message below is sent even when the
                    // export failed and no file exists.
                    RouteManager.exportRoute(format, 0, exportPath);
                } catch (Exception e) {
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void onCancel() {
        // Only closes the file dialog; nothing is exported.
        fragment.mapFragment.getActivity().removeDialog(R.layout.file_dialog);
    }
}
