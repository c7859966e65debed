/*
 * Carries out an export once the file dialog is confirmed. It appends an extension chosen by
 * format and resolves a destination, either a plain path or a document content Uri. It then writes
 * the current track on a background thread while an indeterminate progress dialog is shown. When
 * that thread finishes it posts to a Handler, which dismisses the dialog and, if asked, shares the
 * file through a chooser or opens it. The owning RouteOverlay2 supplies the activity and
 * resources, and both dialog callbacks first remove the file dialog.
 */
package app.export;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;

import synovia.tiles.FileViewer;
import app.files.StoragePaths;
import app.map.NullSafeStrings;
import app.settings.MapPrefsFragment;
import app.track.TrackManager2;
import app.ui.FileDialogFactory;
import app.ui.SettingsClickListener;

public class ExportListener implements FileDialogFactory.FileDialogCallback
 {

    @Override
    public void onConfirm(String newFileName, boolean editMetaData, boolean sendMetaDataEmail, boolean exportGPX, int target, int format) {
        owner.mapFragment.getActivity().removeDialog(R.layout.file_dialog);

        // Format indices 0 to 2 match the three entries left after the share button trims the
        // format list; any other value leaves the name without an extension.
        switch (format) {
            case 0: {
                newFileName += ".gpx";
                break;
            }
            case 1: {
                newFileName += ".kml";
                break;

            }
            case 2: {
                newFileName += ".kml.txt";
                break;

            }
        }
        String exportFileName="";
        // The saved folder Uri string is first tried as a writable file path. Otherwise it is
        // opened as a document tree, and the export target becomes a content Uri string instead of
        // a path.
        if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            Uri u=MapPrefsFragment.loadExportDir(SynoVia.getAppContext());
            File myVar = new File(u.toString());
            if (myVar.canWrite())
                exportFileName=myVar.getAbsolutePath()+"/"+newFileName;
            else {
                 DocumentFile export = DocumentFile.fromTreeUri(
                         owner.mapFragment.getActivity(), u);
                NullSafeStrings.toStringIfPresent(export.getUri());
                export.canRead();
                export.canWrite();
                // Without write access to the chosen tree the export stops here: the OK button
                // hands over to SettingsClickListener and nothing is written.
                if (!export.canWrite()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(owner.mapFragment.getActivity())
                            .setIcon(R.drawable.icon)
                            .setTitle(com.brinotor.android.nms.R.string.app_name)
                            .setMessage(owner.mapFragment.getString(R.string.no_export_directory))
                            .setPositiveButton(R.string.ok, new SettingsClickListener(this)).setNegativeButton(R.string.cancel, null).create();
                    alertDialog.show();
                    return;
                }

                     // An existing document with the same name is deleted first, so the newly
                     // created file takes its place.
                     DocumentFile df = export.findFile(newFileName);
                    if (df != null) {
                        NullSafeStrings.toStringIfPresent(df.getUri());
                        df.canRead();
                        df.canWrite();
                        df.delete();
                    }
                // An empty MIME type is passed, and the created document's Uri string becomes the
                // export target used by the thread and the handler.
                df = DocumentFile.fromTreeUri(
                        SynoVia.getAppContext(), u).createFile("", newFileName );
                NullSafeStrings.toStringIfPresent(df.getUri());
                df.canRead();
                df.canWrite();
                exportFileName=df.getUri().toString();

            }
        } else {
               // The name is appended with no separator, so exportDir is expected to end with one.
               exportFileName = StoragePaths.exportDir + newFileName;

        }

    // The dialog is cancelable, but cancelling only hides it; the export thread keeps running and
    // the handler still dismisses it afterwards.
    final ProgressDialog progress=new ProgressDialog(owner.mapFragment.getActivity());
        progress.setMessage(owner.getResources().getText(R.string.waiting_while_loading));
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        progress.show();

        final String finalNewFileName = exportFileName;
           // Created on the thread that runs onConfirm, so handleMessage, which touches dialogs
           // and starts activities, runs there rather than on the export thread.
           final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progress.dismiss();
                // This flag gates the follow-up action whatever the format: target 0 shares,
                // target 1 opens, and other values do nothing after the export.
                if (exportGPX) {
                    switch (target) {
                        case 0: {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SynoVia");
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Data comes here");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Context context = owner.mapFragment.getActivity();

                                File newFile = new File(finalNewFileName);
                                // A target that is already a content Uri is used as is, while a
                                // plain path is wrapped by FileProvider; the grant flags let the
                                // receiving app access it.
                                Uri contentUri = finalNewFileName.startsWith("content:") ? Uri.parse(finalNewFileName)
                                        : FileProvider.getUriForFile(context, "de.dortetia.synovia.sailtimer",
                                        newFile);
                                emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                emailIntent.setDataAndType(contentUri, "text/plain");
                                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            } else {
                                // Before Android N a raw file Uri built from the path is attached
                                // directly.
                                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + finalNewFileName));
                            }
                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            owner.mapFragment.getActivity().startActivity(Intent.createChooser(emailIntent, owner.getResources().getText(R.string.send_mail)));

                            break;
                        }
                        case 1: {
                            FileViewer.openFile(owner.mapFragment.getActivity(), finalNewFileName);
                            break;
                        }


                    }

                }
            }
           };
        new Thread() {
                @Override
                public void run() {
                    try {

                        // An exception from the export is caught, so the message below is still
                        // sent and the progress dialog dismissed even when nothing was written.
                        TrackManager2.exportTrack((int) TrackManager2.currentTrackIndex,format, finalNewFileName);

                    } catch (Exception e) {
                    }
                    handler.sendEmptyMessage(0);
                }
            }.start();

            }


     @Override
    public void onCancel() {
        // Cancelling only removes the dialog, and no file is created.
        owner.mapFragment.getActivity().removeDialog(R.layout.file_dialog);
    }

     /**
      * Supplies the activity for dialogs and intents and the resources for texts, both here and in
      * the handler.
      */
     public final RouteOverlay2 owner;
     public ExportListener(RouteOverlay2 routeOverlay2) {
        this.owner = routeOverlay2;
     }
 }
