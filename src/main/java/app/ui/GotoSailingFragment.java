/*
 * Shows live navigation figures for sailing to a waypoint: distance, course, time to go, layline
 * legs and VMC, or wind and speed readings when no goal is set. onCreateView inflates the layout
 * and stores its views in static fields, so the static updateDisplay and loadPrefs can refresh
 * them from anywhere; updateDisplay posts its work to the UI thread of the saved activity.
 * loadPrefs caches unit formats and button visibility and reruns on shared preference changes.
 * Swipes on the gesture layout switch tabs or flip between the compass and CDI views, and
 * showCompass survives recreation through the saved instance state.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.CDIView;
import de.dortetia.synovia.display.views.CompassSailingView;
import de.dortetia.synovia.display.views.GoToLabelView;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.sailtimer.R;

import app.settings.AppSettings;
import app.geo.GeoFormat;
import app.track.GpsState;
import app.track.LaylineCalculator;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.Waypoint;
import app.track.WaypointManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

@SuppressWarnings("ALL")
public class GotoSailingFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Which of compass or CDI is visible; being static it outlives the fragment, and it is also
	 * saved in the instance bundle under bShowCompass.
	 */
	public static boolean showCompass = true;
	
	/**
	 * Swipe gestures: horizontal swipes change the tab, vertical swipes toggle compass and CDI.
	 */
	public static class SwipeGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
	{
        /**
         * Returns true so the detector reports the down event as handled, which lets the rest of
         * the gesture reach onFling.
         */
        @Override
        public boolean onDown(MotionEvent e) 
        { 
          return true; 
        }
        @Override
        public void onShowPress(MotionEvent e) 
        {}
        @Override
        public boolean onSingleTapUp(MotionEvent e) 
        {        
			  return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {}

        @Override
        public boolean onDoubleTap(MotionEvent e) 
        {
    		return false;
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) 
        {
    		return false;
        }

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
        {
			return false;
		}

        @Override
        public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) 
        {
        	// nothing here. Event is consumed on fling
        	return false;
        }

        /**
         * Decides by distance and dominant velocity. A fling with more than 160 px of vertical
         * travel is ignored. A horizontal move over 60 px with faster horizontal velocity changes
         * tab, and a vertical one over 60 px flips compass and CDI. A 100 px leftward fling with
         * velocityX -900 and velocityY 200 calls changeTab(-1); the same fling drifting 200 px
         * down returns false.
         */
        @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
        	// Because of this limit, the vertical branches below only fire for moves of more than
        	// 60 and at most 160 px.
        	if(Math.abs( e1.getY() - e2.getY()) > 160)
        		return false;
        	
        	// activity is the outer class's static field set in onCreateView; a rightward swipe
        	// passes +1 and a leftward one -1.
        	if((e2.getX() - e1.getX()) > 60 && Math.abs(velocityX) > Math.abs(velocityY))
        	{
        		((SynoVia)activity).changeTab(1);
        		return true;
        	}
        	else if((e1.getX() - e2.getX()) > 60 && Math.abs(velocityX) > Math.abs(velocityY))
        	{
        		((SynoVia)activity).changeTab(-1);
        		return true;
        	}
        	else if((e1.getY() - e2.getY()) > 60 && Math.abs(velocityY) > Math.abs(velocityX))
        	{
        		// An upward swipe lands here: whichever of compass and CDI is visible is hidden
        		// and the other shown, then showCompass is stored as false.
        		if(compassView.getVisibility()==View.GONE)
        		{
        			compassView.setVisibility(View.VISIBLE);
        			cdiView.setVisibility(View.GONE);
        		}
        		else
        		{
        			compassView.setVisibility(View.GONE);
        			cdiView.setVisibility(View.VISIBLE);
        		}
        		showCompass = false;
        		return true;
        	}
        	else if((e2.getY() - e1.getY()) > 60 && Math.abs(velocityY) > Math.abs(velocityX))
        	{
        		// A downward swipe does the same swap but stores showCompass as true.
        		if(compassView.getVisibility()==View.GONE)
        		{
        			compassView.setVisibility(View.VISIBLE);
        			cdiView.setVisibility(View.GONE);
        		}
        		else
        		{
        			compassView.setVisibility(View.GONE);
        			cdiView.setVisibility(View.VISIBLE);
        		}
        		showCompass = true;
        		return true;
        	}
        	return false;
		}
    }

	/**
	 * Host activity from the last onCreateView; updateDisplay needs it to reach the UI thread, and
	 * the swipe listener casts it to SynoVia to change tabs.
	 */
	public static Activity activity;
	
	/**
	 * Display rotation seen at creation, refreshed in onResume and onConfigurationChanged.
	 */
	public int lastMode;
	
	/**
	 * These view fields are static and reassigned by each onCreateView, so the static update
	 * methods act on the most recently created view hierarchy.
	 */
	public static TextView nameView;

    public static GoToLabelView distanceView;
    public static GoToLabelView headingView;
    public static GoToLabelView ctwView;
    public static GoToLabelView ttgView;

    /**
     * The four lay views show layline distance and time in goto mode, and AWA, TWD, AWS and TWS
     * otherwise; their labels are switched in onCreateView and again in updateDisplay.
     */
    public static GoToLabelView lay1DistView;
    public static GoToLabelView lay1TtgView;
    public static GoToLabelView lay2DistView;
    public static GoToLabelView lay2TtgView;
    
	/**
	 * xteView displays VMC in goto mode and SOG otherwise.
	 */
	public static GoToLabelView xteView;
	public static GoToLabelView vmgView;
	public static CompassSailingView compassView;
	public static CDIView cdiView;
	public static ImageView genStartButton;
	public static ImageView adjustWindButton;
	public static ImageView startGotoButton;

	/**
	 * Unit format codes cached by loadPrefs and passed to GeoFormat; they stay 0 until the first
	 * load.
	 */
	public static int speedFormat = 0;
	public static int windFormat = 0;
	public static int distanceFormat = 0;
	/**
	 * Feature switches cached by loadPrefs that decide whether genStartButton and adjustWindButton
	 * are shown.
	 */
	public static boolean genStartEnabled = false;
	public static boolean windAdjustAllowed = false;

	/**
	 * Set in loadPrefs from LaylineCalculator.getUpwindAngle of the current speed in knots.
	 */
	public static float speedKnots;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Saved first so updateDisplay and the swipe listener can reach the activity.
		activity = this.getActivity();
		lastMode = SynoVia.getDisplayRotation();
		// Registers this fragment for preference changes, which onSharedPreferenceChanged answers
		// by rerunning loadPrefs.
		PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).registerOnSharedPreferenceChangeListener(this);
		
		
		View vi = inflater.inflate(R.layout.goto_sailing_fragment, container, false);

		// Restores the compass/CDI choice before the visibility of either view is set further
		// down.
		if(savedInstanceState!= null && savedInstanceState.containsKey("bShowCompass"))
			showCompass = savedInstanceState.getBoolean("bShowCompass");
		// Runs before the buttons are looked up, so genStartEnabled and windAdjustAllowed hold
		// current values when visibility is decided below.
		loadPrefs();
		
		nameView = (TextView) vi.findViewById(R.id.goto_name);
		
		nameView.setOnClickListener(new OpenWaypointListListener(this));
		
		distanceView = (GoToLabelView) vi.findViewById(R.id.goto_distance);
		headingView  = (GoToLabelView)  vi.findViewById(R.id.goto_heading);
		ctwView= (GoToLabelView) vi.findViewById(R.id.goto_ctw);

		lay1DistView= (GoToLabelView) vi.findViewById(R.id.goto_lay1_dist);
		lay1TtgView = (GoToLabelView) vi.findViewById(R.id.goto_lay1_ttg);
		lay2DistView= (GoToLabelView) vi.findViewById(R.id.goto_lay2_dist);
		lay2TtgView = (GoToLabelView) vi.findViewById(R.id.goto_lay2_ttg);
		
		ttgView =(GoToLabelView) vi.findViewById(R.id.goto_ttg);
		
		xteView = (GoToLabelView) vi.findViewById(R.id.goto_xte);
		vmgView = (GoToLabelView) vi.findViewById(R.id.goto_vmg);
		
		distanceView.setLabelText(R.string.wpt_distance_label);
		headingView.setLabelText("COG");
		ctwView.setLabelText("CTW");
		ttgView.setLabelText("TTG");
		
		// In gotoState 2 the four lay fields get layline labels and xteView shows VMC; otherwise
		// they get wind and SOG labels. updateDisplay repeats this choice on every refresh.
		if(SynoVia.gotoState == 2){
			lay1DistView.setLabelText(R.string.wpt_lay1_label);
			lay1TtgView.setLabelText(R.string.wpt_lay1_ttg_label);
			lay2DistView.setLabelText(R.string.wpt_lay2_label);
			lay2TtgView.setLabelText(R.string.wpt_lay2_ttg_label);
			xteView.setLabelText("VMC");
		}
		else{
			lay1DistView.setLabelText("AWA");
			lay1TtgView.setLabelText("TWD");
			lay2DistView.setLabelText("AWS");
			lay2TtgView.setLabelText("TWS");
			xteView.setLabelText("SOG");
		}
		
		vmgView.setLabelText("VMG");
		
		compassView = (CompassSailingView) vi.findViewById(R.id.wpt_compass);
		compassView.setLocation(SynoVia.getNavData());			
		compassView.setCompassUse(MainTabActivity.useCompass);
		
		genStartButton = (ImageView) vi.findViewById(R.id.btn_genstart);
		
		genStartButton.setOnClickListener(new ToggleImageClickListener(this));
		// Hidden when genStartEnabled is false; the click listener is attached either way.
		if(!genStartEnabled)
			genStartButton.setVisibility(View.GONE);

		adjustWindButton = (ImageView) vi.findViewById(R.id.btn_adjustwind);
		adjustWindButton.setOnClickListener(new HeadingRotateClickListener(this));
		if(!windAdjustAllowed)
			adjustWindButton.setVisibility(View.GONE);
		else
			adjustWindButton.setVisibility(View.VISIBLE);
		

		startGotoButton = (ImageView) vi.findViewById(R.id.btn_startgoto);

		// Always made visible; in gotoState 2 it starts with the stop icon and the VMC background.
		startGotoButton.setVisibility(View.VISIBLE);

		startGotoButton.setOnClickListener(new ModeToggleClickListener(this));
		if(SynoVia.gotoState == 2){
			
			startGotoButton.setImageResource(R.drawable.ic_action_stop);
			startGotoButton.setBackgroundResource(R.drawable.ic_tovmc_dark);
		}

		ImageView motorButton = (ImageView) vi.findViewById(R.id.btn_motor);
		motorButton.setVisibility(View.VISIBLE);
		motorButton.setOnClickListener(new TrackingToggleClickListener(this, motorButton));
		// Starts in the red stop appearance when the active GPS source reports it is moving.
		if(SynoVia.getActiveGpsSource().isMoving()){
			
			motorButton.setBackgroundResource(R.drawable.ic_button_red);
	        motorButton.setImageResource(R.drawable.ic_action_stop);
		}
		
		cdiView = (CDIView) vi.findViewById(R.id.wpt_cdi);
		cdiView.setLocation(SynoVia.getNavData());
		
		// Exactly one of compass and CDI is visible; updateDisplay draws the waypoint bearing only
		// on the one shown.
		if(GotoSailingFragment.showCompass)
		{
			compassView.setVisibility(View.VISIBLE);
			cdiView.setVisibility(View.GONE);
		}
		else
		{
			compassView.setVisibility(View.GONE);
			cdiView.setVisibility(View.VISIBLE);
		}
		
		// The detector receives touches on the gestures layout through GestureTouchListener and
		// reports swipes to SwipeGestureListener.
		final GestureDetector gDetector = new GestureDetector(new SwipeGestureListener());
		
		RelativeLayout layout = (RelativeLayout) vi.findViewById(R.id.gestures);
		layout.setOnTouchListener(new GestureTouchListener(this,gDetector));
		
		
		
		SynoVia.getAppContext().getResources();
		
		// Only the two bearing fields get a ° suffix; the other fields are filled with formatted
		// strings or carry ° inside the value.
		distanceView.setUnitText("");
		headingView.setUnitText("°");
		ctwView.setUnitText("°");
		lay1DistView.setUnitText("");
		lay1TtgView.setUnitText("");
		lay2DistView.setUnitText("");
		lay2TtgView.setUnitText("");
		ttgView.setUnitText("");
		xteView.setUnitText("");
		vmgView.setUnitText("");

		
		return vi;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Persists the compass/CDI choice for the restore in onCreateView.
		outState.putBoolean("bShowCompass", GotoSailingFragment.showCompass);
	}
	
	/**
	 * Static so it can run without a fragment instance: it reads settings into the static fields
	 * and updates the buttons and compass only if those views exist. Called from onCreateView and
	 * on preference changes.
	 */
	public static void loadPrefs()
	{
        GPSPrefs.init(SynoVia.getAppContext());
		speedFormat = GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
        windFormat = MapPrefs.getWindSpeedUnit(SynoVia.getAppContext());
        distanceFormat = GPSPrefs.getDistFormat(SynoVia.getAppContext());
        genStartEnabled = AppSettings.isGenPolarData(SynoVia.getAppContext());
        // Wind adjustment needs both wind use in the GPS settings and wind routing in the app
        // settings.
        windAdjustAllowed = GPSPrefs.isWindUse(SynoVia.getAppContext()) && AppSettings.isWindRouting(SynoVia.getAppContext());
        // Dividing fix.speedMs by 0.51444 turns m/s into knots (1 kn = 0.51444 m/s): 2.5722 m/s
        // gives 5 kn before getUpwindAngle is applied.
        speedKnots = LaylineCalculator.getUpwindAngle((float)(SynoVia.getActiveGpsSource().fix.speedMs / 0.51444));

        // Null on the first call from onCreateView, which runs loadPrefs before the buttons are
        // looked up.
        if(adjustWindButton != null)
        	adjustWindButton.setVisibility(windAdjustAllowed ? View.VISIBLE : View.GONE);

        if(compassView != null) {
        	compassView.setCompassUse(GPSPrefs.isCompassUse(SynoVia.getAppContext()));
        }
	}

	/**
	 * Turns the compass to the active source's magnetic heading, only when compass use is on and
	 * the view exists; invalidate forces the redraw.
	 */
	public static void updateMagNorth(){
		if(MainTabActivity.useCompass && compassView != null){
			compassView.setMagNorth((float) SynoVia.getActiveGpsSource().magneticHeading);

        	compassView.invalidate();
		}
	}
	

	/**
	 * Refreshes every field from the current waypoint, route and GPS state. It returns at once
	 * until onCreateView has set nameView and activity; otherwise it posts the work to the UI
	 * thread, so it may be called from any thread. With no goal it shows wind and speed readings.
	 * With a goal it shows distance and course, and in layline mode it also computes leg times and
	 * VMC.
	 */
	public static void updateDisplay(){ 
		
		if(nameView == null)
			return;
		
		 if(activity == null)
			return;
				
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				// Layline labels apply in gotoState 2, or while a route is active with a pending
				// waypoint; the same test picks the layline branch further down.
				if(SynoVia.gotoState == 2 || (SynoVia.routeActive && WaypointManager.pendingWpt != null)){
					lay1DistView.setLabelText(R.string.wpt_lay1_label);
					lay1TtgView.setLabelText(R.string.wpt_lay1_ttg_label);
					lay2DistView.setLabelText(R.string.wpt_lay2_label);
					lay2TtgView.setLabelText(R.string.wpt_lay2_ttg_label);
					xteView.setLabelText("VMC");
				}
				else{
					lay1DistView.setLabelText("AWA");
					lay1TtgView.setLabelText("TWD");
					lay2DistView.setLabelText("AWS");
					lay2TtgView.setLabelText("TWS");
					xteView.setLabelText("SOG");
				}
				// No goal means no current waypoint and no active route with a pending one.
				if(WaypointManager.currentWpt == null && !(SynoVia.routeActive && WaypointManager.pendingWpt != null))
				{
					nameView.setText(R.string.none);
					
					// Clears the goal fields. Several lay fields are then overwritten below with
					// AWA, TWD, AWS and TWS readings, and ttgView ends up as "-".
					distanceView.setText("0");
					headingView.setText("0");
					lay1TtgView.setText("0");
					lay1DistView.setText("0" );
					lay2DistView.setText("0");
					ttgView.setText("0:00");
					ttgView.setText("-");
					xteView.setText("-");
					lay2TtgView.setText("-");
					vmgView.setText(GeoFormat.formatSpeedWithUnit(SynoVia.getActiveGpsSource().getForwardSpeed() * 0.51444,speedFormat));
			        lay1DistView.setText("" + (int)SynoVia.getActiveGpsSource().sensorBearingDeg + "°");
			        lay1TtgView.setText("" + (int)SynoVia.getActiveGpsSource().bearing + "°");
			        lay2DistView.setText(GeoFormat.formatSpeedWithUnit(SynoVia.getActiveGpsSource().sensorSpeedMs,windFormat));

			        lay2TtgView.setText(GeoFormat.formatSpeedWithUnit(SynoVia.getActiveGpsSource().speed,windFormat));
					
					// Mode 0 here, against 1 or 2 when a goal is set.
					compassView.setWaypointMode(0);
					cdiView.setWaypointMode(0);
				}
				else
				{
					Waypoint currentWpt = null;
					
					currentWpt = WaypointManager.currentWpt;
					// A pending waypoint on an active route takes precedence over currentWpt; the
					// branch test guarantees that at least one of the two is non-null.
					if(SynoVia.routeActive && WaypointManager.pendingWpt != null)
						currentWpt = WaypointManager.pendingWpt;
					
					nameView.setText(currentWpt.name);
					
					
					// Straight-line distance to the waypoint divided by 1000; with an active
					// route, RouteManager.totalDistance, also divided by 1000, is added.
					double range = TrackManager.distanceFromLocation(SynoVia.getNavData(), currentWpt.toTrackPoint()) / 1000;
					
					if(SynoVia.routeActive)
						range += RouteManager.totalDistance / 1000;
					
					
					distanceView.setText(GeoFormat.formatDistanceWithUnit(range, distanceFormat));
					headingView.setText(GeoFormat.formatBearing(SynoVia.getActiveGpsSource().getBearing()));
					// ctwView is fed from the source's verticalSpeed field, formatted as a
					// bearing.
					ctwView.setText(GeoFormat.formatBearing(SynoVia.getActiveGpsSource().verticalSpeed));
					
			        if(SynoVia.gotoState == 2 || (SynoVia.routeActive && WaypointManager.pendingWpt != null)){
			        	// Recomputes the laylines first so that distanceA and distanceB, read
			        	// next, are current; dist[0] and dist[1] feed the lay1 and lay2 fields.
			        	LaylineCalculator.updateLaylines();
			        	final double dist[] = new double[2];
			        	dist[0] = LaylineCalculator.distanceA;
			        	dist[1] = LaylineCalculator.distanceB;
			        	
			        	
				        GpsState gpsState = SynoVia.getActiveGpsSource();
				        float speed = 0;
				        
				        // Speed for the time estimates: when dist[1] is positive, the source's
				        // best speed is used; otherwise a chain of fallbacks applies.
				        if(dist[1] > 0)
				        	speed = (float)gpsState.getBestSpeed();
				        else{
				        	double bearing = SynoVia.getActiveGpsSource().sensorBearingDeg;
				        	
				        	// polar speed first, then planned, smoothed or ground speed
				        	double bestSpeed = 0;
				        	boolean fromPolar = false;
				        	// The polar sample uses the sensor bearing and the GPS speed converted
				        	// from m/s to knots; it counts only if positive.
				        	if(RouteManager.windRouting && RouteManager.windVisible)
				        	{
				        		bestSpeed = RouteManager.getSampleValue(bearing, gpsState.speed / 0.51444);
				        		fromPolar = bestSpeed > 0;
				        	}
				        	if(!fromPolar)
				        	{
				        		// Without planned speed and under wind routing, fallbackSpeed is
				        		// taken as is.
				        		if(!SynoVia.usePlannedSpeed && RouteManager.windRouting)
				        			bestSpeed = gpsState.fallbackSpeed;
				        		else
				        		{
				        			// Otherwise calculateSpeed, then the smoothed speed, then raw
				        			// GPS speed are tried, each taken only if above
				        			// GpsState.minSpeed; if none qualifies, calculateSpeed is used
				        			// anyway. The !(x > min) form also treats NaN as too low.
				        			bestSpeed = RouteManager.calculateSpeed;
				        			if(!(bestSpeed > GpsState.minSpeed))
				        			{
				        				if(gpsState.getSmoothedSpeed() > GpsState.minSpeed)
				        					bestSpeed = gpsState.getSmoothedSpeed();
				        				else
				        				{
				        					bestSpeed = gpsState.speed;
				        					if(!(bestSpeed > GpsState.minSpeed))
				        						bestSpeed = RouteManager.calculateSpeed;
				        				}
				        			}
				        		}
				        	}
				        	
				        	speed = (float) bestSpeed;
				        }
				        
				        // Multiplying by 1.85 km/h per knot gives km/h, and time in ms = km /
				        // (km/h) * 3.6e6. For 9250 m at 5 kn: 9.25 km / 9.25 km/h = 1 h =
				        // 3,600,000 ms.
				        double kmPerHour = 1.85f * (double) speed;
				        long leg1Time = (long)((dist[0] / 1000) / kmPerHour * 3.6E06);
				        long leg2Time = (long)((dist[1] / 1000) / kmPerHour * 3.6E06);
				        long seekTime = leg1Time + leg2Time;
				        
						// Formats a duration by reading it as a UTC instant from the epoch: hours
						// and minutes come from the calendar fields, and DAY_OF_MONTH - 1 counts
						// whole days. For 90,000,000 ms the instant is 2 Jan 01:00, giving hour 1,
						// day 1 and minute 0, shown as 25:00.
						Calendar calendarGregorian = new GregorianCalendar();
						SimpleTimeZone timeZone = new SimpleTimeZone(0, "UTC");
						calendarGregorian.setTimeZone(timeZone );
						
						calendarGregorian.setTimeInMillis(seekTime );
						int display_hour = calendarGregorian.get(Calendar.HOUR_OF_DAY);
						int display_day = calendarGregorian.get(Calendar.DAY_OF_MONTH) - 1;
						int min = calendarGregorian.get(Calendar.MINUTE);
						
						// Past 24 h, the whole days are added as 24 hours each.
						if(seekTime > 86400000)
							display_hour += (24 * display_day);
						
						double b = SynoVia.getNavData().getBearing();
						double g = TrackManager.bearingFromLocation(SynoVia.getNavData(), currentWpt.toTrackPoint());
						// VMC = |cos(bearing to waypoint - own bearing) * speed|. With the
						// waypoint at 060°, a bearing of 000° and 6 kn, cos 60° = 0.5, so VMC is 3
						// kn.
						double cosa = Math.cos((g-b)*Math.PI/180.0);
						
						double vmcKnots = Math.abs(cosa  * speed);
						
						
						
						String display = "";
						// A VMC of zero shows ∞ instead of a time.
						if(vmcKnots > 0.0)
				        	display = String.format("%d:%02d", display_hour, min);
				        else
				        	display = "∞";
						
						
						
						double distance = dist[0];
						
						if(SynoVia.routeActive)
							distance += RouteManager.totalDistance;

                        ttgView.setText(display);
                        // VMC goes into xteView after scaling knots by 0.51444 for the formatter.
                        xteView.setText(GeoFormat.formatSpeedWithUnit(vmcKnots * 0.51444,speedFormat));
				        vmgView.setText(GeoFormat.formatSpeedWithUnit(SynoVia.getActiveGpsSource().getForwardSpeed() * 0.51444,speedFormat));
				        
				        calendarGregorian.setTimeZone(new SimpleTimeZone(0, "UTC"));
				        // The same duration formatting, applied to the first leg alone and shown
				        // in lay1TtgView.
				        calendarGregorian.setTimeInMillis(leg1Time );
						display_hour = calendarGregorian.get(Calendar.HOUR_OF_DAY);
						display_day = calendarGregorian.get(Calendar.DAY_OF_MONTH) - 1;
						min = calendarGregorian.get(Calendar.MINUTE);
			        	
						if(leg1Time > 86400000)
							display_hour += (24 * display_day);

						display = "";
						if(vmcKnots > 0.0)
				        	display = String.format("%d:%02d", display_hour, min);
				        else
				        	display = "∞";
				        
				        lay1TtgView.setText(display);
				        lay1DistView.setText(GeoFormat.formatDistanceWithUnit(dist[0] / 1000,distanceFormat));
				        
				        // The second leg is shown only when it exists and the GPS source is not
				        // moving; otherwise both lay2 fields show "-".
				        if(dist[1] > 0 && !SynoVia.getActiveGpsSource().isMoving())
				        {
					        calendarGregorian.setTimeZone(new SimpleTimeZone(0, "UTC"));
					        
					        calendarGregorian.setTimeInMillis(leg2Time );
					        
							display_hour = calendarGregorian.get(Calendar.HOUR_OF_DAY);
							display_day = calendarGregorian.get(Calendar.DAY_OF_MONTH) - 1;
							min = calendarGregorian.get(Calendar.MINUTE);
				        	
							// 24*60*60*1000 is 86,400,000 ms, the same one-day limit as above.
							if(leg2Time > (24*60*60*1000))
								display_hour += (24 * display_day);

							display = "";
							if(vmcKnots > 0.0)
					        	display = String.format("%d:%02d", display_hour, min);
					        else
					        	display = "∞";
							
					        lay2TtgView.setText(display);
					        lay2DistView.setText(GeoFormat.formatDistanceWithUnit(dist[1] / 1000,distanceFormat));
				        }
				        else
				        {
				        	lay2DistView.setText("-");
				        	lay2TtgView.setText("-");
				        }
			        }
			        else
			        {
			        	// Outside layline mode, TTG shows "-" and the lay fields show sensor
			        	// bearing, bearing and two speeds through formatWindSpeed.
			        	ttgView.setText("0:00");
				        ttgView.setText("-");
				        
				        xteView.setText(GeoFormat.formatSpeedWithUnit(SynoVia.getActiveGpsSource().speed * 0.51444,speedFormat));
				        vmgView.setText(GeoFormat.formatSpeedWithUnit(SynoVia.getActiveGpsSource().getForwardSpeed() * 0.51444,speedFormat));
				        
				        lay1DistView.setText("" + (int)SynoVia.getActiveGpsSource().sensorBearingDeg + "°");
				        lay1TtgView.setText("" + (int)SynoVia.getActiveGpsSource().bearing + "°");
				        lay2DistView.setText(GeoFormat.formatWindSpeed(SynoVia.getActiveGpsSource().sensorSpeedMs,windFormat));
	
				        lay2TtgView.setText(GeoFormat.formatWindSpeed(SynoVia.getActiveGpsSource().speed,windFormat));
				        // Resets the goto button icon outside layline mode.
				        startGotoButton.setImageResource(R.drawable.ic_tovmc_dark);

			        }
			        
			        // Only the visible dial receives the bearing to the waypoint and the mode,
			        // which is 2 in gotoState 2 and 1 otherwise; invalidate triggers its redraw.
			        if(GotoSailingFragment.compassView.getVisibility() == View.VISIBLE)
			        {
						GotoSailingFragment.compassView.setBearing((float)TrackManager.bearingFromLocation(SynoVia.getNavData(), currentWpt.toTrackPoint()));
						GotoSailingFragment.compassView.setWaypointMode(SynoVia.gotoState == 2 ? 2 : 1);
						GotoSailingFragment.compassView.invalidate();
			        }
			        else
			        {
						GotoSailingFragment.cdiView.setBearing((float)TrackManager.bearingFromLocation(SynoVia.getNavData(), currentWpt.toTrackPoint()));
						GotoSailingFragment.cdiView.setWaypointMode(SynoVia.gotoState == 2 ? 2 : 1);
						GotoSailingFragment.cdiView.invalidate();
			        }
				}
			}
		});
	}
	
	@Override
	public void onStart() 
	{
	    super.onStart();			
    }
	
	@Override
    public void onResume() 
	{
        super.onResume();
        
        if(lastMode != SynoVia.getDisplayRotation())
        {
        	lastMode = SynoVia.getDisplayRotation();
        }
        
        // The screen stays on if the keep-light setting is on or a waypoint dialog is shown;
        // nameView is null before the first onCreateView.
        if(nameView!= null)
            nameView.setKeepScreenOn(AppSettings.isKeepLight(SynoVia.getAppContext()) || MapFragmentBase.waypointDialogShown);

        // Refreshes on return so the fields reflect changes made while the fragment was paused.
        updateDisplay();
    }

	@Override
    public void onPause() 
	{
        super.onPause();
    }

	@Override
    public void onStop() 
	{
        super.onStop();
    }
	 
	@Override
    public void onDestroy() 
	{
        super.onDestroy();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    
	    // Stores the new rotation and redraws the fields after a configuration change.
	    lastMode = SynoVia.getDisplayRotation();
        updateDisplay();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// A null key names no single setting, so nothing is reloaded.
		if(key == null)
			return;
		
		if(key == "lasttrackselection" || key == "lastrouteselection")
			return;
		
		// Reloads every cached setting rather than just the one whose key changed.
		loadPrefs();
	}
}
