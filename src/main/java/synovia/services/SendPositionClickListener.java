/*
 * Dispatches the send-position menu: index 0 sends by SMS, 1 uploads the position over HTTP with
 * an optional comment, and 2 hands a text message to the system share chooser. Each branch builds
 * its message from the Location given at construction. Follow-up dialogs pass the same track,
 * context and location on to their own listeners. Indices above 2 do nothing.
 */
package synovia.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.HTTPPrefs;
import de.dortetia.synovia.sailtimer.R;

import app.track.PositionUploader;
import app.track.SmsTracker;
import app.track.WaypointLabel;

public class SendPositionClickListener implements DialogInterface.OnClickListener {
    public final SynoVia track;
    public final Context context;
    public final Location location;

    public SendPositionClickListener(SynoVia track, Context ctx, Location loc) {
        this.track = track;
        this.context = ctx;
        this.location = loc;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0: // per SMS versenden
                // When smsPluginInstalled is true, SMS commands are offered or a message is sent
                // directly. Otherwise the SMS help is shown.
                if (SynoVia.smsPluginInstalled) {
                    // With SMS commands loaded, a second list is shown instead of sending; with
                    // none, a position message is built and sent at once.
                    if (SmsTracker.entries.size() > 0) {
                        // Auswahl aus SMS-Kommandos anzeigen
                        ShareItemClickListener clickListener = new ShareItemClickListener(track, context, location, SmsTracker.entries);
                        AlertDialog.Builder builder = new AlertDialog.Builder(track);
                        builder.setTitle(R.string.menu_sendposition);
                        // The array has one slot more than the entries: slot 0 is the plain
                        // send-SMS item, so entry k appears at index k+1. For example, two entries
                        // give a three-item list, and ShareItemClickListener gets the same entries
                        // list, shifted by one against the clicked index.
                        CharSequence[] smslist = new CharSequence[SmsTracker.entries.size() + 1];
                        smslist[0] = track.getResources().getString(R.string.menu_sendsms);
                        int cnt = 1;
                        for (WaypointLabel entry : SmsTracker.entries) {
                            // Each line reads "Cmd: ", then the entry subtitle and its state in
                            // brackets.
                            smslist[cnt++] = "Cmd: " + entry.subtitle + " ["
                                    + entry.state + "]";
                        }
                        builder.setItems(smslist, clickListener);
                        builder.setNegativeButton(R.string.cancel,
                                new DismissListener(track));
                        builder.create().show();
                    } else {
                        String msg = SynoVia.buildNmeaMessage(context, location);
                        SynoVia.sendPosition(track, msg, false);
                    }
                } else {
                    // From KitKat on, a device without a default SMS app only gets a toast; older
                    // versions, or devices with such an app, see the SMS help with the prepared
                    // message.
                    if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) && (Telephony.Sms.getDefaultSmsPackage(track) ==
                                                                                                                              null)) {
                        Toast.makeText(track, R.string.sms_not_available, Toast.LENGTH_LONG).show();
                    } else {
                        SmsTracker.showSmsHelp(track, SynoVia.buildNmeaMessage(track, location));

                    }
                }
                break;
            case 1: // mit Kommentar versenden
                // A non-empty "httpkeytext" preference opens the comment dialog; otherwise the
                // position is uploaded at once with an empty comment.
                if (HTTPPrefs.getHttpPrefs(context).getString("httpkeytext", "").length() > 0) {
                    // Dialog mit Kommentarfeld anzeigen
                    LayoutInflater li = LayoutInflater.from(track);
                    final View commentLayout = li.inflate(R.layout.dialog_editbox, null);
                    AlertDialog alertDialog = new AlertDialog.Builder(track).create();
                    alertDialog.setTitle(R.string.http_sendtext_title);
                    alertDialog.setIcon(R.drawable.icon);
                    // Not cancelable, so the dialog closes only through OK (send) or Cancel
                    // (dismiss).
                    alertDialog.setCancelable(false);
                    EditText etComments = (EditText) commentLayout
                                                         .findViewById(R.id.etComments);
                    // The OK listener reads the EditText when clicked, so whatever has been typed
                    // by then is sent.
                    SendTextClickListener okListener = new SendTextClickListener(track, alertDialog, context, location, etComments);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", okListener
                    );
                    DismissDialogListener cancelListener = new DismissDialogListener(track, alertDialog);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", cancelListener
                    );
                    alertDialog.setView(commentLayout);
                    alertDialog.show();
                } else // Position ohne Kommentar versenden
                {
                    PositionUploader.sendPosition(context, location, "", null, false);
                }
                break;
            case 2: // mit Share versenden
                // Uses SmsTracker's text format; the share intent carries it as plain text with a
                // fixed subject and FLAG_ACTIVITY_NEW_TASK.
                String msg = SmsTracker.buildSmsMessage(location);
                // externe Share-Funktion starten
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My Position");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                track.startActivity(Intent.createChooser(sendIntent, "Send Position"));
                break;
        }

    }
}
