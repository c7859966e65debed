/*
 * Shows the areas held in TrackManager2.tracks as a selectable list and lets the user edit, show
 * on the map, export, delete or import them. The list adapter reads that shared static list
 * directly, so each method that changes the list or its entries calls notifyDataSetChanged
 * afterwards. selectedPosition decides which row is highlighted and which row shows its action
 * buttons. Edits and deletes write through TrackManager2.database and clear
 * TrackManager2.loadComplete. Export and import run on a background thread behind a non-cancelable
 * progress dialog and report back through a Handler created on the calling thread.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import app.files.StoragePaths;
import app.geo.FileNameParts;
import app.geo.FileUriUtil;
import app.geo.GeoFormat;
import app.map.NullSafeStrings;
import app.settings.AppSettings;
import app.settings.MapPrefsFragment;
import app.track.Track;
import app.track.TrackManager2;

import synovia.tiles.FileViewer;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AreaListFragment extends Fragment {
    /**
     * Index into the area-format unit list, read once in onViewCreated; getView uses it both to
     * pick the conversion factor and to index the unit suffix array, so it must stay within that
     * array's range.
     */
    public int unitIndex;
    public ArrayAdapter<Track> areaAdapter;
    /**
     * Row currently selected, or -1 for none; it is a long because it is restored from a long
     * preference, and getView compares it against int positions.
     */
    public long selectedPosition = -1;
    public ListView listView;
    public List<Integer> checkedPositions = new ArrayList<Integer>();
    /**
     * Row chosen through context item 4, kept so that items 5 and 6 export the same row.
     */
    public int exportPosition;
    /**
     * Import mode passed to both import calls in onActivityResult; it is public and static, so it
     * can be set from outside this instance before the file result arrives.
     */
    public static int importType = 2;

    /**
     * Caches the views of one list row so a recycled row skips repeated findViewById lookups;
     * stored as the row view's tag.
     */
    public static class AreaRowHolder {
        public CheckedTextView labelView;
        public LinearLayout entryLayout;
        public LinearLayout editLayout;
        public ImageView mapButton;
        public ImageView editButton;
        public ImageView exportButton;
        public ImageView deleteButton;
    }

    /**
     * Opens a dialog prefilled with the area's name, description and type. On OK it writes the
     * changed fields into the in-memory track, saves the track row and its points, and redraws the
     * list. A position of -1 or an empty track list leaves the fields at their defaults and skips
     * every write.
     */
    public void editArea(int position) {

        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View layout = factory.inflate(R.layout.dialog_area_entry, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Edit");
        builder.setView(layout);
        AlertDialog dialog = builder.create();

        final EditText f_name_edit = (EditText)layout.findViewById(R.id.name_edit);
        final EditText f_desc_edit = (EditText) layout.findViewById(R.id.desc_edit);
        final Spinner areaTyp_spinner = (Spinner)layout.findViewById(R.id.area_typ);

        f_name_edit.setText(TrackManager2.getTrackName(position));
        // Shows the text None when there is no entry to read the description from.
        f_desc_edit.setText(TrackManager2.tracks.size() > 0 && position != -1 ? TrackManager2.tracks.get(position).description : "None");

        AreaTypeAdapter adapter_state = new AreaTypeAdapter(
                getActivity(), R.layout.spinner_row, getResources().getStringArray(R.array.list_area));
        areaTyp_spinner.setAdapter(adapter_state);
        int state = -1;
        if (TrackManager2.tracks.size() > 0 && position != -1) {
            state = TrackManager2.tracks.get(position).state;
        }
        // Area states 2, 3 and 4 map to spinner rows 0, 1 and 2, which is the order of the green,
        // yellow and red icons in AreaTypeAdapter; for example, state 4 selects row 2.
        areaTyp_spinner.setSelection(state - 2);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name_text = EditTextUtil.getText(f_name_edit);
                if (TrackManager2.tracks.size() > 0 && position != -1) {
                    TrackManager2.tracks.get(position).name = name_text;
                }
                String desc_text = EditTextUtil.getText(f_desc_edit);
                if (TrackManager2.tracks.size() > 0 && position != -1) {
                    TrackManager2.tracks.get(position).description = desc_text;
                }
                // Reverses the offset used when the dialog opened, so spinner row 1 is stored as
                // state 3.
                int selectedState = areaTyp_spinner.getSelectedItemPosition() + 2;
                if (TrackManager2.tracks.size() > 0 && position != -1) {
                    // The points are rewritten below under the chosen type: read under the stored one first.
                    Track area = TrackManager2.tracks.get(position);
                    if (area.points.size() == 0 && area.pointCount > 0)
                        TrackManager2.database.loadTrackPoints(area, 0, false);
                    TrackManager2.tracks.get(position).state = selectedState;
                }

                if( TrackManager2.tracks.size() > 0 && position != -1) {
                    Track trackarea = TrackManager2.tracks.get(position);
                    // The track row is written before its points, with the entry's fields already
                    // updated from the dialog.
                    TrackManager2.database.updateTrack(trackarea);
                    TrackManager2.database.saveTrackPoints(trackarea);
                }
                // Clears the manager's loaded flag after the write, as deleteArea also does.
                TrackManager2.loadComplete = false;
                areaAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * Spinner adapter that shows each area type with the icon at the same index. labels and
     * iconIds are parallel arrays, so the label array must not hold more entries than the three
     * icons.
     */
    public class AreaTypeAdapter extends ArrayAdapter<String> {
        public String[] labels;
        public int[] iconIds = {R.drawable.ico_area_green, R.drawable.ico_area_yellow, R.drawable.ico_area_red};

        public AreaTypeAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            labels = objects;
        }

        /**
         * Inflates a new row on every call and ignores any recycled view, so the closed spinner
         * and its dropdown render identically.
         */
        public View buildRow(int position, ViewGroup parent) {
            View r = getLayoutInflater().inflate(R.layout.spinner_row, parent, false);

            TextView label = (TextView) r.findViewById(R.id.text);
            label.setText(labels[position]);
            ImageView icon = (ImageView) r.findViewById(R.id.type);
            icon.setImageResource(iconIds[position]);

            return (r);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return (buildRow(position, parent));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return (buildRow(position, parent));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Restores the last selected row saved under lastareaselection, or -1 when none was
        // stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        selectedPosition = prefs.getLong("lastareaselection", -1);
        unitIndex = GPSPrefs.getAreaFormat(SynoVia.getAppContext());

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        // The adapter is backed by the shared track list itself, so adds and removes made through
        // TrackManager2 appear after notifyDataSetChanged; a null list is replaced by a fresh
        // empty list.
        if (TrackManager2.tracks == null) {
            areaAdapter = new AreaListAdapter(getActivity(), R.layout.list_row_2_area, new ArrayList());
        }
        else {
            areaAdapter = new AreaListAdapter(getActivity(), R.layout.list_row_2_area, TrackManager2.tracks);
        }
        listView.setAdapter(areaAdapter);
        listView.setTextFilterEnabled(true);
        listView.setItemsCanFocus(false);
        listView.setSmoothScrollbarEnabled(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Drops a stored selection when there are no rows, so the code below checks no row that
        // does not exist.
        if(areaAdapter.getCount() == 0) {
            selectedPosition = -1;
        }
        ImageView wcbutton = (ImageView) view.findViewById(R.id.clear);
        wcbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation before clearing; Yes hands this fragment to
                // ClearDataListener, and No only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_menu_delete)
                        .setTitle(R.string.delete_all_dialog)
                        .setPositiveButton(R.string.yes, new ClearDataListener(AreaListFragment.this))
                        .setNegativeButton(R.string.no, null)
                        .show();
            }});

        ImageView wabutton = (ImageView) view.findViewById(androidx.appcompat.R.id.add);
        wabutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getText(R.string.import_dialog_title));
                // Lists the area types with nothing preselected (-1), and passes the choice to
                // FilePickerListener together with this fragment.
                builder.setSingleChoiceItems(
                        getResources().getStringArray(R.array.list_area),
                        -1,
                        new FilePickerListener(AreaListFragment.this));
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redrawing after the change lets getView move the highlight and the action
                // buttons to the clicked row.
                selectedPosition = position;
                listView.setSelection(position);
                listView.setItemChecked(position, true); // markiert die Linie

                areaAdapter.notifyDataSetChanged();
            }
        });

        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // No menu is built while a route is active, so a long press does nothing then.
                if (SynoVia.routeActive)
                    return; // Context menu not shown

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                int position = info.position;
                menu.setHeaderTitle(areaAdapter.getItem(position).name);
                // Item ids 2, 3, 4 and 1 are matched in onContextItemSelected to edit, show,
                // export and delete.
                menu.add(0, 2, 0, R.string.menu_edit);
                menu.add(0, 3, 0, R.string.menu_show);
                menu.add(0, 4, 0, R.string.menu_export);
                menu.add(0, 1, 0, R.string.menu_delete);
            }
        });

        // Re-applies the restored selection to the list's scroll position and checked state.
        if (selectedPosition != -1) {
            listView.setSelection((int) selectedPosition);
            checkedPositions.add((int) selectedPosition);
            listView.setItemChecked((int) selectedPosition, true); // markiert die Linie
        }
    }

    /**
     * Renders each track as a two-line row with its area converted to the chosen unit. Only the
     * selected row gets visible action buttons, and those buttons are bound to that row's
     * position.
     */
    public class AreaListAdapter extends ArrayAdapter {
        public ArrayList<Track> areas;

        public AreaListAdapter(Context context, int textViewResourceId, ArrayList<Track> areas) {
            super(context, textViewResourceId, areas);
            this.areas = areas;
        }

        @Override
        public Object getItem(int i) {
            // Reads from the list given to the constructor, which is the shared track list
            // whenever that list was non-null.
            return areas.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            AreaRowHolder holder = null;
            // The first use of a row view inflates it and caches its children in a holder; a
            // recycled view reuses the holder from its tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_row_2_area, null);

                holder = new AreaRowHolder();
                holder.labelView = v.findViewById(R.id.textoben);
                holder.entryLayout = v.findViewById(R.id.entry);
                holder.editLayout = v.findViewById(R.id.editfield);
                holder.mapButton = v.findViewById(R.id.showmap);
                holder.editButton = v.findViewById(R.id.showedit);
                holder.exportButton = v.findViewById(R.id.showexport);
                holder.deleteButton = v.findViewById(R.id.showdelete);
                v.setTag(holder);
            } else {
                holder = (AreaRowHolder) convertView.getTag();
            }

            String displaylabeldist;
            double r = areas.get(position).area;
            int unit = unitIndex;
            SimpleDateFormat localDateFormat = GeoFormat.dateFormat;
            Context context = SynoVia.getAppContext();
            Resources res = context.getResources();
            // convert the stored area into the selected unit (2 keeps the value)
            switch (unit) {
                case 0:
                    r = r * 0.2915533495981;
                    break;
                // Example: with unit 1, a stored area of 10 becomes 3.86; with unit 3, a stored
                // 0.002 becomes 2000.
                case 1:
                    r = r * 0.386;
                    break;
                case 3:
                    r = r * 1E06;
                    break;
            }
            StringBuffer sb = new StringBuffer();
            // Values under 1 get the five-decimal format and all others the one-decimal format;
            // for example, 0.25 takes the first and 3.86 the second.
            if (r < 1) {
                DecimalFormatHelper.appendFormatted(GeoFormat.FIVE_DECIMAL_FORMAT, r, sb, ' ');
            }
            else {
                DecimalFormatHelper.appendFormatted(GeoFormat.ONE_DECIMAL_FORMAT, r, sb, ' ');
            }
            // The unit suffix comes from the area-format value array at the same index as the
            // unit, followed by a superscript two.
            displaylabeldist = sb.append(res.getStringArray(R.array.entryvalues_list_areaformat)[unit]).append("\u00B2").toString();

            // The row text is the name, then on a second line the point count, the formatted area
            // and the description, separated by dashes.
            String labeltext = areas.get(position).name
                    + "\n" + areas.get(position).pointCount
                    + " - " +
                    displaylabeldist
                    + " - " +
                    areas.get(position).description;

            if (labeltext != null) {
                if (holder.labelView != null) {
                    holder.labelView.setText(labeltext);

                    // The check mark, the darker background and the visible edit bar all follow
                    // selectedPosition, so a redraw after a selection change moves all three
                    // together.
                    if (position == selectedPosition) {
                        holder.labelView.setChecked(true);
                    } else {
                        holder.labelView.setChecked(false);
                    }

                }
                if (holder.entryLayout != null) {
                    if (position == selectedPosition) {
                        holder.entryLayout.setBackgroundResource(R.color.darkgray);
                    } else {
                        holder.entryLayout.setBackgroundResource(R.color.darkergray);
                    }
                }
                if (holder.editLayout != null) {
                    if (position == selectedPosition) {
                        holder.editLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.editLayout.setVisibility(View.GONE);
                    }
                }
            }
            ImageView iconz = v.findViewById(R.id.type);
            // States 4, 3 and 2 pick the red, yellow and green icon; any other state sets no image
            // here.
            switch (areas.get(position).state) {
                case 4:
                    iconz.setImageResource(R.drawable.ico_area_red);
                    break;
                case 3:
                    iconz.setImageResource(R.drawable.ico_area_yellow);
                    break;
                case 2:
                    iconz.setImageResource(R.drawable.ico_area_green);
                    break;
                default:
            }

            // Listeners are attached only for the selected row, whose edit bar is the only one
            // shown; each listener captures this row's position.
            if (holder != null && position == selectedPosition) {
                if (holder.mapButton != null) {
                    holder.mapButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectArea(position);
                            }
                    });
                }
                if (holder.editButton != null) {
                    holder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editArea(position);
                        }
                    });
                }
                if (holder.exportButton != null) {
                    holder.exportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exportArea(position, 0);
                        }
                    });
                }
                if (holder.deleteButton != null) {
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteArea(position);
                        }
                    });
                }
            }
            return v;
        }
    }

    /**
     * After confirmation, removes the area from the database by its id and from the shared list.
     * The first remaining area then becomes both current and selected; when none remain, both are
     * cleared.
     */
    public final void deleteArea(int position){

        new AlertDialog.Builder(getActivity())
            .setIcon(android.R.drawable.ic_menu_delete)
            .setTitle(R.string.delete_dialog)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The id is read before the removal, because removing shifts later entries to
                    // lower positions.
                    long areaID = TrackManager2.tracks.get(position).id;
                    TrackManager2.database.deleteTrack(areaID);
                    TrackManager2.tracks.remove(position);
                    if (TrackManager2.tracks.size() > 0) {
                        // Whichever area was current before, the first area becomes current after
                        // any delete.
                        TrackManager2.currentTrackIndex = 0;
                        TrackManager2.currentTrackId = TrackManager2.tracks.get(0).id;
                    }
                    else {
                        TrackManager2.currentTrackIndex = -1;
                    }
                    TrackManager2.loadComplete=false;
                    if ( TrackManager2.tracks.size() > 0) {
                        selectedPosition = 0;
                        listView.setSelection((int) selectedPosition);
                        listView.setItemChecked((int) selectedPosition, true); // markiert die Linie
                    }
                    else {
                        selectedPosition = -1;
                    }
                    areaAdapter.notifyDataSetChanged();
                }}).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Selects the area, saves it as the last selection and opens a file dialog. Confirming builds
     * the target path, runs TrackManager2.exportTrack on a background thread and then, if
     * requested, shares or opens the written file.
     */
    public void exportArea(int position, int format){
        TrackManager2.selectTrack(position);
        AppSettings.setLastAreaSelection(SynoVia.getAppContext(), position);
        areaAdapter.notifyDataSetChanged();
        String curdir, curFilename ;
        int fileDialogType;
        if (format == 5
                || format != 6) {
            curdir = StoragePaths.exportDir;
            curdir = TrackManager2.getTrackName(position);
            curFilename = TrackManager2.getTrackName(position);
            // Only format 6 gives file dialog type 1; every other value, 5 included, gives type 0.
            fileDialogType = 0;
        }
        else {
            curdir = StoragePaths.exportDir;
            curdir = TrackManager2.getTrackName(position);
            curFilename = TrackManager2.getTrackName(position);
            fileDialogType = 1;
        }
        ArrayList<String> exportType = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.format_to)));
        // Indices are removed from highest to lowest, so each removal leaves the next index in
        // place: of seven entries 0 to 6, entries 0, 1, 2 and 6 remain. The array must hold at
        // least six entries, or remove(5) throws.
        exportType.remove(5);
        exportType.remove(4);
        exportType.remove(3);
        String caption = (String) getResources().getText(R.string.save_file);
        Dialog fileDialog = FileDialogFactory.createFileDialog(getActivity(), caption, "Select File", false, curFilename, exportType, new FileDialogFactory.FileDialogCallback() {

            @Override
            public void onConfirm(String name, boolean readOnly, boolean create, boolean email, int type, int action) {
                getActivity().removeDialog(R.layout.file_dialog);
                String ext;
                // The chosen action picks both the file extension here and the export format
                // passed to exportTrack below; an unknown action adds no extension.
                switch (action) {
                    case 0: ext = ".gpx"; break;
                    case 1: ext = ".kml"; break;
                    case 2: ext = ".kml.txt"; break;
                    case 3: ext = ".json"; break;
                    case 4: ext = ".igc"; break;
                    case 5: ext = ".tcx"; break;
                    default: ext = ""; break;
                }
                name += ext;

                String exportFullPath = "";

                // On Android 10 and later with internal storage selected, the target goes into the
                // stored export tree; otherwise it is a plain path under the export directory.
                if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri exportUri = MapPrefsFragment.loadExportDir(SynoVia.getAppContext());
                    File treeFile = new File(exportUri.toString());
                    // If the tree's string form is writable as a file path, a plain path is used;
                    // otherwise the tree is accessed through the document framework.
                    if (treeFile.canWrite()) {
                        exportFullPath = treeFile.getAbsolutePath() + "/" + name;
                    }
                    else {
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), exportUri);
                        NullSafeStrings.toStringIfPresent(pickedDir.getUri());
                        pickedDir.canRead();
                        pickedDir.canWrite();

                        // Without write access the user gets a message whose OK goes to
                        // SettingsClickListener, and the export stops here.
                        if (!pickedDir.canWrite()) {
                            new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon).setTitle(com.brinotor.android.nms.R.string.app_name).setMessage(getString(R.string.no_export_directory))
                                    .setPositiveButton(R.string.ok, new SettingsClickListener(AreaListFragment.this))
                                    .setNegativeButton(R.string.cancel, null)
                                    .create().show();
                            return;
                        } else {
                            // Wenn das File schon existiert, wird es gelöscht
                            DocumentFile oldfile = pickedDir.findFile(name);
                            if (oldfile != null) {
                                NullSafeStrings.toStringIfPresent(oldfile.getUri());
                                oldfile.canRead();
                                oldfile.canWrite();
                                oldfile.delete();
                            }
                            pickedDir = DocumentFile.fromTreeUri(SynoVia.getAppContext(), exportUri);

                            // The created document's content URI string becomes the export path.
                            DocumentFile file = pickedDir.createFile("", name);
                            exportFullPath = file.getUri().toString();
                            NullSafeStrings.toStringIfPresent(file.getUri());
                            file.canRead();
                            file.canWrite();
                        }
                    }
                }
                else {
                    exportFullPath = StoragePaths.exportDir + name;
                }

                final String resultPath = exportFullPath;
                // The non-cancelable progress dialog stays up until the handler gets the thread's
                // result message.
                final OrientationLockProgressDialog progress = new OrientationLockProgressDialog(getActivity());
                progress.setMessage(getResources().getText(R.string.waiting_while_loading));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();

                // Created without a looper argument, so it runs on the thread that called
                // onConfirm. Message 0 means success; any other message carries the exception,
                // which is shown as a toast.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        progress.dismiss();
                        if (msg.what != 0) {
                            Toast.makeText(getActivity(), String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // When sending was chosen, type 0 shares the file through a chooser, type
                        // 1 opens it in a viewer, and other types do nothing more.
                        if (email) {

                            switch (type) {
                                case 0:
                                {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "SynoVia");
                                    intent.putExtra(Intent.EXTRA_TEXT, "Data comes here");
                                    intent.putExtra(Intent.EXTRA_TEXT, "Data comes here");
                                    // From Android 7 on, the path string is passed as the URI with
                                    // read and write grants; older versions get a file-scheme URI
                                    // built from the path.
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                                        Uri mfile = Uri.parse(resultPath);
                                        intent.putExtra(Intent.EXTRA_STREAM, mfile);
                                        intent.setDataAndType(mfile, "text/plain");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    }
                                    else {
                                        Uri mfile2 = Uri.parse("file://" + resultPath);
                                        intent.putExtra(Intent.EXTRA_STREAM, mfile2);
                                    }
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AreaListFragment.this.startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_mail)));
                                }
                                break;
                                case 1:
                                    FileViewer.openFile(getActivity(), resultPath);
                                    break;
                            }
                        }
                    }
                };

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // exportTrack receives the dialog's action, the same value that chose
                            // the extension.
                            TrackManager2.exportTrack(position, action, resultPath);
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(1, e));
                            return;
                        }
                        // A failed export sends message 1 instead, so the progress dialog is
                        // dismissed either way.
                        handler.sendEmptyMessage(0);

                    }
                }.start();
            }

            @Override
            public void onCancel() {
                getActivity().removeDialog(R.layout.file_dialog);
            }
        }, "title", "xxx", fileDialogType, 0);
        fileDialog.show();
    }

    /**
     * Makes the area current, saves it as the last selection, switches the view mode to 8 and
     * finishes the hosting activity with RESULT_OK and the extra area=show. A position of -1
     * finishes with an intent that lacks the extra.
     */
    public final void selectArea(int position) {
        selectedPosition = (long) position;

        Intent intent = new Intent();

        if(selectedPosition != -1) {
            AppSettings.setLastAreaSelection(SynoVia.getAppContext(), (int) selectedPosition);
            TrackManager2.selectTrack(selectedPosition);
            AppSettings.setViewMode(SynoVia.getAppContext(), 8);
            intent.putExtra("area", "show");
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_areas, container, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();

        // Dispatches the ids added in the context menu; ids 5 and 6 reuse the row stored by item
        // 4, so they export the last row chosen for export.
        switch (aItem.getItemId()) {
            case 1:
                deleteArea(menuInfo.position);
                return true;

            case 2:
                editArea(menuInfo.position);
                return true;

            case 3:
                selectArea(menuInfo.position);
                return true;

            case 4:
                exportPosition = menuInfo.position;
                exportArea(exportPosition, 0);
                return true;

            case 5:
                exportArea(exportPosition, 5);
                return true;

            case 6:
                exportArea(exportPosition, 6);
                return true;

            default:
        }

        // Ids not handled here return false, so other handlers can still process them.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 0 with RESULT_OK is handled: the chosen file is imported on a
        // background thread while a progress dialog blocks the screen.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    final OrientationLockProgressDialog dialog = new OrientationLockProgressDialog(getActivity());
                    dialog.setMessage(getResources().getText(R.string.waiting_while_loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // Runs after the import and uses the manager's current index as the selection.
                    // msg.what carries the imported count; for example, 3 gives a toast of 3
                    // followed by the imported-lines text.
                    final Handler handler = new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            dialog.dismiss();
                            selectedPosition = TrackManager2.currentTrackIndex;
                            if(selectedPosition != -1) {
                                listView.setSelection((int) selectedPosition);
                                listView.setItemChecked((int) selectedPosition, true); // markiert die Linie
                            }
                            areaAdapter.notifyDataSetChanged();
                            String s = getString(R.string.lines_imported);
                            Toast.makeText(getActivity(), msg.what + " " + s, Toast.LENGTH_LONG).show();
                        }
                    };

                    new Thread() {
                        // Stays 0 when the file type is not recognised or the path import throws,
                        // and is sent as the message code.
                        int lines=0;
                        public void run() {
                            // A RESULT_PATH extra holds a plain file path; otherwise the intent's
                            // data URI is read through the document framework.
                            if (intent.hasExtra("RESULT_PATH") == true) {
                                try {
                                    File file = new File(intent.getExtras().getString("RESULT_PATH"));
                                    String filename = file.getPath();
                                    // Saves the file's folder as the next import directory before
                                    // importing.
                                    AppSettings.setImportDir(SynoVia.getAppContext(), (file.getParentFile()).getPath());
                                    // Matching ignores case: .kml and .kml.txt go to the KML
                                    // importer, .gpx goes to the track importer, and anything else
                                    // imports nothing.
                                    if (filename.toLowerCase().endsWith(".kml")
                                            || filename.toLowerCase().endsWith(".kml.txt") ) {
                                        lines = TrackManager2.importKmlFile(filename, importType);

                                    } else if (filename.toLowerCase().endsWith(".gpx")) {
                                        lines = TrackManager2.importTrackFile(filename, importType);

                                    }

                                } catch (Exception e) {
                                }
                            }
                            else {
                                Uri filename_uri = intent.getData();
                                DocumentFile selectedDownloadedDoc = DocumentFile.fromSingleUri(getActivity(), filename_uri);
                            String mimetype = selectedDownloadedDoc.getType();
                            // The extension is the text after the last dot of the display name, or
                            // the whole name when there is no dot, because lastIndexOf gives -1
                            // and the substring starts at 0.
                            String str = selectedDownloadedDoc.getName().substring(selectedDownloadedDoc.getName().lastIndexOf(".") + 1);
                            // Only on API 19 and later is the document copied to a temporary file
                            // and imported; on older versions nothing is imported.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                FileNameParts fnParts = FileUriUtil.copyToTempFile(filename_uri, str);
                                String filename = fnParts.path;
                                if (selectedDownloadedDoc.getName().toLowerCase().endsWith("kml")
                                        || selectedDownloadedDoc.getName().toLowerCase().endsWith("kml.txt") ) {
                                    lines = TrackManager2.importKmlFile(filename, importType);

                                } else if (selectedDownloadedDoc.getName().toLowerCase().endsWith("gpx")) {
                                    lines = TrackManager2.importTrackFile(filename, importType);

                                }
                            }
                        }

                            // Sends the count as the message code, so the handler dismisses the
                            // dialog even when nothing was imported.
                            handler.sendEmptyMessage(lines);
                        }
                    }.start();

                    break;
                }

        }
    }
}
