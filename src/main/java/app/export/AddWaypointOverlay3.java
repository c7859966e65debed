/*
 * A map overlay that draws a red crosshair at the view center and, when bearing display is
 * enabled, a line with an arrow between the center and the current waypoint. It also inflates a
 * right-aligned button panel holding confirm and cancel buttons plus distance and bearing text
 * fields. setMode decides which fields are visible and which icon the confirm button shows.
 * updateReadout refills the fields from the map center, measured from the navigation position in
 * mode 2 or from the current waypoint in mode 3. Leaving a field or pressing Enter, Done or Search
 * sends both texts to the fragment's moveToTypedCoordinates, and most state is shared through
 * static members of SynoVia, MapFragmentBase and WaypointManager.
 */
package app.export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import java.text.DecimalFormatSymbols;

import app.dock.PaintStrokeUtils;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.settings.AppSettings;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.WaypointManager;

public class AddWaypointOverlay3 extends AbstractMapOverlay {

    public final MapFragmentBase mapFragment;

    public Paint linePaint;
    public Paint arrowPaint;
    /**
     * Triangle built in the constructor with its tip at (0,16) and its base from (-8,-8) to
     * (8,-8), so it points along +y until drawMarker offsets a copy and rotates the canvas.
     */
    public Path arrowPath;

    public View buttonsView ;
    public EditText focusCatcher;
    public EditText distanceField;
    public EditText bearingField;
    public TextView distanceLabel;
    public TextView bearingLabel;

    /**
     * Projected pixel position of the waypoint from the previous draw; it is passed as the last
     * argument to toPixels and then replaced by that call's result.
     */
    public Point lastPoint = null;

    /**
     * setMode handles values 1 to 4; only 2 and 3 show the text fields, and updateReadout fills
     * them only in those two modes.
     */
    public int mode;
    /**
     * True when the system's default input method id starts with the Google keyboard prefix; it
     * decides whether a comma or only a dot may serve as the decimal separator.
     */
    public boolean useGoogleKeyboard;
    public boolean showArrow;

    public AddWaypointOverlay3(Context context, final MapFragmentBase fragment, ViewGroup parent) {
        super(context);

        linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);

        // The arrow paint starts from the line paint, then gets its own color and a fill style so
        // the triangle is drawn solid rather than as an outline.
        arrowPaint = PaintStrokeUtils.withStrokeWidth(linePaint, 2);
        arrowPaint.setColor(Color.RED);
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arrowPaint.setStrokeWidth(2);

        arrowPath = new Path();
        arrowPath.moveTo(0, 16);
        arrowPath.lineTo(-8, -8);
        arrowPath.lineTo(8, -8);
        arrowPath.close();

        // This field is filled from SynoVia, not from the constructor argument; cancel and drawing
        // use it, while the other listeners use the argument.
        mapFragment = SynoVia.mapFragment;

        // The setting may be null when no default is stored, which the null check turns into
        // false.
        String defaultInputMethod = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
        useGoogleKeyboard = defaultInputMethod != null && defaultInputMethod.startsWith("com.google.android.inputmethod");

        // add button panel
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the panel takes its layout from the RelativeLayout params
        // set up below when it is added at the end of the constructor.
        buttonsView = inflater.inflate(R.layout.add_wpt_buttons, null);
        // add the panel right-top
        buttonsView.setVisibility(INVISIBLE);
        RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayout.setMargins(0, 0, 0, 0);
        relativeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageView addGoto = buttonsView.findViewById(R.id.addwptfrommap);
        addGoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In map modes 1, 2 and 3 a waypoint is first added at the current position; in
                // any other mode the existing currentWpt is reused as it stands.
                if (MapFragmentBase.getMapMode() == 1)
                    // go and add a waypoint
                    WaypointManager.addCurrentPosition();
                else if (MapFragmentBase.getMapMode() == 2)
                    // go and add a waypoint
                    WaypointManager.addCurrentPosition();
                else if (MapFragmentBase.getMapMode() == 3)
                    // go and add a waypoint
                    WaypointManager.addCurrentPosition();
                SynoVia.forwardToMap(0);
                SynoVia.gotoState = 0;
                // place the waypoint at the map center
                WaypointManager.currentWpt.setLatitude(MapFragmentBase.getMapCenterLocation().getLatitude());
                WaypointManager.currentWpt.setLongitude(MapFragmentBase.getMapCenterLocation().getLongitude());
                // The no-argument Handler binds to the looper of the thread running this click, so
                // handleMessage runs on that thread whenever routeToWaypoint sends it a message.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // select the new waypoint and close the panel
                        WaypointManager.selectWaypoint((int) (long) WaypointManager.currentIndex);
                        AppSettings.setLastWpt(SynoVia.getAppContext(), WaypointManager.currentIndex);
                        buttonsView.setVisibility(INVISIBLE);
                        fragment.updateButtons();
                    }
                };
                WaypointManager.routeToWaypoint(WaypointManager.currentWpt, handler);
            }
        });
        // cancel
        ImageView cancel = buttonsView.findViewById(R.id.closewptfrommap);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus returns null when no view in the activity has focus, so a fresh
                // View stands in to give hideSoftInputFromWindow a view to take a token from.
                View view = mapFragment.getActivity().getCurrentFocus();
                if (view == null)
                    view = new View(mapFragment.getActivity());
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                SynoVia.gotoState = 0;
                SynoVia.forwardToMap(0);
                buttonsView.setVisibility(INVISIBLE);
                fragment.updateButtons();
            }
        });
        // Distance and direction fields
        // A dummy text field that takes the focus away from the input fields.
        focusCatcher = buttonsView.findViewById(R.id.add_wpt_fucus);
        distanceField = buttonsView.findViewById(R.id.add_wpt_dist);
        // With the Google keyboard the field accepts digits plus the locale's separator; for a
        // locale whose separator is ',' the allowed set becomes "0123456789,". Other keyboards get
        // a dot only, which updateReadout matches by replacing commas.
        if (useGoogleKeyboard) {
            // Google keyboard: allow the locale's decimal separator
            char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            distanceField.setKeyListener(DigitsKeyListener.getInstance("0123456789" + sep));
        } else
            // other keyboards: only allow a dot as decimal separator
            distanceField.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

        distanceField.setVisibility(INVISIBLE);
        distanceLabel = buttonsView.findViewById(R.id.add_area_dist_label);
        distanceLabel.setVisibility(INVISIBLE);
        // The unit label is picked by indexing the resource array with distanceUnit, so that index
        // must lie within the array's bounds.
        String unit = SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[MapFragmentBase.distanceUnit];
        distanceLabel.setText(unit);
        bearingField = buttonsView.findViewById(R.id.add_wpt_dir);
        bearingField.setVisibility(INVISIBLE);
        bearingLabel = buttonsView.findViewById(R.id.add_wpt_dir_label);
        bearingLabel.setVisibility(INVISIBLE);

        distanceField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus loss is what commits the edit: both field texts, not just this one, go to
                // moveToTypedCoordinates.
                if (hasFocus) {
                    ((TextView) view).setCursorVisible(true);
                } else {
                    String distanceText = distanceField.getText().toString();
                    String bearingText = bearingField.getText().toString();
                    fragment.moveToTypedCoordinates(distanceText, bearingText, useGoogleKeyboard);
                }
            }
        });
        distanceField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean b = false;
                // Search, Done, or a hardware Enter key-down all commit; the null check is needed
                // because soft-keyboard actions can arrive without a KeyEvent.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    String distanceText = distanceField.getText().toString();
                    String bearingText = bearingField.getText().toString();
                    fragment.moveToTypedCoordinates(distanceText, bearingText, useGoogleKeyboard);
                    // Clearing focus and moving it to the hidden focusCatcher fires that view's
                    // listener, which closes the soft keyboard.
                    view.clearFocus();
                    focusCatcher.requestFocus();
                }
                // Returning false leaves the action unconsumed, so the framework's default
                // handling for it still runs.
                return b;
            }
        });
        bearingField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ((TextView) view).setCursorVisible(true);
                } else {
                    fragment.moveToTypedCoordinates(distanceField.getText().toString(), bearingField.getText().toString(), useGoogleKeyboard);
                    InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Unlike the distance field, losing focus here also hides the keyboard, using
                    // the panel's window token.
                    imm.hideSoftInputFromWindow(buttonsView.getWindowToken(), 0);
                }
            }
        });
        bearingField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean b = false;
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    String distanceText = distanceField.getText().toString();
                    String bearingText = bearingField.getText().toString();
                    fragment.moveToTypedCoordinates(distanceText, bearingText, useGoogleKeyboard);
                    view.clearFocus();
                    focusCatcher.requestFocus();
                }
                return b;
            }
        });
        focusCatcher.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(buttonsView.getWindowToken(), 0);
            }
        });

        parent.addView(buttonsView, relativeLayout);
        // The panel stays invisible while the listeners are wired and only shows once it is
        // attached to the parent.
        buttonsView.setVisibility(VISIBLE);

        // Read once at construction; changing the bearing setting later does not affect an overlay
        // that already exists.
        showArrow = AppSettings.isShowBearing(SynoVia.getAppContext());
    }

    @Override
    public void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        drawMarker(canvas, this);
    }

    @Override
    public void drawMarker(Canvas canvas, View view) {

        // draw 'center' of map: a circle with cross hair
        linePaint.setColor(Color.RED);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        // The radius is 35 density-independent pixels, e.g. 70 px on a screen whose density is
        // 2.0.
        int circleRadius = (int) (35 * Resources.getSystem().getDisplayMetrics().density);

        Point center = mapFragment.getViewCenter();

        if (showArrow) {
            // Only the waypoint's latitude and longitude are taken from the TrackPoint to build
            // the point for projection.
            GeoPoint wpoint = new GeoPoint(WaypointManager.currentWpt.toTrackPoint().latitude, WaypointManager.currentWpt.toTrackPoint().longitude);

            Point point = mapFragment.getProjection().toPixels(wpoint, mapFragment.getZoomScale(), mapFragment.getScreenCoords(), lastPoint);

            int startx = center.x;
            int starty = center.y;
            int endx = point.x;
            int endy = point.y;

            this.lastPoint = point;

            // Draw a line to the current waypoint including arrow.
            canvas.drawLine(center.x, center.y, lastPoint.x, lastPoint.y, linePaint);
            // atan2 of center minus waypoint gives the direction from the waypoint toward the
            // center, and subtracting 90 turns the arrow's +y tip onto it. With the waypoint
            // straight right of the center the angle is 180, the rotation 90, and the tip points
            // left, toward the center.
            double rotationArrowDeg = Math.toDegrees(Math.atan2(starty - endy, startx - endx));
            rotationArrowDeg = rotationArrowDeg - 90;

            // With the center at (100,100) and the waypoint at (300,100), the midpoint is
            // (200,100), and halving again on the next line gives (150,100): a quarter of the way
            // from center to waypoint.
            Point middle = new Point((center.x + lastPoint.x) / 2, (center.y + lastPoint.y) / 2);

            middle.set((center.x + middle.x) / 2, (center.y + middle.y) / 2);

            Path rotatedArrow = new Path(arrowPath);
            // The copy is moved onto the quarter point and the canvas is rotated around that same
            // point, so the arrow turns in place. save and restore keep the rotation from reaching
            // the circle and crosshair drawn afterwards.
            rotatedArrow.offset(middle.x, middle.y);

            canvas.save();
            canvas.rotate((float) rotationArrowDeg, middle.x, middle.y);
            canvas.drawPath(rotatedArrow, arrowPaint);
            canvas.restore();
        }
        // draw circle and cross hair for center point
        canvas.drawCircle(center.x, center.y, circleRadius, linePaint);
        // The crosshair arms are a fixed 4 px on each side and, unlike the circle, are not scaled
        // by screen density.
        canvas.drawLine(center.x - 4, center.y, center.x + 4, center.y, linePaint);
        canvas.drawLine(center.x, center.y - 4, center.x, center.y + 4, linePaint);
    }

    @Override
    public void updateReadout() {
        if ((distanceField != null) && (bearingField != null)) {
            // The keyboard flag is read again on each refresh, so the comma handling follows a
            // change of default input method.
            String defaultInputMethod = Settings.Secure.getString(mapFragment.getActivity().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            useGoogleKeyboard = defaultInputMethod != null && defaultInputMethod.startsWith("com.google.android.inputmethod");
            if (this.mode == 2) {
                // A field is refilled only while it lacks focus, so text the user is typing is not
                // overwritten by the next refresh.
                if (!distanceField.hasFocus()) {
                    Location objLocation = SynoVia.getNavData();
                    MapFragmentBase fragment = mapFragment;
                    // distanceTo returns meters, which are divided by 1000 before formatting; e.g.
                    // 1500 m is passed as 1.5 together with the unit index.
                    double distance = objLocation.distanceTo(MapFragmentBase.getMapCenterLocation());
                    String distanceText = GeoFormat.formatDistanceNumber((distance / 1000), MapFragmentBase.distanceUnit);
                    // For non-Google keyboards a formatted "1,5" becomes "1.5", matching the
                    // dot-only digits the field accepts.
                    distanceText = useGoogleKeyboard ? distanceText : distanceText.replace(",", ".");
                    distanceField.setText(distanceText);

                }
                if (!bearingField.hasFocus()) {
                    Location objLocation = SynoVia.getNavData();
                    MapFragmentBase fragment = mapFragment;
                    // bearingTo gives degrees east of true north, from the navigation position to
                    // the map center.
                    double bearingLocationDeg = objLocation.bearingTo(MapFragmentBase.getMapCenterLocation());
                    String bearingText = GeoFormat.formatBearingPadded(bearingLocationDeg);
                    bearingField.setText(bearingText);
                }
            } else if (this.mode == 3) {
                if (!distanceField.hasFocus()) {
                    // In mode 3 distance and bearing are measured from the current waypoint
                    // instead of the navigation fix.
                    TrackPoint wpt = WaypointManager.currentWpt.toTrackPoint();
                    MapFragmentBase fragment = mapFragment;
                    double distance = TrackManager.distanceToLocation(wpt, MapFragmentBase.getMapCenterLocation());
                    String distanceText = GeoFormat.formatDistanceNumber((distance / 1000), MapFragmentBase.distanceUnit);
                    distanceText = useGoogleKeyboard ? distanceText : distanceText.replace(",", ".");
                    distanceField.setText(distanceText);
                }
                if (!bearingField.hasFocus()) {
                    TrackPoint wpt = WaypointManager.currentWpt.toTrackPoint();
                    MapFragmentBase fragment = mapFragment;
                    double bearing = TrackManager.bearingToLocation(wpt, MapFragmentBase.getMapCenterLocation());
                    String bearingText = GeoFormat.formatBearingPadded(bearing);
                    bearingField.setText(bearingText);
                }
            }
        }
    }

    @Override
    public void setMode(int newMode) {
        this.mode = newMode;
        // Modes 2 and 3 show both fields and their labels; every other value hides all four.
        if ((this.mode == 2) || (this.mode == 3)) {
            distanceField.setVisibility(VISIBLE);
            bearingField.setVisibility(VISIBLE);
            distanceLabel.setVisibility(VISIBLE);
            bearingLabel.setVisibility(VISIBLE);
        } else {
            distanceField.setVisibility(INVISIBLE);
            bearingField.setVisibility(INVISIBLE);
            distanceLabel.setVisibility(INVISIBLE);
            bearingLabel.setVisibility(INVISIBLE);
        }

        // Modes 1 to 3 give the confirm button a check icon and mode 4 a delete icon; any other
        // value leaves the icon unchanged.
        switch (mode) {
            case 1:
            case 2:
            case 3: {
                ImageView imageView = (ImageView) buttonsView.findViewById(R.id.addwptfrommap);
                imageView.setImageResource(R.drawable.sign_check_purple);
            }
            break;
            case 4: {
                ImageView imageView = (ImageView) buttonsView.findViewById(R.id.addwptfrommap);
                imageView.setImageResource(R.drawable.delete_wpt);
            }
            break;
        }
    }
}
