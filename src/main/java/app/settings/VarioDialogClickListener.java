/*
 * Opens a vario audio dialog when the preference is clicked, with a use checkbox and two seek bars
 * for the lift and sink thresholds. Seek bar progress p maps to (p+1)/10 m/s, positive for lift
 * and negative for sink. The initial positions come from the stored values by the inverse mapping.
 * OK writes the checkbox and both thresholds back to the default shared preferences; dismissing
 * the dialog any other way stores nothing.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import synovia.services.PreferenceUtils;

public class VarioDialogClickListener implements Preference.OnPreferenceClickListener {

    public final GpsSettingsFragment fragment;

    public VarioDialogClickListener(GpsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LayoutInflater inflater = LayoutInflater.from(SynoVia.getAppContext());
        // Inflated without a parent because the dialog supplies the container through setView.
        View amendView = inflater.inflate(R.layout.dialog_vario, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        dialogBuilder.setTitle(fragment.getActivity().getResources().getText(R.string.gps_varioaudio));

        dialogBuilder.setView(amendView);
        dialogBuilder.create();

        final CheckBox box = amendView.findViewById(R.id.checkUse);
        box.setChecked(GPSPrefs.isVarioAudioUse(SynoVia.getAppContext()));

        // init seek bar for lift
        final TextView textLift = amendView.findViewById(R.id.textLift);
        final SeekBar seekBarLift = amendView.findViewById(R.id.seekBarLift);
        // The listener is registered before setProgress below, so the initial setProgress call can
        // already fill the label.
        seekBarLift.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 14 is shown as 15/10 = 1.5 m/s; progress 0 is the lowest value, 0.1
                // m/s.
                float value = 1.0f + progress * 1.0f;
                textLift.setText(value / 10 + " m/s");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // Inverse of the label mapping: a stored lift of 1.5 gives 15-1 = 14. The int cast
        // truncates, so a float such as 13.9999 lands on 13.
        float value = GPSPrefs.getVarioLift(SynoVia.getAppContext()) * 10.0f - 1.0f;
        seekBarLift.setProgress((int) value);

        // init seek bar for sink
        final TextView textSink = amendView.findViewById(R.id.textSink);
        final SeekBar seekBarSink = amendView.findViewById(R.id.seekBarSink);
        seekBarSink.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float value = 1.0f + progress * 1.0f;
                textSink.setText(-value / 10 + " m/s");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // Sink is stored negative, so it is negated first: -2.0 gives 20-1 = 19, and the label
        // shows -2.0 m/s.
        value = -GPSPrefs.getVarioSink(SynoVia.getAppContext()) * 10.0f - 1.0f;
        seekBarSink.setProgress((int) value);

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The checkbox goes through PreferenceUtils, while both thresholds are written
                // with their own editors to the default shared preferences.
                PreferenceUtils.saveBoolean(SynoVia.getAppContext(), "usevarioaudio", box.isChecked());
                float value = 1.0f + seekBarLift.getProgress() * 1.0f;
                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
                // Progress 14 is stored as 1.5, which the inverse mapping above turns back into
                // 14.
                editor.putFloat("variolift", value / 10);
                EditorCompat.applyEditor(editor);
                value = 1.0f + seekBarSink.getProgress() * 1.0f;
                SharedPreferences.Editor sinkEditor =
                        PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
                // Stored with a minus sign: progress 19 becomes -2.0, matching the label shown for
                // sink.
                sinkEditor.putFloat("variosink", -value / 10);
                EditorCompat.applyEditor(sinkEditor);
                // Closes the dialog only after all three values have been handed to the editors.
                dialog.cancel();
            }
        });

        dialogBuilder.show();

        return true;
    }

}
