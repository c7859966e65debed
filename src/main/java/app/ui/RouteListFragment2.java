/*
 * Lists stored routes and lets the user pick one to run, show on the map, profile, edit, export,
 * reverse, resample or delete, and toggles into a multi-select mode for bulk delete, merge or map
 * filtering. Rows come from RouteAdapter, which wraps the shared RouteManager.routes list, so
 * every change to that list is followed by notifyDataSetChanged. The static selectedId,
 * checkedPositions, routeAdapter and mlistView hold the selection and are also used by the static
 * reloadHandler and deleteRoute. Imports and exports run on plain threads and report back through
 * Handlers that dismiss a progress dialog and refresh the list. Most actions finish the activity
 * with a result intent whose "route" extra names what to do next.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import app.files.StoragePaths;
import app.geo.GeoFormat;
import app.map.NullSafeStrings;
import app.routing.RouteHelper;
import app.settings.AppSettings;
import app.settings.MapPrefsFragment;
import app.track.RouteManager;
import app.track.RouteMerger;
import app.track.Track;
import synovia.tiles.FileViewer;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fragment hosted by an activity that receives its result intents; onViewCreated must run before
 * the list handlers, because they use mlistView, routeAdapter and the panels it looks up.
 */
public class RouteListFragment2 extends Fragment {

    /**
     * List position of the highlighted route in single-select mode, or -1 for none; it is static
     * so that reloadHandler and the back-key handler can read it without a fragment instance.
     */
    public static long selectedId = -1;
    /**
     * Adapter over RouteManager.routes; it stays null when that list was null in onViewCreated,
     * and most click handlers call it without a null check.
     */
    public static ArrayAdapter<Track> routeAdapter;
    public static ListView mlistView;
    /**
     * Distance unit from GPSPrefs.getDistFormat, passed to GeoFormat.formatDistanceWithUnit when
     * each row's text is built.
     */
    public int distanceUnit;

    /**
     * False gives single selection driven by selectedId; true gives checkbox-style selection
     * driven by checkedPositions, with the bottom selection panel shown instead of the top panel.
     */
    public boolean multiSelect = false;
    /**
     * Positions of checked rows, stored as Integer objects; callers pass new Integer(...) to
     * remove so that List.remove(Object) runs rather than remove by index.
     */
    public static List<Integer> checkedPositions = new ArrayList<Integer>();
    /**
     * Position saved by context-menu item 5 and reused by items 6 and 7, which carry no position
     * of their own.
     */
    public int exportPosition;
    public LinearLayout topPanel;
    public LinearLayout selectionPanel;
    /**
     * Label showing "checked/total", set up when multi-select starts and updated after each toggle
     * or check-all.
     */
    public TextView countText;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public CheckedTextView nameView;
        public LinearLayout entryLayout;
        public LinearLayout editFieldLayout;
        public ImageView runButton;
        public ImageView mapButton;
        public ImageView editButton;
        public ImageView profileButton;
        public ImageView exportButton;
        public ImageView deleteButton;
        public ImageView moreButton;
    }

    /**
     * Raw ArrayAdapter over a Track list; it keeps its own reference to the list so getItem and
     * getView read it directly.
     */
    public class RouteAdapter extends ArrayAdapter {
        public ArrayList<Track> routes;

        public RouteAdapter(Context context, int textViewResourceId, ArrayList<Track> routes) {
            super(context, textViewResourceId, routes);
            this.routes = routes;
        }

        @Override
        public Object getItem(int position) {
            // Reads the backing list directly, so positions must be valid indexes of routes at
            // call time.
            return routes.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            String pt = null;
            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // stored in the tag is reused.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_row_2_route, null);
                holder = new ViewHolder();
                holder.nameView = (CheckedTextView) v.findViewById(R.id.textoben);
                holder.entryLayout = (LinearLayout) v.findViewById(R.id.entry);
                holder.editFieldLayout = (LinearLayout) v.findViewById(R.id.editfield);
                holder.runButton = (ImageView) v.findViewById(R.id.showrun);
                holder.mapButton = (ImageView) v.findViewById(R.id.showmap);
                holder.editButton = (ImageView) v.findViewById(R.id.showedit);
                holder.profileButton = (ImageView) v.findViewById(R.id.showprofile);
                holder.exportButton = (ImageView) v.findViewById(R.id.showexport);
                holder.deleteButton = (ImageView) v.findViewById(R.id.showdelete);
                holder.moreButton = (ImageView) v.findViewById(R.id.showmore);
                v.setTag(holder);
            } else       {
                holder = (ViewHolder) v.getTag();
            }



            // Example: a route named "Loop" with 120 points, 12.5 km and description "hills" gives
            // "Loop\n120 - <formatted 12.5 km> - hills"; the distance string depends on
            // distanceUnit.
            pt = routes.get(position).name +
                    "\n" + routes.get(position).pointCount +
                    " - " + GeoFormat.formatDistanceWithUnit(routes.get(position).getDistanceKm(), distanceUnit) +
                    " - " + routes.get(position).description;
            if (pt != null) {
                if (holder.nameView != null) {
                    holder.nameView.setText(pt);
                }
                // In single mode the check mark follows selectedId; in multi mode it follows
                // checkedPositions, so each row is reset every time it is bound, because recycled
                // views keep their old state.
                if (!multiSelect) {
                    if (position != selectedId)
                        holder.nameView.setChecked(false);
                    else
                        holder.nameView.setChecked(true);
                } else {
                    if (!checkedPositions.contains(position))
                        holder.nameView.setChecked(false);
                    else
                        holder.nameView.setChecked(true);
                }

                if (holder.entryLayout != null) {
                    // Only the selected row in single mode gets the darkgray background; every row
                    // in multi mode, and every other row, uses darkergray.
                    holder.entryLayout.setBackgroundResource(multiSelect ? R.color.darkergray : (position != selectedId ? R.color.darkergray : R.color.darkgray));
                }
                if (holder.editFieldLayout != null) {
                    // The editfield with the action buttons is shown only for the selected row
                    // outside multi mode, so listeners left from earlier binds on other rows sit
                    // in hidden views.
                    holder.editFieldLayout.setVisibility(multiSelect ? View.GONE : (position != selectedId ? View.GONE : View.VISIBLE));
                }

            }
            if (holder != null) {
                if (!multiSelect) {
                    // Listeners are attached only for the selected row; each closure captures this
                    // bind's position, so taps act on the row as it was last bound.
                    if (position == selectedId) {
                        // Picks the stop or play icon from the recording flag each time the row is
                        // bound.
                        if (holder.runButton != null) {
                            // The run button icon depends on SynoVia.trackRecording.
                            holder.runButton.setImageDrawable(getActivity().getResources().getDrawable(SynoVia.trackRecording ? R.drawable.track_stop : R.drawable.track_play));
                            holder.runButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    runRoute(position);
                                }

                            });
                        }

                        if (holder.mapButton != null) {
                            holder.mapButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    showRoute(position);
                                }

                            });
                        }

                        if (holder.editButton != null) {
                            holder.editButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    showEditDialog(position);
                                }

                            });
                        }

                        if (holder.profileButton != null) {
                            holder.profileButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    showProfile(position);
                                }

                            });
                        }

                        if (holder.exportButton != null) {
                            holder.exportButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // Action 0 is the default format choice; exportRoute maps only
                                    // 7 and 8 to other preselections.
                                    exportRoute(position, 0);
                                }

                            });
                        }

                        if (holder.deleteButton != null) {
                            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    confirmDelete(position);
                                }

                            });
                        }

                        if (holder.moreButton != null) {
                            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // Opens the context menu from the tapped button, which leads
                                    // to the list's onCreateContextMenu listener for this row.
                                    view.showContextMenu();
                                }

                            });
                        }
                    }
                }
            }
            return v;
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key-up only; consuming the back key with true stops the activity's
                // default back handling, so the explicit result below is the only one set.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        long code = selectedId;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("route", "new");
                            // The "id" extra carries the selected position, or -1 when nothing is
                            // selected.
                            resultIntent.putExtra("id", code);
                            // When the activity is embedded in a parent activity, the result must
                            // be set on the parent; otherwise it is set on the activity itself.
                            Activity parent = getActivity() == null || getActivity().getParent() == null ? getActivity() : getActivity().getParent();
                            parent.setResult(Activity.RESULT_OK, resultIntent);
                            getActivity().finish();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates only; all lookups and listeners are set up in onViewCreated once the view
        // exists.
        View v = inflater.inflate(R.layout.list_routes, container, false);

        return v;

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        final View root = v;


        // The ListView uses android.R.id.list, and the view with id empty is shown by the list
        // while the adapter has no rows.
        mlistView = (ListView) v.findViewById(android.R.id.list);
        topPanel = (LinearLayout) v.findViewById(R.id.listTop);
        selectionPanel = (LinearLayout) v.findViewById(R.id.listPanel);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Restores the last selected position from default preferences under "lastrouteselection";
        // -1 means none.
        selectedId = prefs.getLong("lastrouteselection", -1);
        distanceUnit = GPSPrefs.getDistFormat(getActivity());

        mlistView.setEmptyView(v.findViewById(R.id.empty));
        // The adapter is built only when RouteManager.routes exists; it shares that list, so later
        // changes show after notifyDataSetChanged.
        if (RouteManager.routes != null) {
            routeAdapter = new RouteAdapter(getActivity(), R.layout.list_row_2_route, RouteManager.routes);
            mlistView.setAdapter(routeAdapter);
        }


        mlistView.setTextFilterEnabled(true);
        mlistView.setItemsCanFocus(false);
        // A new fragment starts with multiSelect false, so this normally takes the single branch;
        // leaving multi mode here also clears any route filter set by the map button.
        if (multiSelect) {
            mlistView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            selectionPanel.setVisibility(View.VISIBLE);
            topPanel.setVisibility(View.GONE);

        } else {
            mlistView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            selectionPanel.setVisibility(View.GONE);
            topPanel.setVisibility(View.VISIBLE);
            RouteManager.setRouteFilter(null);
        }
        // An empty route list invalidates a restored selection, so it is reset to -1 before it is
        // used below.
        if (RouteManager.routes != null)
            if (routeAdapter.getCount() == 0) {
                selectedId = -1;
            }
        ImageView clear = (ImageView) v.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks before deleting all routes; the reset itself is done by
                // ResetRouteClickListener with this fragment.
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_menu_delete)
                        .setTitle(R.string.delete_all_dialog)
                        .setPositiveButton(R.string.yes, new ResetRouteClickListener(RouteListFragment2.this))
                        .setNegativeButton(R.string.no, null)
                        .show();
            }

        });

        ImageView multi = (ImageView) v.findViewById(R.id.multi);
        multi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the mode first, so the branches below set up the new mode.
                multiSelect = !multiSelect;

                // Any list interaction ends the route-active state and re-enables clear and add,
                // which onViewCreated disables while the flag is set.
                if (SynoVia.routeActive) {
                    SynoVia.routeActive = false;
                    ImageView clear = (ImageView) root.findViewById(R.id.clear);
                    clear.setEnabled(true);
                    ImageView add = (ImageView) root.findViewById(androidx.appcompat.R.id.add);
                    add.setEnabled(true);
                }

                if (multiSelect) {
                    mlistView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    topPanel.setVisibility(View.GONE);
                    selectionPanel.setVisibility(View.VISIBLE);
                    // The ready button leaves multi mode and restores the single selection from
                    // selectedId, leaving only that position in checkedPositions.
                    ImageView readyButton = (ImageView) selectionPanel.findViewById(R.id.ready);
                    readyButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            mlistView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                            topPanel.setVisibility(View.VISIBLE);
                            selectionPanel.setVisibility(View.GONE);
                            multiSelect = false;
                            if (selectedId != -1) {
                                mlistView.setSelection((int) selectedId);
                                checkedPositions.clear();
                                checkedPositions.add((int) selectedId);
                                mlistView.setItemChecked((int) selectedId, true);
                            }
                        }

                    });

                    // Multi mode starts with nothing checked; with no adapter it returns here,
                    // before the delete, merge, map and check-all buttons get their listeners.
                    mlistView.clearChoices();
                    if (routeAdapter == null)
                        return;
                    routeAdapter.notifyDataSetChanged();

                    checkedPositions.clear();
                    countText = (TextView) selectionPanel.findViewById(R.id.textoben);
                    // Shows "0/N" right after entering multi mode, N being the list's row count.
                    countText.setText(checkedPositions.size() + "/" + mlistView.getCount());
                    ImageView delete = (ImageView) selectionPanel.findViewById(R.id.delete);
                    delete.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Nothing checked means nothing to delete, so no dialog is shown.
                            if (checkedPositions.size() == 0)
                                return;
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_menu_delete)
                                    .setTitle(R.string.delete_dialog)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            if (SynoVia.routeActive) {
                                                SynoVia.routeActive = false;
                                                ImageView clear = (ImageView) root.findViewById(R.id.clear);
                                                clear.setEnabled(true);
                                                ImageView add = (ImageView) root.findViewById(androidx.appcompat.R.id.add);
                                                add.setEnabled(true);
                                            }

                                            // Deletes from the highest position down so earlier
                                            // removals don't shift the rest; with [1, 3] checked,
                                            // removing 3 then 1 hits the right routes, while
                                            // removing 1 first would turn index 3 into the route
                                            // that was at 4.
                                            Collections.sort(checkedPositions, Collections.reverseOrder());
                                            for (Integer pos : checkedPositions) {
                                                deleteRoute(RouteListFragment2.this, pos);
                                            }
                                            mlistView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                                            topPanel.setVisibility(View.VISIBLE);
                                            selectionPanel.setVisibility(View.GONE);
                                            multiSelect = false;

                                            // After a bulk delete the first remaining route
                                            // becomes the selection, matching deleteRoute, which
                                            // opens index 0.
                                            if (RouteManager.routes.size() > 0) {
                                                selectedId = 0;
                                                mlistView.setSelection((int) selectedId);
                                                checkedPositions.clear();
                                                checkedPositions.add((int) selectedId);
                                                mlistView.setItemChecked((int) selectedId, true);
                                            } else {
                                                selectedId = -1;
                                            }
                                            routeAdapter.notifyDataSetChanged();
                                        }

                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        }

                    });

                    ImageView merge = (ImageView) selectionPanel.findViewById(R.id.merge);
                    merge.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A merge needs at least two routes; fewer checked does nothing.
                            if (checkedPositions.size() < 2)
                                return;
                            // Passes the checked routes' database ids in list order through
                            // RouteManager.importedIds, which RouteMerger reads; the merger runs
                            // asynchronously and reloadHandler reapplies the selection when it
                            // reports back.
                            long[] ids = new long[checkedPositions.size()];
                            Collections.sort(checkedPositions);
                            for (int i = 0; i < checkedPositions.size(); i++)
                                ids[i] = routeAdapter.getItem(checkedPositions.get(i)).id;
                            RouteManager.importedIds = ids;
                            RouteMerger merger = new RouteMerger(getActivity(), reloadHandler);
                            merger.execute();
                            mlistView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                            topPanel.setVisibility(View.VISIBLE);
                            selectionPanel.setVisibility(View.GONE);
                            multiSelect = false;
                            selectedId = RouteManager.currentRouteIndex;
                            if (selectedId != -1) {
                                mlistView.setSelection((int) selectedId);
                                checkedPositions.clear();
                                checkedPositions.add((int) selectedId);
                                mlistView.setItemChecked((int) selectedId, true);
                            }
                            routeAdapter.notifyDataSetChanged();
                        }
                    });

                    ImageView map = (ImageView) selectionPanel.findViewById(R.id.map);
                    map.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (checkedPositions.size() == 0)
                                return;
                            // Sets a route filter from the checked ids and closes the activity, so
                            // the caller shows only those routes.
                            Long[] ids = new Long[checkedPositions.size()];
                            Collections.sort(checkedPositions);
                            for (int i = 0; i < checkedPositions.size(); i++)
                                ids[i] = routeAdapter.getItem(checkedPositions.get(i)).id;
                            RouteManager.setRouteFilter(ids);
                            getActivity().finish();
                        }
                    });
                    ImageView checkall = (ImageView) selectionPanel.findViewById(R.id.checkall);
                    checkall.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Works as a toggle: when every row is already checked it clears all,
                            // otherwise it checks every row and fills checkedPositions with
                            // 0..count-1.
                            if (checkedPositions.size() == routeAdapter.getCount()) {
                                checkedPositions.clear();
                                for (int i = 0; i < mlistView.getAdapter().getCount(); i++)
                                    mlistView.setItemChecked(i, false);
                            } else {
                                checkedPositions.clear();
                                for (int i = 0; i < routeAdapter.getCount(); i++) {
                                    checkedPositions.add(i);
                                }
                                for (int i = 0; i < mlistView.getAdapter().getCount(); i++)
                                    mlistView.setItemChecked(i, true);
                            }
                            if (countText != null)
                                countText.setText(checkedPositions.size() + "/" + mlistView.getCount());
                            routeAdapter.notifyDataSetChanged();
                        }
                    });

                } else {
                    // Turning multi mode off through the toggle restores the single-mode panels
                    // but leaves selectedId and checkedPositions as they were.
                    mlistView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    topPanel.setVisibility(View.VISIBLE);
                    selectionPanel.setVisibility(View.GONE);
                }
            }

        });

        // Starts a file import; the pick result goes to the hosting activity with request code
        // 104, since startActivityForResult is called on the activity and not the fragment.
        ImageView add = (ImageView) v.findViewById(androidx.appcompat.R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

            Intent i = null;
            // From Android 10 with internal storage in use, the system document picker is used
            // with a MIME list and an initial folder hint; otherwise the in-app DirDialog browses
            // the import directory filtered by extension.
            if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                String[] mimeTypes = {"text/plain", "text/xml", "application/zip", "application/json", "application/octet-stream", "application/vnd.google-earth.kml+xml"};
                File file = new File(AppSettings.getImportDir(SynoVia.getAppContext()));

                Uri uri = Uri.fromFile(file);
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                // EXTRA_INITIAL_URI is only a starting hint for the picker; the URI is built from
                // the saved import directory.
                i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            } else {
                i = new Intent(getActivity(), DirDialog.class);
                // These extensions match the ones importFile can parse, apart from the GeoJSON
                // names it also accepts.
                String[] s = {"gpx", "tcx", "kml", "kml.txt", "igc"};
                i.putExtra("FORMAT_FILTER", s);
                i.putExtra("START_PATH", AppSettings.getImportDir(getActivity()));
                i.putExtra("CAN_SELECT_DIR", false);
                i.putExtra("CAN_SELECT_FILE", true);
            }
            getActivity().startActivityForResult(i, 104);
        }

    })
    ;

    // While a route is active, adding and clearing routes are disabled; the list, multi and delete
    // handlers re-enable them when they clear the flag.
    if (
    SynoVia.routeActive){
        add.setEnabled(false);
        clear.setEnabled(false);
    }

    mlistView.

    setOnItemClickListener(new AdapterView.OnItemClickListener() {
        // Handles row taps for both modes and redraws all rows afterwards so checks, backgrounds
        // and action bars follow the new state.
        public void onItemClick (AdapterView < ? > parent, View v,int position, long id){
            if (SynoVia.routeActive) {
                SynoVia.routeActive = false;
                ImageView clear = (ImageView) root.findViewById(R.id.clear);
                clear.setEnabled(true);
                ImageView add = (ImageView) root.findViewById(androidx.appcompat.R.id.add);
                add.setEnabled(true);
            }

            if (multiSelect) {
                // ArrayAdapter's item id equals the position, so id is used as the row index; a
                // tap checks an unchecked row or unchecks a checked one.
                if (!checkedPositions.contains(new Integer((int) id)))
                    checkedPositions.add(new Integer((int) id));
                else
                    checkedPositions.remove(new Integer((int) id));
                if (countText != null)
                    countText.setText(checkedPositions.size() + "/" + mlistView.getCount());
            } else {

                // Single mode moves the selection to the tapped row and makes it the only entry in
                // checkedPositions.
                selectedId = position;
                {

                    if (!checkedPositions.contains(new Integer((int) selectedId))) {
                        checkedPositions.clear();
                        checkedPositions.add(new Integer((int) selectedId));
                    }
                }
            }
            routeAdapter.notifyDataSetChanged();
        }
    }

    );
    mlistView.

    setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
        // No context menu is offered while a route is active or in multi mode; the position comes
        // from the adapter's menu info.
        public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo
        menuInfo){

            if (SynoVia.routeActive) {
                return;
            }

            if (multiSelect) {
                return;
            }
            int currSelection = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

            menu.setHeaderTitle(routeAdapter.getItem(currSelection).name);
            // The item ids used here are the ones onContextItemSelected switches on: 9 run, 2
            // edit, 3 show, 4 profile, 5 export, 10 reverse, 11 resample, 12 description, 1
            // delete.
            menu.add(0, 9, 0, R.string.menu_startrouting);
            menu.add(0, 2, 0, R.string.menu_edit);
            menu.add(0, 3, 0, R.string.menu_show);
            menu.add(0, 4, 0, R.string.menu_showprofile);
            menu.add(0, 5, 0, R.string.menu_export);
            menu.add(0, 10, 0, R.string.menu_revers);
            // Resampling is offered only when RouteHelper.checkRouterVersion returns true for this
            // activity.
            if (RouteHelper.checkRouterVersion(getActivity()))
                menu.add(0, 11, 0, R.string.menu_resample);
            menu.add(0, 12, 0, R.string.menu_showdesc);

            menu.add(0, 1, 0, R.string.menu_delete);

        }

    }

    );
    // Restores the saved selection in the list view, scrolling it into view and checking it.
    if (
    selectedId != -1) {
        mlistView.setSelection((int) selectedId);
        checkedPositions.clear();
        checkedPositions.add((int) selectedId);
        mlistView.setItemChecked((int) selectedId, true);
    }

}

    /**
     * Receives the merge completion from RouteMerger and selects RouteManager.currentRouteIndex;
     * it uses the static list fields, so the fragment's view must still be set up when the message
     * arrives.
     */
    public static Handler reloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            selectedId = RouteManager.currentRouteIndex;
            if (selectedId != -1) {
                mlistView.setSelection((int) selectedId);
                mlistView.setItemChecked((int) selectedId, true);
                checkedPositions.clear();
                checkedPositions.add((int) selectedId);
            }
            routeAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Removes a route at a list position from the database and from RouteManager.routes, then
     * makes the first route current (index 0) or none (-1) and opens it; the fragment argument is
     * not read.
     */
    public static void deleteRoute(RouteListFragment2 f, int which) {
        // The bounds check skips out-of-range positions: with 3 routes, which = 2 is deleted but
        // which = 3 does nothing.
        if (RouteManager.routes.size() - 1 >= which) {
            long routeId = RouteManager.routes.get(which).id;
            RouteManager.routeDatabase.deleteTrack(routeId);
            RouteManager.routes.remove(which);
            if (RouteManager.routes.size() > 0) {
                RouteManager.currentRouteIndex = 0;
                RouteManager.currentRouteId = RouteManager.routes.get((int) RouteManager.currentRouteIndex).id;
            } else {
                RouteManager.currentRouteIndex = -1;
                RouteManager.currentRouteId = -1;
            }
            RouteManager.openRoute(RouteManager.currentRouteIndex);
        }
    }

    // Shows a progress dialog and resamples the route in a background thread
    public static void resampleRoute(RouteListFragment2 f, long position, int mode, boolean makeNewRoute) {
        // Shows a modal progress dialog while ResampleThread works; ResampleHandler runs on the
        // main looper, so it can dismiss the dialog and update views when the thread posts its
        // result.
        OrientationLockProgressDialog progress = new OrientationLockProgressDialog(f.getActivity());
        progress.setMessage(f.getResources().getText(R.string.waiting_while_loading));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        ResampleHandler handler = new ResampleHandler(f, Looper.getMainLooper(), progress);
        new ResampleThread(f, position, mode, makeNewRoute, handler).start();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info gives the list position of the row the context menu was opened for.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item
                .getItemId()) {
            case 1:            //delete route
                confirmDelete(info.position);


                return true;
            case 2:
                showEditDialog(info.position);
                return true;
            case 3:            // show Route
                showRoute(info.position);
                return true;
            case 4:
                showProfile(info.position);
                return true;
            case 5:
                // Saves the position so later export items 6 and 7 act on the same route.
                exportPosition = info.position;
                exportRoute(exportPosition, 0);
                return true;
            case 6:
                exportRoute(exportPosition, 6);
                return true;
            case 7:
                exportRoute(exportPosition, 7);
                return true;
            case 9: {    //start routing
                runRoute(info.position);
                return true;
            }
            case 10: {    //reverse route
                // Reversing runs on DelayedMessageThread with the selected position;
                // SelectItemHandler receives its message and closes the non-cancelable progress
                // dialog.
                selectedId = info.position;
                OrientationLockProgressDialog progress = new OrientationLockProgressDialog(getActivity());
                progress.setMessage(getResources().getText(R.string.waiting_while_loading));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();
                final SelectItemHandler handler = new SelectItemHandler(this, progress);
                new DelayedMessageThread(this, selectedId, handler).start();
                return true;
            }
            case 11: {    //resample route

                // Resample dialog: each of the five transport icons gets its own listener with the
                // same position and the "make new route" box, which starts checked, so the user
                // picks the mode by tapping an icon.
                final long selection = info.position;
                selectedId = selection;
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                LayoutInflater factory = getLayoutInflater();
                View layout = factory.inflate(R.layout.dialog_resample_route, null);

                ImageView ivCancel = (ImageView) layout.findViewById(R.id.close);
                ivCancel.setOnClickListener(new DismissAlertListener(this, dialog));

                CheckedTextView makeNewRoute = (CheckedTextView) layout.findViewById(R.id.make_new_route);
                makeNewRoute.setChecked(true);
                makeNewRoute.setOnClickListener(new CheckToggleListener(this, makeNewRoute));

                ImageView ivfoot = (ImageView) layout.findViewById(R.id.ivfoot);
                ivfoot.setOnClickListener(new ConfirmCheckListener(this,  dialog, selection, makeNewRoute));

                ImageView ivbike = (ImageView) layout.findViewById(R.id.ivbike);
                ivbike.setOnClickListener(new CheckedItemClickListener(this, dialog, selection, makeNewRoute));

                ImageView ivcar = (ImageView) layout.findViewById(R.id.ivcar);
                ivcar.setOnClickListener(new ExportOptionClickListener(this, dialog, selection, makeNewRoute));

                ImageView ivboat = (ImageView) layout.findViewById(R.id.ivboat);
                ivboat.setOnClickListener(new ImportOptionClickListener(this, dialog, selection, makeNewRoute));

                ImageView ivcanoe = (ImageView) layout.findViewById(R.id.ivcanoe);
                ivcanoe.setOnClickListener(new ConfirmCheckClickListener(this, dialog, selection, makeNewRoute));
                dialog.setView(layout);
                dialog.show();
                return true;
            }
            case 12: {    //show desc
                int w = info.position;
                // Opening the route makes it current in RouteManager as a side effect, before its
                // description is read.
                RouteManager.openRoute(w);
                Track track = RouteManager.getCurrentRoute();
                String descr = track.description;
                Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflator = (LayoutInflater) getActivity().
                        getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout wpt;

                wpt = (LinearLayout) inflator.inflate(R.layout.dialog_show_waypoint, null);
                wpt.setMinimumWidth(300);
                ((TextView) wpt.findViewById(R.id.nvname)).setText(track.name);
                String text = getResources().getText(R.string.dialog_track_edit_desc).toString();
                // The description is put into HTML unescaped, so markup in it is rendered and
                // links are made clickable by LinkMovementMethod.
                text = text + ":<br/>\n"
                        + descr + "<br/>\n"
                        + GeoFormat.formatDate(track.stats.startTime) + " " + GeoFormat.formatTime(track.stats.startTime);
                ScrollView sv = (ScrollView) wpt.findViewById(R.id.scrollView1);

                TextView textView = new TextView(getActivity());

                textView.setText(Html.fromHtml(text));
                textView.setMovementMethod(LinkMovementMethod.getInstance());

                int padding = 2;
                int paddingLeft = 14;
                int paddingBottom = 12;
                int paddingRight = 10;
                // The padding values are raw pixels, not dp, so they look smaller on dense
                // screens.
                sv.setPadding(paddingLeft, padding, paddingRight, paddingBottom);
                sv.addView(textView);
                dialog.setContentView(wpt);

                ((ImageView) wpt.findViewById(R.id.favorite)).setVisibility(View.GONE);
                ((ImageView) wpt.findViewById(R.id.edit)).setVisibility(View.GONE);
                ((ImageView) wpt.findViewById(R.id.cancel)).setOnClickListener(new DismissViewClickListener(this, dialog));
                ((RelativeLayout) wpt.findViewById(R.id.btns)).setVisibility(View.GONE);
                ((ImageView) wpt.findViewById(R.id.delete)).setVisibility(View.GONE);
                ((ImageView) wpt.findViewById(R.id.wptgoto)).setVisibility(View.GONE);
                ((ImageView) wpt.findViewById(R.id.wptbearing)).setVisibility(View.GONE);
                ((ImageView) wpt.findViewById(R.id.wptmove)).setVisibility(View.GONE);
                ((ImageView) wpt.findViewById(R.id.wptshare)).setVisibility(View.GONE);

                dialog.show();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Asks before deleting one route; on yes it ends the route-active state, deletes through
     * deleteRoute and selects the first remaining route, or -1 when none are left.
     */
    public final void confirmDelete(final int which) {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_menu_delete)
                .setTitle(R.string.delete_dialog)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (SynoVia.routeActive) {
                            SynoVia.routeActive = false;
                        }

                        deleteRoute(RouteListFragment2.this, which);

                        if (RouteManager.routes.size() > 0) {
                            selectedId = 0;
                            mlistView.setSelection((int) selectedId);
                            mlistView.setItemChecked((int) selectedId, true);
                        } else {
                            selectedId = -1;
                        }
                        routeAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Lets the user rename a route and edit its description, saving both to the in-memory Track
     * and the database on OK.
     */
    public void showEditDialog(final int position) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.dialog_track_entry, null);
        AlertDialog.Builder editDialog = new AlertDialog.Builder(getActivity());
        editDialog.setTitle("Edit");

        editDialog.setView(textEntryView);
        editDialog.create();

        final EditText nameEdit = (EditText) textEntryView.findViewById(R.id.name_edit);
        final EditText descEdit = (EditText) textEntryView.findViewById(R.id.desc_edit);

        // The fields are prefilled from RouteManager for this position.
        nameEdit.setText(RouteManager.getRouteName(position));
        descEdit.setText(RouteManager.getRouteDescription(position));

        editDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = EditTextUtil.readText(nameEdit);
                // The guards skip the update when the list is empty or the position is -1.
                if (RouteManager.routes.size() > 0 && position != -1)
                    RouteManager.routes.get(position).name = name;

                String description = EditTextUtil.readText(descEdit);
                if (RouteManager.routes.size() > 0 && position != -1)
                    RouteManager.routes.get(position).description = description;

                if (RouteManager.routes.size() > 0 && position != -1) {
                    Track track = RouteManager.routes.get(position);
                    // Persists the edited Track so the change survives beyond the in-memory list.
                    RouteManager.routeDatabase.updateTrack(track);
                }
                routeAdapter.notifyDataSetChanged();
                return;
            }
        });

        editDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        editDialog.show();
    }

    /**
     * Imports a file path on a background thread with a non-cancelable progress dialog; the
     * handler then picks the new selection or offers to merge when the file held several routes.
     */
    public void importFile(final String s) {
        final ProgressDialog progressDialog = new OrientationLockProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // This handler is created on the calling thread, the UI thread here, so handleMessage can
        // touch views; msg.what carries the number of imported items.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // More than one imported id leads to an offer to merge them; with one or none the
                // new current route is selected at once and a count toast is shown.
                if ((RouteManager.importedIds != null) && (RouteManager.importedIds.length > 1)) {
                    int count = msg.what;
                    // Drops any other queued messages on this handler before the merge dialog is
                    // shown.
                    removeCallbacksAndMessages(null);
                    // No dialog is shown once the activity is finishing.
                    if (!getActivity().isFinishing()) {
                        AlertDialog mergeDialog = new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .setTitle(R.string.merge_dialog)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        RouteMerger merger = new RouteMerger(getActivity(), reloadHandler);
                                        merger.execute();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectedId = RouteManager.currentRouteIndex;
                                        if (selectedId != -1) {
                                            mlistView.setSelection((int) selectedId);
                                            mlistView.setItemChecked((int) selectedId, true);
                                        }
                                        routeAdapter.notifyDataSetChanged();
                                        String text = getString(R.string.lines_imported);
                                        Toast.makeText(getActivity(), count + " " + text, Toast.LENGTH_LONG).show();
                                    }
                                })
                                .create();
                        mergeDialog.show();
                    }
                } else {
                    selectedId = RouteManager.currentRouteIndex;
                    if (selectedId != -1) {
                        mlistView.setSelection((int) selectedId);
                        mlistView.setItemChecked((int) selectedId, true);
                    }
                    routeAdapter.notifyDataSetChanged();
                    String text = getString(R.string.lines_imported);
                    Toast.makeText(getActivity(), msg.what + " " + text, Toast.LENGTH_LONG).show();
                }
            }
        };
        // Chooses the importer by file extension, case-insensitive ("Track.GPX" goes to
        // importGpx); an unknown extension or an exception leaves count at 0, and the message is
        // always sent so the dialog closes.
        new Thread() {
            public int count = 0;

            public void run() {
                try {
                    File f = new File(s);
                    String path = f.getPath();
                    // Remembers the file's folder as the next import starting directory.
                    AppSettings.setImportDir(getActivity(), f.getParentFile().getPath());

                    long t0 = System.currentTimeMillis();

                    if (path.toLowerCase().endsWith(".gpx"))
                        count = RouteManager.importGpx(path);
                    else if (path.toLowerCase().endsWith(".kml") || path.toLowerCase().endsWith(".kml.txt"))
                        count = RouteManager.importKml(path);
                    else if (path.toLowerCase().endsWith(".tcx"))
                        count = RouteManager.importTcx(path);
                    else if (path.toLowerCase().endsWith(".igc"))
                        count = RouteManager.importIgc(path);
                    else if (path.toLowerCase().endsWith(".geojson") || path.toLowerCase().endsWith(".json"))
                        count = RouteManager.importGeoJson(path);

                    long t1 = System.currentTimeMillis();
                } catch (Exception e) {
                }
                handler.sendEmptyMessage(count);
            }
        }.start();
    }

    /**
     * Opens the route at a list position, saves it as the last selection, then shows a file dialog
     * for name and format; the write runs on a thread and may be followed by sharing or viewing.
     */
    public void exportRoute(int which, int what) {
        ArrayList<String> ext;
        // The list position itself is passed to openRoute and setLastRouteSelection as the route
        // id.
        long id = which;

        RouteManager.openRoute(id);
        AppSettings.setLastRouteSelection(getActivity(), id);

        routeAdapter.notifyDataSetChanged();


        final String exportDir = StoragePaths.exportDir;

        // Preselects an entry in the file dialog: what 7 gives 1, what 8 gives 6, anything else 0.
        int init = 0;
        if (what == 7) {
            init = 1;
        } else if (what == 8) {
            init = 6;
        }
        RouteManager.getRouteName(which);

        String fileName = RouteManager.getRouteName(which);

        ext = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.format_to)));


        // Removing index 4 before 3 keeps the lower index valid; removing 3 first would shift the
        // former index 5 into place 4.
        ext.remove(4);
        ext.remove(3);


        final String title = (String) getResources().getText(R.string.save_file);
        FileDialogFactory.createFileDialog(getActivity(), title, "Select File", true, fileName, ext, new FileDialogFactory.FileDialogCallback() {
            @Override
            public void onConfirm(String dir, boolean withAltitude, boolean withSpeed, final boolean share, int action, int format ) {
                getActivity().removeDialog(R.layout.file_dialog);
                // Altitude wins over speed: altitude gives style 1, speed only gives 2, neither
                // gives 0.
                int style = 0;
                if (withAltitude) style = 1;
                else if (withSpeed) style = 2;
                final int selection = style;
                // Maps the format index to an extension: 0 .gpx, 1 .kml, 2 .kml.txt, 3 .tcx, 4
                // .json, any other value none. Example: dir "Loop" with format 3 gives "Loop.tcx".
                final String fileName = dir + (format != 4 ? (format != 3 ? (format != 2 ? (format != 1 ? (format != 0 ? "" : ".gpx") : ".kml") : ".kml.txt") : ".tcx") : ".json");
                String filePath = exportDir + fileName;
                final String exportPath;


                // With internal storage on Android 10 and up, export goes to the saved export tree
                // URI; otherwise it is written under StoragePaths.exportDir.
                if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    Uri treeUri = MapPrefsFragment.loadExportDir(SynoVia.getAppContext());

                    // When the URI string works as a writable file path, it is written to
                    // directly; otherwise the tree is accessed through DocumentFile.
                    File fExportDir = new File(treeUri.toString());
                    if (fExportDir.canWrite()) {
                        filePath = fExportDir.getAbsolutePath() + "/" + fileName;
                        exportPath = filePath;
                    } else {
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                        Uri dirFileUri = pickedDir.getUri();
                        String dirFileUriString = NullSafeStrings.toStringIfPresent(dirFileUri);
                        pickedDir.canRead();

                        boolean canWrite = pickedDir.canWrite();

                        // Without write access the user is sent toward the settings through a
                        // dialog, and the export stops before any progress dialog or thread
                        // starts.
                        if (!canWrite) {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(R.drawable.icon)
                                    .setTitle(com.brinotor.android.nms.R.string.app_name)
                                    .setMessage(getString(R.string.no_export_directory))
                                    .setPositiveButton(R.string.ok, new SettingsClickListener(RouteListFragment2.this))
                                    .setNegativeButton(R.string.cancel, null)
                                    .create().show();


                            return;
                        }


                        // A file of the same name is deleted first, so createFile below makes the
                        // new file under exactly that name.
                        DocumentFile existingFile = pickedDir.findFile(fileName);
                        if (existingFile != null) {
                            String existingFileUriString = NullSafeStrings.toStringIfPresent(existingFile.getUri());
                            boolean canRead = existingFile.canRead();
                            canWrite = existingFile.canWrite();
                            // Delete the file that is about to be replaced
                            existingFile.delete();
                        }

                        DocumentFile fileHandle = null;
                        Context context = SynoVia.getAppContext();
                        DocumentFile pickerDir = DocumentFile.fromTreeUri(context, treeUri);

                        fileHandle = pickerDir.createFile("", fileName);
                        String newFileUriString = NullSafeStrings.toStringIfPresent(fileHandle.getUri());
                        boolean canRead = fileHandle.canRead();
                        canWrite = fileHandle.canWrite();

                        // In this branch the export path is a content URI string; the share code
                        // below detects it by the "content:" prefix.
                        exportPath = fileHandle.getUri().toString();
                    }
                } else {
                    exportPath = StoragePaths.exportDir + fileName;
                }


                final OrientationLockProgressDialog progress = new OrientationLockProgressDialog(getActivity());
                progress.setMessage(getResources().getText(R.string.waiting_while_loading));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();
                // A nonzero msg.what means the write failed, and the exception text in msg.obj is
                // shown; on success action 0 shares the file through a chooser and action 1 opens
                // it in FileViewer.
                final Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        progress.dismiss();
                        if (msg.what != 0) {
                            Toast.makeText(getActivity(), String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (share) {
                            switch (action) {
                                case 0:
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_SUBJECT, "SynoVia");
                                    share.putExtra(Intent.EXTRA_TEXT, "Data comes here");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Uri fileUri;
                                        if (exportPath.startsWith("content:")) {
                                            fileUri = Uri.parse(exportPath);
                                        } else {
                                            File file = new File(exportPath);
                                            fileUri = FileProvider.getUriForFile(getActivity(), "de.dortetia.synovia.sailtimer", file);
                                        }
                                        share.putExtra(Intent.EXTRA_STREAM, fileUri);
                                        share.setDataAndType(fileUri, "text/plain");
                                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    } else {
                                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + exportPath));
                                    }

                                    share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(Intent.createChooser(share, getResources().getText(R.string.send_mail)));
                                    break;
                                case 1:
                                    FileViewer.openFile(getActivity(), exportPath);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                };
                // The thread reports 0 on success or 1 with the exception text, through a message
                // obtained from the UI handler.
                new Thread() {
                    public void run() {
                        int result = 0;
                        String error = null;
                        try {
                            RouteManager.exportRoute(format, selection, exportPath);
                        } catch (Exception e) {
                            result = 1;
                            error = e.toString();
                        }
                        handler.sendMessage(handler.obtainMessage(result, error));
                    }
                }.start();
            }

            @Override
            public void onCancel() {
                // Cancelling only removes the dialog; nothing is written.
                getActivity().removeDialog(R.layout.file_dialog);
            }
        }, "title", "xxx", init, 0).

                show();
    }

    /**
     * Opens the route, saves it as the last selection, sets view mode 7 and finishes with
     * "route"="show"; with position -1 the result intent has no extras.
     */
    public final void showRoute(int position) {
        selectedId = position;
        Intent resultIntent = new Intent();
        if (selectedId != -1) {
            RouteManager.openRoute(selectedId);
            AppSettings.setLastRouteSelection(getActivity(), (int) selectedId);
            AppSettings.setViewMode(getActivity(), 7);

            resultIntent.putExtra("route", "show");
        }
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        getActivity().finish();
    }

    /**
     * Same as showRoute but with view mode 10 and "route"="profile".
     */
    public final void showProfile(int position) {
        selectedId = position;
        Intent resultIntent = new Intent();
        if (selectedId != -1) {
            RouteManager.openRoute(selectedId);
            AppSettings.setLastRouteSelection(getActivity(), (int) selectedId);
            AppSettings.setViewMode(getActivity(), 10);
            resultIntent.putExtra("route", "profile");
        }
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        getActivity().finish();
    }

    /**
     * Opens the route and finishes with "route"="run", leaving the view mode unchanged.
     */
    public final void runRoute(int position) {
        selectedId = position;
        Intent resultIntent = new Intent();
        if (selectedId != -1) {
            RouteManager.openRoute(selectedId);
            AppSettings.setLastRouteSelection(getActivity(), selectedId);
            resultIntent.putExtra("route", "run");
        }
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

         // The home button returns the same "new" result with the selected position as the back
         // key does.
         switch (item.getItemId()) {
            case android.R.id.home:
                long code = selectedId;

                Intent resultIntent = new Intent();
                resultIntent.putExtra("route", "new");
                resultIntent.putExtra("id", code);
                Activity parent = getActivity() == null || getActivity().getParent() == null ? getActivity() : getActivity().getParent();
                parent.setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
