/*
 * Shows a panel with a seek bar and an icon spinner for setting two transparency percentages kept
 * in default shared preferences. The spinner picks which value the seek bar edits: position 0 uses
 * "ovltrans" and any other position uses "areatrans". Selecting a position loads that value into
 * the seek bar. Every progress change is saved at once and echoed in a text label. The overlay
 * draws nothing itself.
 */
package app.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import app.settings.AppSettings;
import app.settings.EditorCompat;

public class TransparencyOverlay extends AbstractMapOverlay
{

    public View panel;
    public MapFragmentBase mapFragment;
    /**
     * Spinner position read by the seek bar listener; 0 targets "ovltrans".
     */
    public int selectedMode = 0;
    /**
     * Shows only icons: each row's image comes from iconResIds at the same position, so that array
     * needs an entry for every label.
     */
    public class IconSpinnerAdapter extends ArrayAdapter<String> {

        public LayoutInflater inflater;

        public IconSpinnerAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);


            // Uses the outer mapFragment, so the adapter has to be created after the constructor
            // sets that field.
            inflater = (LayoutInflater)mapFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        }

        public View getIconView(int position, View view) {
            // A recycled row is reused, and a new row is inflated only when none is supplied.
            if (view==null)
                view = inflater.inflate(R.layout.spinner_icon_row, null);

            ImageView im = (ImageView) view.findViewById(R.id.type);
            if(im!=null)
                im.setBackgroundResource(iconResIds[position]);
            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup viewGroup) {
            return getIconView(position, view);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            return getIconView(position, view);
        }
    }
    /**
     * The label texts are not shown; they set the item count, two here, matching the two icons.
     */
    public String[] labels = {"1","2"};
    public int[] iconResIds = {
            R.drawable.bn_stop_icon_3d,
            R.drawable.empty_bulb
    };

    public TransparencyOverlay(Context context, MapFragmentBase mapFragment, ViewGroup mapFrame) {
        super(context);
        this.mapFragment = mapFragment;
        MapFragmentBase mapPanel=SynoVia.mapFragment;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        panel = inflater.inflate(R.layout.add_maptrans_buttons, null);
        panel.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(0, 0, 0, 0);
        mParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        TextView textValue = panel.findViewById(R.id.seekValue);
        SeekBar seekTrans = panel.findViewById(R.id.seekTrans);
        seekTrans.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Each change, including those made by setProgress, is saved straight away under
                // the key chosen by selectedMode.
                textValue.setText(String.valueOf(i) + " % ");
                if (selectedMode==0)
                {
                    final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
                    edit.putInt("ovltrans",i);
                    EditorCompat.applyEditor(edit);
                }
                else {
                    final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
                    edit.putInt("areatrans", i);
                    EditorCompat.applyEditor(edit);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBar.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.invalidate();
            }
        });
        // Runs after the listener is attached while selectedMode is 0, so the stored ovltrans
        // value is shown and saved under that key.
        seekTrans.setProgress(AppSettings.getOvlTrans(SynoVia.getAppContext()));
        // Kept so the anonymous spinner listener can set the mode on this overlay.
        TransparencyOverlay ovl=this;
        // create spinner with icons

        Spinner spinController = panel.findViewById(R.id.spinnerTrans);

        spinController.setAdapter(new IconSpinnerAdapter(mapFragment.getActivity(),R.layout.spinner_icon_row, labels));


        spinController.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ovl.selectedMode=i;
                // Loading the stored value moves the seek bar, whose listener then saves it under
                // the newly selected key; areatrans defaults to 50 when unset.
                if (i==0)
                    seekTrans.setProgress(AppSettings.getOvlTrans(SynoVia.getAppContext()));
                else
                    seekTrans.setProgress(PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getInt("areatrans", 50));

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ImageView cancelButton = panel.findViewById(R.id.closewptfrommap);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SynoVia.gotoState=0;
                SynoVia.forwardToMap(0);
                panel.setVisibility(View.INVISIBLE);
                // Buttons are updated after the panel is hidden, so the map's controls reflect the
                // closed state.
                mapFragment.updateButtons();
            }
        });



        mapFrame.addView(panel, mParams);
        panel.setVisibility(View.VISIBLE);

    }

    /**
     * Mode changes, marker drawing and readouts play no part in this overlay, so these methods are
     * empty.
     */
    @Override
    public void setMode(int mode) {

    }

    @Override
    public void setVisibility(int visibility) {
        // Hides the panel whatever visibility value is passed.
        panel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void drawMarker(Canvas canvas, View view) {

    }

    @Override
    public void updateReadout() {

    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
    }

}
