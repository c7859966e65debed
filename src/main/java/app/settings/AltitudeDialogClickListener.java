/*
 * Shows a dialog for the starting altitude, in metres, used for pressure readings, and saves it as
 * the string preference "altpressurestart". The field starts with the stored value trimmed. A GPS
 * button can fill it from the active source's filtered altitude, and OK writes the entry back with
 * one padding space.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;
import app.ui.EditTextUtil;

public class AltitudeDialogClickListener implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment fragment;

    public AltitudeDialogClickListener(GpsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        View titleLayout = LayoutInflater.from(SynoVia.getAppContext()).inflate(R.layout.dialog_altitude_entry, null);
        AlertDialog.Builder alt_dial_builder = new AlertDialog.Builder(fragment.getActivity());
        alt_dial_builder.setTitle(fragment.getActivity().getResources().getText(R.string.gps_pressure_start) + " (m)");
        alt_dial_builder.setView(titleLayout);
        alt_dial_builder.create();
        EditText editText = titleLayout.findViewById(R.id.name1_edit);
        // Accepts unsigned decimal digits only: no minus sign, but a decimal point is allowed.
        editText.setKeyListener(DigitsKeyListener.getInstance(false, true));
        Button gpsButton = titleLayout.findViewById(R.id.buttonGPS);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filtered altitude is cut to a whole number, so 152.8 shows as "152".
                editText.setText(Integer.toString( (int) SynoVia.getActiveGpsSource().filteredAltitude));
            }
        });
        String keybuf = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("altpressurestart", "0");
        // Position of the first space in the stored value, read later by the OK handler; it is -1
        // when there is none.
        int spaceIndex = keybuf.indexOf(" ");
        editText.setText(keybuf.trim());
        alt_dial_builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String keybuf = EditTextUtil.getText(editText);
                        String resultbuf;
                        // A stored value beginning with a space is saved with the space after the
                        // number, and any other with a space before it. For example, " 120"
                        // followed by an entry of 150 gives "150 ", and saving again gives " 150".
                        if (spaceIndex == 0)
                            resultbuf = keybuf + " ";
                        else
                            resultbuf = " " + keybuf;
                        PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit().putString("altpressurestart", resultbuf).apply();
                    }
                });
        alt_dial_builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alt_dial_builder.show();
        return true;
    }
}
