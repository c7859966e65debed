/*
 * Shows the pending route, or else the current route, as an HTML page in a WebView, plus a
 * play/stop toggle and an icon that switches the host dock mode. bindViews wires the views,
 * WebView settings and a gesture detector, then calls getPrefs and update, so the first page is
 * built at once. update works as a two-step cycle: when reloadNeeded is set it builds and loads
 * the page and clears the flag; otherwise it only checks for a route switch or a change in turns
 * and sets the flag, so the new page appears on the following call. Flings go to the host, and a
 * double tap ends dock mode.
 */
package app.dock;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.files.Logger2;
import app.geo.GeoFormat;
import app.routing.RouteHelper;
import app.settings.AppSettings;
import app.text.HintTranslator;
import app.track.RouteManager;
import app.track.Track;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Dock panel showing the route with description and summary of the route as html web page.
 *
 */
public class RouteHintDock extends DockPanel {

    /**
     * Host used for mode changes, as the broadcast context and as the swipe handler.
     */
    public final DockView dockHost;

    public WebView hintView;
    public ImageView playImage;
    /**
     * Compared with route.id when no reload is pending; it starts at -1 so that the first route
     * seen counts as a switch unless its id is also -1.
     */
    public long lastRouteId;
    /**
     * Set by getPrefs and by update's change checks, and cleared only after a page is loaded, so
     * it stays set while no route exists.
     */
    public boolean reloadNeeded;
    public boolean hasSteps;

    public RouteHintDock(Context ctx, DockView host) {
        super(ctx);
        dockHost = host;
        lastRouteId = -1;
    }

    @Override
    public void bindViews(View v) {
        hintView = (WebView) v.findViewById(R.id.dock_hints);
        ImageView imageHint = (ImageView) v.findViewById(R.id.imageHints);
        imageHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dockHost.setMode(3);
            }
        });
        playImage = (ImageView) v.findViewById(R.id.imagePlay);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon flips to the state expected after the toggle, because the broadcast
                // only asks to run and carries no target state; update here never resets the icon.
                if (SynoVia.routeActive) {
                    playImage.setImageResource(R.drawable.ic_play_arrow);
                } else {
                    playImage.setImageResource(R.drawable.ic_stop);

                }
                // Sent through LocalBroadcastManager, so only receivers in this process see the
                // "routing" request.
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
        WebSettings webSettings = hintView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // offline usage
        webSettings.setDatabaseEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // interactive zoom control
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);

        // Returning true keeps the WebView from following links; a tapped URL is only logged, so
        // content comes from loadData alone.
        hintView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger2.logError("RouteHint", "shouldOverrideUrlLoading " + url);
                return true;
            }
        });

        // The listener also implements OnDoubleTapListener, which GestureDetector picks up from
        // the constructor, so onDoubleTapEvent is delivered.
        GestureDetector gestureDetector =
                new GestureDetector(SynoVia.getAppContext(), new RouteHintDock.WebGestureListener());

        final GestureDetector detector = gestureDetector;

        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A false result lets the WebView handle the touch itself, keeping scrolling and
                // zoom; a handled fling or double tap consumes it.
                return detector.onTouchEvent(event);
            }
        };

        // add detector to the web view
        hintView.setOnTouchListener(gestureListener);

        getPrefs();
        update();
    }

    @Override
    public void getPrefs() {
        // Only flags a rebuild; the distance unit is read when update builds the page.
        reloadNeeded = true;
    }

    @Override
    public void update() {
        // update can be called before bindViews; without the WebView it does nothing.
        if (hintView == null) {
            return;
        }
        Track route = null;
        // A route picked in the route planning dock takes precedence over the running route.
        if (RouteManager.getPendingRouteData() != null) {
            // a route as selected in the route planning dock
            route = RouteManager.getPendingRouteData();
        } else {
             route = RouteManager.getCurrentRoute();
        }
        if (reloadNeeded) {
            if (route != null) {
                // Default page: the HTML-encoded description, or the text "null" when there is
                // none.
                String routeDesc = (route.description == null ? "null" : TextUtils.htmlEncode(route.description)) + "<br/>\n<br/>\n";
                // A non-empty hash value replaces the description entirely. A value of two
                // characters or fewer, such as "[]", is not parsed, and the page then stays empty.
                if (route.getHashValue() != null && route.getHashValue().length() > 0) {
                    // a json tag summary replaces the description
                    String hashValue = route.getHashValue();
                    int units = GPSPrefs.getDistFormat(SynoVia.getAppContext());
                    routeDesc = "";
                    if (hashValue != null && hashValue.length() > 2) {
                        RouteHelper.RouteStats summary = new RouteHelper.RouteStats();
                        try {
                            // On a parse error the stack trace is printed and the page is built
                            // from whatever the summary holds; empty maps add no sections.
                            RouteHelper.parseMessages(null, new JSONArray(hashValue), summary);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String lang = SynoVia.getAppContext().getResources().getConfiguration().locale.getLanguage().toLowerCase();
                        // Each of the four sections gets a bold translated heading only when its
                        // map has entries, followed by one "translated key - value" row per entry.
                        if (summary.nodeCounts.entrySet().size() > 0) {
                            routeDesc = routeDesc + "<b>" + HintTranslator.translate(lang, "node") + "</b><br/>\n";
                        }
                        for (Map.Entry entry : summary.nodeCounts.entrySet()) {
                            // Node values are read as Double and truncated to int, so 3.7 is shown
                            // as 3.
                            routeDesc = routeDesc + encodeText(HintTranslator.translate(lang, entry.getKey().toString())) + " - "
                                    + (int) ((Double) entry.getValue()).doubleValue() + "<br/>\n";
                        }
                        if (summary.wayCounts.entrySet().size() > 0) {
                            routeDesc = routeDesc + "<b>" + HintTranslator.translate(lang, "way") + "</b><br/>\n";
                        }
                        for (Map.Entry entry : summary.wayCounts.entrySet()) {
                            // Way, surface and smoothness values are distances formatted in the
                            // unit read from GPSPrefs above.
                            routeDesc = routeDesc + encodeText(HintTranslator.translate(lang, entry.getKey().toString())) + " - "
                                    + GeoFormat.formatDistanceMetric(((Double) entry.getValue()).doubleValue(), units) + "<br/>\n";
                        }
                        if (summary.surfaceCounts.entrySet().size() > 0) {
                            routeDesc = routeDesc + "<b>" + HintTranslator.translate(lang, "surface") + "</b><br/>\n";
                        }
                        for (Map.Entry entry : summary.surfaceCounts.entrySet()) {
                            routeDesc = routeDesc + encodeText(HintTranslator.translate(lang, entry.getKey().toString())) + " - "
                                    + GeoFormat.formatDistanceMetric(((Double) entry.getValue()).doubleValue(), units) + "<br/>\n";
                        }
                        if (summary.smoothnessCounts.entrySet().size() > 0) {
                            routeDesc = routeDesc + "<b>" + HintTranslator.translate(lang, "smoothness") + "</b><br/>\n";
                        }
                        for (Map.Entry entry : summary.smoothnessCounts.entrySet()) {
                            routeDesc = routeDesc + encodeText(HintTranslator.translate(lang, entry.getKey().toString())) + " - "
                                    + GeoFormat.formatDistanceMetric(((Double) entry.getValue()).doubleValue(), units) + "<br/>\n";
                        }
                    }
                }
                // hasSteps records whether the page was built with hints, so a later change in
                // route.hasTurns triggers a reload.
                if (route.turns == null) {
                    hasSteps = false;
                } else {
                    hasSteps = true;
                }
                // Loaded as UTF-8 data, so the encoded text and the translations render unchanged.
                hintView.loadData(routeDesc, "text/html; charset=utf-8", "utf-8");
                reloadNeeded = false;
            }
        } else {
            // if hints change on the running route
            if (route != null && route.hasTurns != hasSteps) {
                reloadNeeded = true;
            }
            // lastRouteId is updated only here, so a route switch is noticed once and triggers
            // exactly one rebuild.
            if (route != null && route.id != lastRouteId) {
                // the current route was switched from or to
                reloadNeeded = true;
                lastRouteId = route.id;
            }
        }
    }

    /**
     * Null becomes the literal "null"; anything else is HTML-encoded via toString so that
     * translated keys cannot inject markup.
     */
    private static String encodeText(Object text) {
        return text == null ? "null" : TextUtils.htmlEncode(text.toString());
    }

    /**
     * Swipe and double tap handling for the web view.
     */
    public class WebGestureListener implements GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener {

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public void onShowPress(MotionEvent e) {

        }

        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * Velocities are ignored; the host decides from the two events whether this is a swipe and
         * whether it is consumed.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2,	float velocityX, float velocityY) {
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
         * Only the up event of the second tap acts; every other phase returns false and passes
         * through to the WebView.
         */
        public boolean onDoubleTapEvent(MotionEvent e) {
            // end dock mode
            if (e.getAction() == MotionEvent.ACTION_UP) {
                // The static field is set first because the persisted setting is written from
                // SynoVia.dockMode; the fragment and the settings both receive mode 0.
                SynoVia.dockMode = 0;
                DockFragment.setDockMode(0);
                AppSettings.setDockMode(SynoVia.getAppContext(), SynoVia.dockMode);
                return true;
            }
            return false;
        }
    }
}
