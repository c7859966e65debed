/*
 * Shows the waypoint groups held in WaypointManager's static lists as a single-choice list. Only
 * the checked row shows buttons for editing, exporting, updating members, building a route or
 * track, and deleting. The checked row index lives in selectedId. It is read from the "lastwptgrp"
 * preference in onCreateView and written back in onPause only when it differs from savedId.
 * Imports open a file picker under request code 104, and onActivityResult runs the import on a
 * worker thread. Exports run on a worker thread after a file dialog. In both cases a Handler on
 * the UI thread refreshes the screen when the work is done. Route and track building read a
 * group's waypoints from the database through a TrackRecorder to fill in point count, stats and
 * distance.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.ListFragment;

import app.geo.BitmapCache;
import app.geo.FileUriUtil;
import app.files.StoragePaths;
import app.map.NullSafeStrings;
import app.settings.AppSettings;
import app.settings.EditorCompat;
import app.settings.MapPrefsFragment;
import app.track.ProgressMathHigh;
import app.track.ProgressMathLow;
import app.track.TrackManager2;
import app.track.TrackPoint;
import app.track.TrackRecorder;
import app.track.RouteManager;
import app.track.Waypoint;
import app.track.TrackDatabase;
import app.track.WaypointGroup;
import app.track.WaypointManager;
import synovia.tiles.FileViewer;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaypointGroupsFragment extends ListFragment
{
  /**
   * Row index of the checked group, not a database id; getView compares it with the adapter
   * position. The value -1 means no row, but onCreateView replaces it with the stored preference,
   * which defaults to 0.
   */
  public long selectedId = -1;
  /**
   * Value loaded from preferences together with selectedId; onPause compares the two and skips the
   * write when the selection did not change.
   */
  public long savedId = -1;
  /**
   * Replaced by reloadList with a new GroupAdapter, so every notifyDataSetChanged call goes
   * through this field rather than through a captured reference.
   */
  public ArrayAdapter<WaypointGroup> adapter;
  /**
   * Found in onCreateView and handed to the ListView in onActivityCreated, which therefore has to
   * run after the view is inflated.
   */
  public View emptyView;
  /**
   * Row for which a context menu or export was last opened. Menu items 5, 6 and 11 to 13 read it
   * instead of the menu info, so it must be stored before the menu or dialog opens.
   */
  public int selectedPosition;


  /**
   * Adapter over the list passed in, normally WaypointManager.getGroups(). It keeps its own
   * reference in groups and indexes it directly in getView and getItem, so changes to that shared
   * list show up after notifyDataSetChanged.
   */
  public class GroupAdapter extends ArrayAdapter
  {
    public ArrayList<WaypointGroup> groups;

    public GroupAdapter(Context context, int textViewResourceId,
        ArrayList<WaypointGroup> wptgroups)
    {
      super(context, textViewResourceId, wptgroups);
      this.groups = wptgroups;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent)
    {
      View view = v;
      ViewHolder holder;
      // A new row is inflated only when no recycled view is offered; its child lookups are cached
      // in a ViewHolder stored as the view's tag so recycled rows skip findViewById.
      if (view == null)
      {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.list_row_2_wptgrp, null);

        holder = new ViewHolder();
        holder.title = (CheckedTextView) view.findViewById(R.id.textoben);
        holder.entryLayout = (LinearLayout) view.findViewById(R.id.entry);
        holder.editFieldLayout = (LinearLayout) view.findViewById(R.id.editfield);
        holder.editButton = (ImageView) view.findViewById(R.id.showedit);
        holder.reworkButton = (ImageView) view.findViewById(R.id.showrework);
        holder.routeButton = (ImageView) view.findViewById(R.id.showmkroute);
        holder.areaButton = (ImageView) view.findViewById(R.id.showmkarea);
        holder.exportButton = (ImageView) view.findViewById(R.id.showexport);
        holder.deleteButton = (ImageView) view.findViewById(R.id.showdelete);


        view.setTag(holder);
      } else
        holder = (ViewHolder) view.getTag();

      // Title, background and edit strip are updated only for groups with a non-null name; a
      // recycled view for a nameless group keeps what it showed before.
      String name = groups.get(position).name;
      if (name != null)
      {
        if (holder.title != null)
        {
          holder.title.setText(name);

          if (position == selectedId)
            holder.title.setChecked(true);
          else
            holder.title.setChecked(false);
        }

        // The type icon is looked up on every bind instead of being cached in the holder. Both
        // operands of & are evaluated, so iconPath must be non-null even if the view has no icon
        // slot; an empty path leaves the previous image in place.
        ImageView iv = (ImageView) view.findViewById(R.id.type);
        if (iv != null & groups.get(position).iconPath.length() > 0)
        {
          boolean loaded = SynoVia.activityReady;
          // The bitmap comes from the shared image cache keyed by the group's icon path, the same
          // cache the edit dialog's gallery uses.
          android.graphics.Bitmap bitmap = WaypointManager.imageCache
              .getBitmap(groups.get(position).iconPath);
          iv.setImageBitmap(bitmap);
        }

        if (holder.entryLayout != null)
          holder.entryLayout.setBackgroundResource((position == selectedId) ? R.color.darkgray
              : R.color.darkergray);

        if (holder.editFieldLayout != null)
        {
          if (position == selectedId)
            holder.editFieldLayout.setVisibility(View.VISIBLE);
          else
            holder.editFieldLayout.setVisibility(View.GONE);
        }

      }

      // Click listeners are attached only to the checked row, the only row whose edit strip is
      // visible.
      if (holder != null && position == selectedId)
      {

        if (holder.editButton != null)
          holder.editButton.setOnClickListener(new ImageView.OnClickListener()
          {
            public void onClick(View v)
            {
              showEditGroupDialog(position);
            }
          });

        if (holder.exportButton != null)
          holder.exportButton.setOnClickListener(new ImageView.OnClickListener()
          {
            public void onClick(View v)
            {
              // Stored so that format commands 5 and 6 in onContextItemSelected export the same
              // row.
              selectedPosition = position;
              exportGroup(position, 0);
            }
          });

        if (holder.reworkButton != null)
          holder.reworkButton.setOnClickListener(new ImageView.OnClickListener()
          {
            public void onClick(View v)
            {
              // Stored before the menu opens because the update items 11 to 13 read
              // selectedPosition, and a menu shown from code carries no row info.
              selectedPosition = position;

              // Registering the button itself makes onCreateContextMenu see an ImageView and build
              // only the update items. Unregistering right after showing limits the registration
              // to this one opening.
              registerForContextMenu(v);
              v.showContextMenu();
              unregisterForContextMenu(v);
            }
          });

        if (holder.routeButton != null)
          holder.routeButton.setOnClickListener(new ImageView.OnClickListener()
          {
            public void onClick(View v)
            {
              // Builds a route named after the group from its waypoints.
              refreshGroupStats(position);

            }

          });

        if (holder.areaButton != null)
          holder.areaButton.setOnClickListener(new ImageView.OnClickListener()
          {
            public void onClick(View v)
            {
              // Builds a track of type 2 named after the group from its waypoints.
              reloadGroupStats(position);

            }
          });
        if (holder.deleteButton != null)
          holder.deleteButton.setOnClickListener(new ImageView.OnClickListener()
          {
            public void onClick(View v)
            {
              confirmDeleteGroup(position);
            }
          });
      }

      return view;
    }

    /**
     * Returns the element from the adapter's own groups list by index.
     */
    @Override
    public Object getItem(int i)
    {
      return groups.get(i);
    }
  }

  /**
   * Per-row cache of child views, filled once when a row is inflated; any field may be null if the
   * layout lacks that id, which getView checks before use.
   */
  public static class ViewHolder
  {
    public CheckedTextView title;
    public LinearLayout entryLayout;
    public LinearLayout editFieldLayout;
    public ImageView editButton;
    public ImageView exportButton;
    public ImageView reworkButton;
    public ImageView deleteButton;
    public ImageView routeButton;
    public ImageView areaButton;

  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy()
  {

    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    // Inflates the fragment layout holding the list, the empty view and the clear, add and import
    // buttons.
    View v = inflater.inflate(R.layout.list_wptgroups, container, false);

    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(getActivity().getBaseContext());
    // Both fields get the stored row so onPause can tell whether the user picked another one; with
    // no stored value row 0 is checked.
    savedId = selectedId = prefs.getLong("lastwptgrp", 0);

    ImageView clear = (ImageView) v.findViewById(R.id.clear);
    clear.setOnClickListener(new ImageView.OnClickListener()
    {
      public void onClick(View v)
      {
        confirmClearWaypoints();
      }
    });

    // The add button creates a new group through reloadList, which also swaps in a new adapter, so
    // notifyDataSetChanged acts on that new adapter.
    ImageView addtext = (ImageView) v.findViewById(androidx.appcompat.R.id.add);
    addtext.setOnClickListener(new ImageView.OnClickListener()
    {
      public void onClick(View v)
      {
        reloadList();
        adapter.notifyDataSetChanged();
      }
    });

    ImageView imports = (ImageView) v.findViewById(R.id.imports);
    imports.setOnClickListener(new ImageView.OnClickListener()
    {
      public void onClick(View v)
      {
        importFiles();
      }
    });

    emptyView = v.findViewById(R.id.empty);

    return v;
  }

  @Override
  public void onPause()
  {
    // Writes only on a real change: the manager is told the new group and the row index is stored
    // under "lastwptgrp" for the next onCreateView.
    if (selectedId != savedId)
    {
      WaypointManager.selectGroup(selectedId);
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
        .edit();
      editor.putLong("lastwptgrp", selectedId);
      EditorCompat.applyEditor(editor);
    }
    super.onPause();
  }

  /**
   * Starts one of two pickers under request code 104. With internal storage on Android 10 or later
   * it uses the system document picker, which returns a URI in the intent data. Otherwise it uses
   * DirDialog limited to gpx and kml files, which returns a RESULT_PATH extra. onActivityResult
   * tells the two apart by that extra.
   */
  private void importFiles()
  {
    Intent intent;
    if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      String[] mimetypes = { "text/plain", "text/xml", "image/tiff", "application/zip",
          "application/octet-stream", "application/vnd.google-earth.kml+xml" };

      Uri defaultdir = Uri.fromFile(new File(AppSettings.getImportDir(SynoVia
          .getAppContext())));

      intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

      // Asks the picker to open in the import directory; the URI is built from a file path.
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, defaultdir);
    }

    else
    {
      intent = new Intent(getActivity(), DirDialog.class);
      String[] filter = "gpx kml".split(" ");
      intent.putExtra("FORMAT_FILTER", filter);
      intent.putExtra("START_PATH", AppSettings.getImportDir(SynoVia.getAppContext()));
      intent.putExtra("CAN_SELECT_DIR", false);
      intent.putExtra("CAN_SELECT_FILE", true);
    }
    // request code 104: waypoint file import
    getActivity().startActivityForResult(intent, 104);

    // Runs as soon as the picker starts, before any file has been imported; the list is refreshed
    // again by the Handler in onActivityResult.
    adapter.notifyDataSetChanged();

  }

  /**
   * Asks for confirmation; only the yes button calls deleteGroup with the position captured when
   * the dialog was built.
   */
  public final void confirmDeleteGroup(final int position)
  {
    new AlertDialog.Builder(this.getActivity())
        .setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_dialog)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            deleteGroup(position);

          }
        }).setNegativeButton(R.string.no, null).show();
  }

  private void confirmClearWaypoints()
  {
    // The actual clearing is left to ClearWaypointsClickListener on the yes button.
    new AlertDialog.Builder(this.getActivity())
        .setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_all_dialog)
        .setPositiveButton(R.string.yes, new ClearWaypointsClickListener(this)).

        setNegativeButton(R.string.no, null).show();

    // Runs right after the dialog is shown, before the user answers.
    adapter.notifyDataSetChanged();
  }

  /**
   * Deletes the group at list index position. The database id is read first because the list entry
   * is removed afterwards. Waypoints whose wptgrp_id matches are deleted before the group row.
   */
  private void deleteGroup(final int position)
  {
    long deletedId = WaypointManager.groups.get(position).id;

    // remove the group's waypoints and the group itself from the database
    TrackDatabase database = WaypointManager.db;
    database.database.delete(Waypoint.CONTENT_URI, "wptgrp_id=" + deletedId, null);
    database.database.delete(WaypointGroup.contentUri, "_id=" + deletedId, null);
    WaypointManager.groups.remove(position);
    // The in-memory waypoint list is rebuilt from the database so that waypoints of the deleted
    // group disappear from it.
    WaypointManager.waypoints = new CopyOnWriteArrayList<>(WaypointManager.db.getAllWaypoints());

    // Row 0 becomes the current group; when no group is left, addGroup is called.
    if (WaypointManager.groups.size() > 0)
    {
      WaypointManager.currentGroupIndex = 0;
      WaypointManager.currentGroup = WaypointManager.groups.get(0);
    } else
      WaypointManager.addGroup();

    long currentWptId;
    // The first remaining waypoint becomes current and its id is stored as the last waypoint. With
    // none left, the current index becomes -1 and -1 is stored, which the update menu items check.
    if (WaypointManager.waypoints.size() > 0)
    {
      WaypointManager.currentIndex = 0;
      WaypointManager.currentWpt = WaypointManager.waypoints.get(0);
      AppSettings.setLastWptId(SynoVia.getAppContext(), WaypointManager.currentWpt.wayPointId);
      currentWptId = WaypointManager.currentWpt.wayPointId;
    } else
    {
      WaypointManager.currentWpt = null;
      WaypointManager.currentIndex = -1;
      AppSettings.setLastWptId(SynoVia.getAppContext(), -1L);
      currentWptId = -1L;
    }
    WaypointManager.currentId = currentWptId;
    // Cleared so that any sorted view of the waypoints is rebuilt from the new list.
    WaypointManager.sortedCache = null;

    // The list highlight moves to row 0, matching the current group chosen above.
    if (WaypointManager.getGroups().size() > 0)
    {
      selectedId = 0;
      getListView().setSelection((int) selectedId);
      getListView().setItemChecked((int) selectedId, true);
    } else
      selectedId = -1;

    adapter.notifyDataSetChanged();
  }

  /**
   * Builds a route named after the group at position, reading that group's waypoints from the
   * route database. Each waypoint becomes a TrackPoint that goes both into a TrackRecorder, for
   * stats, and onto the route target. If createRoute leaves currentRoute null nothing is read.
   */
  public final void refreshGroupStats(final int position)
  {
    RouteManager.createRoute(WaypointManager.getGroupName(position));

    long id = WaypointManager.getGroupId(position);

    if (RouteManager.currentRoute != null)
    {
      final long time = System.currentTimeMillis();
      final TrackRecorder recorder = new TrackRecorder(time);
      int pointCount = 0;

      // Waypoints are looked up by the group's database id, not by the row position.
      Cursor cursor = RouteManager.routeDatabase.queryWaypoints(id, 0, 10000);
      if (cursor != null)
        try
        {
          // Each point is recorded with the current time, so recorder timestamps are the read
          // times, not times stored with the waypoints. The finally block closes the cursor even
          // if a conversion throws.
          while (cursor.moveToNext())
          {
            Waypoint wp = RouteManager.routeDatabase.waypointFromCursor(cursor);
            TrackPoint trkpt = wp.toTrackPoint();
            recorder.addLocation(trkpt, System.currentTimeMillis());

            RouteManager.currentRoute.target.addPoint(trkpt);
            pointCount++;
          }
        } finally
        {
          cursor.close();
        }
      RouteManager.currentRoute.target.pointCount = pointCount;
      RouteManager.currentRoute.target.stats = recorder.getStats();
      // centerLat and centerLon come from ProgressMathLow and ProgressMathHigh applied to the
      // recorder's latitude and longitude bounds taken from its stats.
      RouteManager.currentRoute.target.centerLat = ProgressMathLow
        .computeProgress(recorder, recorder
            .getStats().getMaxLatitude(), 2,
          recorder.getStats().getMaxLatitude());
      RouteManager.currentRoute.target.centerLon = ProgressMathHigh
        .computeProgress(recorder, recorder
            .getStats().getMaxLongitude(), 2,
          recorder.getStats().getMinLongitude());
      RouteManager.currentRoute.target.distance = recorder.getStats().distance;

      // The track row is updated before its points are saved.
      RouteManager.routeDatabase.updateTrack(RouteManager.currentRoute.target);
      RouteManager.routeDatabase.saveTrackPoints(RouteManager.currentRoute.target);
    }

  }

  /**
   * Same steps as refreshGroupStats, but through TrackManager2 as a track of type 2 in its own
   * database. Afterwards loadComplete is set to false.
   */
  public final void reloadGroupStats(final int position)
  {

    TrackManager2.createTrack(WaypointManager.getGroupName(position), 2);
    long id = WaypointManager.getGroupId(position);

    if (TrackManager2.currentTrackHolder != null)
    {
      final long time = System.currentTimeMillis();
      final TrackRecorder recorder = new TrackRecorder(time);
      int pointCount = 0;

      Cursor cursor = TrackManager2.database.queryWaypoints(id, 0, 10000);
      if (cursor != null)
        try
        {
          while (cursor.moveToNext())
          {
            Waypoint wp = TrackManager2.database.waypointFromCursor(cursor);
            TrackPoint trkpt = wp.toTrackPoint();
            recorder.addLocation(trkpt, System.currentTimeMillis());

            TrackManager2.currentTrackHolder.target.addPoint(trkpt);
            pointCount++;
          }
        } finally
        {
          cursor.close();
        }
      TrackManager2.currentTrackHolder.target.pointCount = pointCount;
      TrackManager2.currentTrackHolder.target.stats = recorder.getStats();
      TrackManager2.currentTrackHolder.target.centerLat = ProgressMathLow
        .computeProgress(recorder, recorder
            .getStats().getMaxLatitude(), 2,
          recorder.getStats().getMaxLatitude());
      TrackManager2.currentTrackHolder.target.centerLon = ProgressMathHigh
        .computeProgress(recorder, recorder
            .getStats().getMaxLongitude(), 2,
          recorder.getStats().getMinLongitude());
      TrackManager2.currentTrackHolder.target.distance = recorder.getStats().distance;

      TrackManager2.database.updateTrack(TrackManager2.currentTrackHolder.target);
      TrackManager2.database.saveTrackPoints(TrackManager2.currentTrackHolder.target);
      TrackManager2.loadComplete = false;
    }

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {

    // A long press on a row arrives with the ListView as v; the row comes from the row info or,
    // when none is attached, from selectedPosition. The rework
    // button arrives as an ImageView without row info, so it gets only the update items.
    if (v instanceof ListView)
    {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      int position = info != null ? info.position : selectedPosition;
      menu.setHeaderTitle(adapter.getItem(position).name);
      // The item ids used here are the ones onContextItemSelected switches on: 1 delete, 2 edit, 4
      // export, 8 route, 9 track, 10 the update submenu, and 11 to 13 its entries.
      menu.add(0, 2, 0, R.string.menu_edit);
      menu.add(0, 4, 0, R.string.menu_export);

      SubMenu update_submenu = menu.addSubMenu(0, 10, 0,
        R.string.menu_updategroup);

      update_submenu.add(0, 11, 0,
        R.string.menu_updategroup_visibility);
      update_submenu
          .add(0, 12, 0, R.string.menu_updategroup_icon);
      update_submenu.add(0, 13, 0,
        R.string.menu_updategroup_distance);

      menu.add(0, 8, 0, R.string.menu_makeroute);
      menu.add(0, 9, 0, R.string.menu_makearea);

      menu.add(0, 1, 0, R.string.menu_delete);
    }

    if (v instanceof ImageView)
    {
      // Clearing first leaves only the three update entries in a menu opened from the rework
      // button.
      menu.clear();

      menu.setHeaderTitle(R.string.menu_updategroup);
      menu.add(0, 11, 0, R.string.menu_updategroup_visibility);
      menu.add(0, 12, 0, R.string.menu_updategroup_icon);
      menu.add(0, 13, 0, R.string.menu_updategroup_distance);

    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // info is null when the menu was opened from code. It is then built from selectedPosition,
    // which the row long press and the rework button store before opening the menu.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    if (info == null)
      info = new AdapterView.AdapterContextMenuInfo(null, selectedPosition, selectedPosition);
    // Items 1, 2, 3, 4, 5 and 6 return true to consume the event. All other ids break out and
    // return false.
    switch (item.getItemId())
    {
    case 1:
      confirmDeleteGroup(info.position);
      return true;

    case 2:
      showEditGroupDialog(info.position);
      return true;

    case 3:
    {
      // select the group and close the screen
      int position = info.position;
      // Picking another row stores it and closes the activity; onPause then persists the choice
      // because selectedId now differs from savedId.
      if (selectedId != position)
      {
        selectedId = position;
        getActivity().finish();
      }
      return true;
    }

    case 4:

      selectedPosition = info.position;
      exportGroup(selectedPosition, 0);
      return true;

    case 5:
      exportGroup(selectedPosition, 5);
      return true;

    case 6:
      exportGroup(selectedPosition, 6);
      return true;

    case 8:
      refreshGroupStats(info.position);
      break;

    case 9:
      reloadGroupStats(info.position);
      break;

    // Opening the submenu stores the row so its entries 11 to 13, handled below, know which group
    // to copy from.
    case 10:
      selectedPosition = info.position;
      break;

    // Copies the group's sortOrder into the icon field of every waypoint whose sourceId equals the
    // group id and saves each one. For example, a group with id 57 and sortOrder 1 sets icon to 1
    // on all waypoints with sourceId 57.
    case 11:
    {
      int position = selectedPosition;
      // Needs at least one waypoint and a stored row; -1 means no row was stored.
      if (WaypointManager.waypoints.size() > 0 && position != -1)
      {
        int visibility = WaypointManager.groups.get(position).sortOrder;
        long groupId = WaypointManager.groups.get(position).id;
        if (WaypointManager.waypoints.size() > 0)
        {
          for (Waypoint wpt : WaypointManager.waypoints)
          {
            if (wpt.sourceId == groupId)
            {
              wpt.icon = visibility;
              WaypointManager.updateWaypoint(wpt);
            }
          }
        }

        // The current waypoint is set as well, so it shows the new value without being reloaded.
        if (WaypointManager.currentWpt != null && WaypointManager.currentWpt.sourceId == groupId)
          WaypointManager.currentWpt.icon = visibility;
      }
    }
      break;

    // Copies the group's iconPath into the trackName field of each member waypoint and saves each
    // one.
    case 12:
    {

      int position = selectedPosition;
      if (WaypointManager.waypoints.size() > 0 && position != -1)
      {
        String iconPath = WaypointManager.groups.get(position).iconPath;
        long groupId = WaypointManager.groups.get(position).id;
        if (WaypointManager.waypoints.size() > 0)
        {
          synchronized (WaypointManager.waypoints)
          {
            for (Waypoint wpt : WaypointManager.waypoints)
            {
              if (wpt.sourceId == groupId)
              {
                wpt.trackName = iconPath;
                WaypointManager.updateWaypoint(wpt);
              }
            }
          }
        }

        if (WaypointManager.currentWpt != null && WaypointManager.currentWpt.sourceId == groupId)
          WaypointManager.currentWpt.trackName = iconPath;
      }
    }
      break;
    // Copies the group's size into the radius of each member waypoint and saves each one; a group
    // size of 50 gives each member a radius of 50.0.
    case 13:
    {
      int position = selectedPosition;
      if (WaypointManager.waypoints.size() > 0 && position != -1)
      {
        double radius = WaypointManager.groups.get(position).size;
        long groupId = WaypointManager.groups.get(position).id;

        if (WaypointManager.waypoints.size() > 0)
        {
          for (Waypoint wpt : WaypointManager.waypoints)
          {
            if (wpt.sourceId == groupId)
            {
              wpt.radius = radius;
              WaypointManager.updateWaypoint(wpt);
            }
          }
        }

        if (WaypointManager.currentWpt != null && WaypointManager.currentWpt.sourceId == groupId)
          WaypointManager.currentWpt.radius = radius;
      }
    }
      break;

    default:
      break;
    }
    return false;
  }

  public static final int defaultFlag = 0;

  /**
   * Sets up the list once the view exists. It applies single-choice mode and the empty view, then
   * binds a GroupAdapter to the manager's group list. It adds click and long-press handling and
   * restores the checked row from selectedId.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    getListView().setTextFilterEnabled(true);
    getListView().setItemsCanFocus(false);
    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    getListView().getEmptyView();
    if (emptyView != null)
      getListView().setEmptyView(emptyView);

    // The adapter wraps the list returned by getGroups, so later edits to that list become visible
    // through notifyDataSetChanged.
    adapter = new GroupAdapter(getActivity(), R.layout.list_row_2_wptgrp, WaypointManager
        .getGroups());
    setListAdapter(adapter);

    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      // A tap checks the row and tells the manager at once; the redraw moves the edit strip to the
      // tapped row.
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        selectedId = position;
        getListView().setSelection((int) selectedId);
        getListView().setItemChecked((int) selectedId, true);
        WaypointManager.selectGroup(selectedId);
        adapter.notifyDataSetChanged();
      }
    });

    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {

      // Only full row views, which are LinearLayouts, open the menu. The ListView is registered so
      // onCreateContextMenu takes the full-menu branch, and selectedPosition is stored because the
      // menu is shown from code. Returning true marks the long press as handled unless the view is
      // an ImageView.
      public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
      {
        if (v instanceof LinearLayout)
        {
          selectedPosition = position;
          registerForContextMenu(parent);
          parent.showContextMenu();
          unregisterForContextMenu(parent);
        }
        return (v instanceof ImageView) ? false : true;
      }
    });

    // Restores the highlight for the row read from preferences in onCreateView.
    if (selectedId != -1)
    {
      getListView().setSelection((int) selectedId);
      getListView().setItemChecked((int) selectedId, true);
    }

  }

  /**
   * Handles only a successful result for request 104. It shows a progress dialog that cannot be
   * cancelled and imports on a worker thread. The thread sends the import count to a Handler as
   * the message's what value.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    if (!(requestCode == 104 && resultCode == Activity.RESULT_OK))
      return;

    final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(
        getActivity());

    progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();

    // Created here on the UI thread, so handleMessage runs there and may touch the list, the
    // dialog and the toast.
    final Handler handler = new Handler()
    {
      public void handleMessage(Message msg)
      {
        progressDialog.dismiss();

        // After the import the highlight jumps to the manager's current group index, as left by
        // the import.
        selectedId = WaypointManager.currentGroupIndex;

        getListView().setSelection((int) selectedId);
        getListView().setItemChecked((int) selectedId, true);
        adapter.notifyDataSetChanged();
        int imports = msg.what;

        String textString = getString(R.string.lines_imported);
        Toast toast = Toast.makeText(getListView().getContext(), imports + " "
            + textString, Toast.LENGTH_LONG);
        toast.show();

      }
    };

    Thread thread = new Thread()
    {
      public int result = 0;

      public void run()
      {
        try
        {

          // A RESULT_PATH extra comes from DirDialog and is imported as a file path; otherwise the
          // intent data URI from the document picker is imported.
          if (intent.hasExtra("RESULT_PATH"))
          {
            String folderPath = null;

            File fileImport = new File(intent.getExtras().getString("RESULT_PATH"));
            folderPath = fileImport.getPath();

            // The extension is the text after the last dot, so "/sdcard/import/route.gpx" gives
            // "gpx". A path without a dot makes substring throw, which the catch below turns into
            // a count of 0.
            int referendOffset = folderPath.lastIndexOf(".");
            String filenameWithoutExtension = folderPath.substring(0, referendOffset);
            String filenameExtension = folderPath.substring(referendOffset + 1);

            String displayname = "";

            if (folderPath.startsWith("content:"))
              displayname = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(folderPath)).getName();
            else
              displayname = new File(folderPath).getName();

            result = WaypointManager.importFile(folderPath, filenameExtension);
          } else
          {
            Uri source = intent.getData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
              result = WaypointManager.importFromUri(source);
          }
        } catch (Exception e)
        {
          // Any failure counts as zero items, so the toast then reports 0 and the progress dialog
          // is still dismissed.
          result = 0;
        }
        handler.sendEmptyMessage(result);
      }
    };

    thread.start();

  }

  /**
   * Opens an editor for the group at position, prefilled with its name, size, visibility and icon;
   * if the list is empty or position is -1 the size shows 50 and the visibility 1. Only OK writes
   * the changes, both to the list entry and to the group's database row.
   */
  public void showEditGroupDialog(final int position)
  {

    LayoutInflater content_view_inflater = LayoutInflater.from(getActivity());
    final View contentView = content_view_inflater.inflate(R.layout.dialog_group_entry,
        null);
    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    dialog.setTitle(R.string.edit);
    dialog.setView(contentView);
    dialog.create();

    final EditText name = (EditText) contentView.findViewById(R.id.name_edit);
    String namestring = WaypointManager.getGroupName(position);
    name.setText(namestring);
    final EditText dist = (EditText) contentView.findViewById(R.id.dist_edit);
    float size = WaypointManager.groups.size() > 0 && position != -1 ?
        (float) WaypointManager.groups.get(position).size :
      50;
    dist.setText(String.valueOf(size));

    final Gallery images = (Gallery) contentView.findViewById(R.id.gallery1);
    boolean loaded = SynoVia.activityReady;
    final BitmapCache imageCache = WaypointManager.imageCache;
    // The gallery lists the images in the shared cache; both its highlight and its selection start
    // at the cache index of the group's current icon.
    final PositionFragment imglist = new PositionFragment(imageCache);
    images.setAdapter(imglist);
    imglist.selectedIndex = WaypointManager.imageCache.keyIndex(WaypointManager.getGroup(
      position).iconPath);
    images.setSelection(WaypointManager.imageCache.keyIndex(WaypointManager.getGroup(
      position).iconPath));
    images.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      // A tap only moves the highlight; the icon saved on OK is read from the gallery's selected
      // item position.
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        imglist.selectedIndex = position;
        imglist.notifyDataSetChanged();
      }
    });

    final Spinner visibility = (Spinner) contentView.findViewById(R.id.group_visibility);
    ArrayAdapter<CharSequence> visibilities = ArrayAdapter.createFromResource(
      getActivity(), R.array.entry_visibility, android.R.layout.simple_spinner_item);

    visibilities
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    visibility.setAdapter(visibilities);

    int entryVisibility = WaypointManager.groups.size() > 0 && position != -1 ?
        WaypointManager.groups.get(position).sortOrder :
      1;
    // The group's sortOrder is used directly as the spinner position, so it must be a valid index
    // into the entry_visibility array.
    visibility.setSelection(entryVisibility);

    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        String namestring = EditTextUtil.textOf(name);
        if (WaypointManager.groups.size() > 0 && position != -1)
          WaypointManager.groups.get(position).name = namestring;

        String distString = EditTextUtil.textOf(dist);
        if (WaypointManager.groups.size() > 0 && position != -1)
          try
          {
            // For example, "75.5" sets size to 75.5, while text that is not a number leaves the
            // old size.
            WaypointManager.groups.get(position).size = Float.valueOf(distString);
          } catch (NumberFormatException e)
          {
            // the previous size is kept
          }

        long sel;
        // For an ArrayAdapter the item id equals its position, so sortOrder stores the chosen
        // spinner position.
        sel = visibility.getSelectedItemId();
        if (WaypointManager.groups.size() > 0 && position != -1)
          WaypointManager.groups.get(position).sortOrder = (int) sel;

        int location = images.getSelectedItemPosition();

        // The selected gallery position indexes imglist.datums.
        String iconPictureName = imglist.datums[location];
        if (WaypointManager.groups.size() > 0 && position != -1)
          WaypointManager.groups.get(position).iconPath = iconPictureName;

        // The edited group is written back to its row, matched by its _id, with the values built
        // by waypointGroupValues.
        if (WaypointManager.groups.size() > 0 && position != -1)
        {
          WaypointGroup wptgroup_ = WaypointManager.groups.get(position);
          long id = wptgroup_.id;
          String where = "_id=" + id;
          WaypointManager.db.database.update(WaypointGroup.contentUri,
              TrackDatabase.waypointGroupValues(wptgroup_), where, null);
        }

        adapter.notifyDataSetChanged();
      }
    });

    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.cancel();
      }
    });

    dialog.show();
  }

  /**
   * Exports the group at position through a file dialog. menuCommand 6 passes source 1 to the
   * dialog and any other value passes source 0. The group is made current here, before the dialog
   * opens, because exportWaypoints is later called with only a format and a path.
   */
  public void exportGroup(final int position, int menuCommand)
  {
    int source;
    if (menuCommand == 6)
    {
      String start_path = StoragePaths.exportDir + WaypointManager.getGroupName(position) + ".kml";
      source = 1;
    } else
    {
      String start_path = StoragePaths.exportDir + WaypointManager.getGroupName(position) + ".gpx";
      source = 0;
    }

    WaypointManager.selectGroup(position);

    String dialogTitle = WaypointManager.getGroupName(position);

    // Copy of the format_to array that FileDialogFactory offers as choices; the ArrayList copy is
    // needed because Arrays.asList does not support remove.
    ArrayList<String> result = new ArrayList<String>(Arrays.asList(getResources()
        .getStringArray(R.array.format_to)));

    // Removing index 4 before index 3 keeps the second index valid; in a five-entry list this
    // drops the last two and leaves three.
    result.remove(4);
    result.remove(3);

    String renameOk = (String) getResources().getText(R.string.save_file);

    final FileDialogFactory.FileDialogCallback callback = new FileDialogFactory.FileDialogCallback()
    {

      // The chosen format index maps to the file extension; an index outside 0 to 4 leaves the
      // name without an extension.
      public void onConfirm(String basefilename, boolean create_dir_enabled,
          boolean create_file_enabled, final boolean ok, final int choice,
          final int format)
      {
        getActivity().removeDialog(R.layout.file_dialog);
        String extension = "";

        switch (format)
        {
        case 0:
          extension = ".gpx";
          break;
        case 1:
          extension = ".kml";
          break;
        case 2:
          extension = ".kml.txt";
          break;
        case 3:
          extension = ".tcx";
          break;
        case 4:
          extension = ".json";
          break;

        }

        String filename = basefilename + extension;

        String outputPath;

        // With internal storage on KitKat or later the stored export directory URI is used. A
        // directly writable folder gets a plain path. Otherwise the file is created through the
        // DocumentFile tree and its content URI becomes the output path.
        if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
          Uri exportdir = MapPrefsFragment.loadExportDir(SynoVia.getAppContext());

          File file_ = new File((exportdir.toString()));

          if (file_.canWrite())

            outputPath = file_.getAbsolutePath() + "/" + filename;

          else
          {

            DocumentFile document = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                FileUriUtil.getTreeDocumentFile(SynoVia.getAppContext(), exportdir) :
                null;

            Uri uri = document.getUri();
            String uriString = NullSafeStrings.toStringIfPresent(uri);
            boolean readable = document.canRead();
            boolean writeable = document.canWrite();

            // Without write access an error dialog offers the settings and the method returns
            // before any export.
            if (!document.canWrite())
            {
              AlertDialog dialogError = new AlertDialog.Builder(getActivity())
                  .setIcon(R.drawable.icon).setTitle(
                      com.brinotor.android.nms.R.string.app_name).setMessage(
                      getString(R.string.no_export_directory)).setPositiveButton(
                      R.string.ok, new SettingsClickListener(WaypointGroupsFragment.this)).
                  setNegativeButton(R.string.cancel, null).create();

              dialogError.show();
              return;

            }

            // An existing file with the same name is deleted first so createFile can use the exact
            // name.
            DocumentFile file = document.findFile(filename);
            if (file != null)
            {
              String igcUriString = NullSafeStrings.toStringIfPresent(file.getUri());
              boolean igcreadable = file.canRead();
              boolean igcwriteable = file.canWrite();
              file.delete();
            }

            file = DocumentFile.fromTreeUri(SynoVia.getAppContext(), exportdir).createFile(
                "", filename);

            Uri uriFile = file.getUri();
            String uriFileString = NullSafeStrings.toStringIfPresent(uriFile);
            boolean filereadable = file.canRead();
            boolean filewriteable = file.canWrite();

            outputPath = file.getUri().toString();
          }

        } else
          outputPath = StoragePaths.exportDir + filename;

        final OrientationLockProgressDialog progress = new OrientationLockProgressDialog(
            getActivity());

        progress.setMessage(getResources().getText(R.string.waiting_while_loading));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();

        final String outputPath_ = outputPath;

        // Runs on the UI thread after the export thread finishes. Choice 0 shares the file through
        // a chooser and choice 1 opens it in FileViewer, each only when ok is set.
        final Handler handler = new Handler()
        {
          public void handleMessage(Message msg)
          {
            progress.dismiss();
            switch (choice)
            {
            case 0:
              if (ok)
              {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "SynoVia");
                intent.putExtra(Intent.EXTRA_TEXT, "Data comes here");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                  Uri mytrack = Uri.parse(outputPath_);
                  intent.putExtra(Intent.EXTRA_STREAM, mytrack);
                  intent.setDataAndType(mytrack, "text/plain");
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                } else
                  intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + outputPath_));

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getResources().getText(
                  R.string.send_mail)));
              }
              break;
            case 1:
              if (ok)
              {
                FileViewer.openFile(getActivity(), outputPath_);
              }
              break;
            }
          }
        };

        // The message is sent even when the export throws, so the progress dialog is always
        // dismissed.
        new Thread()
        {

          public void run()
          {
            try
            {
              WaypointManager.exportWaypoints(format, outputPath_);
            } catch (Exception e1)
            {
              e1.printStackTrace();
            }
            handler.sendEmptyMessage(0);
          }
        }.start();

      }

      public void onCancel()
      {
        getActivity().removeDialog(R.layout.file_dialog);
      }
    };

    AlertDialog filedialog = FileDialogFactory.createFileDialog(getActivity(),
        renameOk, "Select File", false, dialogTitle, result, callback, "title", "xxx",
        source, 0);

    filedialog.show();
  }

  /**
   * Adds a new group, makes the manager's current group index the checked row, and replaces the
   * adapter with a new GroupAdapter. getView inflates its own row layout, so the layout id passed
   * here only goes to the ArrayAdapter constructor.
   */
  public void reloadList()
  {
    WaypointManager.addGroup();
    selectedId = WaypointManager.currentGroupIndex;
    WaypointManager.selectGroup(selectedId);

    adapter = new GroupAdapter(getActivity(), R.layout.list_row_2, WaypointManager
        .getGroups());
    setListAdapter(adapter);
    getListView().setSelection((int) selectedId);
    getListView().setItemChecked((int) selectedId, true);
  }
}
