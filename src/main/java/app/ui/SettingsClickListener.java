/*
 * Dialog button listener that opens SettingsTabFragmentActivity from one of several owner types.
 * Each constructor stores its argument as target and fixes kind, and onClick switches on kind to
 * cast target back and obtain a context. Every branch builds the same intent carrying the int
 * extra "set" = 12; only the source of the starting context differs.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.dortetia.synovia.display.SettingsTabFragmentActivity;
import de.dortetia.synovia.prefs.GPSPrefs;
import app.export.ExportListener;

/**
 * Dialog button listener that opens the settings; kind tells which
 * owner type the target is.
 */
public final class SettingsClickListener implements DialogInterface.OnClickListener {

		// settings
		@Override
		public final void onClick(DialogInterface dialog, int which) {

			// kind values come only from the constructors: 0 to 6 map to the typed cases, and 7,
			// set by the Context constructor, falls to default.
			switch (this.kind) {

				// The fragment cases start the activity through getActivity(), so the fragment
				// must still be attached when the button is clicked, otherwise that call returns
				// null.
				case 0: {
					// start the settings fragment activity
					AreaListFragment fragment = (AreaListFragment) this.target;

					Bundle bundle = new Bundle();
					// The value 12 goes under the key "set" in every branch, so all owners pass
					// identical extras.
					bundle.putInt("set", 12);
					Intent intent = new Intent(fragment.getActivity(),
							SettingsTabFragmentActivity.class);
					intent.putExtras(bundle);
					fragment.getActivity().startActivity(intent);
					break;
				}
				case 1: {

					RouteFilterFragment fragment = (RouteFilterFragment) this.target;
					int sortOrder = fragment.sortMode;
					// start the settings fragment activity
					Bundle bundle = new Bundle();
					bundle.putInt("set", 12);
					Intent intent = new Intent(fragment.getActivity(), SettingsTabFragmentActivity.class);
					intent.putExtras(bundle);
					fragment.getActivity().startActivity(intent);
					break;
				}
				case 2: {
					RouteListFragment2 fragment = (RouteListFragment2) this.target;

					Bundle bundle = new Bundle();
					bundle.putInt("set", 12);
					Intent intent = new Intent(fragment.getActivity(),
							SettingsTabFragmentActivity.class);
					intent.putExtras(bundle);
					fragment.getActivity().startActivity(intent);
					break;
				}
				case 3: {
					// start the settings fragment activity
					WaypointGroupsFragment fragment = (WaypointGroupsFragment) this.target;

					Bundle bundle = new Bundle();
					bundle.putInt("set", 12);
					Intent intent = new Intent(fragment.getActivity(),
							SettingsTabFragmentActivity.class);
					intent.putExtras(bundle);
					fragment.getActivity().startActivity(intent);
					break;
				}

				case 4: {
					WaypointListFragment fragment = (WaypointListFragment) this.target;
					int sortOrder = WaypointListFragment.sortOrder;
					// start the settings fragment activity
					Bundle bundle = new Bundle();
					bundle.putInt("set", 12);
					Intent intent = new Intent(fragment.getActivity(), SettingsTabFragmentActivity.class);
					intent.putExtras(bundle);
					fragment.getActivity().startActivity(intent);
					break;
				}
				case 5: {
					TrackListFragment fragment = (TrackListFragment) this.target;

					Bundle bundle = new Bundle();
					bundle.putInt("set", 12);
					Intent intent = new Intent(fragment.getActivity(),
							SettingsTabFragmentActivity.class);
					intent.putExtras(bundle);
					fragment.getActivity().startActivity(intent);
					break;
				}
				// Reached only for kind 7, where the Context given to the constructor is used
				// directly to start the activity. Placing it before case 6 does not change which
				// case matches.
				default : {
					Context context = (Context) this.target;
					int currentIndex = GPSPrefs.DEFAULT_INDEX;
					Bundle bundle = new Bundle();
					bundle.putInt("set", 12);
					Intent intent = new Intent(context, SettingsTabFragmentActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
					break;
				}
				case 6: {
					ExportListener listener = (ExportListener) this.target;

					Bundle bundle = new Bundle();
					bundle.putInt("set", 12);
					// The export listener reaches an activity through its owner's mapFragment.
					Intent intent = new Intent(listener.owner.mapFragment.getActivity(),
							SettingsTabFragmentActivity.class);
					intent.putExtras(bundle);
					listener.owner.mapFragment.getActivity().startActivity(intent);
					break;
				}
			}
		}


		/**
		 * Each constructor pairs a target type with a fixed kind, so the overload picked at
		 * compile time decides which branch onClick later takes.
		 */
		public SettingsClickListener(AreaListFragment target) {
		this.kind = 0;
		this.target = target;
	}


		public SettingsClickListener(Context target) {
		this.kind = 7;
		this.target = target;
	}


		public SettingsClickListener(ExportListener target) {
		this.kind = 6;
		this.target = target;
	}


		public SettingsClickListener(TrackListFragment target) {
		this.kind = 5;
		this.target = target;
	}


		public SettingsClickListener(WaypointListFragment target) {
		this.kind = 4;
		this.target = target;
	}


		public SettingsClickListener(WaypointGroupsFragment target) {
		this.kind = 3;
		this.target = target;
	}


		public SettingsClickListener(RouteListFragment2 target) {
		this.kind = 2;
		this.target = target;
	}


		public SettingsClickListener(RouteFilterFragment target) {
		this.kind = 1;
		this.target = target;
	}

		/**
		 * Selects the switch branch and must agree with the runtime type of target for the casts
		 * to succeed.
		 */
		public final int kind;
		/**
		 * Owner captured at construction and cast back according to kind.
		 */
		public final Object target;
}
