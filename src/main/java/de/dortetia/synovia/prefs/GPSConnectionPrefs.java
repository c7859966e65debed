/*
 * Lists GPS connection entries on a list screen, lets the user edit each one in place, and keeps
 * them between visits. onCreate rebuilds TrackSettings objects from tab-joined strings in the
 * gpsconnection_prefs store. It puts those same objects into the shared TileMath.connections list
 * and into the adapter's list. onStop writes the adapter's list back to the store.
 * ConnectionAdapter binds each entry to a recycled row and picks which panels to show from the
 * entry's count; its listeners write edits straight into the TrackSettings objects, so the strings
 * saved on stop carry whatever the rows changed.
 */
package de.dortetia.synovia.prefs;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import synovia.services.LocaleContextFactory;
import app.files.Logger2;
import app.geo2.TileMath;
import app.gps.ExtendedTrackSettings;
import app.gps.TrackSettings;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GPSConnectionPrefs extends ListActivity {
    /**
     * Created in onCreate; onStop reads its connections list, so onStop relies on onCreate having
     * run first.
     */
    public	ConnectionAdapter       adapter;

    @Override
    public	void	attachBaseContext(Context newBase) {

        String  lang = SynoVia_App.getLanguage();

        // Wraps the base context in the app's language only when that differs from the language of
        // the context's current locale, so this screen's resources resolve in the app language.
        if	(!lang.equals(newBase.getResources().getConfiguration().locale.getLanguage()))
            newBase = LocaleContextFactory.createLocalizedContext(lang, newBase);

        super.attachBaseContext(newBase);
    }

    @Override
    public	void	onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setContentView(R.layout.list_gps);

        // The view with id empty stands in for the list while the adapter's getCount is zero, that
        // is while no connection is stored.
        getListView().setEmptyView(findViewById(R.id.empty));

        // Passing null gives the adapter a fresh empty list, which is filled from
        // TileMath.connections at the end of onCreate.
        adapter = new ConnectionAdapter(GPSConnectionPrefs.this, R.layout.list_gps_conn, null);
        setListAdapter(adapter);

        Button addPathButton = (Button) this.findViewById(R.id.addconn);
        addPathButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(GPSConnectionPrefs.this);
                alert.setTitle(R.string.menu_osmcolor);
                // Each choice is handled by GpsDialogClickListener with this activity as its
                // context; the three item labels are fixed English text, not resources.
                alert.setItems(new CharSequence[]{
                    "Bluetooth Source",
                    "USB Source",
                    "Online",
                }, new GpsDialogClickListener(GPSConnectionPrefs.this));
                AlertDialog dlgAlert = alert.create();
                dlgAlert.show();
            }
        });

        SharedPreferences   prefs = getApplicationContext().getSharedPreferences("gpsconnection_prefs", Context.MODE_PRIVATE);
        // The connections that onStop saved are listed again.
        TileMath.connections.clear();
        for (String saved : prefs.getStringSet("connections", new HashSet<String>())) {
            // The limit of 6 stops splitting after the fifth tab, so a label may itself hold tabs;
            // the first five fields must be present and the numeric ones must parse.
            String[] fields = saved.split("\t", 6);
            TrackSettings conn = new TrackSettings();
            conn.count = Integer.parseInt(fields[0]);
            conn.priority = Integer.parseInt(fields[1]);
            conn.enabled = Boolean.parseBoolean(fields[2]);
            conn.interval = Integer.parseInt(fields[3]);
            // onStop writes a null path or label as the text null, and this maps it back to null.
            conn.path = "null".equals(fields[4]) ? null : fields[4];
            conn.label = "null".equals(fields[5]) ? null : fields[5];
            // Builds the title before display, e.g. priority 0, path boat, interval 2000 gives
            // TCP: boat:2000.
            adapter.updateLabel(conn);
            TileMath.connections.add(conn);
        }
        // The adapter gets the very same TrackSettings objects, so edits made through the rows
        // also change the entries in TileMath.connections; order follows the string set, whose
        // iteration order is not fixed, so entries may return in a different order than before.
        adapter.connections.addAll(TileMath.connections);
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("gpsconnection_prefs", Context.MODE_PRIVATE);
        // A set keeps no order and holds equal strings once, so two connections with identical
        // fields are stored as a single entry.
        HashSet<String> connections = new HashSet<>();
        // One string a connection: count, priority, enabled, interval, path and label, split by tabs.
        for (TrackSettings conn : adapter.connections)
            connections.add(conn.count + "\t" + conn.priority + "\t" + conn.enabled + "\t" + conn.interval + "\t" + conn.path + "\t" + conn.label);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit().putStringSet("connections", connections).apply();
    }

    /**
     * Keeps its own TrackSettings list instead of the base ArrayAdapter storage; getCount and
     * getItem are overridden to read that list, and getView builds each row from it.
     */
    public static class ConnectionAdapter extends ArrayAdapter {

        public	ArrayList<TrackSettings>    connections;
        public	Context	                    context;

        /**
         * Base for the three text watchers in getView: subclasses only implement afterTextChanged,
         * and each writes into connections.get(index) only while enabled is true.
         */
        public	abstract class EditWatcher implements TextWatcher {
            /**
             * A boolean field starts false, so while it stays false, text set during binding is
             * not written back through the watcher.
             */
            public	boolean	enabled;
            public	int	    index;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        };

        /**
         * Caches a row's child views so a recycled row is rebound without searching its view tree
         * again; it is stored as the row view's tag.
         */
        public	class ViewHolder {
            public RadioButton useTrack;
            public LinearLayout extra;
            public LinearLayout online;
            public LinearLayout delete;

            public RadioButton tcpSelect;
            public RadioButton udpSelect;
            public RadioButton signalKSelect;

            public TextView label;
            public CheckBox inputTrack;
            public EditText trackInfo;
            public EditText hostText;
            public EditText portText;

            public ImageView moreButton;
        }

        public ConnectionAdapter(Context context, int resource, ArrayList<TrackSettings> connections) {
            // The base class gets no list; every count and item call goes through the overrides
            // below.
            super(context, resource, (List) null);
            this.context = context;
            // A non-null list is copied, so later changes to the caller's list do not show here;
            // null gives an empty list.
            this.connections = (connections == null) ? new ArrayList<TrackSettings>() : new ArrayList<>(connections);

        }

        @Override
        public	int	getCount() {
            return this.connections.size();
        }
        @Override
        public	Object	getItem(int position) {
            // Positions at or past the end give null rather than throwing; a negative position
            // still throws from ArrayList.get.
            return  (position >= connections.size()) ? null : connections.get(position);
        }

        /**
         * Rebuilds title from priority, using path as the host and interval as the port after the
         * colon, e.g. priority 2, path host, interval 3000 gives Signal-K: host:3000; a priority
         * other than 0, 1 or 2 leaves the old title as it was, possibly null.
         */
        public  void	updateLabel(TrackSettings connection) {
            switch (connection.priority) {
                case 0:
                    connection.title = "TCP: " + connection.path + ":" + connection.interval;
                    break;
                case 1:
                    connection.title = "UDP: " + connection.path + ":" + connection.interval;
                    break;
                case 2:
                    connection.title = "Signal-K: " + connection.path + ":" + connection.interval;
                    break;
            }
        }

        @Override
        public	View	getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // reuse views
            if (convertView == null) {

                LayoutInflater layoutInflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = layoutInflater.inflate(R.layout.list_gps_conn, null);

                holder = new ViewHolder();

                LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.main_list_entry);

                holder.label = (TextView) convertView.findViewById(R.id.textName);
                holder.useTrack = (RadioButton) convertView.findViewById(R.id.rbUse);
                holder.moreButton = (ImageView) convertView.findViewById(R.id.imageMore);
                holder.extra = (LinearLayout) convertView.findViewById(R.id.extra);

                holder.inputTrack = (CheckBox) convertView.findViewById(R.id.cbNMEA);
                holder.online = (LinearLayout) convertView.findViewById(R.id.online);
                holder.hostText = (EditText) convertView.findViewById(R.id.host_edit);
                // The three watchers are attached once, when a row is inflated, so a recycled row
                // keeps the same watchers across every entry it shows.
                holder.hostText.addTextChangedListener(new EditWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (!enabled) return;
                        connections.get(index).path = editable.toString();
                    }
                });
                holder.portText = (EditText) convertView.findViewById(R.id.port_edit);
                holder.portText.addTextChangedListener(new EditWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (!enabled) return;
                        connections.get(index).interval = Integer.parseInt(editable.toString());
                    }
                });
                holder.trackInfo = (EditText) convertView.findViewById(R.id.filter_edit);
                holder.trackInfo.addTextChangedListener(new EditWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (!enabled) return;
                        connections.get(index).label = editable.toString();
                    }
                });
                holder.tcpSelect = (RadioButton) convertView.findViewById(R.id.rbTCP);
                holder.udpSelect = (RadioButton) convertView.findViewById(R.id.rbUDP);
                holder.signalKSelect = (RadioButton) convertView.findViewById(R.id.rbSignalK);

                holder.delete = (LinearLayout) convertView.findViewById(R.id.delete);
                ImageView imageDelete = (ImageView) convertView.findViewById(R.id.ivdelete);

                // The tag lets the else branch find the holder again when this row is recycled.
                convertView.setTag(holder);

            } else {

                // use existing view
                holder = (ViewHolder) convertView.getTag();
            }

            // conn is final so the listeners below, which are set again on every bind, act on the
            // entry now shown rather than on one the row held before.
            final	TrackSettings   conn = connections.get(position);

            // Only a null element in the list reaches this; the row is then returned without
            // rebinding.
            if	(null == conn)
                return  convertView;

            holder.label.setText(conn.title);
            holder.useTrack.setChecked(conn.enabled);

            final	ViewHolder  holderRef = holder;

            // A RadioButton cannot be unchecked by a click, so when the entry was enabled the
            // handler unchecks it itself; the checked state then becomes enabled. E.g. enabled
            // true: the click leaves it checked, it is unchecked, enabled becomes false; enabled
            // false: the click checks it, enabled becomes true.
            holder.useTrack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (conn.enabled) {
                        holderRef.useTrack.setChecked(false);
                    }
                    conn.enabled = holderRef.useTrack.isChecked();
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Entries of type ExtendedTrackSettings ignore the delete press; all others
                    // are handed to reset.
                    if (conn instanceof ExtendedTrackSettings)
                        return;
                    conn.reset();
                }
            });


            // The check box is bound to flag only for ExtendedTrackSettings entries.
            if (conn instanceof ExtendedTrackSettings) {
                holder.inputTrack.setChecked(((ExtendedTrackSettings) conn).flag);
                holder.inputTrack.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                     ((ExtendedTrackSettings) conn).flag = holderRef.inputTrack.isChecked();
                    }
                });
            }

            // count picks the row layout: 4 gives editable host, port, label and protocol fields;
            // 2 and 3 give a deletable entry; 1 gives an entry with an extra panel; any other
            // value gives a plain row.
            switch(conn.count) {
                case    4:
                    holder.extra.setVisibility(View.GONE);
                    holder.moreButton.setVisibility(View.VISIBLE);
                    // The more button flips active and shows or hides the online and delete panels
                    // to match; because active lives on the entry, the lines below restore the
                    // same state when the row is recycled.
                    holder.moreButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!conn.active) {
                                holderRef.online.setVisibility(View.VISIBLE);
                                holderRef.delete.setVisibility(View.VISIBLE);
                                holderRef.online.invalidate();
                                conn.active = true;
                            }
                            else {
                                holderRef.online.setVisibility(View.GONE);
                                holderRef.delete.setVisibility(View.GONE);
                                conn.active = false;
                            }
                        }
                    });
                    if (conn.active) {
                        holder.online.setVisibility(View.VISIBLE);
                        holder.delete.setVisibility(View.VISIBLE);
                        }
                    else {
                        holder.online.setVisibility(View.GONE);
                        holder.delete.setVisibility(View.GONE);
                    }
                    // setText here also fires the text watchers, which do nothing while their
                    // enabled flag is false.
                    holder.hostText.setText(conn.path);
                    holder.portText.setText(String.valueOf(conn.interval));
                    holder.trackInfo.setText(conn.label);
                    // Exactly one protocol button is checked for priority 0, 1 or 2; any other
                    // priority leaves all three unchecked.
                    holder.tcpSelect.setChecked(conn.priority == 0);
                    holder.udpSelect.setChecked(conn.priority == 1);
                    holder.signalKSelect.setChecked(conn.priority == 2);
                    // Each protocol button sets priority and rebuilds the title at once, e.g.
                    // pressing UDP on host boat, port 2000 shows UDP: boat:2000.
                    holder.tcpSelect.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (holderRef.tcpSelect.isChecked()) {
                                conn.priority = 0;
                                updateLabel(conn);
                                holderRef.label.setText(conn.title);
                            }
                        }
                    });
                    holder.udpSelect.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (holderRef.udpSelect.isChecked()) {
                                conn.priority = 1;
                                updateLabel(conn);
                                holderRef.label.setText(conn.title);
                            }
                        }
                    });
                    holder.signalKSelect.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (holderRef.signalKSelect.isChecked()) {
                                conn.priority = 2;
                                updateLabel(conn);
                                holderRef.label.setText(conn.title);
                            }
                        }
                    });
                    // Host, port and label reach the entry when their field loses focus; host and
                    // port also refresh the title.
                    holder.hostText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                EditText hostEdit = (EditText) v;
                                conn.path = hostEdit.getText().toString();
                                updateLabel(conn);
                                holderRef.label.setText(conn.title);
                            }
                        }
                    });
                    holder.portText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                EditText portEdit = (EditText) v;
                                // Text that is not a whole number is logged and the previous
                                // interval stays, so the title is rebuilt with the old port.
                                try {
                                    conn.interval = Integer.parseInt(portEdit.getText().toString());
                                } catch (NumberFormatException e) {
                                    Logger2.logError("GPSConn", e.getMessage());
                                }
                                updateLabel(conn);
                                holderRef.label.setText(conn.title);
                            }
                        }
                    });
                    holder.trackInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                EditText trackEdit = (EditText) v;
                                conn.label = trackEdit.getText().toString();
                            }
                        }
                    });
                    break;
                case    2:
                case    3:
                    // Rows with count 2 or 3 never show the online panel; their more button
                    // toggles only the delete panel.
                    holder.online.setVisibility(View.GONE);
                    holder.moreButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!conn.active) {
                                holderRef.delete.setVisibility(View.VISIBLE);
                                holderRef.delete.invalidate();
                                conn.active = true;
                            }
                            else {
                                holderRef.delete.setVisibility(View.GONE);
                                conn.active = false;
                            }
                        }
                    });
                    if (conn.active) {
                        holder.delete.setVisibility(View.VISIBLE);
                        }
                    else {
                        holder.delete.setVisibility(View.GONE);
                    }
                    break;
                case    1:
                    // Restores the extra panel from active, so an entry opened before scrolling
                    // stays open after its row is recycled.
                    if	(conn.active)
                        holder.extra.setVisibility(View.VISIBLE);
                    else
                        holder.extra.setVisibility(View.GONE);

                    holder.online.setVisibility(View.GONE);
                    holder.delete.setVisibility(View.GONE);

                    holder.moreButton.setVisibility(View.VISIBLE);
                    holder.moreButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Flips active and tests the new value: true becomes false and extra
                            // hides; false becomes true and extra shows.
                            if (!(conn.active = !conn.active))
                                holderRef.extra.setVisibility(View.GONE);
                            else {
                                holderRef.extra.setVisibility(View.VISIBLE);
                                holderRef.extra.invalidate();
                            }
                        }
                    });
                    break;
                default:
                    // Any other count hides every optional part, leaving only the label and the
                    // use button.
                    holder.moreButton.setVisibility(View.GONE);
                    holder.extra.setVisibility(View.GONE);
                    holder.online.setVisibility(View.GONE);
                    holder.delete.setVisibility(View.GONE);
                    break;
            }
            return  convertView;
        }
    }
}
