/*
 * Draws a wind indicator on the map: a rounded box holding a circle with either an arrowhead or a
 * boat icon plus a line, and a speed label below it. Each drawOverlay call first picks a position
 * and a data path from the shared WeatherData.refreshCount. It then takes heading and speed from
 * fetched weather, from navigation data or from interpolated grid data, and only after that draws.
 * The box rectangle computed while drawing is kept in bounds, which onTouch and hitTest use as
 * their tap area, so taps only match after a draw. A tap opens showWeatherDialog, which builds
 * HTML text from either fetched weather or sensor and grid data and offers a choice of wind
 * source, while getPrefs and setRotation supply settings and map rotation.
 */
package app.overlay;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.overlay.plugin.grib.PluginWindData;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;

import synovia.tiles.NetworkState;
import app.files.Logger2;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.geo.WindInterpolator;
import app.track.RouteManager;
import app.track.WindDataManager;
import app.ui.DecimalFormatHelper;
import app.ui.DismissMapListener;
import app.ui.MapTypeSelectListener;
import app.util.Checks;
import geo.projection.Projection;
import weather.OverlayBridge;
import weather.Sample;
import weather.WeatherData;

public class WindOverlay extends BaseOverlay
{
    /**
     * Icon dimensions, cached from the final bitmap so drawing can center the icon on the circle.
     */
    public final int iconWidth;
    public final int iconHeight;
    /**
     * Boat icon drawn in bitmap mode; never null after construction, because the constructor falls
     * back to rendering the drawable into a new bitmap.
     */
    public final Bitmap icon;

    /**
     * Stroke paint for the frame, the plain circle and the arrow; its stroke width is replaced
     * once on the first draw, based on baseSize.
     */
    public final Paint linePaint = new Paint();
    /**
     * Paint for the circle when exportDone is set; its color is overwritten on every such draw
     * with OverlayBridge.routeColor.
     */
    public final Paint highlightPaint = new Paint();
    public final Paint textPaint = new Paint();

    /**
     * Loaded by getPrefs; when false, drawOverlay draws nothing and showWeatherDialog returns
     * false without opening a dialog.
     */
    public boolean enabled = true;

    /**
     * Wind direction in degrees for the arrow; 0 points straight up on the canvas before rotation,
     * because x uses sin and y subtracts cos.
     */
    public int heading;
    public double speed;
    /**
     * When true, the boat icon with a single line is drawn instead of the arrowhead; it is set
     * again on every frame that reaches the data branches.
     */
    public boolean bitmapMode;
    /**
     * Selects fetched weather (true) or navigation and grid data (false); reset to true on each
     * draw and cleared for refreshCount 3 and 4. The zoom check sees the previous frame's value.
     */
    public boolean useTrack = true;
    /**
     * Box width in pixels, starting as 50 scaled by display density in the constructor; it grows
     * when the speed text is wider and never shrinks.
     */
    public float size = 50;
    /**
     * Screen rectangle of the last drawn box, used as the tap area; it stays empty until the first
     * full draw, so no tap matches before then.
     */
    public RectF bounds = new RectF();

    /**
     * Position the wind is shown for, filled from the map center or navigation data depending on
     * refreshCount.
     */
    public GeoPoint position;
    /**
     * Position of the last weather request; when position moves more than maxDistance from it, a
     * new request is triggered.
     */
    public GeoPoint target;
    /**
     * Five minutes in milliseconds; weather data older than this triggers a new request.
     */
    public long maxFixAge = 5 * 60000;
    /**
     * Threshold compared with GeoPoint.distanceTo results, both for new weather requests and for
     * new overlay position reports.
     */
    public int maxDistance = 50000;

    /**
     * Minimum time in milliseconds between overlay position reports; the constructor sets it to
     * 60000.
     */
    public long updateInterval;
    /**
     * Position sent with the last OverlayBridge report; together with lastUpdate it throttles
     * further reports.
     */
    public GeoPoint lastPosition;
    public long lastUpdate;

    /**
     * showWeatherDialog casts this to MapFragmentBase.WindClickListener, so it must be of that
     * type when set.
     */
    public ValueListener<Long> listener;
    /**
     * Speed unit code passed to GeoFormat.formatWindSpeed; it starts at 3 and is replaced by
     * getPrefs.
     */
    public int unitType;
    /**
     * Result buffer handed back to WindInterpolator.gridSpeedDirection on each grid lookup; index
     * 0 is used as heading and index 1 as speed.
     */
    public float[] lastGribData = null;

    /**
     * Zero until the first draw, then holds size from that moment. Stroke width is set once to 1.5
     * pixels per 50 pixels of it, e.g. size 150 gives scale 3 and stroke 4.5.
     */
    public float baseSize = 0;


    /**
     * Size must be scaled by density before the icon fallback runs, because the fallback bitmap
     * takes its edge length from size.
     */
    public WindOverlay(Context context, ValueListener<Long> pLongValueListener)
    {
        super(context);
        new Paint();
        new ArrayList<>();
        updateInterval = 60000;
        heading = 0;
        unitType = 3;

        // Translucent red outline (alpha 200 of 255), anti-aliased, shared by the frame, circle
        // and arrow lines.
        linePaint.setColor(Color.RED);
        linePaint.setAlpha(200);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
        linePaint.setTextSize(12);

        // Same settings as linePaint; only its color changes later, when exportDone is set.
        highlightPaint.setColor(Color.RED);
        highlightPaint.setAlpha(200);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(3);
        highlightPaint.setTextSize(12);

        textPaint.setColor(Color.RED);
        textPaint.setStrokeWidth(2);
        // The label size comes from a dimension resource, so it is already in pixels for this
        // screen.
        int lWindFontsize = context.getResources().getDimensionPixelSize(R.dimen.windFontSize);
        textPaint.setTextSize(lWindFontsize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        listener = pLongValueListener;

        // Example: density 2 turns the 50 into 100 pixels.
        size *= context.getResources().getDisplayMetrics().density;

        position = new GeoPoint(0, 0);
        target = new GeoPoint(0, 0);

        lastPosition = new GeoPoint(0,0);


        // A BitmapDrawable that has a bitmap is used directly; any other drawable is rendered into
        // a new bitmap below.
        Bitmap lBitmap = null;
        Drawable d = context.getResources().getDrawable(R.drawable.boot);
        if (d instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable;
            bitmapDrawable = (BitmapDrawable) d;
            if (bitmapDrawable.getBitmap() != null)
            {
                lBitmap = bitmapDrawable.getBitmap();
            }
        }
        if(lBitmap == null)
        {
            // A drawable without intrinsic size is drawn into a 1x1 bitmap; otherwise into a
            // square of size pixels, so density 2 gives 100x100.
            if (d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            {
                lBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
            } else
            {
                int newSize = (int) size;
                lBitmap = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(lBitmap);
            // Drawable bounds start empty, so without this call nothing would be rendered into the
            // bitmap.
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
        }
        icon = lBitmap;

        listener = pLongValueListener;

        iconWidth = icon.getWidth();
        iconHeight = icon.getHeight();


    }


    /**
     * draws the wind vectors onto the {@link Canvas}
     *
     * @param canvas Drawing canvas
     * @param mapview the map view
     */
    @Override
    public void drawOverlay(Canvas canvas, View mapview)
    {
        // Each early return leaves the canvas untouched and keeps bounds from the last frame that
        // was fully drawn.
        if (!enabled)
        {
            return;
        }

        MapFragmentBase mapFragment = SynoVia.mapFragment;
        if(MapFragmentBase.mapPanState != 0)
        {
            return;
        }

        // Any map mode other than 0 hides the box unless a route is active; mode 17 hides it even
        // with a route.
        if(MapFragmentBase.getMapMode() != 0 && !SynoVia.routeActive)
        {
            return;
        }

        if(MapFragmentBase.getMapMode() == 17)
        {
            return;
        }

        if(mapview instanceof MapView && ((MapView) mapview).layerMode == 2)
        {
            return;
        }

        // useTrack still holds the previous frame's value here, so the zoom limit applies only if
        // the last frame used fetched weather.
        if(mapFragment.getZoomScale() < 7 && useTrack == true)
        {
            return;
        }

        Projection projection = mapFragment.getProjection();
        if (projection == null)
        {
            return;
        }

        // A projection height of 0 stops drawing before any layout is computed.
        int h = projection.getHeight();
        if (h == 0)
        {
            return;
        }

        // Runs only once; later growth of size does not change the stroke width again.
        if(baseSize == 0)
        {
            baseSize = size;
            float scale = baseSize / 50f;
            linePaint.setStrokeWidth(1.5f * scale);
        }


        // Get the size of the display
        Point center = mapFragment.getScreenCoords();
        // The box is laid out relative to this point, and at (0,0) it would land at negative
        // coordinates.
        if ((center.x == 0) && (center.y == 0))
        {
            return;
        }
        useTrack = true;

        // Case 0 follows the map center; 1 takes the navigation fix each frame; 2 takes it only
        // while latitude is 0, keeping the first fix; 3 and 4 take the fix and switch to the
        // non-weather branch. Other values leave position unchanged and useTrack true.
        switch (WeatherData.refreshCount)
        {
            case 0:
                position.latitudeE6 = mapFragment.getCenterPoint().latitudeE6;
                position.longitudeE6 = mapFragment.getCenterPoint().longitudeE6;
                break;

            case 1:
                position.setFromLocation(SynoVia.getNavData());
                break;

            case 2:
                if(position.latitudeE6 == 0)
                {
                    position.setFromLocation(SynoVia.getNavData());
                }
                break;

            case 3:
            case 4:
                useTrack = false;
                position.setFromLocation(SynoVia.getNavData());
                break;
        }

        // A request is made when no data exists yet, when position moved more than maxDistance
        // from target (not checked for refreshCount 2), or when data is older than maxFixAge.
        // target is updated even when no request can be sent.
        if(useTrack)
        {
            bitmapMode = false;
            // no weather data yet?
            // geo position changed
            // data to old?
            if ((WeatherData.getUpdateTime() == 0) ||
                    ((WeatherData.refreshCount != 2) && (position.distanceTo(target) > maxDistance)) ||
                    ((System.currentTimeMillis() - WeatherData.getUpdateTime()) > maxFixAge)
                    )
                    {
                target.latitudeE6 = position.latitudeE6;
                target.longitudeE6 = position.longitudeE6;
                // No request is sent while a fetch is running or the network is down. If offline
                // with no data at all, refreshCount becomes 3, so later frames use navigation wind
                // instead.
                if (WeatherData.fetching || !NetworkState.connected)
                {
                    if (!NetworkState.connected && WeatherData.getUpdateTime() == 0)
                    {
                        WeatherData.refreshCount = 3;
                        return;
                    }
                }
                else
                {
                    // Positions are stored in micro-degrees, so dividing by 1E6 gives degrees,
                    // e.g. 53500000 becomes 53.5.
                    WeatherData.requestWeather(
                            position.latitudeE6 / 1E6,
                            position.longitudeE6 / 1E6);
                }
            }

            // Even right after a request, nothing is drawn until a first update time exists.
            if (WeatherData.getUpdateTime() == 0)
            {
                // no weather data available
                return;
            }


            // Without a current sample the arrow points to 0 degrees, while speed still comes from
            // WeatherData.getWindSpeed.
            if(WeatherData.current != null)
            {
                heading = (WeatherData.current.windDirection);
            }
            else
            {
                heading = 0;
            }

            speed = WeatherData.getWindSpeed();
            WeatherData.getUpdateTime();
        }
        else
        {

            // refreshCount 3 uses apparent wind from the navigation data, with negative speeds
            // clamped to 0.
            if (WeatherData.refreshCount == 3)
            {
                heading = (int) SynoVia.getNavData().apparentWindAngle;
                speed = SynoVia.getNavData().apparentWindSpeed;
                if (speed < 0)
                {
                    speed = 0;
                }
                bitmapMode = false;

                // When faster than the source's minSpeed on a simulated source, icon mode is used:
                // a positive speedMs shows bearing and speed; otherwise heading becomes the
                // apparent angle minus the bearing.
                if (
                        (SynoVia.getNavData().getSpeed() > SynoVia.getActiveGpsSource().minSpeed) &&
                                (SynoVia.getActiveGpsSource().wasSimulated == true)
                        )
                {
                    if(SynoVia.getNavData().speedMs > 0)
                    {
                        heading = (int)SynoVia.getNavData().bearingDeg;
                        speed = SynoVia.getNavData().speedMs;
                    }
                    else
                    {
                        heading -= SynoVia.getNavData().getBearing();
                    }
                    bitmapMode = true;
                }
                else
                {
                    // Adding the map rotation cancels the canvas rotation of 360 - rotation
                    // applied below, so the arrow keeps its angle on screen.
                    if(rotation != 0)
                    {
                        heading += rotation;
                    }
                }
            }
            else if(WeatherData.refreshCount == 4)
            {
                // refreshCount 4 reads grid data at the map center; position follows the center,
                // but no request is made from this branch.
                bitmapMode = false;
                position.latitudeE6 = mapFragment.getCenterPoint().latitudeE6;
                position.longitudeE6 = mapFragment.getCenterPoint().longitudeE6;
                try
                {
                    // Any failure in the lookup or interpolation is ignored, so heading and speed
                    // keep their values from the previous frame.
                    PluginWindData windData = WindDataManager.getDataByType(10);
                    if (windData != null)
                    {
                        // might use grib data
                        if (windData.bounds.contains(MapFragmentBase.getMapCenterLocation().getLatitude(), MapFragmentBase.getMapCenterLocation().getLongitude()))
                        {
                            // The previous result array is passed in and the returned one stored
                            // back, so it is reused on the next frame.
                            lastGribData = WindInterpolator.gridSpeedDirection(
                                                    windData,
                                                    System.currentTimeMillis(),
                                                    MapFragmentBase.getMapCenterLocation().getLatitude(),
                                                    MapFragmentBase.getMapCenterLocation().getLongitude(),
                                                    lastGribData);
                            // The values are used unless both entries equal 9.9999E24F, in which
                            // case heading and speed are set to 0.
                            if ((lastGribData[0] != 9.9999E24F) || (lastGribData[1] != 9.9999E24F))
                            {
                                heading = (int) lastGribData[0];
                                speed = lastGribData[1];
                            }
                            else
                            {
                                heading = 0;
                                speed = 0;
                            }
                        }
                        else
                        {
                            heading = 0;
                            speed = 0;
                        }
                    }
                } catch (Exception e)
                {

                }
            }
        }


        // ***
        // ** Drawing the Stuff
        // ***

        int rotX = center.x / 2;
        // The rotation by 360 - rotation around half the screen coordinates is undone by
        // canvas.restore at the end; all drawing below happens in this rotated frame.
        int rotY = center.y / 2;

        canvas.save();
        canvas.rotate(360-rotation, rotX, rotY);

        // The box is widened to the text width plus 6 pixels, and size keeps the larger value for
        // later frames.
        String speedText = GeoFormat.formatWindSpeed(speed, unitType);
        float textWidth = textPaint.measureText(speedText);
        if (size < textWidth)
        {
            size = textWidth + 6;
        }

        // The box is size wide and 1.5 times size high, with its right and bottom edges 4 pixels
        // in from the screen point. Example: point (1080,1920) and size 100 give bounds (978,1768)
        // to (1076,1916).
        center.x = (int) (center.x - 2 - size);
        center.y = (int) (center.y - 2 - (size * 1.5));

        bounds.set(center.x, center.y, center.x + size - 2, center.y + (size * 1.5f) - 2);

        canvas.drawRoundRect(bounds, 5, 5, linePaint);

        // The circle sits in the upper square of the box, centered half size from the top-left,
        // with radius (size - 6) / 2. Example: size 100 gives radius 47 and arrowSize 23.
        int iX = (int) (center.x + size / 2);
        int iY = (int) (center.y + size / 2);
        int windsize = (int) ((size - 6) / 2);
        // the arrow is half as long as the circle radius
        int arrowSize = windsize / 2;


        // With exportDone the circle takes the route color, and position is reported to
        // OverlayBridge when updateInterval has passed or it moved more than maxDistance since the
        // last report.
        if (!SynoVia.exportDone)
        {
            canvas.drawCircle(iX, iY, windsize, linePaint);
        }
        else
        {
            // freeMapsOnly uses the navigation fix; otherwise the map center is reported.
            if(SynoVia.freeMapsOnly)
            {
                position.setFromLocation(SynoVia.getNavData());
            }
            else
            {
                position.latitudeE6 = mapFragment.getCenterPoint().latitudeE6;
                position.longitudeE6 = mapFragment.getCenterPoint().longitudeE6;
            }


            if (((System.currentTimeMillis() - lastUpdate) > updateInterval) || (position.distanceTo(lastPosition) > maxDistance))
            {
                lastPosition.copyFrom(position);
                lastUpdate = System.currentTimeMillis();
                OverlayBridge.sendOverlayPosition(position.getLatitude(), position.getLongitude(), position.altitude);
            }
            highlightPaint.setColor(OverlayBridge.routeColor);
            canvas.drawCircle(iX, iY, windsize, highlightPaint);
        }

        float height;
        float endx0, endy0;
        // The arrowhead has four sides: two from the circle center to points 2 * arrowSize away at
        // 30 degrees either side of heading, and two from those points to a tip arrowSize along
        // heading. Screen y grows downward, so y offsets are subtracted. Example: heading 90 puts
        // the tip arrowSize right of the center.
        if (!bitmapMode)
        {
            height = 1;
            float startx0, starty0, endx1, endy1, endx2, endy2;
            double angle = heading * Math.PI / 180;
            endx0 = (int) (Math.sin(angle) * arrowSize * height);
            endy0 = (int) (Math.cos(angle) * arrowSize * height);
            double angle1 = (heading + 30) / 180.0 * Math.PI;
            endx1 = (int) (Math.sin(angle1) * arrowSize * 2 * height);
            endy1 = (int) (Math.cos(angle1) * arrowSize * 2 * height);
            double angle2 = (heading - 30) / 180.0 * Math.PI;
            endx2 = (int) (Math.sin(angle2) * arrowSize * 2 * height);
            endy2 = (int) (Math.cos(angle2) * arrowSize * 2 * height);
            startx0 = iX;
            starty0 = iY;
            startx0 += endx0;
            starty0 -= endy0;
            canvas.drawLine(iX, iY, iX + endx1, iY - endy1, linePaint);
            canvas.drawLine(iX, iY, iX + endx2, iY - endy2, linePaint);
            canvas.drawLine(startx0, starty0, iX + endx1, iY - endy1, linePaint);
            canvas.drawLine(startx0, starty0, iX + endx2, iY - endy2, linePaint);
        }
        else
        {
            // The icon is centered on the circle, then one line of twice arrowSize is drawn along
            // heading.
            final int boatX = iX - iconWidth / 2;
            final int boatY = iY - iconHeight / 2;

            canvas.drawBitmap(icon, boatX, boatY, linePaint);

            height = 2;
            double angle = heading / 180.0 * Math.PI;
            endx0 = (int) (Math.sin(angle) * arrowSize * height);
            endy0 = (int) (Math.cos(angle) * arrowSize * height);
            canvas.drawLine(iX, iY, iX + endx0, iY - endy0, linePaint);

        }


        // draw text
        canvas.drawText(speedText, iX, size * 1.5f + center.y - 10, textPaint);


        // restore rotation
        canvas.restore();
    }


    /**
     * Opens the dialog for any event type inside bounds, while hitTest reacts only to ACTION_UP.
     * Both return false when input is locked or the map mode is not 0, so other handlers still get
     * the event.
     */
    @Override
    public boolean onTouch(MotionEvent event, MapFragmentBase mapView)
    {
        if(SynoVia.mapFragment.inputLocked == true)
        {
            return false;
        }

        int mode = MapFragmentBase.getMapMode();
        if(mode != 0)
        {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (bounds.contains(x, y))
        {
            showWeatherDialog(1);
            return true;
        }
        return false;
    }

    /**
     * Masking with ACTION_MASK strips the pointer index bits before comparing with ACTION_UP.
     * Returning true marks the event as consumed.
     */
    @Override
    public boolean hitTest(MotionEvent event, MapFragmentBase mapView)
    {
        if(SynoVia.mapFragment.inputLocked == true)
        {
            return false;
        }

        int mode = MapFragmentBase.getMapMode();
        if(mode != 0)
        {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
        {
            if (bounds.contains(x, y))
            {
                showWeatherDialog(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Map rotation in whole degrees, stored by setRotation; it rotates the canvas and, in the
     * navigation wind case without icon mode, offsets heading.
     */
    public int rotation = 0;



    /**
     * called if some on screen control was hit
     * @param value     Control Selector
     */
    public boolean showWeatherDialog(long value)
    {
        // True is returned whenever the listener exists, the overlay is enabled and value is
        // non-negative, even if no dialog could be shown; otherwise false.
        boolean result = false;
        if (listener != null)
        {
            if (!enabled)
            {
                return result;
            }
            MapFragmentBase.WindClickListener clickListener = (MapFragmentBase.WindClickListener) listener;
            if (value >= 0)
            {
                MapFragmentBase fragment = clickListener.fragment;
                Checks.notNull(MapFragmentBase.context);
                Checks.notNull(fragment.getActivity());
                Checks.notNull(MapFragmentBase.activity);
                // The labeled block lets an inflation failure skip the rest via break showDialog
                // while still reaching result = true.
                showDialog:
                {
                    if ((MapFragmentBase.context != null || fragment.getActivity() != null) && MapFragmentBase.activity != null
                            && SynoVia.activityReady)
                    {
                        // With the companion installed and source 3, the fragment shows sensor
                        // wind itself and no dialog is built here.
                        if (SynoVia.companionInstalled && MapFragmentBase.windSource == 3)
                        {
                            fragment.showSensorWind();
                        }
                        else
                        {
                            int speedUnit = MapPrefs.getWindSpeedUnit(MapFragmentBase.context);
                            GeoPoint point;
                            // Source 0 uses the map center and 1 or 2 the GPS fix, both with
                            // weather text; 3 and 4 use the map center with sensor and grid text.
                            // Any other value leaves point null.
                            switch (MapFragmentBase.windSource)
                            {
                                case 0:
                                    point = new GeoPoint(MapFragmentBase.getMapCenterLocation());
                                    MapFragmentBase.showWeatherData = true;
                                    break;
                                case 1:
                                case 2:
                                    point = new GeoPoint(SynoVia.getActiveGpsSource().fix);
                                    MapFragmentBase.showWeatherData = true;
                                    break;
                                case 3:
                                case 4:
                                    point = new GeoPoint(MapFragmentBase.getMapCenterLocation());
                                    MapFragmentBase.showWeatherData = false;
                                    break;
                                default:
                                    MapFragmentBase.showWeatherData = true;
                                    point = null;
                                    break;
                            }

                            // The layout is inflated through the application context; a failure is
                            // logged, and the method ends with result true and no dialog.
                            Dialog dialog = new Dialog(MapFragmentBase.activity);
                            View view;
                            try
                            {
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                view = ((LayoutInflater) MapFragmentBase.activity.getApplicationContext()
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_weather, null);
                                view.setMinimumWidth(300);
                            } catch (Exception e)
                            {
                                Logger2.logErrorWithException("MapFragmentBase", "Exception.", e);
                                break showDialog;
                            }
                            dialog.setContentView(view);
                            TextView textView = (TextView) view.findViewById(R.id.textWeather);
                            if (MapFragmentBase.showWeatherData)
                            {
                                StringBuilder builder = new StringBuilder();
                                int weatherUnit = MapPrefs.getWindSpeedUnit(SynoVia.getAppContext());
                                Sample sample = WeatherData.current;
                                // Sample age split into hours and minutes: 125 minutes gives hours
                                // 2 and minutes 5, shown as 2:05. Without a sample the age counts
                                // from time 0.
                                long minutes = (System.currentTimeMillis() - (sample == null ? 0L : sample.time)) / 1000L / 60L % 60L;
                                long hours = (System.currentTimeMillis() - (sample == null ? 0L : sample.time)) / 1000L / 60L / 60L;
                                // Lines are joined with br tags because the text is rendered
                                // through Html.fromHtml. Speed always shows in m/s, with a
                                // converted value in parentheses unless the unit code is 3.
                                builder.append(sample == null ? "None" : sample.stationName).append("<br/>")
                                        .append(GeoFormat.formatTime(WeatherData.getUpdateTime())).append("<br/>")
                                        .append(WeatherData.getWindSpeed()).append(" m/s")
                                        .append(weatherUnit == 3 ? ""
                                                : " (" + GeoFormat.formatWindSpeed(WeatherData.getWindSpeed(), weatherUnit) + ")")
                                        .append("<br/>");
                                builder.append(sample == null ? 0 : sample.windDirection).append("\u00b0<br/>");
                                double temperature = sample == null ? 0.0F : sample.temperature;
                                Resources resources = SynoVia.getAppContext().getResources();
                                StringBuffer buffer = new StringBuffer();
                                // temperature is delivered in Kelvin
                                DecimalFormatHelper.appendFormatted(GeoFormat.temperatureFormat, temperature - 273.15, buffer, ' ');
                                builder.append(buffer.append(resources.getStringArray(R.array.entryvalues_list_tempformat)[1])
                                        .toString()).append("<br/>");
                                builder.append(sample == null ? 0.0F : sample.pressure).append(" hPa (");
                                // The bracket shows referencePressure minus pressure, followed by
                                // the data age as h:mm.
                                builder.append(sample == null ? 0.0F : sample.referencePressure - sample.pressure).append(" hPa")
                                        .append(" ")
                                        .append(String.format("%d:%02d", Long.valueOf(hours), Long.valueOf(minutes)))
                                        .append(")<br/>")
                                        .append("\u00a9 <a href=\"https://OpenWeatherMap.org\">OpenWeatherMap.org</a><br/>");
                                if (SynoVia.exportDone)
                                {
                                    builder.append("<br>");
                                    builder.append(OverlayBridge.infoText);
                                }
                                textView.setText(Html.fromHtml(builder.toString()));
                                // LinkMovementMethod makes the link in the text clickable.
                                textView.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                            else
                            {
                                ((TextView) view.findViewById(R.id.nvname)).setText("Wind");
                                StringBuilder builder = new StringBuilder();
                                builder.append("Sensor ");
                                // A negative sensor speed shows as 0; the direction is the
                                // source's bearing truncated to whole degrees.
                                float sensorSpeed = (float) SynoVia.getActiveGpsSource().speedMs;
                                float shownSpeed = sensorSpeed < 0.0F ? 0.0F : sensorSpeed;
                                builder.append((int) SynoVia.getActiveGpsSource().bearingDeg);
                                builder.append("\u00b0 ");
                                builder.append(GeoFormat.formatWindSpeed(shownSpeed, speedUnit));
                                builder.append("<br/>");
                                // The average and total turn lines appear only when
                                // getSpeedAverage is non-zero, and the average is printed with a
                                // degree sign.
                                if (SynoVia.getActiveGpsSource().getSpeedAverage() != 0.0)
                                {
                                    builder.append("1h Avg. ");
                                    builder.append((int) SynoVia.getActiveGpsSource().getSpeedAverage());
                                    builder.append("\u00b0<br/>");
                                    builder.append(String.format("1h Chg. %3.1f",
                                            Double.valueOf(SynoVia.getActiveGpsSource().speedHistory.totalTurn)));
                                    builder.append("\u00b0<br/>");
                                }
                                try
                                {
                                    PluginWindData windData = WindDataManager.getDataByType(10);
                                    // Each grid block checks its own dataset and bounds; a missing
                                    // dataset or a point outside it just omits that line.
                                    if (windData != null && windData.bounds.contains(point.getLatitude(), point.getLongitude()))
                                    {
                                        float[] values = WindInterpolator.gridSpeedDirection(windData, System.currentTimeMillis(),
                                                point.getLatitude(), point.getLongitude(), null);
                                        // Entries equal to 9.9999E24F skip the line. Directions
                                        // are folded by one add or subtract of 360: -20 becomes
                                        // 340, 370 becomes 10.
                                        if (values[0] != 9.9999E24F && values[1] != 9.9999E24F)
                                        {
                                            values[0] = values[0] < 0.0F ? values[0] + 360.0F : values[0];
                                            values[0] = values[0] > 360.0F ? values[0] - 360.0F : values[0];
                                            builder.append(String.format("Grib Wind %d\u00b0 %s",
                                                    Integer.valueOf((int) values[0]), GeoFormat.formatWindSpeed(values[1], speedUnit)));
                                            // Gust data is optional and is appended in parentheses
                                            // after the wind speed.
                                            PluginWindData gustData = WindDataManager.getDataByType(18);
                                            if (gustData != null)
                                            {
                                                float gust = WindInterpolator.interpolateValue(gustData, System.currentTimeMillis(),
                                                        point.getLatitude(), point.getLongitude());
                                                if (gust != 9.9999E24F)
                                                {
                                                    builder.append(String.format(" (%s) ",
                                                            GeoFormat.formatWindSpeed(gust, speedUnit)));
                                                }
                                            }
                                            builder.append("<br/>");
                                        }
                                    }
                                    // Current direction is turned by 180 before folding, e.g. 90
                                    // becomes 270; speed uses unit code 0, not the chosen unit.
                                    // Bounds are checked at the map center while values are read
                                    // at point.
                                    PluginWindData currentData = WindDataManager.getDataByType(11);
                                    if (currentData != null && currentData.bounds.contains(MapFragmentBase.getMapCenterLocation().getLatitude(),
                                            MapFragmentBase.getMapCenterLocation().getLongitude()))
                                    {
                                        float[] values = WindInterpolator.gridSpeedDirection(currentData, System.currentTimeMillis(),
                                                point.getLatitude(), point.getLongitude(), null);
                                        if (values[0] != 9.9999E24F && values[1] != 9.9999E24F)
                                        {
                                            values[0] += 180.0F;
                                            values[0] = values[0] < 0.0F ? values[0] + 360.0F : values[0];
                                            values[0] = values[0] > 360.0F ? values[0] - 360.0F : values[0];
                                            builder.append(String.format("Grib Current %d\u00b0 %s<br/>",
                                                    Integer.valueOf((int) values[0]), GeoFormat.formatWindSpeed(values[1], 0)));
                                        }
                                    }
                                    // Wave direction is folded the same way; height, second height
                                    // and period are appended only if their datasets exist, with
                                    // the period rounded to whole seconds by adding 0.5.
                                    PluginWindData waveData = WindDataManager.getDataByType(12);
                                    if (waveData != null && waveData.bounds.contains(MapFragmentBase.getMapCenterLocation().getLatitude(),
                                            MapFragmentBase.getMapCenterLocation().getLongitude()))
                                    {
                                        float waveDirection = WindInterpolator.interpolateValue(waveData, System.currentTimeMillis(),
                                                point.getLatitude(), point.getLongitude());
                                        if (waveDirection != 9.9999E24F)
                                        {
                                            if (waveDirection < 0.0F)
                                            {
                                                waveDirection += 360.0F;
                                            }
                                            builder.append(String.format("Grib Wave %d\u00b0 ",
                                                    Integer.valueOf((int) (waveDirection > 360.0F ? waveDirection - 360.0F : waveDirection))));
                                            PluginWindData waveHeightData = WindDataManager.getDataByType(13);
                                            if (waveHeightData != null)
                                            {
                                                builder.append(String.format("%3.1f m ",
                                                        Float.valueOf(WindInterpolator.interpolateValue(waveHeightData, System.currentTimeMillis(),
                                                                point.getLatitude(), point.getLongitude()))));
                                            }
                                            PluginWindData secondWaveHeightData = WindDataManager.getDataByType(17);
                                            if (secondWaveHeightData != null)
                                            {
                                                builder.append(String.format("(%3.1f m) ",
                                                        Float.valueOf(WindInterpolator.interpolateValue(secondWaveHeightData, System.currentTimeMillis(),
                                                                point.getLatitude(), point.getLongitude()))));
                                            }
                                            PluginWindData wavePeriodData = WindDataManager.getDataByType(14);
                                            if (wavePeriodData != null)
                                            {
                                                float period = WindInterpolator.interpolateValue(wavePeriodData, System.currentTimeMillis(),
                                                        point.getLatitude(), point.getLongitude());
                                                builder.append(String.format("%d s ", Integer.valueOf((int) (period + 0.5))));
                                            }
                                            builder.append("<br/>");
                                        }
                                    }
                                    // Swell direction is also turned by 180, e.g. 200 becomes 380
                                    // and then 20.
                                    PluginWindData swellData = WindDataManager.getDataByType(15);
                                    if (swellData != null && swellData.bounds.contains(MapFragmentBase.getMapCenterLocation().getLatitude(),
                                            MapFragmentBase.getMapCenterLocation().getLongitude()))
                                    {
                                        float swellValue = WindInterpolator.interpolateValue(swellData, System.currentTimeMillis(),
                                                point.getLatitude(), point.getLongitude());
                                        if (swellValue != 9.9999E24F)
                                        {
                                            float swellDirection = swellValue + 180.0F;
                                            if (swellDirection < 0.0F)
                                            {
                                                swellDirection += 360.0F;
                                            }
                                            builder.append(String.format("Grib Swell %d\u00b0 ",
                                                    Integer.valueOf((int) (swellDirection > 360.0F ? swellDirection - 360.0F : swellDirection))));
                                            PluginWindData swellHeightData = WindDataManager.getDataByType(16);
                                            if (swellHeightData != null)
                                            {
                                                builder.append(String.format("%3.1f m ",
                                                        Float.valueOf(WindInterpolator.interpolateValue(swellHeightData, System.currentTimeMillis(),
                                                                point.getLatitude(), point.getLongitude()))));
                                            }
                                            builder.append("<br/>");
                                        }
                                    }
                                } catch (Exception e)
                                {
                                    Logger2.logErrorWithException("MapFragmentBase", "Exception.", e);
                                }
                                // In this branch the link movement method is set only together
                                // with the extra info text.
                                if (SynoVia.exportDone)
                                {
                                    builder.append("<br>");
                                    builder.append(OverlayBridge.infoText);
                                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                                }
                                textView.setText(Html.fromHtml(builder.toString()));
                            }
                            RadioGroup group = (RadioGroup) view.findViewById(R.id.rg);
                            RadioButton radio1 = (RadioButton) view.findViewById(R.id.rb1);
                            RadioButton radio2 = (RadioButton) view.findViewById(R.id.rb2);
                            RadioButton radio3 = (RadioButton) view.findViewById(R.id.rb3);
                            RadioButton radio4 = (RadioButton) view.findViewById(R.id.rb4);
                            RadioButton radioGrib = (RadioButton) view.findViewById(R.id.rbgrib);
                            // A package lookup decides whether the grid option is offered; without
                            // the package the grid button is hidden and source 4 changes to 3 in
                            // the shared windSource.
                            PackageManager packageManager = MapFragmentBase.activity.getPackageManager();
                            boolean gribInstalled = false;
                            try
                            {
                                packageManager.getPackageInfo("de.dortetia.synovia.overlay.plugin.grib", 1);
                                gribInstalled = true;
                            } catch (PackageManager.NameNotFoundException e)
                            {
                            }
                            if (!gribInstalled)
                            {
                                radioGrib.setVisibility(View.GONE);
                                if (MapFragmentBase.windSource == 4)
                                {
                                    MapFragmentBase.windSource = 3;
                                }
                            }
                            radio1.setSelected(true);
                            // The button matching windSource is checked; other values leave the
                            // group as laid out.
                            switch (MapFragmentBase.windSource)
                            {
                                case 0:
                                    group.check(radio1.getId());
                                    break;
                                case 1:
                                    group.check(radio2.getId());
                                    break;
                                case 2:
                                    group.check(radio3.getId());
                                    break;
                                case 3:
                                    group.check(radio4.getId());
                                    break;
                                case 4:
                                    group.check(radioGrib.getId());
                                    break;
                            }
                            ImageView windView = (ImageView) view.findViewById(R.id.wind);
                            ImageView closeView = (ImageView) view.findViewById(R.id.close);
                            // The wind image closes through DismissMapListener; the close image
                            // gets the group, every button and the dialog through
                            // MapTypeSelectListener.
                            windView.setOnClickListener(new DismissMapListener(fragment, dialog));
                            closeView.setOnClickListener(new MapTypeSelectListener(fragment, group, radio1, radio2, radio3, radio4,
                                    radioGrib, dialog));
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    }
                }
                result = true;
            }
        }
        return (result);

    }

    public void setColor(int c)
    {
    }

    /**
     * refreshCount is a shared WeatherData field, so loading it here changes the data path for
     * every reader of that field; without a stored value it becomes 3.
     */
    @Override
    public void getPrefs()
    {
        enabled = MapPrefs.isWindVisible(context);
        unitType = MapPrefs.getWindSpeedUnit(context);
        WeatherData.refreshCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("windtype", 3);
    }

    @Override
    public void setOffset(int offset)
    {
    }

    /**
     * does nothing.
     */
    public void setLocation(GeoPoint gp)
    {
    }

    /**
     * does nothing.
     */
    public void setPointerTyp(int targetTyp)
    {
    }

    /**
     * The float rotation is truncated to whole degrees, e.g. 45.7 becomes 45, before drawing uses
     * it.
     */
    @Override
    public void setRotation(float rotation)
    {
        super.setRotation(rotation);
        this.rotation = (int)rotation;
    }

    @Override
    public void drawExtras(Canvas canvas, View view)
    {
    }

    /**
     * Declares no methods; the listener field of this type is only used after a cast in
     * showWeatherDialog.
     */
    public interface ValueListener<T>
    {
    }

}
