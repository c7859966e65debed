package app.dock;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.MapItem;
import app.settings.AppSettings;
import app.track.LaylineCalculator;
import app.track.RouteManager;
import app.track.Track;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.geo.GeoFormat;
import app.geo2.TileMath;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Dock panel showing the loaded route as a list of turn hints.
 *
 * Shows the route name, the distance and the arrival time in UTC,
 * the play button for running the route and below that the hint list.
 * The first hint is shown large as the next waypoint and is removed once it has been passed.
 */
public class RouteListDock extends DockPanel {

    public final DockView dockHost;
    public int unitMode;

    public RelativeLayout gesturesLayout;
    public ImageView playImage;
    public TextView nameView;
    public TextView distanceView;
    public TextView timeView;
    public ListView hintList;
    public Button genButton;
    public ImageView directionImage;

    public Track route;

    public boolean needsUpdate;
    public boolean hasHints;
    public ArrayList<MapItem> hintItems;
    public HintAdapter adapter;

    /**
     * The arrival time is shown in UTC. The constructor sets the zone so every format call uses
     * it.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public RouteListDock(Context ctx, DockView host) {
        super(ctx);
        dockHost = host;
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void bindViews(View v) {
        gesturesLayout = (RelativeLayout)v.findViewById(R.id.dock_gestures);
        ImageView imageInfo =(ImageView)v.findViewById(R.id.imageInfo);
        imageInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dockHost.setMode(32);
            }
        });
        playImage = (ImageView) v.findViewById(R.id.imagePlay);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is set to the state expected after the toggle. update() sets it again
                // from SynoVia.routeActive.
                if (SynoVia.routeActive) {
                    playImage.setImageResource(R.drawable.ic_play_arrow);
                } else {
                    playImage.setImageResource(R.drawable.ic_stop);
                }
                // The toggle request is a local broadcast and stays within the app process.
                Intent intent = new Intent(dockHost.getContext(), SynoVia.class);
                intent.setAction("routing");
                intent.putExtra("route", "run");
                LocalBroadcastManager.getInstance(dockHost.getContext()).sendBroadcast(intent);
            }
        });
        if (SynoVia.routeActive) {
            playImage.setImageResource(R.drawable.ic_stop);
        } else {
            playImage.setImageResource(R.drawable.ic_play_arrow);
        }
        nameView = (TextView) v.findViewById(R.id.textname);
        distanceView = (TextView) v.findViewById(R.id.textdistance);
        timeView = (TextView) v.findViewById(R.id.texttime);
        hintList = (ListView) v.findViewById(R.id.listhints);
        genButton = (Button) v.findViewById(R.id.genbutton);
        genButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (route != null) {
                    // Turns are computed in place. Only points that received a label are stored,
                    // under their own sequence number.
                    RouteManager.computeTurns(route);
                    // save it
                    for (TrackPoint point : route.points) {
                        if (point.label != null) {
                            RouteManager.routeDatabase.insertTrackPointExtensions(point, route.id, 1L, point.sequence);
                        }
                    }
                }
            }
        });
        genButton.setVisibility(View.INVISIBLE);
        directionImage = (ImageView) v.findViewById(R.id.imageDirection);

        // A pending route replaces the held one when its id differs. Otherwise the current route
        // is taken when it differs or RouteManager.routeUpdated is set. Resetting that shared flag
        // marks the change as handled.
        if (RouteManager.getPendingRouteData() != null && route != null) {
            if (RouteManager.getPendingRouteData().id != route.id) {
                route = RouteManager.getPendingRouteData();
            }
        } else if (RouteManager.getCurrentRoute() != null &&
                (route == null || RouteManager.getCurrentRoute().id != route.id || RouteManager.routeUpdated)) {
            route = RouteManager.getCurrentRoute();
            RouteManager.routeUpdated = false;
        }

        if (hintList != null && route != null && route.turns != null) {
            // The list is a copy, so hints removed through the adapter do not change route.turns.
            hintItems = new ArrayList<MapItem>(route.turns);
            adapter = new HintAdapter(getContext(), hintItems);
            hintList.setAdapter(adapter);
        }

        GestureDetector gestureDetector =
                new GestureDetector(SynoVia.getAppContext(), new ListGestureListener());

        final GestureDetector detector = gestureDetector;

        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false for events the detector ignores leaves scrolling and taps to the
                // list.
                return detector.onTouchEvent(event);
            }
        };

        // add detector to the hint list
        hintList.setOnTouchListener(gestureListener);

        // getPrefs sets needsUpdate, so this update() fills all views at once.
        getPrefs();
        update();
    }

    @Override
    public void getPrefs() {
        GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
        unitMode = GPSPrefs.getDistFormat(SynoVia.getAppContext());
        GPSPrefs.getDepthMeasure(SynoVia.getAppContext());
        needsUpdate = true;
    }

    @Override
    public void update() {

        // A null layout means bindViews has not run yet and no view field is set.
        if (gesturesLayout == null) {
            return;
        }

        if (SynoVia.routeActive) {
            playImage.setImageResource(R.drawable.ic_stop);
        } else {
            playImage.setImageResource(R.drawable.ic_play_arrow);
        }

        // While a route runs or connectivity mode is on, at most one passed hint is dropped per
        // call. A hint counts as passed when its kind is below RouteManager.nextPosition. For
        // example, with nextPosition 5 a first hint of kind 3 is removed. A value of -1 means
        // there is no next position.
        if (SynoVia.routeActive || SynoVia.connectivityFlag) {
            // remove the first hint if it has been passed
            if (adapter != null && adapter.getCount() > 0) {
                MapItem item0 = adapter.getItem(0);
                if (RouteManager.nextPosition != -1 && item0.kind < RouteManager.nextPosition) {
                    // The last hint is never removed, so the large first row always has an item
                    // and hintItems.get(0) stays valid.
                    if (adapter.getCount() > 1) {
                        adapter.remove(item0);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Only this branch rebuilds the name, adapter and direction image. The else branch
        // refreshes distance and time, and it only sets needsUpdate when it finds a change. A new
        // route therefore shows up one update() call after it is detected.
        if (needsUpdate) {
            if (RouteManager.getPendingRouteData() != null) {
                if (route == null || RouteManager.getPendingRouteData().id != route.id) {
                    route = RouteManager.getPendingRouteData();
                }
            } else if (RouteManager.getCurrentRoute() != null &&
                    (route == null || RouteManager.getCurrentRoute().id != route.id || RouteManager.routeUpdated)) {
                // set this also with loading a new version of the route
                route = RouteManager.getCurrentRoute();
                RouteManager.routeUpdated = false;
            }
            if (route != null) {
                nameView.setText(route.name);
                distanceView.setText(GeoFormat.formatDistanceNumber(route.getDistanceKm(), unitMode));
                // totalDistance is divided by 1000 to match the km value of the next leg. For
                // example, 12500 / 1000 + 0.8 gives 13.3.
                double length = RouteManager.totalDistance / 1000D;
                length += RouteManager.currentState.distance / 1000D;
                distanceView.setText(GeoFormat.formatDistanceNumber(length, unitMode));
                if (hintList != null && route.turns != null) {
                    String descriptions = "";
                    hintItems = new ArrayList<MapItem>(route.turns);
                    for (MapItem hint : hintItems) {
                        descriptions += hint.label + "<br/>\n";
                    }
                    // A new adapter starts with overrideDistance at -1, so the first row shows its
                    // own stored distance until a live value arrives.
                    adapter = new HintAdapter(getContext(), hintItems);
                    hintList.setAdapter(adapter);
                    // will show only initially
                    if (!hintItems.isEmpty()) {
                        int x0 = hintItems.get(0).coords[0];
                        int y0 = hintItems.get(0).coords[1];
                        // check requirement if direction needs to be shown
                        boolean jsonFormat = RouteManager.jsonExport;
                        int routePoints = route.pointCount;
                        TileMath.setHintIcon(directionImage, x0, y0, false);
                    }
                    hasHints = true;
                } else {
                    hasHints = false;
                    // The old adapter is backed by this list, so clearing it also empties the rows
                    // shown.
                    if (hintItems != null) {
                        hintItems.clear();
                        hintItems = null;
                    }
                }
                // When no route is known, needsUpdate stays set and the rebuild is tried again on
                // every call.
                needsUpdate = false;
            }
        } else {
            // With a pending route, a change is its id or routeUpdated. Otherwise the current
            // route's id or routeUpdated is checked.
            if (route != null && RouteManager.getPendingRouteData() != null
                    ? RouteManager.getPendingRouteData().id != route.id || RouteManager.routeUpdated
                    : route != null && RouteManager.getCurrentRoute() != null &&
                            (RouteManager.getCurrentRoute().id != route.id || RouteManager.routeUpdated)) {
                needsUpdate = true;
            }
            // The shown list is rebuilt when the route gains or loses its hints.
            if (route != null && route.hasTurns != hasHints) {
                needsUpdate = true;
            }
            // only if the current route has no hints the generated button shows after route ready
            if (route != null && RouteManager.getCurrentRoute() != null && !RouteManager.getCurrentRoute().hasTurns && RouteManager.routeReady) {
                // show the button to generate the turns
                hintList.setEmptyView(genButton);
            }
            
            if (route != null) {
                // update the timing and distance
                if (SynoVia.connectivityFlag) {
                    LaylineCalculator.updateLaylines();
                    // In this mode the first hint's rotation field carries the live distance to
                    // the next point. The big row reads that field.
                    double offsetDistance = RouteManager.currentState.turnDistance;
                    if (adapter != null && hintItems != null && hintItems.size() > 0) {
                        MapItem routeItem = hintItems.get(0);
                        routeItem.rotation = offsetDistance;
                        adapter.overrideDistance = offsetDistance;
                        adapter.notifyDataSetChanged();
                    }
                    double distance = RouteManager.totalDistance + offsetDistance;
                    distanceView.setText(GeoFormat.formatDistanceMetric(distance, unitMode));
                    // output the expected arrival time
                    timeView.setText(timeFormat.format(new Date(route.getDurationTo(RouteManager.routePosition))));
                } else if (SynoVia.routeActive) {
                    double distance = TrackManager.distanceFromLocation(SynoVia.getActiveGpsSource().fix, RouteManager.getCurrentPosition());
                    distance += 0;
                        // bestDistance keeps only the leg to the current route position, before
                        // the rest of the route is added.
                        double bestDistance = distance;
                    distance += RouteManager.totalDistance;
                    // A non-positive sum means no route distance is known. route.totalDistance is
                    // then shown as the estimate.
                    if (distance <= 0) {
                        // an estimate if the route is unknown
                        distance = route.totalDistance;
                    }
                    distanceView.setText(GeoFormat.formatDistanceMetric(distance, unitMode));

                    // override the distance of the first hint
                    if (adapter != null && hintItems != null && hintItems.size() > 0) {
                        MapItem routeItem = hintItems.get(0);
                        bestDistance += RouteManager.currentState.turnDistance;
                        routeItem.rotation = bestDistance;
                        adapter.overrideDistance = bestDistance;
                        adapter.notifyDataSetChanged();
                    }
                    // output the expected arrival time
                    timeView.setText(timeFormat.format(new Date(route.getDurationTo(RouteManager.routePosition))));
                } else {
                    // When the route is not running, the whole route and its full duration are
                    // shown.
                    distanceView.setText(GeoFormat.formatDistanceMetric(route.totalDistance, unitMode));
                    timeView.setText(timeFormat.format(new Date(route.getDuration())));
                }
            }
        }
    }

    /**
     * Swipe and double tap handling for the hint list.
     */
    public class ListGestureListener implements GestureDetector.OnGestureListener,
                                                GestureDetector.OnDoubleTapListener {

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public void onShowPress(MotionEvent e) {

        }

        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2,	float velocityX, float velocityY) {
            // Horizontal flings switch the dock through the host.
            return dockHost.onSwipe(e1, e2);
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        public void onLongPress(MotionEvent e) {

        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        /**
         * Ending dock mode on the double tap's ACTION_UP stores mode 0 both in memory and in the
         * settings.
         */
        public boolean onDoubleTapEvent(MotionEvent e) {
            // end dock mode
            if (e.getAction() == MotionEvent.ACTION_UP) {
                SynoVia.dockMode = 0;
                DockFragment.setDockMode(0);
                AppSettings.setDockMode(SynoVia.getAppContext(), SynoVia.dockMode);
                return true;
            }
            return false;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rows are rebound on every layout pass, before the children are laid out.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * List adapter for the route hints, the first hint is shown in a large row.
     */
    public class HintAdapter extends ArrayAdapter<MapItem> {

        /**
         * The value -1 means unset, and the row then shows the item's own rotation value as the
         * distance.
         */
        public double overrideDistance = -1;

        /**
         * Containing objects for showing in the list rows.
         * @param con Context
         * @param values List of items
         */
        HintAdapter(Context con, ArrayList<MapItem> values) {
            super(con, 0, values);
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the large next-waypoint row, and every other position is a normal row.
            return position == 0 ? 0 : 1;
        }

        // holds the views of one row
        public class HintViewHolder {
            public TextView topText;
            public TextView bottomText;
            public ImageView icon;
        }

        public boolean firstRowPending = true;

        /**
         * Inflate a new view row and fill in the hint.
         * @param position The position of the item within the adapter's data set of the item whose view we want.
         * @param convertView Not used, a new row is always inflated.
         * @param parent The parent that this view will eventually be attached to
         * @return A view corresponding to the data at the specified position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            MapItem item = getItem(position);
            final int viewtype = getItemViewType(position);
            // clear first item pending if below the top
            if (firstRowPending && position > 0 && viewtype == 1) {
                firstRowPending = false;
            }
            // A new row is inflated on every call, so a recycled view of the other layout is never
            // reused.
            View listItem = LayoutInflater.from(getContext()).inflate(viewtype == 0 ? R.layout.list_row_rte_big : R.layout.list_row_rte, parent, false);

            HintViewHolder viewHolder = new HintViewHolder();
            viewHolder.bottomText = (TextView) listItem.findViewById(R.id.textunten);
            viewHolder.topText = (TextView) listItem.findViewById(R.id.textoben);
            viewHolder.icon = (ImageView) listItem.findViewById(R.id.hint);
            listItem.setTag(viewHolder);

            if (viewtype == 0) {
                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.topText.setText(item.label);
                // use the override distance if set
                double length = overrideDistance == -1 ? item.rotation :  overrideDistance;
                viewHolder.bottomText.setText(GeoFormat.formatDistanceMetric(length, unitMode));
                // show the hint in the direction image
                int x = item.coords[0];
                int y = item.coords[1];
                // Drawing the first row also points the dock's direction image at that hint.
                TileMath.setHintIcon(directionImage, x, y, false);
            } else {
                // the other main points
                viewHolder.topText.setText(item.label);
                viewHolder.topText.setText(viewHolder.topText.getText() + " - " + GeoFormat.formatDistanceMetric(item.rotation, unitMode));
                final int x0 = item.coords[0];
                final int y0 = item.coords[1];
                boolean jsonFormat = RouteManager.jsonExport;
                int routePoints = route.pointCount;
                // show the hint icon in the row
                TileMath.setHintIcon(viewHolder.icon, x0, y0, false);
                viewHolder.icon.setVisibility(View.VISIBLE);
            }

            return listItem;
        }

    }
}
