/*
 * Builds a map overlay whose constructor wires up everything: the paints, a button panel added to
 * the parent view, and two callbacks registered with BrinotorMobileServices. Button taps start
 * category searches, point queries or download-area selection. The point-query callback shows a
 * dialog of detail rows, and the search callback fills the shared MapManager.listeners list with
 * one PointInfo per found object. Drawing goes through drawMarker, which marks the view centre and
 * records its coordinates in centerGeo. The button handlers and the callbacks share their state
 * through the areaSelecting and queryPending fields.
 */
package app.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSGeoObject;
import com.brinotor.android.nms.NMSGeoObjectStandard;
import com.brinotor.android.nms.BrinotorMobileServices;

import app.dock.PaintStrokeUtils;
import app.files.Logger2;
import app.geo.DeviceId;
import app.geo.GeoPoint;
import app.map.NullSafeStrings;
import app.track.MapManager;
import app.track.PointInfo;
import app.track.ThreadUtils;
import app.ui.BrinotorMapFragment;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import geo.projection.Projection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Overlay that draws a crosshair circle at the map view centre and hosts a button panel for tide
 * and current search, objects at the centre point, and download-area selection through
 * BrinotorMobileServices.
 */
public class TideCurrentOverlay extends AbstractMapOverlay {
    public Context context;
    /**
     * Holds a value in dp until the last step of the constructor scales it to pixels.
     */
    public int radiusDp = 30;
    public Paint circlePaint;
    /**
     * Set by setMode; only mode 4 makes map drag moves redraw the overlay.
     */
    public int mode;
    /**
     * Set when a point query is sent and cleared when its result arrives, so taps in between send
     * nothing.
     */
    public boolean queryPending;
    public MapFragmentBase mapFragment;
    public ViewGroup parent;
    public LinearLayout infoLayout;
    /**
     * True while the download-area selector is active; the download-map and close buttons both
     * test and reset it.
     */
    public boolean areaSelecting = false;
    /**
     * Geographic point under the view centre, refreshed on each drawMarker call with its longitude
     * wrapped.
     */
    public GeoPoint centerGeo;
    public Paint fillPaint;
    public Paint outlinePaint;
    /**
     * Last projection fetched from the map fragment, kept by drawMarker.
     */
    public Projection mapViewport;
    public View panelView;

    public TideCurrentOverlay(Context context, MapFragmentBase base, ViewGroup parent) {
        super(context);
        this.context = context;
        this.parent = parent;
        circlePaint = new Paint();
        circlePaint.setColor(0xFFFF0000);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);

        // The outline paint starts from circlePaint with stroke width 3 and is then set to a black
        // stroke.
        outlinePaint = PaintStrokeUtils.withStrokeWidth(circlePaint, 3);
        outlinePaint.setColor(0xFF000000);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);

        // The fill paint starts from outlinePaint and becomes a translucent black fill, with ARGB
        // alpha 0x33, about 20 percent.
        fillPaint = PaintStrokeUtils.withStrokeWidth(outlinePaint, 2);
        fillPaint.setColor(0x33000000);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(2f);

        mapFragment = SynoVia.mapFragment;
        // The global fragment must be a BrinotorMapFragment or this cast throws. Depth unit
        // ordinal 1 maps to ft, 2 to fm, and anything else to m.
        int unit = ((BrinotorMapFragment) mapFragment).getMapView().getSettings().getDepthUnit().ordinal();
        String mDepthUnit = unit == 1 ? "ft" : (unit == 2 ? "fm" : "m");
        // Without clearing this flag, a view marked as not drawing would never get onDraw calls.
        setWillNotDraw(false);
        // Empties the shared point list that the search callback refills.
        MapManager.listeners.clear();
        File filetide = new File(context.getExternalFilesDir(null) + "/tide.html");

        // Only tide.html is checked; if it exists, current.html is taken as present too and
        // neither file is copied.
        if (!filetide.exists()) {
            DeviceId.copyAsset("tide.html", context.getExternalFilesDir(null) + "/tide.html");
            DeviceId.copyAsset("current.html", context.getExternalFilesDir(null) + "/current.html");
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is used for layout params, but the panel is not attached here; addView below
        // attaches it once all the buttons are wired.
        panelView = inflater.inflate(R.layout.add_navionicsinfo_buttons, parent, false);
        panelView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        panelView.setLayoutParams(params);
        infoLayout = (LinearLayout) panelView.findViewById(R.id.infoview);
        // areaSelecting is still false at this point, so the info layout starts out visible.
        if (areaSelecting) {
            infoLayout.setVisibility(View.GONE);

        } else {
            infoLayout.setVisibility(View.VISIBLE);
        }
        ImageView downloadmap = (ImageView) panelView.findViewById(R.id.downloadmap);
        downloadmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap enters area selection and hides the info buttons. The next tap
                // leaves it, confirming the chosen area only if the user is logged in; otherwise
                // it shows a toast and cancels.
                if (!areaSelecting) {
                    infoLayout.setVisibility(View.GONE);
                    areaSelecting = true;
                    BrinotorMobileServices.enableDownloadAreaSelector();
                } else {
                    if (BrinotorMobileServices.isBrinotorUserLoggedIn()) {
                        infoLayout.setVisibility(View.VISIBLE);
                        areaSelecting = false;
                        BrinotorMobileServices.disableDownloadAreaSelectorAndConfirm(true);
                    } else {
                        Logger2.showToast(getContext(), "No login");
                        infoLayout.setVisibility(View.VISIBLE);
                        areaSelecting = false;
                        BrinotorMobileServices.disableDownloadAreaSelectorAndConfirm(false);
                    }
                }
            }
        });
        ImageView downloadtide = (ImageView) panelView.findViewById(R.id.downloadtide);
        downloadtide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results arrive through the onSearchWithStatus callback registered below.
                BrinotorMobileServices.searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory.NMSSearchCategoryTide);
            }
        });
        ImageView writenote = (ImageView) panelView.findViewById(R.id.writenote);
        writenote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrinotorMobileServices.searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory.NMSSearchCategoryCurrent);
            }
        });
        ImageView downloadinfo = (ImageView) panelView.findViewById(R.id.downloadinfo);
        downloadinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored until the objectsAtPoint callback clears queryPending; the
                // query uses the same screen centre the crosshair is drawn at.
                if (!queryPending) {
                    queryPending = true;
                    BrinotorMobileServices.geoObjectsAtPoint(mapFragment.getViewCenter());
                }
            }
        });
        ImageView closeinfo = (ImageView) panelView.findViewById(R.id.closeinfo);
        closeinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an area is being selected, this button only cancels the selection.
                // Otherwise it hides the panel, returns to the map and clears the plotted search
                // points.
                if (areaSelecting) {
                    infoLayout.setVisibility(View.VISIBLE);
                    areaSelecting = false;
                    BrinotorMobileServices.disableDownloadAreaSelectorAndConfirm(false);
                } else {
                    areaSelecting = false;
                    panelView.setVisibility(View.INVISIBLE);
                    SynoVia.forwardToMap(0);
                    MapFragmentBase.refreshMap();
                    MapManager.listeners.clear();
                }
            }
        });
        panelView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        parent.addView(panelView);
        // The panel is shown only after it has been added to the parent.
        panelView.setVisibility(View.VISIBLE);
        // Measures with the parent's current pixel size; onMeasure below takes these values as the
        // size unchanged.
        this.measure(parent.getWidth(), parent.getHeight());

        // Callback for geoObjectsAtPoint: it resets queryPending, then shows a list dialog built
        // on the fragment's activity.
        BrinotorMobileServices.setOnObjectsAtPoint(new BrinotorMobileServices.OnObjectsAtPointListener() {
            @Override
            public void objectsAtPoint(List<NMSGeoObject> geoObjects) {

                // debug description of each object; the result is not used
                for (NMSGeoObject object : geoObjects) {
                    String pos = NullSafeStrings.toStringIfPresent(object.getPosition());
                    pos += " " + object.getClass().toString();
                    if (object.isDetailsLoaded()) pos += " loaded";
                    if (object instanceof NMSGeoObjectStandard) pos += " std";
                    {
                        for (Map.Entry<String, Object> entry : object.getDetails().entrySet()) {
                            pos += " " + entry.getKey() + "=" + NullSafeStrings.toStringIfPresent(entry.getValue());
                            if (entry.getValue() != null) pos += "(" + entry.getValue().getClass().toString() + ")" + " " + entry.getValue().toString();
                        }
                    }
                }
                queryPending = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(mapFragment.getActivity());
                builder.setTitle("Info");

                final ArrayList<InfoItem> infoItems = new ArrayList<InfoItem>();

                // Adds one row per detail entry, not per object: an object with three details adds
                // three rows, each with that object's icon, and a null value gives empty row text.
                for (NMSGeoObject object : geoObjects) {
                    for (Map.Entry<String, Object> entry : object.getDetails().entrySet()) {
                        infoItems.add(new InfoItem(entry.getValue() == null ? "" : entry.getValue().toString(), object.getIcon()));
                    }

                }
                InfoAdapter adapter = new InfoAdapter(mapFragment.getActivity(), infoItems);
                // The cancel button only dismisses the dialog.
                builder.setNegativeButton(R.string.cancel, new DismissClickListener(TideCurrentOverlay.this));

                // A tapped row's index is passed to ObjectSelectListener, which reads that
                // position from geoObjects.
                builder.setAdapter(adapter, new ObjectSelectListener(TideCurrentOverlay.this, geoObjects));
                builder.show();
            }
        });

        // Receives search progress; only the End status is acted on and every other status is
        // ignored.
        BrinotorMobileServices.setOnSearchWithStatus(new BrinotorMobileServices.OnSearchWithStatusListListener() {
            @Override
            public void onSearchWithStatus(NMSEnum.NMSGeoObjectSearchStatus status, List<NMSGeoObject> objects) {

                String status_name = status.name();
                if (status.compareTo(NMSEnum.NMSGeoObjectSearchStatus.NMSGeoObjectSearchEnd) == 0) {
                    // Reuses the shared list object, clearing it and refilling it with one
                    // PointInfo per object holding its latitude, longitude and the object itself;
                    // a new list is made only if the shared field is null.
                    CopyOnWriteArrayList<PointInfo> points = MapManager.listeners;
                    if (points == null) points = new CopyOnWriteArrayList<>();
                    points.clear();
                    PointInfo pi;
                    for (NMSGeoObject object : objects) {
                        pi = new PointInfo();
                        pi.lat = object.getPosition().getLatitude();
                        pi.lon = object.getPosition().getLongitude();
                        pi.geoObject = object;
                        points.add(pi);
                        String pos = object.getClass().toString();
                        String ppp = NullSafeStrings.toStringIfPresent(object.getPosition());
                        object.isDetailsLoaded();
                    }
                    // Stores the list back, so a newly created list becomes the shared one.
                    MapManager.listeners = points;
                }
            }
        });
        // The compound assignment truncates to int: at density 1.5 the 30 dp becomes 45 pixels, at
        // density 2 it becomes 60.
        radiusDp *= Resources.getSystem().getDisplayMetrics().density;
    }

    public void getDownload() {
        // Keeps the screen awake for as long as the parent view is shown.
        parent.setKeepScreenOn(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMarker(canvas, this);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawMarker(canvas, this);
    }

    @Override
    public void invalidate() {
        // Off the main thread, the redraw is posted to the UI thread instead, because invalidate
        // must run there.
        if (ThreadUtils.isOnMainThread()) {
            super.invalidate();
        } else {
            this.postInvalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onLayout(boolean flag, int l, int t, int r, int b) {
        super.onLayout(flag, l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the two arguments as pixel sizes without decoding a MeasureSpec mode; the
        // constructor passes the parent's width and height.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void drawMarker(Canvas canvas, View view) {
        Projection projection = mapFragment.getProjection();
        // Reference comparison: the projection is refetched only when the fragment returns a
        // different object.
        if (mapViewport != projection) {
            mapViewport = mapFragment.getProjection();
        }
        int iLevel = mapFragment.getZoomScale();
        float zoomFactor = mapViewport.getScale();

        // The circle radius is 35 dp in pixels, e.g. 70 at density 2; each arm of the cross
        // reaches 4 pixels from the centre.
        int pxWidth = (int) (35 * Resources.getSystem().getDisplayMetrics().density);
        Point sizeP = mapFragment.getViewCenter();

        canvas.drawCircle(sizeP.x, sizeP.y, pxWidth, circlePaint);

        canvas.drawLine(sizeP.x - 4, sizeP.y, sizeP.x + 4, sizeP.y, circlePaint);
        canvas.drawLine(sizeP.x, sizeP.y - 4, sizeP.x, sizeP.y + 4, circlePaint);


        // The geographic centre comes from the projection's own size halved: a 1080 by 1920
        // projection gives screen point 540, 960.
        int width = mapFragment.getProjection().getWidth();
        int height = mapFragment.getProjection().getHeight();
        Point p = new Point(width / 2, height / 2);

        GeoPoint center = mapFragment.getProjection().screenToLatLon(p.x, p.y);
        // centerGeo refers to the same object, so the wrap below changes centerGeo as well.
        this.centerGeo = center;
        int lon = center.longitudeE6;
        // wrap the longitude (in 1e-6 degrees) back into the -180..180 range
        if (lon > 180 * 1000000) {
            center.latitudeE6 = center.latitudeE6;
            // For 190,000,000 (190°) this stores -170,000,000 (-170°); values at or below 180° are
            // left as they are.
            center.longitudeE6 = lon - 360 * 1000000;
        }
    }

    @Override
    public boolean onMapTouch(MotionEvent event, View mapView) {

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves redraw only in mode 4, and every path returns false, so the map still receives
            // the touch.
            if (mode != 4) return false;
            invalidate();
        }
        return false;
    }

    @Override
    public void updateReadout() {

    }

    @Override
    public void setMode(int mode) {

        this.mode = mode;
        // Redraws the map so the new mode shows at once.
        MapFragmentBase.refreshMap();
    }

    /**
     * Keeps a row's two views in its tag so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView nameView;
        public ImageView iconView;
    }

    /**
     * Adapter for the info dialog, with one InfoItem per row in the list_pic_text layout.
     */
    public class InfoAdapter extends ArrayAdapter<InfoItem> {
        public final List<InfoItem> items;
        public final Activity activity;

        public InfoAdapter(Activity context, List<InfoItem> list) {
            super(context, R.layout.list_pic_text, list);
            this.activity = context;
            this.items = list;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A new row is inflated only when nothing is recycled; a recycled row already carries
            // its holder.
            if (v == null) {
                LayoutInflater inflator = activity.getLayoutInflater();
                v = inflator.inflate(R.layout.list_pic_text, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) v.findViewById(R.id.name);
                viewHolder.iconView = (ImageView) v.findViewById(R.id.icon);
                v.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) v.getTag();
            holder.nameView.setText(items.get(position).text);
            holder.iconView.setImageBitmap(items.get(position).icon);
            return v;
        }

    }

    /**
     * Row data: detail text paired with the icon of the object it came from.
     */
    public static class InfoItem {
        public String text;
        public Bitmap icon;

        public InfoItem(String text, Bitmap icon) {
            this.text = text;
            this.icon = icon;
        }
    }
}
