package de.dortetia.synovia;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import de.dortetia.synovia.display.AboutActivity;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;
import java.util.ArrayList;
import java.util.HashMap;
import app.track.TrackingHub;
import app.track.TrackManager;
import app.track.RouteManager;

import app.gps.LoggerHost;

import app.settings.AppSettings;

public class SynoVia extends MainTabActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, LoggerHost {

	public TrackingHub config;

	public static int dockOffset = 0;
	public static boolean recording2 = false;
	public static boolean routeActive = false;

	/**
	 * The value 2 is treated as goto active. It shows goto_cancel and hides route start and goto
	 * waypoint.
	 */
	public static int gotoState;

	public static PointF lastPoint = null;
	/**
	 * Set to 0 by the imageMap button, and to 1, 2 and 3 by the other tab buttons.
	 */
	public static int currentTab;
	/**
	 * Tab restored by the info button; values of 0 or less fall back to 1.
	 */
	public static int defaultTab = 1;
	public static boolean brinotorEnabled = false;
	public static boolean anchorFromWaypoint = false;
	public static boolean dayMode = false;
	public static MapFragmentBase mapFragment;
	public static int currentLayer = 0;
	public static int lastHeight = 0;

	public static ImageView compassImage2;
	public static ImageView routeIndicator;
	public static ImageView anchorActiveIcon;
	public static ImageView gpsOkImage;
	public static ImageView gpsNotImage;
	public static ArrayList<HashMap<String, String>> pluginList;
	public static TrackManager navigationState;
	public static boolean firstStart = false;
	public static boolean reviewPending = false;
	public static boolean keepScreenOn = true;

	public ImageView iconTop;
	public ImageView anchorImage;
	public ImageView centreIcon;
	public ImageView bottomIcon;
	public ImageView bigImage;
	public ImageView alarmStatusIcon;
	public ImageView arrowIcon;
	public ImageView arrowView;
	public ImageView compassImage;
	public ImageView bottomButton;
	public ImageView bottomImage;
	public ImageView depthIcon;

	public DrawerLayout drawerLayout;
	public ScrollView leftDrawer;

	public ActionBarDrawerToggle drawerToggle;

	public BroadcastReceiver receiver;
	public BroadcastReceiver secondReceiver;
	/**
	 * Menu resource that the bottomImage context menu inflates; handlers set it before opening
	 * that menu.
	 */
	public int dockMenuId = R.menu.dock_menu;
	public boolean stateFlag = false;
	public float[] sensorValues = new float[3];
	public int counter = 0;

	/**
	 * Looks up the drawer, dock and status views and wires their handlers. This must run after a
	 * layout containing every id used here is set, because each lookup is dereferenced without a
	 * null check. Icon states are restored from the static flags, so the drawer matches recording
	 * and routing state after the activity is recreated.
	 */
	public void setupViews(){

		iconTop = findViewById(R.id.imageDock);
		compassImage2 = findViewById(R.id.imageLog);
		RelativeLayout.LayoutParams lParam2 = new RelativeLayout.LayoutParams(32, 32);
		lParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lParam2.setMargins(0,0,96, 64);
		compassImage2.setVisibility (View.INVISIBLE);

		routeIndicator = findViewById(R.id.imageRoute);
		RelativeLayout.LayoutParams lParam4 = new RelativeLayout.LayoutParams(32, 32);
		lParam4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParam4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lParam4.setMargins(0, 0, 128, 64);

		if (routeActive == false) routeIndicator.setVisibility (View.INVISIBLE);

		anchorActiveIcon = findViewById(R.id.imageAnchor);
		anchorActiveIcon.setVisibility (View.INVISIBLE);

		gpsOkImage = findViewById(R.id.imageGPSok);
		RelativeLayout.LayoutParams lParam3 = new RelativeLayout.LayoutParams(32, 32);
		lParam3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParam3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lParam3.setMargins(0,0,64, 64);

		gpsNotImage = findViewById(R.id.imageGPSnot);

		gpsOkImage.setVisibility (View.INVISIBLE);
		gpsNotImage.setVisibility (View.VISIBLE);

		bottomImage = findViewById(R.id.imageToDo);
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(64, 64);
		lParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		registerForContextMenu(bottomImage);

		bottomImage.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(dockMenuId, menu);
				if (dockMenuId == R.menu.dock_menu) {
					// Default menu choices
					menu.setHeaderTitle(R.string.menu_title_dock);

				} else if (dockMenuId == R.menu.getwpt_menu) {
					// Choices for GOTO or anchor
					menu.setHeaderTitle(R.string.menu_title_todo);

				} else if (dockMenuId == R.menu.goto_menu) {
					// Menu to stop goto
					menu.setHeaderTitle(R.string.menu_title_todo);

				} else if (dockMenuId == R.menu.route_menu) {
					menu.setHeaderTitle(R.string.menu_title_route);

				} else if (dockMenuId == R.menu.tool_menu) {
					menu.setHeaderTitle(R.string.menu_title_todo);

					// The dock-selection entry stays only on tab 0 or when the layout has
					// info_fragment_container.
					if (currentTab != 0 && findViewById(R.id.info_fragment_container) == null) {
						menu.removeItem(R.id.todo_selectdock);
					}
					if (gotoState != 2) menu.removeItem(R.id.goto_cancel);
					else menu.removeItem(R.id.todo_routestart);

					// Remove routing for map screen and goto active
					if (currentTab != 3 || findViewById(R.id.info_fragment_container) != null || gotoState==2) {
						menu.removeItem(R.id.todo_gotowpt);
					}
				} else {
					menu.setHeaderTitle(R.string.menu_title_dock);
				}

				if (recording2) {
					// The first item of whichever menu was inflated is treated as the track
					// start/stop entry. It is retitled by position, so reordering the menu XML
					// changes which entry gets this title.
					MenuItem item = menu.getItem(0);
					item.setTitle(R.string.menu_trackstop);

				} else if (lastHeight == 2 || (lastHeight != 0 && currentLayer != 0)) {
					MenuItem item = menu.getItem(0);
					item.setTitle(R.string.menu_trackstartmulti);
				}

				if (RouteManager.currentRouteIndex != -1) {
					if (routeActive) {
						MenuItem item = menu.findItem(R.id.todo_routestart);
						if (item != null) item.setTitle(R.string.menu_stoprouting);
						menu.removeItem(R.id.todo_gotowpt);
					}
					else
						menu.removeItem(R.id.todo_routerestart);
				}
				else {
					menu.removeItem(R.id.todo_routestart);
					menu.removeItem(R.id.todo_routerestart);
				}

				// Same test as the drawer setup at the end; an empty current track or active
				// recording hides "new track" in both places.
				if ((TrackManager.getCurrentTrack() != null && TrackManager.getCurrentTrack().pointCount == 0) || recording2 || lastHeight == 2) {
					menu.removeItem(R.id.todo_newtrackstart);
				}

				// Remove color command if not recording
				if (!recording2 || navigationState.colorEntries.size() == 0) {
					menu.removeItem(R.id.todo_setOsmColor);
				}

				// The send-position entry is always removed.
				menu.removeItem(R.id.todo_sendposition);
				if (!reviewPending) {
					menu.removeItem(R.id.todo_sendsmscommand);
				}
				if (!keepScreenOn || pluginList == null || pluginList.size() == 0) {
					menu.removeItem(R.id.todo_startPlugin);
				}
			}
		});

		// Action bar button to get dock content

		bottomImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (MapFragmentBase.inputLocked) return;
				firstStart = true;
				// onCreateContextMenu reads dockMenuId, so it must be set before openContextMenu.
				dockMenuId = R.menu.tool_menu;
				openContextMenu(view);
			}
		});

		depthIcon = findViewById(R.id.imageInfo);
		depthIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (MapFragmentBase.inputLocked) return;
				currentTab =  defaultTab;
				// Clamps so this button never lands on tab 0. For example, tapping the map button
				// while already on tab 0 stores defaultTab = 0, and this turns it into 1.
				if (currentTab<=0) currentTab=1;
				setToolbarMode(currentTab);
				switchInfoFragment(currentTab);
			}
		});

		bottomIcon = findViewById(R.id.imageMap);
		bottomIcon.setVisibility (View.GONE);
		bottomIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					if (MapFragmentBase.inputLocked) return;
					// Unlike the tab buttons, this stores currentTab unconditionally, so
					// defaultTab can become 0 here.
					defaultTab = currentTab;
					currentTab = 0;
					switchInfoFragment(currentTab);
					setToolbarMode(currentTab);
			}
		});

		bigImage = findViewById(R.id.imageBig);
		bigImage.setVisibility (View.GONE);
		bigImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					if (MapFragmentBase.inputLocked) return;
					// Skips tab 0 so defaultTab keeps the last non-zero tab for the info button.
					if (currentTab != 0) defaultTab = currentTab;
					currentTab =  1;
					switchInfoFragment(currentTab);

			}
		});


		alarmStatusIcon = findViewById(R.id.imageSat);
		alarmStatusIcon.setVisibility (View.GONE);
		alarmStatusIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					if (MapFragmentBase.inputLocked) return;
					if (currentTab != 0) defaultTab = currentTab;
					currentTab =  2;

					switchInfoFragment(currentTab);

			}
		});


		anchorImage = findViewById(R.id.imageGoTo);
		anchorImage.setVisibility (View.GONE);
		anchorImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					if (MapFragmentBase.inputLocked) return;
					if (currentTab != 0) defaultTab = currentTab;
					currentTab =  3;
					switchInfoFragment(currentTab);

			}
		});


		// Drawer panel

		drawerLayout = findViewById(R.id.drawer_layout);
		leftDrawer = findViewById(R.id.left_drawer);
		// No toolbar is passed; the two strings are the open and close accessibility descriptions.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.ok, R.string.cancel) {
			@SuppressLint("NewApi")
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// dayMode follows the drawer: true while it is open, false once it is closed.
				dayMode = false;
				invalidateOptionsMenu();
				if (MapFragmentBase.mapView != null) {
					MapFragmentBase.mapView.touchMode = 0;
				}

			}

			// Called when a drawer has settled in a completely open state.
			@SuppressLint("NewApi")
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				dayMode = true;
				invalidateOptionsMenu();
				refreshDisplay();

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}
		};

		TextView textView = (TextView) findViewById(R.id.track);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle mBundle = new Bundle();
				// "set" picks the list shown: 1 track, 2 route, 3 waypoint, 6 area, 5 map.
				mBundle.putInt("set", 1);
				Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);

				intent.putExtras(mBundle);
				// Request code 16 is shared by the track, route and waypoint lists, so a result
				// cannot tell these three apart by code alone.
				startActivityForResult(intent, 16);
				drawerLayout.closeDrawer(leftDrawer);
			}
		});

		textView = findViewById(R.id.route);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle mBundle = new Bundle();
				mBundle.putInt("set", 2);
				Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);

				intent.putExtras(mBundle);
				startActivityForResult(intent, 16);
				drawerLayout.closeDrawer(leftDrawer);
			}
		});

		textView = findViewById(R.id.waypoint);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle mBundle = new Bundle();
				mBundle.putInt("set", 3);
				Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);

				intent.putExtras(mBundle);
				startActivityForResult(intent, 16);
				drawerLayout.closeDrawer(leftDrawer);
			}
		});
		textView = findViewById(R.id.area);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle mBundle = new Bundle();
				mBundle.putInt("set", 6);
				Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);

				intent.putExtras(mBundle);
				startActivityForResult(intent, 18);
				drawerLayout.closeDrawer(leftDrawer);
			}
		});
		textView = findViewById(R.id.map);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle mBundle = new Bundle();
				mBundle.putInt("set", 5);
				Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);

				intent.putExtras(mBundle);
				startActivityForResult(intent, 13);
				drawerLayout.closeDrawer(leftDrawer);
			}
		});

		textView = findViewById(R.id.setting);

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				showSettingsMenu();
			}
		});

		textView = findViewById(R.id.send);
		LinearLayout ll = findViewById(R.id.llsend);
		// The send row is always hidden here, whatever the saved state.
		ll.setVisibility(View.GONE);

		textView = findViewById(R.id.info);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				Intent intent = new Intent(SynoVia.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		textView = findViewById(R.id.brinotor);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				initBrinotor();
			}
		});

		View brinotorMenu = findViewById(R.id.menu_brinotor);
		// Checked only once, at setup; changing brinotorEnabled later does not show the row.
		if (!brinotorEnabled) {
			brinotorMenu.setVisibility(View.GONE);
		}

		arrowIcon = findViewById(R.id.startTrack);
		arrowIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				// Icons are chosen from the state before toggleRecording runs, so they show the
				// state after it. Stopping gives the yellow icon plus "start new"; starting gives
				// the white icon and hides it.
				if (recording2) {
					arrowIcon.setImageResource(R.drawable.arrow_right_yellow_xlarge);
					arrowView.setVisibility(View.VISIBLE);
				}
				else {
					arrowIcon.setImageResource(R.drawable.arrow_right_wite_large);
					arrowView.setVisibility(View.GONE);
				}
				toggleRecording();
				refreshDisplay();
			}
		});

		// The listeners above read arrowView and bottomButton only when clicked, so assigning them
		// after the listeners are attached is fine.
		arrowView = findViewById(R.id.startNew);
		arrowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				arrowIcon.setImageResource(R.drawable.arrow_right_wite_large);
				arrowView.setVisibility(View.GONE);
				// The new track must exist before its selection and id are saved; the id is saved
				// only if a current track exists. Recording starts only after that.
				TrackManager.createTrack(true);
				AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);
				if (TrackManager.getCurrentTrack() != null) AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);

				toggleRecording();
				refreshDisplay();
			}
		});

		compassImage = findViewById(R.id.startRoute);
		compassImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				// Same pattern as the track button: the icon reflects the state after toggleRoute.
				if (routeActive) {
					compassImage.setImageResource(R.drawable.arrow_right_yellow_xlarge);
					bottomButton.setVisibility(View.GONE);
				}
				else {
					compassImage.setImageResource(R.drawable.arrow_right_wite_large);
					bottomButton.setVisibility(View.VISIBLE);
				}
				toggleRoute();
				refreshDisplay();
			}
		});

		bottomButton = findViewById(R.id.restartRoute);
		bottomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				// Forcing routeActive false makes toggleRoute act on an inactive route, so the
				// route starts again.
				routeActive = false;
				toggleRoute();
				refreshDisplay();
			}
		});

		// Adjust drawer status icons
		if (recording2) {
			arrowIcon.setImageResource(R.drawable.arrow_right_wite_large);
			arrowView.setVisibility(View.GONE);
		}
		else if (lastHeight == 2 || (lastHeight != 0 && currentLayer != 0)) {
		 	arrowView.setVisibility(View.GONE);
		}
		// -1 means no route is selected; then both route controls are hidden.
		if (RouteManager.currentRouteIndex != -1) {
			if (routeActive)
				compassImage.setImageResource(R.drawable.arrow_right_wite_large);
			else {
				compassImage.setImageResource(R.drawable.arrow_right_yellow_xlarge);
				bottomButton.setVisibility(View.GONE);
			}
		}
		else {
			compassImage.setVisibility(View.GONE);
			bottomButton.setVisibility(View.GONE);
		}
		if ((TrackManager.getCurrentTrack() != null && TrackManager.getCurrentTrack().pointCount == 0) || recording2 || lastHeight == 2) arrowView.setVisibility(View.GONE);

		centreIcon = findViewById(R.id.imageDrawer);
		centreIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.openDrawer(leftDrawer);
			}
		});

		// The toggle receives drawer events only after it is registered; setDrawerListener
		// replaces any earlier listener.
		drawerLayout.setDrawerListener(drawerToggle);
		// The drawer starts closed.
		drawerLayout.closeDrawer(leftDrawer);

	}
}
