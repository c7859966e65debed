/*
 * Shows a right-aligned address search panel over the map and loads lookup results into an
 * on-screen list. Pressing the keyboard's search key runs either an immediate lookup or a
 * background GeocodeTask, depending on the mode chosen in the spinner. Both paths refill the
 * single addresses list that backs AddressAdapter and then notify it. Tapping a result adds a
 * waypoint and switches the map view mode, and a long press removes the row. The chosen mode is
 * saved in the default SharedPreferences under "searchmode" and restored when the panel is built.
 */
package app.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import app.ui.CoordinateFormatter;
import synovia.tiles.GeoUtils;

import app.settings.EditorCompat;
import app.track.WaypointManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SearchOverlay extends AbstractMapOverlay {

    /**
     * The adapter is built on this very list instance, so results must be written into it in place
     * with clear and addAll. Assigning a new list here would leave the adapter showing the old
     * one.
     */
    public List<Address> addresses;

    /**
     * Assigned near the end of the constructor, after the listeners that use it are installed;
     * those listeners read it only when they fire.
     */
    public final AddressAdapter addressAdapter;
    public View searchView;
    public EditText searchEdit;
    public MapFragmentBase mapFragment;
    /**
     * Each online search replaces this reference without stopping an earlier task. A task that
     * finishes later still overwrites the list in its onPostExecute.
     */
    public GeocodeTask geocodeTask;
    public CoordinateFormatter geocoder;


    /**
     * The position in this array is the value stored in searchMode. The search switch handles only
     * 0 and 1 and has no default branch, so any other value makes a search do nothing.
     */
    public String searchModes[]={"Google online","OSM online"};
    public int searchMode=0;

    /**
     * These overrides draw and update nothing, because all of this overlay's UI lives in
     * searchView rather than on the map canvas.
     */
    @Override
    public void drawMarker(Canvas canvas, View mapView) {}

    @Override
    public void updateReadout() {}

    @Override
    public void setMode(int mode) {}

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * mapFragment is set first because ModeAdapter's constructor reads it to get an inflater. The
     * panel is added to av only at the end, once all its widgets are wired.
     */
    public SearchOverlay(Context ctx, final MapFragmentBase mf, ViewGroup av) {
        super(ctx);
        this.mapFragment=mf;
        final Paint paint = new Paint();

        geocoder=new CoordinateFormatter(Locale.getDefault(), "SynoVia");

        MapFragmentBase currentMapFragment= SynoVia.mapFragment;

        LayoutInflater li=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchView=li.inflate(R.layout.add_search_buttons,null);
        searchView.setVisibility(View.INVISIBLE);
        // These wrap-content, right-aligned parameters are used when the panel is added to av
        // below.
        RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0,0,0,0);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


        ImageView img=(ImageView) searchView.findViewById(R.id.closesearch);
        // Closing resets SynoVia.gotoState to 0, forwards to map 0, hides the panel and refreshes
        // the display.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SynoVia.gotoState = 0;
                SynoVia.forwardToMap(0);
                searchView.setVisibility(View.INVISIBLE);
                SynoVia.refreshDisplay();
            }
        });


        searchEdit =(EditText) searchView.findViewById(R.id.editSearch);
        // The soft keyboard follows the field's focus, shown on gain and hidden on loss.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm =
                        (InputMethodManager)mf.getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                if (hasFocus) imm.showSoftInput(searchEdit, 0);
                else imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed. Returning false for other actions lets
                // the default handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The selection is cleared before the list is refilled, so the highlight
                    // cannot land on a new, unrelated row.
                    addressAdapter.selectedIndex=-1;
                    // Hide the soft keyboard
                    InputMethodManager imm =
                            (InputMethodManager)mf.getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    final String buf =searchEdit.getText().toString();
                    switch (searchMode) {
                        case 0:
                            // Device geocoder, queried synchronously
                            if (!Geocoder.isPresent()) {
                                Toast.makeText(mapFragment.getActivity(),"Can't find address decoder ",Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            // At most 4 matches are requested for the entered text.
                            List<Address> adrlist = GeoUtils.geocodeAddress(buf, 4);
                            ArrayList<HashMap<String, String>> adrliststring = new ArrayList<HashMap<String, String>>();

                            for (Address a : adrlist) {
                                HashMap<String, String> item = new HashMap<String, String>();
                                item.put("description", a.getLocality());
                                item.put("loc", a.getLatitude() + "," + a.getLongitude());
                                item.toString();
                                adrliststring.add(item);
                            }
                            // Entries are replaced in place to keep the adapter's backing list
                            // intact.
                            addresses.clear();
                            addresses.addAll(adrlist);
                            addressAdapter.notifyDataSetChanged();
                            break;
                        case 1:
                            // Online lookup in the background
                            GeocodeTask o = new GeocodeTask(0, 0, 0, 0);
                            geocodeTask = o;
                            // doInBackground runs off the main thread. onPostExecute runs on the
                            // main thread, so the list is only changed there.
                            o.execute(new String[]{buf});
                            break;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        Spinner s=(Spinner) searchView.findViewById(R.id.searchType);
        ModeAdapter modeAdapter=new ModeAdapter(mf.getActivity(),R.layout.spinner_row_text,searchModes);
        s.setAdapter(modeAdapter);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position both in memory and under "searchmode" through
                // EditorCompat.applyEditor.
                searchMode=position;
                FragmentActivity a=mf.getActivity();
                int mode=searchMode;
                SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(a);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("searchmode",mode);
                EditorCompat.applyEditor(editor);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(mf.getActivity());
        // Restores the saved mode, defaulting to 0. searchMode itself changes only through the
        // selection listener above.
        s.setSelection(sharedPref.getInt("searchmode",0));

        // The list must exist before the adapter is created on it.
        addresses=new ArrayList<Address>();
        ListView adrlist=(ListView)searchView.findViewById(R.id.adrlist);
        addressAdapter =new AddressAdapter(ctx, R.layout.list_row_wpt_icon2,addresses);
        adrlist.setAdapter(addressAdapter);

        av.addView(searchView,p);
        searchView.setVisibility(View.VISIBLE);
    }

    /**
     * The requested visibility value is not used; the panel is set to INVISIBLE.
     */
    @Override
    public void setVisibility(int visibility) {
        searchView.setVisibility(View.INVISIBLE);
    }

    /**
     * Drop-down rows show the mode names, while the collapsed spinner shows an empty label from
     * getView.
     */
    public class ModeAdapter extends ArrayAdapter<String> {
        public LayoutInflater inflater;
        public String[] modes;
        public ModeAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            modes=objects;
            inflater=(LayoutInflater)mapFragment.getActivity ().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v= convertView;
            // Rows are recycled; a new row is inflated only when convertView is null.
            if (v == null) v= inflater.inflate (R.layout.spinner_row_text,null);
            TextView tv=((TextView) v.findViewById
                    (android.R.id.text1));
            tv.setText (modes[position]);
            return v;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v= convertView;
            if (v == null) v= inflater.inflate (R.layout.spinner_row_text,null);
            TextView tv=((TextView) v.findViewById
                    (android.R.id.text1));
            tv.setText ("");
            return v;
        }
    }


    /**
     * selectedIndex marks the highlighted row, and -1 means none is highlighted.
     */
    public class AddressAdapter extends ArrayAdapter<Address> {
        public int selectedIndex = -1;

        public AddressAdapter(Context context, int tvresid,
                              List<Address> devices) {
            super(context, tvresid, devices);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            final Address address = getItem(position);
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.list_row_wpt_icon2, null);
            }

            if (address != null) {
                TextView top = (TextView) v.findViewById(R.id.textoben);

                if (top != null) {
                    String desc;

                    // getMaxAddressLineIndex returns -1 when an address has no lines, so the row
                    // shows "none" instead of calling getAddressLine(0).
                    if (address.getMaxAddressLineIndex()!=-1) desc=address.getAddressLine(0);
                    else desc="none";

                    top.setText(desc);
                    // The listeners capture the position and address from this bind. A recycled
                    // row gets fresh listeners on its next bind.
                    top.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After notifyDataSetChanged the chosen row redraws light grey and the
                            // others white. A waypoint named "Search" is then placed at the
                            // address's coordinates and the view mode is set to 5.
                            selectedIndex=position;
                            WaypointManager.addWaypointAt("Search",address.getLatitude(),address.getLongitude(),0.0,null);
                            MapFragmentBase.setViewMode(5);
                            notifyDataSetChanged();
                            SynoVia.refreshDisplay();
                        }

                    });
                    if (position==selectedIndex) top.setBackgroundColor(Color.LTGRAY);
                    else top.setBackgroundColor(Color.WHITE);

                    top.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            // Removing by the captured position shifts the later rows up. For
                            // example, removing row 1 of 3 moves the old row 2 to index 1, and the
                            // rebind gives it new listeners.
                            addresses.remove(position);
                            selectedIndex=-1;
                            AddressAdapter.this.notifyDataSetChanged();
                            return true;
                        }
                    });
                }
            }
            return v;
        }
    }

    /**
     * This is a raw AsyncTask, so the parameters arrive as Object[]. The cast to String[] holds
     * because execute is always given a String[] here.
     */
    public class GeocodeTask extends AsyncTask {
        public double minLat, minLon, maxLat, maxLon;

        public GeocodeTask(double minLat, double minLon, double maxLat, double maxLon) {
            this.minLat = minLat;
            this.minLon = minLon;
            this.maxLat = maxLat;
            this.maxLon = maxLon;
        }


        @Override
        public Object doInBackground(Object[] params) {
            String[] objects=(String[])params;
            List<Address> ams=null;

            try {
                // On an IOException the trace is printed and the result stays null.
                ams = geocoder.findAddresses(objects[0],6,minLat,minLon,maxLat,maxLon);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (ams != null)
                return ams;

            return ams;
        }

        @Override
        public void onPostExecute(Object result) {
            List<Address> r = (List<Address>) result;

            // A null result leaves the list as it was.
            if (r != null) {
                addresses.clear();
                addresses.addAll(r);

                addressAdapter.notifyDataSetChanged();
            }
        }
    }
}
