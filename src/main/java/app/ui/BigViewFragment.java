/*
 * Shows two large data views, one on top and one below. Each view displays the reading chosen by
 * an index that is kept in static fields and stored in the default shared preferences.
 * onCreateView wires up the views and touch listeners, then applyPreferences pushes the stored
 * selections, a fixed text size and each view's own preferences into them. A preference change, a
 * configuration change, or a display rotation found changed on resume repeats that step.
 * showViewChooser lets the user pick and save a new index, and horizontal flings caught by the
 * nested gesture listener switch the host's tab.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.settings.AppSettings;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.BigView;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

public class BigViewFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Static, so a chosen index outlives the fragment instance; applyPreferences overwrites both
	 * from their preference keys whenever it runs.
	 */
	public static int topSelection = 0;
	public static int bottomSelection = 2;
	/**
	 * Display rotation recorded at creation or at the last configuration change, compared in
	 * onResume to spot a rotation made while paused.
	 */
	public int lastSetting = 0;
	
	public static Activity activity;
	public static BigView topView;
	public static BigView bottomView;
	public static int textSize;


	/**
	 * Needs topView and bottomView already assigned, so it can only run after onCreateView has
	 * found them; before that both static fields are null.
	 */
	public static void applyPreferences()
	{
		Context context = SynoVia.getAppContext();
		// create prefs on first start
		context.getResources();
		GPSPrefs.init(context);
		
		// big view data selections
		topSelection = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
				.getInt("bigviewtop", 0);
		
		bottomSelection = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
				.getInt("bigviewbuttom", 23);
		
		// The size is fixed here, not read from preferences, and is applied to both the value text
		// and the unit text of both views.
		textSize = 80;
		topView.setSelection(topSelection);
		topView.setBigTextSize(textSize);
		topView.setUnitTextSize(textSize);
		bottomView.setSelection(bottomSelection);
		bottomView.setBigTextSize(textSize);
		bottomView.setUnitTextSize(textSize);
		
		// get new preferences
		topView.getPrefs();
		bottomView.getPrefs();
	}
	
	
	
	/**
	 * Turns horizontal flings into tab changes on the host activity; the other gesture callbacks
	 * do nothing.
	 */
	public static class BigViewGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
		public BigViewGestureListener(GestureTouchListener2 listener) {
		}

	    @Override 
	    public boolean onDown(MotionEvent event) { 
	    	// Returning true from onDown lets the GestureDetector keep tracking the gesture, so
	    	// onFling is delivered; returning false would drop the swipe.
	    	return true;
	    }

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        // Swipes that drift more than 100 pixels vertically are ignored. A fling counts only
	        // when it moves over 60 pixels sideways and its horizontal speed beats its vertical
	        // speed. For example, going from x=100 to x=200 with 30 pixels of vertical drift calls
	        // changeTab(1), and the mirror swipe calls changeTab(-1).
	        if (Math.abs(e1.getY() - e2.getY()) > 100) return false;
	            
	        // left to right swipe
	        if((e2.getX() - e1.getX()) > 60 && Math.abs(velocityX) > Math.abs(velocityY)) {
				((SynoVia)activity).changeTab(1);
	        	return true;
	        }
	        else 
	            if((e1.getX() - e2.getX()) > 60 && Math.abs(velocityX) > Math.abs(velocityY)) {
	        		((SynoVia)activity).changeTab(-1);
	        		return true;
	            }
	        return false;        
	    }

	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}

	    @Override
	    public void onLongPress(MotionEvent event) {	    
	    }

	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	        return true;
	    }

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}
	}
		
    /**
     * Posts the redraw to the UI thread, so callers on other threads can request it. It does
     * nothing until onCreateView has stored an activity, and it skips views not yet created.
     */
    public static void invalidateViews()
    {
    	if (activity == null) return;
    	activity.runOnUiThread(new Runnable() {
		     public void run() {
		    	 if (topView != null) topView.invalidate();
		    	 if (bottomView != null) bottomView.invalidate();
		     }
		});
		
    }
   
    
    /**
     * area 0 is the top view; any other value saves to the bottom view. Item 0 of each list
     * reopens the dialog with category flipped, so stored indices appear one position higher.
     * Category choices are stored with 500 added: picking item 3 stores 502, and reopening that
     * list shows 503 - 500 = 3 as checked.
     */
    public void showViewChooser(final int area, final boolean category)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		
    	builder.setTitle((area == 0) ? R.string.big_view_top : R.string.big_view_bottom);

    	// select the current value
    	int selection = 1;    	
    	if (area == 0) selection = topSelection+1;
    	else if (area == 1) selection = bottomSelection+1;
    	
    	// A stored value from the other list maps to entry 0 here. The plain list likewise checks
    	// entry 0 for values of 500 or more.
    	if (category)
    	{
    		if (selection < 500) selection = 0; 
    		if (selection >=  500) selection = selection - 500;
    	}
     	
    	builder.setSingleChoiceItems(category ? R.array.entry_big_gauge : R.array.entry_big_view, 
    			(category || selection < 500) ? selection: 0, 
    			new DialogInterface.OnClickListener() {
    		
    				public void onClick(DialogInterface dialog, int item) {
    					
    					if (item == 0)
    					{
    						showViewChooser(area, !category);
    					}
    					else
    					{
    						// The choice goes to the static field and to the same preference key
    						// that applyPreferences reads, so it survives a restart.
    						if (category) item = item + 500;
    						if (area == 0)
    						{
    							topSelection = item-1;
    							IntPrefSaver.saveInt(SynoVia.getAppContext(), "bigviewtop",topSelection);
    						}
    						else
    						{
    							bottomSelection = item-1;
    							IntPrefSaver.saveInt(SynoVia.getAppContext(), "bigviewbuttom",bottomSelection);
    						}
    						invalidateViews();
    					}
    					// Runs after both branches; after item 0 the replacement dialog is already
    					// showing.
    					dialog.dismiss();
    				}
    	});
    	
    	builder.show();
    }


	
	@Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		// Kept statically for the dialogs, the gesture listener's tab changes and invalidateViews.
		activity=getActivity();
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
       	prefs.registerOnSharedPreferenceChangeListener(this);
    	
		lastSetting = SynoVia.getDisplayRotation();
		
		View topLayout = inflater.inflate(R.layout.big_view2, container, false);
		// One detector is shared by the gesture area and both views, so a fling on any of them
		// changes tab; each wears a different touch listener class around it.
		GestureDetector gd = new GestureDetector(new BigViewGestureListener(null));
		LinearLayout l = (LinearLayout)topLayout.findViewById(R.id.gestures);
		l.setOnTouchListener(new GestureTouchListener2(this, gd));
		
		topView = (BigView)topLayout.findViewById(R.id.big_top);
		topView.setBigView(true);
		topView.setSelection(topSelection);
		
		bottomView = (BigView)topLayout.findViewById(R.id.big_down);
		bottomView.setBigView(true);
		bottomView.setSelection(bottomSelection);
		
		topView.setOnTouchListener(new LongPressTouchListener(this, gd));
		bottomView.setOnTouchListener(new GestureTouchListener3(this, gd));
		
		// Runs only after both views are assigned, which applyPreferences requires.
		applyPreferences();
		
		return topLayout;		
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		lastSetting = SynoVia.getDisplayRotation();
		
		applyPreferences();
		invalidateViews();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
				
		// Check if the display rotation has changed
		int newSetting = SynoVia.getDisplayRotation();
		// Reapplies only if the rotation differs from the one recorded at creation or at the last
		// configuration change.
		if (lastSetting != newSetting )
		{
			lastSetting = newSetting;
			applyPreferences();
		}	
		
		// Keeps the screen lit while the setting is on or while the map's waypoint dialog is
		// shown; the flag holds while the top view is visible.
		if (topView != null) topView.setKeepScreenOn(AppSettings.isKeepLight(SynoVia.getAppContext())  || MapFragmentBase.waypointDialogShown);
		if (topView != null) topView.invalidate();
		if (bottomView != null) bottomView.invalidate();
		invalidateViews();
				
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    	// Null keys and the track and route selection keys are ignored, so choosing a track or
    	// route does not reload the views; any other change reapplies and redraws.
    	if (key == null) return;
    	if (key.equals("lasttrackselection")) return;
    	if (key.equals("lastrouteselection")) return;

		 applyPreferences();
		 invalidateViews();
    }
    
    
}
