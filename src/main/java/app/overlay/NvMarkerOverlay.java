/*
 * Draws SailtimerData markers in map mode 0 and opens a detail dialog when one is tapped. Each
 * item's icon is looked up in NvDataManager.bitmapCache by its tag, with markerIcon as fallback
 * and as the size of every hit box. Drawing caches positions as MarkerOverlay does: a full
 * projection into each item's origin whenever referenceIndex no longer matches the item count,
 * then per frame a shift by the first item's movement. onTouch reprojects items itself, and for
 * the first hit it builds a WebView dialog whose content depends on the item's mode.
 */
package app.overlay;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.CopyOnWriteArrayList;

import app.geo.BitmapCache;
import app.geo.GeoPoint;
import app.settings.AppSettings;
import app.tiles.store.CacheDirectories;
import app.track.MapManager;
import app.track.NvDataManager;
import app.track.SailtimerData;
import app.ui.ButtonDismissListener;
import geo.projection.Projection;

public class NvMarkerOverlay<T extends SailtimerData> extends BaseOverlay {

    public interface NvClickListener<T> {}

    public int rotation;
    public int zoom;
    public boolean visible;

    public CopyOnWriteArrayList<SailtimerData> items = null;

    public Bitmap markerIcon;

    public final Paint paint = new Paint();
    public NvClickListener<SailtimerData> listener;

    public int minZoom = 12;

    /**
     * Read again from NvDataManager.bitmapCache on every draw, so a cache that appears after
     * construction is picked up; while it is null nothing is drawn.
     */
    public BitmapCache iconProvider;

    public Projection projection;

    public SailtimerData referenceItem = null;
    /**
     * Item count of the last full projection pass; setOffset, a new projection or a changed item
     * count makes it differ from items.size() and forces a new pass.
     */
    public int referenceIndex = 0;
    public Point origin = null;
    public Point firstPoint = null;


    /**
     * drawOverlay and onTouch both return early while items is null.
     */
    public NvMarkerOverlay(Context context, CopyOnWriteArrayList<SailtimerData> data, NvClickListener<SailtimerData> listener) {
        super(context);
        items = data;

        // Drawing and touch stay inactive until markerIcon is non-null.
        BitmapLoader iconLoader = new BitmapLoader(this, context);
        iconLoader.start();
        this.listener = listener;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xffff0000);
        paint.setStrokeWidth(1);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(18);


        getPrefs();

        iconProvider = NvDataManager.bitmapCache;



    }


    @Override
    public void drawOverlay(Canvas canvas, View mapView) {
        if (!visible) {
            return;
        }
        // These markers show only in map mode 0 and only once NvDataManager reports ready.
        if (MapFragmentBase.getMapMode() != 0) {
            return;
        }
        if (markerIcon == null) {
            return;
        }
        if (!NvDataManager.isReady) {
            return;
        }
        if (items==null) {
            return;
        }
        if (items.size()==0) {
            return;
        }
        if (zoom <= minZoom) {
            return;
        }

        iconProvider = NvDataManager.bitmapCache;
        if (iconProvider == null) {
            return;
        }

        long t1= System.currentTimeMillis();
		// A changed projection object invalidates the cached origins.
		if (projection == null || projection != SynoVia.mapFragment.getProjection()) {
		    projection = SynoVia.mapFragment.getProjection();
			if (projection == null) {
			    return;
			}
			if (projection.getHeight() == 0) {
				return;
			}
			referenceIndex = 0;
		}

		Point sc = SynoVia.mapFragment.getScreenCoords();
		if (sc.x == 0 && sc.y == 0) {
			return;
		}

        origin = projection.locationToPoint(new GeoPoint(SynoVia.getNavData()), zoom, sc, origin);
        if (origin == null) {
            return;
        }

            // screen positions are recomputed after a projection, zoom or item count change
            if (referenceIndex != items.size()) {
                referenceIndex = 0;
                // An exception partway leaves referenceIndex below items.size(), so the next frame
                // retries the full pass.
                try {

                    for (SailtimerData item : items) {
                        item.origin = projection.locationToPoint(item.toDimensions(), zoom, sc, item.origin);
                        if (referenceIndex == 0) {
                            referenceItem = item;
                        }
                        referenceIndex++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            firstPoint = projection.locationToPoint(items.get(0).toDimensions(), zoom, sc, firstPoint);

            // shift every cached position by the movement of the first item
            Point diffP = new Point(firstPoint.x - referenceItem.origin.x, firstPoint.y - referenceItem.origin.y);

            try {
                for (SailtimerData item : items) {
                    item.origin.offset(diffP.x, diffP.y);

                        // A null bitmap from the cache is replaced by markerIcon inside
                        // drawMarker.
                        Bitmap nvMarker = iconProvider.getBitmap(item.tag);
                        drawMarker(canvas, nvMarker, item.origin);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        long t2= System.currentTimeMillis();
    }


    @Override
    public void drawExtras(Canvas canvas, View mapView) {
    }

    @Override
    public boolean onTouch(MotionEvent event, MapFragmentBase mapFragment) {

        // Returns false untouched when input is locked, the overlay is hidden or empty, markerIcon
        // is unset, or the map is not in mode 0.
        if (MapFragmentBase.inputLocked || !visible || items==null || items.size()==0 || markerIcon == null
                || MapFragmentBase.getMapMode() != 0) {
            return false;
        }

        boolean clicked = false;
        Projection projection = mapFragment.getProjection();
        int x = (int) event.getX();
        int y = (int) event.getY();
        int width = markerIcon.getWidth();
        int height = markerIcon.getHeight();

        Rect r = new Rect();
        Point sc = mapFragment.getScreenCoords();
        for (SailtimerData markerItem : items) {
            // Fresh projection per item; the markerIcon-sized box is centred on the point,
            // matching how drawMarker places icons.
            Point p = projection.locationToPoint(markerItem.toDimensions(), zoom, sc, null);
            int left = p.x - width / 2;
            int top = p.y - height / 2;
            r.set(left, top, left + width, top + height);

            if (r.contains(x, y))  {
                if (zoom > minZoom) {
                    if (listener != null) {

                        // The listener must be a MapFragmentBase.NvDataClickListener, since it is
                        // cast here; the dialog is built from its fragment.
                        MapFragmentBase fragment = ((MapFragmentBase.NvDataClickListener) listener).fragment;
                        // The labelled block lets a missing export or a detached activity skip the
                        // dialog, while clicked, set after the block, still marks the tap as
                        // handled.
                        showDialog:
                        if (fragment.getActivity() != null) {
                            // Stored on the fragment, then passed to exportChartData and used as
                            // the prefix of the mode-2 base path.
                            fragment.nvCachePath = CacheDirectories.getSubdir(fragment.getActivity(), "nvcache");
                            Dialog dialog = new Dialog(fragment.getActivity());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            LinearLayout layout = (LinearLayout) ((LayoutInflater) fragment.getActivity().getApplicationContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                    .inflate(R.layout.dialog_show_nvdata, null);
                            ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollView1);
                            WebView webView = new WebView(fragment.getActivity());
                            String path = markerItem.note;
                            String html;
                            // Mode 2 exports HTML for this note from the current map; any other
                            // mode loads null content with the note itself as the base path.
                            if (markerItem.mode == 2) {
                                html = NvDataManager.exportChartData(MapManager.getCurrentMapPath(), markerItem.note, fragment.nvCachePath);
                                String fileName = markerItem.note;
                                // nothing cached for this item: no dialog
                                if (html == null) {
                                    break showDialog;
                                }
                                try {
                                    fileName = URLDecoder.decode(fileName, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    // keep the undecoded name
                                }
                                path = fragment.nvCachePath + fileName;
                                // Only mode 2 gets the fragment's NvWebViewClient and a UTF-8
                                // default encoding.
                                webView.setWebViewClient(fragment.new NvWebViewClient());
                                webView.getSettings().setDefaultTextEncodingName("UTF-8");
                            } else {
                                html = null;
                            }
                            webView.loadDataWithBaseURL("file://" + path, html, "text/html", "UTF-8", "about:blank");
                            scrollView.setPadding(10, 2, 10, 10);
                            scrollView.addView(webView);
                            TextView title = (TextView) layout.findViewById(R.id.nvname);
                            title.setText(markerItem.name);
                            title.setTextColor(Color.WHITE);
                            ((ImageView) layout.findViewById(R.id.cancel))
                                    .setOnClickListener(new ButtonDismissListener(fragment, dialog));
                            webView.getWidth();
                            dialog.setContentView(layout);
                            dialog.show();
                        }
                        // Set whenever a listener exists, even if no dialog appeared, so onTouch
                        // returns true and the scan stops.
                        clicked = true;
                    }
                }
                if (clicked) {
                    break;
                }
            }
        }
        if (clicked) return true;
        return false;
    }


    @Override
    public void setOffset(int zoom) {
        this.zoom= zoom;
        // Forces the next draw to reproject every item at the new zoom.
        referenceIndex = 0;
    }



    public void drawMarker(Canvas canvas, Bitmap icon, Point point) {
    	Bitmap use_icon = icon==null ? markerIcon : icon;
        int width =  use_icon.getWidth();
        int height = use_icon.getHeight();
        int left = point.x - width / 2;
        // These icons are centred on the point: a 40x40 icon at (100,200) is drawn from (80,180).
        int top = point.y - height / 2;

        canvas.save();
        // Turned 360 minus rotation degrees about the marker centre; save and restore leave the
        // canvas unturned for later drawing.
        canvas.rotate(360-( rotation), point.x, point.y);
        canvas.drawBitmap(use_icon, left, top, paint);
        canvas.restore();
    }

    @Override
    public void getPrefs() {
        // minZoom becomes 10 over the initialiser of 12; zoom is seeded from saved settings, and
        // visibility follows AppSettings.isWptVisible.
        minZoom = 10;
        int zoomLimit = AppSettings.getZoomLevelLimit(SynoVia.getAppContext());
        zoom = AppSettings.getZoomLevel(SynoVia.getAppContext());
        visible = AppSettings.isWptVisible(SynoVia.getAppContext());

    }

    @Override
    public void setRotation(float r) {
        // Fractional degrees are truncated.
        rotation = (int) r;
    }


}
