/*
 * A LinearLayout dock strip that shows one of several numbered panels at a time (position text,
 * profile/AIS list, route and waypoint readouts, four big value tiles, and panels backed by a
 * DockPanel object) and refreshes them from shared navigation state. The constructor and the
 * gesture handlers call setMode, which inflates the layout for the current dockMode, binds its
 * views and listeners, then calls updateLabels. getPrefs loads unit formats and tile selections
 * into static fields and raises prefsDirty. refreshValues, which every invalidate call runs, first
 * redoes the labels while that flag is set, then either hands off to the DockPanel or fills the
 * bound views for the mode. Swipes step through modes 0–6, a double tap toggles the empty mode 0,
 * and a long press opens a chooser for modes 0 and 2.
 */
package app.dock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.BigLabelView;
import de.dortetia.synovia.display.views.BigView;
import de.dortetia.synovia.display.views.CompassView;
import de.dortetia.synovia.display.views.ProfileDirectonSpeedView;
import de.dortetia.synovia.display.views.ProfileView;
import de.dortetia.synovia.display.views.SmallLabelView;
import de.dortetia.synovia.display.views.VerticalTextView;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.concurrent.ConcurrentSkipListMap;

import app.gps.TargetRegistry;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.settings.AppSettings;
import app.settings.EditorCompat;
import app.track.AircraftInfo;
import app.track.AircraftManager;
import app.track.AisManager;
import track.AisTarget;
import app.track.DistanceTracker;
import app.track.GpsState;
import app.track.MapManager;
import app.track.RouteManager;
import app.track.NamedDistance;
import app.track.OverlayItem;
import app.track.ShipTarget;
import app.track.TrackManager;
import app.track.TrafficTarget;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.IntPrefSaver;

/**
 * Registers as a preference listener so a changed key reloads formats and labels. Many fields are
 * static, so every DockView instance shares dockMode, the unit formats, the tile selections and
 * the mode‑0 position views. Constructing a second instance therefore changes the mode the first
 * one renders.
 */
public class DockView extends LinearLayout implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Mode of the dock, shared by all instances and read by the static updatePosition. setMode
     * writes it for every mode it builds. The swipe and double-tap handlers write it only after
     * updating the app-wide mode, so the two stay equal.
     */
    public static int dockMode;

    public Context context = null;
    /**
     * Bound only by setMode in mode 0 and kept static so the static updatePosition can reach them.
     * setMode never clears them, so after a mode change they still point at the old panel's views;
     * updatePosition guards with dockMode == 0 for that reason.
     */
    public static VerticalTextView positionText;
    public static VerticalTextView positionRestText;
    public GestureDetector gestureDetector;
    public ImageView settingsButton;
    public ImageView overlayButton;
    /**
     * Raised by getPrefs and cleared by refreshValues after it has run updateLabels, so labels are
     * rebuilt once per preference load rather than on every refresh.
     */
    public static boolean prefsDirty;
    public ImageView mapSelectButton;
    /**
     * The mode a double tap returns to from mode 0. The constructor uses 6 when the dock starts
     * empty, so the first double tap opens mode 6.
     */
    public int savedMode;
    /**
     * Indices loaded by getPrefs and used both as GeoFormat format codes and as positions in the
     * unit string arrays in updateLabels. A distFormat or speedFormat beyond the array length
     * would throw there.
     */
    public static int locFormat = 0;
    public static int speedFormat = 0;
    public static int distFormat = 0;
    public static int angleFormat = 0;
    /**
     * Sub-mode of the empty dock, read from AppSettings.getNoneDockMode. In refreshValues, 0
     * blanks the text, 2 shows GPS position with altitude and accuracy, 3 depends on the map
     * center mode, 4 may do a place-name lookup, and any other value shows the map center.
     */
    public static int positionMode = 0;

    public SmallLabelView wptNameView;
    public SmallLabelView wptDistView;
    public SmallLabelView wptBearingView;
    public SmallLabelView wptXteView;
    public SmallLabelView wptVmgView;
    public SmallLabelView rteNameView;
    public SmallLabelView rteDistView;
    public SmallLabelView rtePointsView;
    public SmallLabelView rteNextPointView;
    public SmallLabelView rteNextDistView;
    public SmallLabelView rteTotalView;
    public SmallLabelView rteTtgView;
    public BigView bigTopView;
    public BigView bigDownView;
    public BigView bigDown2View;
    public BigView bigDown3View;
    public BigLabelView bigTopLabelView;
    public BigLabelView bigDownLabelView;
    public BigLabelView bigDown2LabelView;
    public BigLabelView bigDown3LabelView;
    public DockPanel dockContent;
    /**
     * Scratch Location shared between updatePosition and refreshValues. In positionMode 4 it is
     * overwritten with the map center and then read by the background lookup thread, so later
     * writes can change the coordinates that thread sees.
     */
    public static Location lastLocation = new Location("new");
    public CompassView compassMini;
    public CompassView compassRoute;
    public ImageView imageDirection;
    public ImageView imageDistance;
    public ListView aisList;
    public AisListAdapter aisAdapter;
    public ProfileView profileView;
    public ProfileDirectonSpeedView dirProfileView;
    public double lastWindDirection;
    public RelativeLayout gpsLayout;
    public ImageView gpsOkImage;
    public ImageView gpsNotImage;
    /**
     * Map-center string for which a name lookup was last started. The constructor resets it to ""
     * so the first comparison in positionMode 4 always starts a lookup; formattedPosition holds
     * the same formatted value.
     */
    public static String lastPositionString;
    public static String formattedPosition;
    // 0: wider than high, 1: higher than wide
    public int orientation = 0;
    /**
     * Choice for each of the four big tiles. Values of 500 and above encode an entry of the gauge
     * list and smaller values an entry of the view list (see showBigViewDialog). getPrefs replaces
     * these initial values from the "bigdock…" keys, whose defaults differ from them.
     */
    public static int bigTopSelection = 0;
    public static int bigDownSelection = 2;
    public static int bigDown2Selection = 1;
    public static int bigDown3Selection = 4;
    /**
     * Text size applied by getPrefs to the value and unit of all four label tiles; getPrefs always
     * sets it to 40.
     */
    public int bigTextSize;
    /**
     * One-shot migration flag read by getPrefs; once it has moved the profile setting to the AIS
     * list, it stores false so the migration does not repeat.
     */
    public boolean useAisDock;
    // below 2: track profile, 2: AIS list, above 2: direction profile
    public int profileMode;
    /**
     * Chooses which widget class mode 5 binds and refreshes: BigView tiles when true, BigLabelView
     * tiles when false. setMode inflates the same layout either way and casts the ids according to
     * this flag.
     */
    public boolean bigViewMode = true;


    /**
     * A helper class for displaying AIS list entries.
     */
    public static class LabelHolder {

        /**
         * Looks up the row's text1 view once. getView stores the holder as the row tag so recycled
         * rows skip the lookup.
         */
        public LabelHolder(View v) {
            label = (TextView) v.findViewById(android.R.id.text1);
        }

        public TextView label;
    }

    /**
     * The adapter for AIS list entries.
     */
    public class AisListAdapter extends BaseAdapter {

        /**
         * Rows follow the key order of this skip-list map, so sorting is defined by
         * NamedDistance's ordering. refreshValues replaces the whole map with a fresh copy of the
         * target registry instead of changing it in place.
         */
        public ConcurrentSkipListMap<NamedDistance, OverlayItem> entries = null;
        public LayoutInflater inflater;

        /**
         * Copies the given map, so later changes to the source only show once refreshValues swaps
         * in a new copy. The inflater is taken from the context passed here and used for every new
         * row.
         */
        public AisListAdapter(ConcurrentSkipListMap<NamedDistance, OverlayItem> entries, Context c) {
            this.entries = new ConcurrentSkipListMap<NamedDistance, OverlayItem>(entries);
            this.notifyDataSetChanged();
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * ConcurrentSkipListMap.size walks the map, so each call costs time in proportion to the
         * number of targets.
         */
        public int getCount() {
            return entries.size();
        }

        /**
         * Finds the row by walking the values in key order and counting. For position 2 it returns
         * the third value. A position past the end, for example after the map shrank, yields null.
         * Because the walk is linear, drawing n rows costs on the order of n² steps.
         */
        public Object getItem(int position) {
            Iterator<OverlayItem> i = entries.values().iterator();
            int count = 0;
            OverlayItem result = null;

            // The post-increment compares first and counts second, so the first value matches
            // position 0.
            while (i.hasNext()) {
                OverlayItem next = i.next();
                if (count++ == position) {
                    result = next;
                    break;
                }
            }

            // An explicit null return for a position with no value; callers must check for null.
            if (null == result) {
                return null;
            }
            return (Object) result;
        }

        /**
         * Rows carry no ids; every item reports 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Standard row recycling: a fresh row is inflated only when no convertView is offered,
         * otherwise the holder stored in its tag is reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LabelHolder holder;
            View rowView = convertView;
            // Inflated with a null parent, so the row's own layout parameters come from the list
            // rather than from the row layout's root.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.list_row_ais, null);
                // Configure view holder
                holder = new LabelHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (LabelHolder) rowView.getTag();
            }

            // Fill data
            OverlayItem item = (OverlayItem) getItem(position);
            // Stays null for items that are not ship targets, which keeps them in the default
            // white text.
            ShipTarget target = null;

            if (null != item) {
                holder.label.setText(item.toString());
                target = item instanceof ShipTarget ? (ShipTarget) item : null;
            }

            // Color
            int textColor = Color.WHITE;

            // A ship target whose tcpa field is above zero is drawn in the fixed ARGB color set
            // below instead of white. Zero, negative values and every non-ship item keep white.
            if (null != target) {
                if (target.target.tcpa > 0) {
                    textColor = 0xFFF78181;
                }
            }

            holder.label.setTextColor(textColor);

            // Paint in different color, if item is selected
            if ((null != TargetRegistry.selectedTarget)
                    && (item.label.equals(TargetRegistry.selectedTarget.label))) {
                // The selection is matched by label string, not by object identity. A selected
                // target therefore stays highlighted after refreshValues copies the registry into
                // new map entries with the same label.
                holder.label.setBackgroundColor(Color.GRAY);
            } else {
                holder.label.setBackgroundColor(Color.BLACK);
            }

            return rowView;
        }
    }

    /**
     * Pushes a new position into the mode-0 text. It acts only when the dock is in mode 0 and its
     * views are bound, and it first copies the position into lastLocation.
     */
    public static void updatePosition(GeoPoint pos) {
        if (dockMode == 0) {
            if (null != positionText) {
                lastLocation.setLatitude(pos.getLatitude());
                lastLocation.setLongitude(pos.getLongitude());

                // positionMode 0 blanks both lines and 2 leaves the text to refreshValues. 1 and 3
                // fall through to format the given position. 4 does a name lookup only on maps
                // whose source ends in ".map"; on any other map it also falls through to
                // formatting.
                switch (positionMode) {
                    case 0:
                        positionText.setText("");
                        positionRestText.setText("");
                        return;
                    case 1:
                        break;
                    case 2:
                        return;
                    case 3:
                        break;
                    case 4:
                        // In this branch the map center replaces the position that was just
                        // copied, so the lookup names the spot the map shows rather than the GPS
                        // fix.
                        if (MapManager.currentMap != null && MapManager.currentMap.source.endsWith(".map")) {
                            lastLocation.set(MapFragmentBase.getMapCenterLocation());
                            String actPosition = String.format("%7.6f:%7.6f", lastLocation.getLatitude(), lastLocation.getLongitude());
                            formattedPosition = actPosition;
                            // Starts at most one lookup per distinct center. Formatting with six
                            // decimals means center moves smaller than that produce the same
                            // string and start no new thread; for example 52.5200001 and
                            // 52.5200004 both give 52.520000.
                            if (!lastPositionString.equals(actPosition)) {

                                lastPositionString = formattedPosition;
                                // The handler runs on the main looper because the text views may
                                // only be changed on the UI thread; the worker thread sends its
                                // result here as message 1.
                                Handler h = new Handler(Looper.getMainLooper()) {
                                    public void handleMessage(Message msg) {
                                        if (null != positionText) {
                                            // Set information text
                                            if (msg.what == 1) {
                                                positionText.setText((String) msg.obj);
                                                positionRestText.setText("");
                                            }
                                        }
                                    }
                                };

                                // The name lookup runs on its own thread so a slow lookup does not
                                // block the caller. It reads lastLocation when it runs, not when
                                // it was started.
                                new Thread(new Runnable() {
                                    public void run() {
                                        String newLocString = "";
                                        if (MapFragmentBase.mapView != null) {
                                            newLocString = MapFragmentBase.mapView.getLocationName(lastLocation.getLatitude(),
                                                    lastLocation.getLongitude(), 18, true);
                                        }
                                        // Sent even when no map view exists, in which case the
                                        // position line is set to an empty string.
                                        h.obtainMessage(1, newLocString).sendToTarget();
                                    }
                                }).start();
                            }
                            // The lookup path returns here so the coordinate formatting below does
                            // not overwrite the name the handler will set.
                            return;
                        }
                }
                // Format lat / lon
                final String[] locStrings = GeoFormat.formatLocation(lastLocation, locFormat);
                positionRestText.setText("");

                // For formats below 3 the last character of each string is taken as the hemisphere
                // letter and the last two characters are cut. For example, "12.345 N" gives 'N'
                // and "12.345", which is shown as "12.345 N"; an empty second string keeps a blank
                // letter.
                if (locFormat < 3) {
                    char ns = locStrings[0].charAt(locStrings[0].length() - 1);
                    char ew = ' ';
                    // The emptiness check is needed because charAt and substring would throw on an
                    // empty second string.
                    if (locStrings[1].length() != 0) {
                        ew = locStrings[1].charAt(locStrings[1]
                                .length() - 1);
                    }
                    // Assumes the first string has at least two characters; a shorter one would
                    // make substring throw.
                    locStrings[0] = locStrings[0].substring(0,
                            locStrings[0].length() - 2);

                    if (locStrings[1].length() != 0) {
                        locStrings[1] = locStrings[1].substring(0,
                                locStrings[1].length() - 2);
                    }

                    positionText.setText(locStrings[0] + " " + ns + "\n"
                            + locStrings[1] + " " + ew);
                } else if (locFormat == 3) {

                    // Format 3 shows both strings as they are, one per line.
                    positionText.setText(locStrings[0] + '\n' + locStrings[1]);
                } else if (locFormat == 5) {
                    // Format 5 shows only the first string. Format 4 or any value above 5 leaves
                    // positionText with its previous text, while positionRestText has already been
                    // cleared.
                    positionText.setText(locStrings[0]);
                }
            }
        }
    }

    /**
     * Puts values into the labels, respecting the unit settings.
     */
    public void updateLabels() {
        // Sets the fixed captions and unit texts of the current mode's views; refreshValues fills
        // the values later. Mode 3 and 4 unit texts come from the distance and speed string arrays
        // indexed by distFormat and speedFormat, so a format change must be followed by a call
        // here.
        Resources res = SynoVia.getAppContext().getResources();

        // Modes 0, 1 and 30 have no fixed captions to set, and any mode not listed is ignored.
        switch (dockMode) {
            case 0:
                break;

            case 1:
                break;

            // Route captions. The name view is blanked and rtePointsView is given the track-height
            // caption. The value fields are cleared so stale numbers do not show before the next
            // refresh.
            case 3:
                // The views are bound only after setMode has built this mode, so a call before
                // that returns without touching anything.
                if (null == rteNameView) {
                    return;
                }

                rteNameView.setLabelText("");
                rteNameView.setUnitText("");
                rteNameView.setText("");
                rteDistView.setLabelText(res
                        .getString(R.string.dock_rte_dist_label));
                rtePointsView.setLabelText(res
                        .getString(R.string.dock_trk_height_label));
                rteTotalView.setLabelText(res
                        .getString(R.string.dock_rte_total_label));
                rteTtgView.setLabelText(res.getString(R.string.dock_rte_ttg_label));
                rteNextPointView.setLabelText(res
                        .getString(R.string.dock_rte_nextpoint_label));
                rteNextDistView.setLabelText(res
                        .getString(R.string.dock_rte_nextdist_label));

                // Each distance view gets the unit string at index distFormat of the distance unit
                // array.
                rteDistView
                        .setUnitText(res
                                .getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
                rtePointsView.setText("");
                rteTotalView
                        .setUnitText(res
                                .getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
                rteTtgView.setText("");
                rteNextPointView.setText("");
                rteNextDistView
                        .setUnitText(res
                                .getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
                // The route compass is given the nav data location and the compass-use preference
                // each time labels are rebuilt.
                compassRoute.setLocation(SynoVia.getNavData());
                compassRoute.setCompassUse(GPSPrefs.isCompassUse(getContext()));
                break;

            // Waypoint captions: the name is blanked, distance and cross-track get distance units,
            // bearing gets a degree sign, and the VMG view gets the speed unit at index
            // speedFormat.
            case 4:
                if (null == wptNameView) {
                    return;
                }

                wptNameView.setLabelText("");
                wptNameView.setUnitText("");
                wptNameView.setText("");
                wptDistView.setLabelText(res
                        .getString(R.string.dock_wpt_distance_label));
                wptDistView
                        .setUnitText(res
                                .getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
                wptBearingView.setLabelText(res
                        .getString(R.string.dock_wpt_bearing_label));
                wptBearingView.setUnitText("°");
                wptXteView.setLabelText(res.getString(R.string.dock_wpt_xte_label));
                wptXteView
                        .setUnitText(res
                                .getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
                wptVmgView.setLabelText(res.getString(R.string.dock_wpt_vmc_label));
                wptVmgView
                        .setUnitText(res
                                .getStringArray(R.array.entryvalues_list_speedformat)[speedFormat]);

                break;

            // The big tiles keep their own settings, so mode 5 reloads this view's preferences and
            // then each tile's.
            case 5:
                // getPrefs raises prefsDirty again; refreshValues clears it only after this method
                // returns, which is why a single refresh does not loop.
                getPrefs();
                // Only the family of tiles that setMode bound is reloaded; the other family's
                // references are null or left over from an earlier build.
                if (bigViewMode) {
                    if (null != bigTopView) {
                        bigTopView.getPrefs();
                        bigDownView.getPrefs();
                        bigDown2View.getPrefs();
                        bigDown3View.getPrefs();
                    }
                } else {
                    if (null != bigTopLabelView) {
                        bigTopLabelView.getPrefs();
                        bigDownLabelView.getPrefs();
                        bigDown2LabelView.getPrefs();
                        bigDown3LabelView.getPrefs();
                    }
                }
                break;

            case 30:
                break;
        }
    }

    /**
     * Refresh all values on the screen.
     */
    public final void refreshValues() {

        System.currentTimeMillis();

        // Returns before any work, including the pending label rebuild, until the map fragment has
        // been created.
        if (null == SynoVia.mapFragment) {
            return;
        }

        double windDirection;

        // Check, if the preferences for the label setup have changed. If so,
        // update all labels.
        if (DockView.prefsDirty) {
            // updateLabels runs before the flag is cleared because, in mode 5, it calls getPrefs,
            // which raises the flag again; clearing it afterwards stops the rebuild from repeating
            // on every refresh.
            updateLabels();
            DockView.prefsDirty = false;
        }

        // Modes that built a DockPanel (1, 3, 6, 30, 31 and 32 in setMode) let that object refresh
        // itself, and nothing in the switch below runs for them.
        if (null != dockContent) {
            // Do updates for a dock content object
            dockContent.update();
            return;
        }

        // Update display values

        final GpsState gps = SynoVia.getActiveGpsSource();

        // Each case reads the shared navigation state and the active GPS source and writes only
        // the views bound for that mode.
        switch (dockMode) {
            case 0:

                // Only the position views are guarded here; gpsLayout and its images are used
                // below without a null check and must have been bound by setMode.
                if (null != positionText) {

                    // Format lat / lon
                    String locStrings[] = null;

                    // locStrings stays null for positionMode 0 and for the name-lookup path, which
                    // makes the formatting step after the switch skip them.
                    switch (positionMode) {
                        case 0: {
                            positionText.setText("");
                            positionRestText.setText("");
                            break;
                        }
                        // GPS fix position, with altitude and position accuracy on the second
                        // line, both formatted with angleFormat (loaded from the altitude-measure
                        // preference).
                        case 2: {
                            locStrings = GeoFormat.formatLocation(SynoVia.getNavData(), locFormat);
                            positionRestText.setText(GeoFormat.formatHeight(gps.getAltitude(),
                                    angleFormat) + "\n" + GeoFormat.formatHeight(SynoVia.getNavData().getAccuracy(), angleFormat));
                            break;
                        }
                        // Center mode 0 shows the GPS fix with altitude and accuracy. Any other
                        // center mode shows the map center with an empty second line, because
                        // altitude and accuracy belong to the fix.
                        case 3: {

                            if (MapFragmentBase.getCenterMode() == 0) {
                                locStrings = GeoFormat.formatLocation(
                                        SynoVia.getNavData(), locFormat);

                                positionRestText.setText(GeoFormat.formatHeight(gps.getAltitude(),
                                        angleFormat) + "\n" + GeoFormat.formatHeight(SynoVia.getNavData().getAccuracy(), angleFormat));

                            } else {
                                Location pos = MapFragmentBase.getMapCenterLocation();
                                locStrings = GeoFormat.formatLocation(pos,
                                        locFormat);

                                positionRestText.setText("");
                            }
                            break;
                        }
                        // Reached for positionMode 1, 4 and any other value.
                        default:
                            // This check accepts map sources ending in ".map" or ".000", while
                            // updatePosition only checks ".map". On other maps, and for every
                            // other positionMode, the map center coordinates are shown instead.
                            if (positionMode == 4 && MapManager.currentMap != null && (MapManager.currentMap.source.endsWith(".map") || MapManager.currentMap.source.endsWith(".000"))) {
                                lastLocation.set(MapFragmentBase.getMapCenterLocation());

                                String actPosition = String.format("%7.6f:%7.6f", lastLocation.getLatitude(), lastLocation.getLongitude());
                                formattedPosition = actPosition;
                                // Same guard as in updatePosition: a lookup thread starts only
                                // when the six-decimal center string differs from the last one.
                                if (!lastPositionString.equals(actPosition)) {

                                    lastPositionString = formattedPosition;
                                    Handler h = new Handler(Looper.getMainLooper()) {
                                        public void handleMessage(Message msg) {
                                            if (null != positionText) {
                                                // Set information text
                                                if (msg.what == 1) {
                                                    positionText.setText((String) msg.obj);
                                                    positionRestText.setText("");
                                                }
                                            }
                                        }
                                    };

                                    // Unlike updatePosition, this thread sends a message only when
                                    // a map view exists, so without one the position line keeps
                                    // its previous text.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            String newLocString = null;
                                            if (MapFragmentBase.mapView != null) {
                                                newLocString = MapFragmentBase.mapView
                                                        .getLocationName(lastLocation.getLatitude(), lastLocation.getLongitude(), 18, true);
                                                h.obtainMessage(1, newLocString).sendToTarget();
                                            }
                                        }
                                    }).start();
                                }
                            } else {

                                Location pos = MapFragmentBase.getMapCenterLocation();
                                locStrings = GeoFormat.formatLocation(pos,
                                        locFormat);

                                positionRestText.setText("");
                            }

                            break;
                    }

                    // Same hemisphere splitting as in updatePosition: for formats below 3 the last
                    // character becomes the letter and two characters are cut from each string.
                    if (locStrings != null) {
                        if (locFormat < 3) {
                            char ns = locStrings[0].charAt(locStrings[0].length() - 1);
                            char ew = ' ';
                            if (locStrings[1].length() != 0) ew = locStrings[1].charAt(locStrings[1].length() - 1);

                            locStrings[0] = locStrings[0].substring(0, locStrings[0].length() - 2);
                            if (locStrings[1].length() != 0)
                                locStrings[1] = locStrings[1].substring(0, locStrings[1].length() - 2);

                            positionText.setText(locStrings[0] + " " + ns + "\n" + locStrings[1] + " " + ew);
                        } else if (locFormat == 3) positionText.setText(locStrings[0] + '\n' + locStrings[1]);
                        else if (locFormat == 5) positionText.setText(locStrings[0]);
                    }
                }


                // GPS fix indicator. With the indicator disabled, the whole block is hidden.
                // Otherwise fixState 0 shows the no-fix image and 1 shows the fix image, and any
                // other fixState leaves both images as they were.
                if (!SynoVia.showGpsState) {
                    gpsLayout.setVisibility(View.GONE);
                    gpsOkImage.setVisibility(View.GONE);
                    gpsNotImage.setVisibility(View.GONE);
                } else {
                    gpsLayout.setVisibility(View.VISIBLE);

                    // Read from the active source again rather than from the gps value taken
                    // above, so it reflects the source at this moment.
                    switch (SynoVia.getActiveGpsSource().fixState) {
                        case 0:
                            gpsOkImage.setVisibility(View.INVISIBLE);
                            gpsNotImage.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            gpsOkImage.setVisibility(View.VISIBLE);
                            gpsNotImage.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
                break;

            case 1:
                break;
            case 2:
                // initProfileViews leaves at most one of profileView, dirProfileView and aisList
                // set, so exactly one branch renders the profile dock.
                if (null != profileView) {
                    // profileMode 1 prefers the current track and uses the current route only when
                    // no track is loaded. Data is replaced only when the id differs from what the
                    // view holds, so the profile is not rebuilt on every refresh.
                    if (profileMode == 1) {

                        // With neither a track nor a route, the final else passes the current
                        // track, which was just found null, clearing the profile.
                        if (TrackManager.getCurrentTrack() != null) {
                            if ((profileView.getTrackData() == null) || (TrackManager.getCurrentTrack().id != profileView.getTrackData().id))
                                profileView.setTrackData(TrackManager.getCurrentTrack());
                        } else if (RouteManager.getCurrentRoute() != null) {
                            // For routes, the routeUpdated flag forces a reload even when the id
                            // is unchanged. The flag is cleared after use so the next refresh does
                            // not reload again.
                            if ((profileView.getTrackData() == null) || (RouteManager.getCurrentRoute().id != profileView.getTrackData().id) || (RouteManager.routeUpdated)) {
                                profileView.setTrackData(RouteManager.getCurrentRoute());
                                RouteManager.routeUpdated = false;
                            }
                        } else profileView.setTrackData(TrackManager.getCurrentTrack());

                    }
                    // profileMode 0 hands the current track to the view on every refresh, without
                    // the id check used in mode 1.
                    if (profileMode == 0) profileView.setTrackData(TrackManager.getCurrentTrack());
                    profileView.invalidate();
                } else if (dirProfileView != null) {

                    // Speed and turn samples keyed by time; the speed map's keys define the time
                    // span the direction/speed profile shows.
                    ConcurrentSkipListMap<Long, Double> svals = SynoVia.getActiveGpsSource().speedByTime;
                    ConcurrentSkipListMap<Long, Double> tvals = SynoVia.getActiveGpsSource().turnByTime;

                    // Fewer than two samples leave the view's previous data in place, because no
                    // time span can be formed.
                    if (svals != null && svals.size() >= 2) {
                        long firstTime = svals.firstKey().longValue();
                        long lastTime = svals.lastKey().longValue();

                        // Statistics are recomputed only when the first or last sample time moved;
                        // otherwise the arrays and values from the last pass are kept.
                        if (dirProfileView.startTime != firstTime || dirProfileView.endTime != lastTime) {

                            dirProfileView.startTime = firstTime;
                            dirProfileView.endTime = lastTime;
                            dirProfileView.values = svals.values().toArray();
                            // When there are no turn samples the previous secondary array is kept,
                            // so it can belong to an older time span than the speed values.
                            if (tvals != null) dirProfileView.secondaryValues = tvals.values().toArray();

                            // One pass computes maximum, minimum and sum. With speeds 2, 4 and 6
                            // this gives max 6, min 2, average 4 and current value 6.
                            double max = (Double) dirProfileView.values[0];
                            double min = (Double) dirProfileView.values[0];
                            int len = dirProfileView.values.length;
                            dirProfileView.averageValue = 0;
                            // Each element is unboxed from Object to Double, so every value in the
                            // speed map must be a Double.
                            for (int idx = 0; idx < len; idx++) {
                                if ((Double) dirProfileView.values[idx] > max) max = (Double) dirProfileView.values[idx];
                                if ((Double) dirProfileView.values[idx] < min) min = (Double) dirProfileView.values[idx];
                                dirProfileView.averageValue += (Double) dirProfileView.values[idx];
                            }

                            // The divisor is at least 2 here because of the size check above.
                            dirProfileView.averageValue /= dirProfileView.values.length;
                            dirProfileView.currentValue = (Double) dirProfileView.values[dirProfileView.values.length - 1];

                            dirProfileView.maxValue = (float) max;
                            dirProfileView.minValue = (float) min;
                            // Mode 9 fits the scale to the data: for 2..6 it gives scaleMin 2,
                            // scaleMax 6 and scaleHalfRange 2. Other modes keep their own scale.
                            if (dirProfileView.mode == 9) {
                                dirProfileView.scaleMin = (float) min;
                                dirProfileView.scaleMax = (float) max;
                                dirProfileView.scaleHalfRange = (dirProfileView.scaleMax - dirProfileView.scaleMin) / 2;
                            }
                            // The int casts truncate toward zero. Max 6 gives axisMax 7 and min 2
                            // gives axisMin 1 (from 1.5). A negative min of -3.2 gives (int)(-3.7)
                            // = -3, which lies above the minimum.
                            dirProfileView.axisMax = (int) (max + 1);
                            dirProfileView.axisMin = (int) (min - 0.5);
                            // Both offsets are reset so the view shows the new span from its start
                            // position instead of a scroll position from old data.
                            dirProfileView.scrollOffset = 0;
                            dirProfileView.touchOffset = 0;
                        }
                    }
                    dirProfileView.invalidate();
                } else {
                    // The AIS list is refreshed by replacing the adapter's map with a fresh copy
                    // of the registry and notifying the list.
                    if (null != aisList) {
                        aisAdapter.entries = new ConcurrentSkipListMap<NamedDistance, OverlayItem>(
                                TargetRegistry.targets);
                        aisAdapter.notifyDataSetChanged();
                        aisList.invalidate();
                    }
                }
                break;

            case 5:
                // BigView tiles only need redrawing. Label tiles first pull a new value, and only
                // that branch checks that the views are bound.
                if (bigViewMode) {
                    bigTopView.invalidate();
                    bigDownView.invalidate();
                    bigDown2View.invalidate();
                    bigDown3View.invalidate();
                } else {

                    if (null == bigTopLabelView) {
                        return;
                    }
                    bigTopLabelView.updateValue();
                    bigDownLabelView.updateValue();
                    bigDown2LabelView.updateValue();
                    bigDown3LabelView.updateValue();
                    bigTopLabelView.invalidate();
                    bigDownLabelView.invalidate();
                    bigDown2LabelView.invalidate();
                    bigDown3LabelView.invalidate();
                }
                break;
            case 6:

                break;
            case 30:
                break;

            // Route panel. It writes the route name and length, and then takes one of three
            // layouts: corridor guidance, active route with time to go, or a loaded but inactive
            // route.
            case 3:
                if (null == rteNameView) {
                    return;
                }

                // Both compasses take the magnetic declination from the active GPS source on every
                // refresh.
                compassRoute.setMagNorth((float) gps.magneticDeclination);

                if (RouteManager.getCurrentRoute() != null) {
                    rteNameView.setLabelText(RouteManager.getCurrentRoute().name);
                    rteDistView.setText(GeoFormat.formatDistance(RouteManager.getCurrentRoute().getDistanceKm(), distFormat));

                    // Corridor guidance: next point counter, distance to it, total remaining and a
                    // turn arrow. It returns early, so the compass is not redrawn in this branch.
                    if (SynoVia.useRouteCorridor) {
                        // routePosition counts from 0, so the first point shows as "1 / n".
                        rteNextPointView.setUnitText((RouteManager.routePosition + 1)
                                + " / " + RouteManager.getCurrentRoute().pointCount);
                        // DistanceTracker is updated here before its distance is read; the
                        // active-route branch below reads it without updating it.
                        DistanceTracker.update();
                        double dist = DistanceTracker.distance;
                        dist /= 1000.0;
                        rteNextDistView.setText(GeoFormat.formatDistance(dist, distFormat));

                        // Remaining total is the stored route distance plus the distance to the
                        // next point, both divided by 1000 to match getDistanceKm. For example,
                        // 12000 and 500 give 12.5.
                        dist = RouteManager.totalDistance;
                        dist /= 1000.0;
                        dist += DistanceTracker.distance / 1000.0;
                        rteTotalView.setText(GeoFormat.formatDistance(dist, distFormat));

                        // The arrow shows how the route bearing changed since the last refresh, in
                        // eight 45° sectors. The first sector spans -22.5° to 22.5°, which is why
                        // 22.5 is added before dividing by 45.
                        windDirection = GeoFormat.normalizeAngle(RouteManager.currentState != null ? RouteManager.currentState.bearing : 0);
                        // The arrow is redrawn only when the bearing changed or the last point is
                        // reached, so a steady bearing keeps the arrow that is already shown.
                        if (windDirection != lastWindDirection || RouteManager.routePosition == RouteManager.getCurrentRoute().pointCount - 1) {
                            // A change of 50° gives (50 + 22.5) / 45 = 1.6, sector 1 (north-east).
                            // A change of 350° gives 372.5 - 360 = 12.5, sector 0.
                            double d = GeoFormat.normalizeAngle(windDirection - lastWindDirection);
                            lastWindDirection = windDirection;
                            d += 22.5;
                            if (d > 360.0)
                                d -= 360.0;
                            d /= 45.0;
                            // The cast truncates, so 1.6 becomes 1.
                            int direction = (int) d;
                            // A sum of exactly 360 is not reduced by the wrap above and gives 360
                            // / 45 = 8, which is folded back to sector 0.
                            if (direction > 7) {
                                direction = 0;
                            }

                            // On the last route point the finish icon takes precedence over any
                            // sector.
                            if (RouteManager.routePosition == RouteManager.getCurrentRoute().pointCount - 1)
                                imageDirection
                                        .setImageResource(R.drawable.r_finish);
                            else if (direction == 0)
                                imageDirection.setImageResource(R.drawable.r_n);
                            else if (direction == 1)
                                imageDirection.setImageResource(R.drawable.r_ne);
                            else if (direction == 2)
                                imageDirection.setImageResource(R.drawable.r_e);
                            else if (direction == 3)
                                imageDirection.setImageResource(R.drawable.r_se);
                            else if (direction == 4)
                                imageDirection.setImageResource(R.drawable.r_s);
                            else if (direction == 5)
                                imageDirection.setImageResource(R.drawable.r_sw);
                            else if (direction == 6)
                                imageDirection.setImageResource(R.drawable.r_w);
                            else if (direction == 7)
                                imageDirection.setImageResource(R.drawable.r_nw);
                        }
                        // Skips compassRoute.invalidate at the end of this case.
                        return;

                    } else if (SynoVia.routeActive) {
                        // Active route without a corridor. The first setUnitText on rtePointsView
                        // is overwritten at once by the ascent/descent text.
                        rteTtgView.setUnitText("0:00");
                        rtePointsView.setUnitText("-");
                        rtePointsView.setUnitText(" /"
                                + GeoFormat.formatHeight(RouteManager.getCurrentRoute().ascent,
                                angleFormat) + " \\"
                                + GeoFormat.formatHeight(RouteManager.getCurrentRoute().descent,
                                angleFormat));
                        rteNextPointView.setUnitText((RouteManager.routePosition + 1)
                                + " / " + RouteManager.getCurrentRoute().pointCount);
                        // Uses DistanceTracker's distance as last computed elsewhere, divided by
                        // 1000 like the other distances.
                        double dist = DistanceTracker.distance;

                        dist /= 1000.0;
                        rteNextDistView.setText(GeoFormat.formatDistance(dist, distFormat));

                        dist = RouteManager.totalDistance;
                        dist /= 1000.0;
                        dist += DistanceTracker.distance / 1000.0;

                        rteTotalView.setText(GeoFormat.formatDistance(dist, distFormat));
                        // Time to go: the GPS speed is multiplied by a fixed factor, the remaining
                        // distance is divided by it, and the result is scaled by 3600·1000 to
                        // milliseconds.
                        double speed = (float) SynoVia.getActiveGpsSource().getSpeed();

                        // Example: remaining 3.7 and speed 2 give 2 × 1.85 = 3.7, then 3.7 / 3.7 =
                        // 1.0, then 3,600,000 ms, shown as 1:00.
                        speed = 1.850000023841858 * speed;
                        speed = dist / speed;
                        speed *= 3600 * 1000;
                        // With zero speed the quotient is infinite, and the Java cast turns it
                        // into Long.MAX_VALUE.
                        long remainingTime = (long) speed;
                        // The milliseconds are read as a UTC date after the epoch, so hour and
                        // minute fields give hours and minutes with no time-zone offset.
                        Calendar calendar = new GregorianCalendar();
                        calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
                        calendar.setTimeInMillis(remainingTime);
                        int hours = calendar.get(Calendar.HOUR_OF_DAY);
                        int days = calendar.get(Calendar.DAY_OF_MONTH);
                        int minutes = calendar.get(Calendar.MINUTE);
                        String timeStr;

                        // Past one day, whole days are carried from the day of month. 26 h 30 min
                        // falls on day 2 at 02:30, giving 2 + (2 − 1) × 24 = 26 and "26:30".
                        if (remainingTime > 24 * 3600 * 1000) {
                            hours += (days - 1) * 24;
                        }

                        timeStr = String.format("%d:%02d", hours, minutes);
                        rteTtgView.setUnitText(timeStr);
                        // The distance bar's full height is the bottom of the direction image's
                        // drawing rectangle.
                        Rect rt = new Rect(0, 0, 0, 0);
                        imageDirection.getDrawingRect(rt);
                        ViewGroup.LayoutParams params = imageDistance.getLayoutParams();
                        int height = rt.bottom;

                        // Shrink the distance bar when closer than 0.2 to the next point
                        if (DistanceTracker.distance / 1000.0 < 0.2) {
                            // Below 0.2 the bar shrinks in proportion. For 100 m the distance is
                            // 0.1, so a full height of 80 becomes 80 / 0.2 × 0.1 = 40.
                            height = (int) (height / 0.2 * (DistanceTracker.distance / 1000.0));
                        }
                        // Width is fixed at 10 pixels, and only the height carries information.
                        params.height = height;
                        params.width = 10;
                        imageDistance.setLayoutParams(params);
                        // The arrow angle is 360 minus the bearing to the current route point,
                        // plus the route state's bearing (0 when there is no state).
                        windDirection = (360.0 - TrackManager.bearingFromLocation(SynoVia.getNavData(), RouteManager.getCurrentPosition()));
                        // Example: a bearing of 90 to the point and a state bearing of 90 give 270
                        // + 90 = 360. Adding 22.5 and wrapping gives 22.5, and 22.5 / 45 = 0.5
                        // lands in sector 0.
                        double windAngle = windDirection + (RouteManager.currentState != null ? RouteManager.currentState.bearing : 0);
                        windAngle += 22.5;
                        if (windAngle > 360.0) windAngle -= 360.0;
                        windAngle /= 45.0;
                        int windDrawable = (int) windAngle;

                        // Values of 8 can occur at the wrap boundary and are folded back to sector
                        // 0, as in the corridor branch.
                        if (windDrawable > 7) {
                            windDrawable = 0;
                        }

                        if (RouteManager.routePosition == RouteManager.getCurrentRoute().pointCount - 1)
                            imageDirection
                                    .setImageResource(R.drawable.r_finish);
                        else if (windDrawable == 0)
                            imageDirection.setImageResource(R.drawable.r_n);
                        else if (windDrawable == 1)
                            imageDirection.setImageResource(R.drawable.r_ne);
                        else if (windDrawable == 2)
                            imageDirection.setImageResource(R.drawable.r_e);
                        else if (windDrawable == 3)
                            imageDirection.setImageResource(R.drawable.r_se);
                        else if (windDrawable == 4)
                            imageDirection.setImageResource(R.drawable.r_s);
                        else if (windDrawable == 5)
                            imageDirection.setImageResource(R.drawable.r_sw);
                        else if (windDrawable == 6)
                            imageDirection.setImageResource(R.drawable.r_w);
                        else if (windDrawable == 7)
                            imageDirection.setImageResource(R.drawable.r_nw);
                        // Compass mode 1 points at the current route position.
                        compassRoute.setWaypointMode(1);
                        compassRoute.setBearing((float) TrackManager.bearingFromLocation(SynoVia.getNavData(), RouteManager.getCurrentPosition()));
                    } else {
                        // A loaded route that is not active: the route length remains, the point
                        // count replaces the next-point counter, and the compass is disabled.
                        rteTotalView.setText("0");
                        rteTtgView.setUnitText("-");
                        rtePointsView.setUnitText(
                                " /" + GeoFormat.formatHeight(
                                        RouteManager.getCurrentRoute().ascent,
                                        angleFormat) + " \\"
                                        + GeoFormat.formatHeight(RouteManager.getCurrentRoute().descent, angleFormat));
                        rteNextPointView.setUnitText("" + RouteManager.getCurrentRoute().pointCount);
                        rteNextDistView.setText("-");
                        compassRoute.setWaypointMode(0);
                    }
                } else {
                    // No route loaded: every value is a placeholder and the compass pointer is
                    // turned off.
                    rteNameView.setLabelText(R.string.none);
                    rteDistView.setText("0");
                    rtePointsView.setUnitText("-");
                    rteTotalView.setText("0");
                    rteTtgView.setUnitText("-");
                    rteNextPointView.setUnitText("-");
                    rteNextDistView.setText("-");
                    compassRoute.setWaypointMode(0);  //disable compass
                }
                compassRoute.invalidate();
                break;
            // Waypoint panel. It shows straight-line distance and bearing to the current waypoint;
            // while navigation state 2 is active it adds time to go, cross-track distance and VMG.
            case 4:
                if (null == wptNameView) {
                    return;
                }
                // The magnetic declination is applied to the waypoint compass on each refresh.
                compassMini.setMagNorth((float) gps.magneticDeclination);
                // The null check uses this local value, but later lines read
                // WaypointManager.currentWpt again.
                final Waypoint waypoint = WaypointManager.currentWpt;

                if (waypoint != null) {
                    wptNameView.setLabelText(waypoint.name);
                    // Straight-line distance from the nav fix to the waypoint, divided by 1000.
                    double dist = TrackManager.distanceFromLocation(SynoVia.getNavData(), WaypointManager.currentWpt.toTrackPoint()) / 1000.0;
                    wptDistView.setText(GeoFormat.formatDistance(dist, distFormat));
                    windDirection = TrackManager.bearingFromLocation(SynoVia.getNavData(), WaypointManager.currentWpt.toTrackPoint());

                    // The same bearing is passed to the compass below, so the text and the needle
                    // agree.
                    wptBearingView.setText(GeoFormat.formatBearing(windDirection));

                    // State 2: the time uses DistanceTracker's distance and the same speed formula
                    // as the route panel.
                    if (SynoVia.gotoState == 2) {
                        float ps = (float) SynoVia.getActiveGpsSource().getSpeed();
                        dist = DistanceTracker.distance / 1000.0;
                        // Example: 0.925 remaining at speed 1 gives 0.925 / 1.85 = 0.5, so
                        // 1,800,000 ms, shown as 0:30.
                        double time = ((dist) / (ps * 1.850000023841858)) * (3600 * 1000);
                        long remainingTime = (long) time;
                        Calendar calendar = new GregorianCalendar();

                        calendar.setTimeZone(new SimpleTimeZone(0, "UTC")); //Setting to UTC ensures that GMT+ is not subtracted from remaining time.
                        calendar.setTimeInMillis(remainingTime);
                        int hours = calendar.get(Calendar.HOUR_OF_DAY);
                        int days = calendar.get(Calendar.DAY_OF_MONTH);
                        int minutes = calendar.get(Calendar.MINUTE);
                        String timeStr;

                        // Days past the first are carried into hours as in the route panel.
                        if (remainingTime > 24 * 3600 * 1000) {
                            hours += (days - 1) * 24;
                        }

                        // When the value is zero or negative, infinity is shown instead of a time,
                        // because the computed time is not meaningful then.
                        double vmc = WaypointManager.currentSpeed();
                        if (vmc > 0)
                            timeStr = String.format("%d:%02d", hours, minutes);
                        else
                            timeStr = "\u221E"; //unicode infinity symbol

                        // The cross-track view shows the value of
                        // WaypointManager.distanceToWaypoint.
                        dist = WaypointManager.distanceToWaypoint();
                        wptXteView
                                .setText(GeoFormat.formatDistance(dist, distFormat));
                        wptVmgView.setText(
                                timeStr + " | "
                                        + GeoFormat.formatSpeed(
                                        vmc, speedFormat));
                        // In state 2 the distance view is overwritten with DistanceTracker's
                        // distance, replacing the straight-line value set above.
                        dist = DistanceTracker.distance / 1000.0;
                        wptDistView.setText(GeoFormat.formatDistance(dist, distFormat));
                    } else {
                        wptXteView.setText("-");
                        wptVmgView.setText("-");
                    }
                    // The compass mode follows the navigation state: 2 while state 2 is active,
                    // otherwise 1.
                    compassMini.setWaypointMode(SynoVia.gotoState == 2 ? 2 : 1);
                    compassMini.setBearing(
                            (float) TrackManager.bearingFromLocation(SynoVia.getNavData(), WaypointManager.currentWpt.toTrackPoint()));
                } else {
                    wptNameView.setLabelText(R.string.none);
                    wptDistView.setText("0");
                    wptBearingView.setText("0");
                    wptXteView.setText("-");
                    wptVmgView.setText("-");
                    compassMini.setWaypointMode(0);
                }
                compassMini.invalidate();
        }

    }

    /**
     * Looks up the views of the profile dock, depending on the profile mode.
     */
    public void initProfileViews() {
        // All three references are cleared first so that only the view for the current profileMode
        // is non-null; refreshValues relies on this.
        profileView = null;
        dirProfileView = null;
        aisList = null;

        // Below 2 the profile view, exactly 2 the AIS list, above 2 the direction/speed profile.
        // These must match the layouts setMode inflated for the same profileMode.
        if (profileMode < 2) {
            profileView = (ProfileView) findViewById(R.id.dock_profile);
            dirProfileView = null;
        } else if (profileMode == 2) {
            // A new adapter is built from the current registry each time this runs.
            aisList = (ListView) findViewById(R.id.list_ais);
            // Shows the layout's empty view while the list has no rows.
            aisAdapter = new AisListAdapter(TargetRegistry.targets, context);
            aisList.setAdapter(aisAdapter);
            TextView emptyView = (TextView) findViewById(R.id.empty);
            aisList.setEmptyView(emptyView);
            // Touches on the list feed the dock's gesture detector, so swipes and long presses
            // work over the list.
            aisList.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // While touch is locked the detector is bypassed, and returning false passes
                    // the event to the list's own handling.
                    if (MapFragmentBase.touchLocked) {
                        return false;
                    }
                    // An event the detector reports as handled is not passed on to the list's own
                    // touch handling.
                    return DockView.this.gestureDetector.onTouchEvent(event);
                }
            });
            // Selecting a row marks it as the selected target, sets info mode 11 and panel mode 7,
            // and opens the matching detail view.
            aisList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AisListAdapter adapter = DockView.this.aisAdapter;
                    if (adapter != null) {
                        // Guards the row lookup with the adapter's monitor.
                        synchronized (adapter) {
                            OverlayItem item = (OverlayItem) DockView.this.aisAdapter.getItem(position);
                            if (item != null) {
                                // Ship rows resolve their AIS target by label, and the list's
                                // on-screen rectangle is passed along with it.
                                if (item instanceof ShipTarget) {
                                    AisTarget target = AisManager.getTarget(item.label);
                                    TargetRegistry.selectedTarget = item;
                                    MapFragmentBase.setInfoMode(11);
                                    MapFragmentBase.setPanelMode(7);
                                    parent.getLocationOnScreen(new int[2]);
                                    Rect rect = new Rect();
                                    parent.getGlobalVisibleRect(rect);
                                    MapFragmentBase.showAisTarget(target, rect);
                                }
                                // Aircraft rows look up the traffic target by label and open the
                                // traffic view.
                                if (item instanceof TrafficTarget) {
                                    TrafficTarget aircraft = AircraftManager.findAircraft(item.label);
                                    TargetRegistry.selectedTarget = item;
                                    MapFragmentBase.setInfoMode(11);
                                    MapFragmentBase.setPanelMode(7);
                                    parent.getLocationOnScreen(new int[2]);
                                    parent.getGlobalVisibleRect(new Rect());
                                    MapFragmentBase.showTrafficTarget(aircraft);
                                }
                            }
                        }
                    }
                }
            });
        } else {
            // profileMode values above 2 are passed straight on as the view's mode; mode 9 makes
            // refreshValues fit the scale to the data.
            dirProfileView = (ProfileDirectonSpeedView) findViewById(R.id.dock_dirprofile);
            dirProfileView.setMode(profileMode);
        }
    }

    public int getDockMode() {
        return dockMode;
    }

    public void setDockViewMode(int mode) {
    }

    /**
     * Writes a static field, so it changes the location format for every DockView.
     */
    public void setLocFormat(int format) {
        locFormat = format;
    }

    /**
     * Every invalidate of the dock also notifies the AIS adapter and runs a full refreshValues, so
     * redrawing and data refresh always happen together.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        if (null != aisAdapter) {
            aisAdapter.notifyDataSetChanged();
        }

        // refreshValues invalidates only child views, so it does not call back into this method.
        refreshValues();
    }

    @Override
    public void onFinishInflate() {
        // Fills the panel once the view has been inflated from XML.
        super.onFinishInflate();
        invalidate();
    }

    /**
     * Handles layout changes and records whether the view is wider than high.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right,
                         int bottom) {

        // Compares the right edge with the bottom edge: right > bottom counts as wider than high
        // (0), anything else as 1. onSwipe uses this to choose the swipe axis.
        if (right > bottom) {
            this.orientation = 0;
        } else {
            this.orientation = 1;
        }

        // Refreshes the AIS rows on every layout pass.
        if ((null != aisAdapter)) {
            aisAdapter.notifyDataSetChanged();
        }

        if (null != dockContent) {
            if (dockContent instanceof RouteListDock) {
            }
        }

        // The parent layout runs only after the orientation is updated.
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Builds the dock in the given mode. The context is stored first because setMode inflates with
     * it.
     */
    public DockView(Context context, int mode) {
        super(context);
        new Paint();
        new Rect();
        float density = Resources.getSystem().getDisplayMetrics().density;
        orientation = 0;
        this.context = context;

        bigViewMode = true;

        // Writes the static mode, so every other DockView switches to this mode too.
        dockMode = mode;
        lastWindDirection = 0;

        // Starting in the empty mode makes 6 the target of the first double tap.
        if (dockMode == 0) savedMode = 6;
        else savedMode = mode;

        // Set before any refresh compares it, so the first positionMode 4 check sees a non-null
        // string that differs from any center.
        lastPositionString = "";

        // Create other views
        setMode(dockMode);
        // Runs after setMode so the views just bound get the compass setting and tile selections.
        getPrefs();
    }

    /**
     * Touch handling for the dock: long press opens a chooser, fling switches modes through
     * onSwipe, and double tap toggles the empty mode. The other callbacks decline the event.
     */
    public class DockGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {


        public boolean onSingleTapConfirmed(MotionEvent e) {

            return false;
        }

        public boolean onSingleTapUp(MotionEvent e) {

            return false;
        }

        public void onShowPress(MotionEvent e) {

        }

        /**
         * Only modes 2 (profile choice) and 0 (position choice) open a dialog. Input lock and
         * every other mode do nothing.
         */
        public void onLongPress(MotionEvent e) {
            // Bring up the mode selection list
            final DockView me = DockView.this;
            if (!MapFragmentBase.inputLocked) {
                if (DockView.dockMode != 3) {
                    AlertDialog.Builder builder;

                    // Seven profile options; ListProfileClickListener handles the choice.
                    if (DockView.dockMode == 2) {
                        builder = new AlertDialog.Builder(me.context);
                        builder.setTitle(R.string.profileview_list_title);

                        CharSequence[] items = {
                                me.context.getResources().getText(
                                        R.string.entries_list_profileview_0),
                                me.context.getResources().getText(
                                        R.string.entries_list_profileview_1),
                                me.context.getResources().getText(
                                        R.string.entries_list_profileview_2),
                                me.context.getResources().getText(
                                        R.string.entries_list_profileview_3),
                                me.context.getResources().getText(
                                        R.string.entries_list_profileview_4),
                                me.context.getResources().getText(
                                        R.string.entries_list_profileview_5),
                                me.context.getResources().getText(
                                        R.string.entries_list_profileview_6)
                        };

                        AppSettings.getProfileViewPosition(me.context);

                        ListProfileClickListener listener = new ListProfileClickListener(me);

                        builder.setItems(items, listener);

                    } else {
                        // Five position display options; DockModeClickListener handles the choice.
                        if (dockMode == 0) {
                            builder = new AlertDialog.Builder(me.context);
                            builder.setTitle(R.string.noneview_list_title);

                            CharSequence[] items = {
                                    me.context.getResources().getText(
                                            R.string.entries_list_noneview_0),
                                    me.context.getResources().getText(
                                            R.string.entries_list_noneview_1),
                                    me.context.getResources().getText(
                                            R.string.entries_list_noneview_2),
                                    me.context.getResources().getText(
                                            R.string.entries_list_noneview_3),
                                    me.context.getResources().getText(
                                            R.string.entries_list_noneview_4)
                            };

                            AppSettings.getNoneDockMode(me.context);

                            DockModeClickListener listener = new DockModeClickListener(me);

                            builder.setItems(items, listener);
                        } else return;
                    }
                    // The dialog is built with the view's stored context, which must be able to
                    // show dialogs.
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        /**
         * Fling direction and distance are judged only by the start and end events; the velocities
         * are ignored.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            return DockView.this.onSwipe(e1, e2);
        }

        /**
         * Returning true claims the down event for listeners that pass on the detector's result,
         * so the rest of the gesture keeps arriving and fling, long press and double tap can be
         * recognised.
         */
        public boolean onDown(MotionEvent e) {

            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {

            return false;
        }

        /**
         * Acts on the finger lift of the second tap, so one double tap toggles exactly once.
         */
        public boolean onDoubleTapEvent(MotionEvent e) {

            // Example: in mode 4 a double tap stores 4 and goes to 0; another double tap returns
            // to 4.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                // Toggle between the empty dock and the last used mode
                int newMode = 0;
                // In any non-empty mode the current mode is saved and newMode stays 0.
                if (DockView.dockMode != 0) {
                    savedMode = DockView.dockMode;
                } else {
                    newMode = savedMode;
                }
                // The new mode is written to the app-wide field and the static field, applied
                // through the fragment, and saved as a setting so it survives a restart.
                SynoVia.dockMode = newMode;
                DockView.dockMode = newMode;
                DockFragment.setDockMode(newMode);
                AppSettings.setDockMode(SynoVia.getAppContext(), SynoVia.dockMode);
                return true;
            }
            return false;
        }
    }

    /**
     * Switches modes by swipe. The axis follows orientation: horizontal when wider than high,
     * vertical otherwise. Movement of less than 100 pixels returns false so the fling counts as
     * unhandled.
     */
    public boolean onSwipe(MotionEvent e1, MotionEvent e2) {
        if (orientation == 0) {
            // The threshold applies to the displacement between the start and end events, not to
            // speed.
            if ((Math.abs(e1.getX() - e2.getX()) >= 100.0f)) {
                if (e1.getX() < e2.getX()) {
                    // A swipe toward larger coordinates steps forward and wraps 6 to 0; a mode
                    // above 6, such as 30, also jumps to 0.
                    if (++SynoVia.dockMode > 6) {
                        SynoVia.dockMode = 0;
                    }

                } else {
                    // Stepping back wraps 0 to 6.
                    if (--SynoVia.dockMode < 0) {
                        SynoVia.dockMode = 6;
                    }
                }
            } else {
                return false;
            }
        } else {
            if ((Math.abs(e1.getY() - e2.getY()) >= 100.0f)) {
                if (e1.getY() < e2.getY()) {
                    if (++SynoVia.dockMode > 6) {
                        SynoVia.dockMode = 0;
                    }

                } else {
                    if (--SynoVia.dockMode < 0) {
                        SynoVia.dockMode = 6;
                    }
                }
            } else {
                return false;
            }
        }

        // The app-wide value was changed first, then copied here, passed to the fragment and
        // saved.
        DockView.dockMode = SynoVia.dockMode;
        DockFragment.setDockMode(DockView.dockMode);
        AppSettings.setDockMode(SynoVia.getAppContext(), DockView.dockMode);
        return true;
    }

    /**
     * A null key is ignored; any named key reloads all preferences and rebuilds the labels.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null)
            return;
        // Must run before updateLabels, which reads the freshly loaded format indices.
        getPrefs();
        updateLabels();

    }

    /**
     * Loads unit formats, compass use and tile selections from preferences into the static fields
     * and bound views, and raises prefsDirty. It also runs the one-time move of the AIS list
     * setting into the profile setting.
     */
    public void getPrefs() {
        locFormat = GPSPrefs.getLocFormat(SynoVia.getAppContext());
        speedFormat = GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
        distFormat = GPSPrefs.getDistFormat(SynoVia.getAppContext());
        angleFormat = GPSPrefs.getAltMeasure(SynoVia.getAppContext());
        GPSPrefs.getDepthMeasure(SynoVia.getAppContext());
        GPSPrefs.getTimeFormat(SynoVia.getAppContext());

        if (null != compassMini) {
            compassMini.setCompassUse(GPSPrefs.isCompassUse(SynoVia.getAppContext()));
        }
        if (null != compassRoute) {
            compassRoute.setCompassUse(GPSPrefs.isCompassUse(SynoVia.getAppContext()));
        }
        // Raised here so the next refreshValues rebuilds labels with the new formats.
        prefsDirty = true;

        // Missing keys fall back to 0, 23, 1 and 4, which replace the field initialisers.
        bigTopSelection = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getInt("bigdocktop", 0);
        bigDownSelection = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getInt("bigdockbuttom", 23);
        bigDown2Selection = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getInt("bigdockbuttom2", 1);
        bigDown3Selection = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getInt("bigdockbuttom3", 4);

        if (dockContent != null) dockContent.getPrefs();
        // The AIS setting defaults to true, so the migration below runs once the first time
        // profileMode reads 0.
        useAisDock = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("useaisdock", true);
        profileMode = AppSettings.getProfileViewPosition(SynoVia.getAppContext());
        positionMode = AppSettings.getNoneDockMode(SynoVia.getAppContext());

        // The migration changes profileMode to 2 for this call, stores false for the AIS setting
        // and stores the profile setting as the string "2", so later loads read 2 without
        // repeating it.
        if ((profileMode == 0) && (useAisDock)) {
            profileMode = 2;

            // Each change uses its own editor, and both are applied through EditorCompat.
            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
            prefEditor.putBoolean("useaisdock", false);
            EditorCompat.apply(prefEditor);

            prefEditor = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
            prefEditor.putString("profileview_list", Integer.toString(2));
            EditorCompat.apply(prefEditor);
        }

        // BigView tiles only get the selections; label tiles also get text sizes and an empty
        // unit.
        if (bigTopView != null) {
            bigTopView.setSelection(bigTopSelection);
            bigDownView.setSelection(bigDownSelection);
            bigDown2View.setSelection(bigDown2Selection);
            bigDown3View.setSelection(bigDown3Selection);
        }
        // Only the label tile family exists in this branch, so size and selection are set for each
        // of the four.
        if (bigTopLabelView != null) {

            // Value and unit use the same size; captions use 10.
            bigTextSize = 40;
            bigTopLabelView.setBigTextSize(bigTextSize);
            bigTopLabelView.setUnitTextSize(bigTextSize);
            bigTopLabelView.setSelection(bigTopSelection);
            bigTopLabelView.setLabelTextSize(10);

            bigDownLabelView.setBigTextSize(bigTextSize);
            bigDownLabelView.setUnitTextSize(bigTextSize);
            bigDownLabelView.setSelection(bigDownSelection);
            bigDownLabelView.setLabelTextSize(10);

            bigDown2LabelView.setBigTextSize(bigTextSize);
            bigDown2LabelView.setUnitTextSize(bigTextSize);
            bigDown2LabelView.setSelection(bigDown2Selection);
            bigDown2LabelView.setLabelTextSize(10);

            bigDown3LabelView.setBigTextSize(bigTextSize);
            bigDown3LabelView.setUnitTextSize(bigTextSize);
            bigDown3LabelView.setSelection(bigDown3Selection);
            bigDown3LabelView.setLabelTextSize(10);

            // Units are cleared here; updateValue sets the shown value.
            bigTopLabelView.setUnitText("");
            bigDownLabelView.setUnitText("");
            bigDown2LabelView.setUnitText("");
            bigDown3LabelView.setUnitText("");
        }
    }

    /**
     * Replaces the dock's content with the layout for mode, binds its views and listeners, sets
     * the labels and asks for a new layout. The previous content is removed, and previously bound
     * fields are not cleared.
     */
    public void setMode(final int mode) {

        View content = null;
        dockMode = mode;
        // The old panel is removed before inflating, so only one panel is shown at a time.
        removeAllViews();
        // Reset so that only modes which create a DockPanel below delegate refreshValues to it.
        dockContent = null;
        // Read before the switch because mode 2 picks its layout from it.
        profileMode = AppSettings.getProfileViewPosition(SynoVia.getAppContext());
        switch (dockMode) {
            case 0:
                content = View.inflate(context, R.layout.dock_none, null);
                break;

            case 1:
                content = View.inflate(context, R.layout.dock_trk, null);
                dockContent = new TrackDockView(context);
                break;

            case 2:
                // The layouts here must match initProfileViews: below 2 the profile, exactly 2 the
                // AIS list, above 2 the direction/speed profile.
                if (profileMode < 2) {
                    content = View.inflate(context, R.layout.dock_profile, null);
                } else if (profileMode == 2) {
                    content = View.inflate(context, R.layout.dock_ais, null);
                } else {
                    content = View.inflate(context, R.layout.dock_dirprofile, null);
                }
                break;
            case 3:
            // Modes 3 and 31 share the route hints layout and route list panel; with that panel
            // set, refreshValues delegates to it.
            case 31:
                content = View.inflate(context, R.layout.dock_rtehints, null);
                dockContent = new RouteListDock(context, this);
                break;
            case 4:
                content = View.inflate(context, R.layout.dock_wpt, null);
                break;

            // Both branches inflate dock_big; which tile class is bound is decided later by
            // bigViewMode.
            case 5:
                if (bigViewMode) content = View.inflate(context, R.layout.dock_big, null);
                else content = View.inflate(context, R.layout.dock_big, null);
                break;

            case 6:
                content = View.inflate(context, R.layout.dock_gps, null);
                dockContent = new GpsDockPanel(context);
                break;

            case 30:
                content = View.inflate(context, R.layout.dock_trk, null);
                dockContent = new TrackDockPanel(context);
                break;

            case 32:
                content = View.inflate(context, R.layout.dock_rteinfo, null);
                dockContent = new RouteHintDock(context, this);
                break;

            // Unknown modes fall back to the empty dock layout, but dockMode keeps the unknown
            // value.
            default:
                content = View.inflate(context, R.layout.dock_none, null);
                break;
        }

        // The panel binds its views in the inflated content before it is attached.
        if (null != dockContent) {
            dockContent.bindViews(content);
        }

        // The panel spans the dock: inflated without a parent, its root's own width is dropped.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // A new detector is created for every mode change and is shared by the list and tile
        // listeners bound below.
        gestureDetector = new GestureDetector(SynoVia.getAppContext(),
                new DockGestureListener());

        // Every dock layout must contain the gesture area and the three buttons looked up below,
        // because their results are used without a null check.
        final RelativeLayout dockTouchLayout = (RelativeLayout) findViewById(R.id.dock_gestures);

        // Touches on the gesture area go to MapTouchClickListener rather than straight to the
        // detector.
        dockTouchLayout.setOnTouchListener(new MapTouchClickListener(this));

        settingsButton = (ImageView) findViewById(R.id.imageSettings);
        settingsButton.setOnClickListener(new PrimaryContextMenuListener(this));

        overlayButton = (ImageView) findViewById(R.id.imageOverlay);
        overlayButton
                .setOnClickListener(new SecondaryContextMenuListener(this));

        mapSelectButton = (ImageView) findViewById(R.id.imageMapSelect);

        // The preference is stored as a string and parsed; a non-numeric value makes
        // Integer.parseInt throw. Values outside 0–5 leave the icon defined in the layout.
        int mode2 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
                .getString("mapbtnselect", "4"));

        // Icon of the map selection button
        switch (mode2) {
            case 0:
                mapSelectButton.setImageResource(R.drawable.mapbtn_tracks);
                break;
            case 1:
                mapSelectButton.setImageResource(R.drawable.mapbtn_routes);
                break;
            case 2:
                mapSelectButton.setImageResource(R.drawable.mapbtn_waypoints);
                break;
            case 3:
                mapSelectButton.setImageResource(R.drawable.mapbtn_areas);
                break;
            case 4:
                mapSelectButton.setImageResource(R.drawable.mapbtn_maps);
                break;
            case 5:
                mapSelectButton.setImageResource(R.drawable.mapbtn_camera);
                break;
        }

        mapSelectButton.setOnClickListener(new MapButtonClickListener(this));

        // Binds the value views of modes that refreshValues fills directly; panel-backed modes
        // bound their views through bindViews above.
        switch (dockMode) {
            case 0:
                // Writes the static position views that updatePosition uses.
                positionText = (VerticalTextView) findViewById(R.id.position);
                positionRestText = (VerticalTextView) findViewById(R.id.positionrest);
                gpsLayout = (RelativeLayout) findViewById(R.id.dockGps);
                gpsOkImage = (ImageView) findViewById(R.id.imageGPSok);
                gpsNotImage = (ImageView) findViewById(R.id.imageGPSnot);

                // Hides the GPS block when disabled; otherwise the fix image starts hidden until
                // refreshValues reads the fix state.
                if (!SynoVia.showGpsState) {
                    gpsLayout.setVisibility(View.GONE);
                } else {
                    gpsLayout.setVisibility(View.VISIBLE);
                    gpsOkImage.setVisibility(View.GONE);
                }

                break;

            case 1:
                break;

            case 2:
                // Looks up the profile, AIS list or direction view to match the layout chosen
                // above.
                initProfileViews();

                break;

            case 3:
                rteNameView = (SmallLabelView) findViewById(R.id.dock_rte_name);
                rteDistView = (SmallLabelView) findViewById(R.id.dock_rte_dist);
                rtePointsView = (SmallLabelView) findViewById(R.id.dock_rte_points);
                rteTotalView = (SmallLabelView) findViewById(R.id.dock_rte_total);
                rteTtgView = (SmallLabelView) findViewById(R.id.dock_rte_ttg);
                rteNextPointView = (SmallLabelView) findViewById(R.id.dock_rte_nextpoint);
                rteNextDistView = (SmallLabelView) findViewById(R.id.dock_rte_nextdistance);
                imageDirection = (ImageView) findViewById(R.id.imageDirection);
                imageDistance = (ImageView) findViewById(R.id.imageDistance);
                compassRoute = (CompassView) findViewById(R.id.compassRoute);
                break;

            case 4:
                wptNameView = (SmallLabelView) findViewById(R.id.dock_wpt_name);
                wptDistView = (SmallLabelView) findViewById(R.id.dock_wpt_dist);
                wptBearingView = (SmallLabelView) findViewById(R.id.dock_wpt_bearing);
                wptXteView = (SmallLabelView) findViewById(R.id.dock_wpt_xte);
                wptVmgView = (SmallLabelView) findViewById(R.id.dock_wpt_vmg);
                // The waypoint compass gets its location and compass setting as soon as it is
                // bound.
                compassMini = (CompassView) findViewById(R.id.compassMini);
                compassMini.setLocation(SynoVia.getNavData());
                compassMini.setCompassUse(GPSPrefs.isCompassUse(getContext()));
                break;

            case 5:
                // Each BigView tile gets its selection and its own touch listener. The label-tile
                // branch also passes the shared gesture detector.
                if (bigViewMode) {
                    bigTopView = (BigView) findViewById(R.id.big_top);
                    bigTopView.setSelection(bigTopSelection);
                    bigDownView = (BigView) findViewById(R.id.big_down);
                    bigDownView.setSelection(bigDownSelection);
                    bigDown2View = (BigView) findViewById(R.id.big_down2);
                    bigDown2View.setSelection(bigDown2Selection);
                    bigDown3View = (BigView) findViewById(R.id.big_down3);
                    bigDown3View.setSelection(bigDown3Selection);

                    // The top tile uses ModeZeroTouchListener, and the lower three use
                    // MapTouchListener1 to 3.
                    bigTopView.setOnTouchListener(new ModeZeroTouchListener(this));
                    bigDownView
                            .setOnTouchListener(new MapTouchListener1(this));
                    bigDown2View
                            .setOnTouchListener(new MapTouchListener2(this));
                    bigDown3View
                            .setOnTouchListener(new MapTouchListener3(this));
                } else {
                    bigTopLabelView = (BigLabelView) findViewById(R.id.big_top);
                    bigDownLabelView = (BigLabelView) findViewById(R.id.big_down);
                    bigDown2LabelView = (BigLabelView) findViewById(R.id.big_down2);
                    bigDown3LabelView = (BigLabelView) findViewById(R.id.big_down3);
                    // Label tiles get the shared detector and per-position listeners:
                    // MapTouchListener0 on top and the ModeOne to ModeThree listeners below.
                    bigTopLabelView
                            .setGestureDetector(gestureDetector);
                    bigTopLabelView
                            .setOnTouchListener(new MapTouchListener0(this));
                    bigDownLabelView
                            .setGestureDetector(gestureDetector);
                    bigDownLabelView
                            .setOnTouchListener(new ModeOneTouchListener(this));

                    bigDown2LabelView
                            .setGestureDetector(gestureDetector);
                    bigDown2LabelView
                            .setOnTouchListener(new ModeTwoTouchListener(this));

                    bigDown3LabelView
                            .setGestureDetector(gestureDetector);
                    bigDown3LabelView
                            .setOnTouchListener(new ModeThreeTouchListener(this));
                }
                break;

            case 6:
                break;
            case 31:
                break;
        }// Set labels
        // Runs only after the views are bound, because updateLabels returns early when they are
        // still null.
        updateLabels();

        // Request a new layout only when not inside a layout pass.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                || !isInLayout()) {
            requestLayout();
        }

    }

    /**
     * Lets the user pick the content of big tile label (0 top, 1–3 lower). big chooses between the
     * view list and the gauge list. Entry 0 of either list reopens the dialog with the other list;
     * any other entry is stored with a one-based shift and a 500 offset for gauges.
     */
    public void showBigViewDialog(final int label, final boolean big) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is the same for all four tiles.
        builder.setTitle(R.string.big_view_top);

        // A label outside 0–3 leaves the checked entry at 0 before the shift below.
        int selectedValue = 0;
        switch (label) {
            case 0:
                selectedValue = bigTopSelection;
                break;
            case 1:
                selectedValue = bigDownSelection;
                break;
            case 2:
                selectedValue = bigDown2Selection;
                break;
            case 3:
                selectedValue = bigDown3Selection;
                break;
        }

        // Shifts to the dialog's indexing, where entry 0 is the list switch.
        selectedValue++;

        // In the gauge list a view selection checks entry 0, and a gauge selection has 500
        // removed. Stored 503 becomes 504 and then 4.
        if (big && selectedValue < 500) selectedValue = 0;
        if (big && selectedValue >= 500) selectedValue -= 500;
        // In the view list a gauge selection (500 or more) checks entry 0. Stored 3 checks entry
        // 4.
        builder.setSingleChoiceItems(
                big ? R.array.entry_big_gauge
                        : R.array.entry_big_view,
                big ? selectedValue : selectedValue
                        < 500 ? selectedValue : 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        int value) {
                        // Entry 0 opens the other list and saves nothing.
                        if (value == 0) showBigViewDialog(label, !big);
                        else {
                            // Inverse of the shift above: gauge entry 5 stores 4 + 500 = 504, and
                            // view entry 5 stores 4.
                            value--;
                            if (big) value += 500;
                            switch (label) {
                                case (0):
                                    bigTopSelection = value;

                                    // The choice is saved under the same key getPrefs reads for
                                    // that tile, and the dock is refreshed at once.
                                    IntPrefSaver.save(SynoVia
                                            .getAppContext(), "bigdocktop",
                                            bigTopSelection);
                                    refreshValues();
                                    break;
                                case (1):
                                    bigDownSelection = value;
                                    IntPrefSaver.save(SynoVia
                                            .getAppContext(), "bigdockbuttom",
                                            bigDownSelection);
                                    refreshValues();
                                    break;
                                case (2):

                                    bigDown2Selection = value;
                                    IntPrefSaver.save(SynoVia
                                            .getAppContext(), "bigdockbuttom2",
                                            bigDown2Selection);
                                    refreshValues();
                                    break;
                                case (3):

                                    bigDown3Selection = value;
                                    IntPrefSaver.save(SynoVia
                                            .getAppContext(), "bigdockbuttom3",
                                            bigDown3Selection);
                                    refreshValues();
                                    break;
                            }
                        }
                        // Runs after every click, including the one that opened the other list.
                        dialog.dismiss();

                    }


                });

        builder.show();
    }

}
