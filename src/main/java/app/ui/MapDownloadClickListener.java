/*
 * Acts on the index clicked in a map source dialog of the route filter screen. Some choices return
 * a result intent with map and maptype extras to the caller and finish. One starts the map plugin
 * activity when plugins exist, and one launches another app's activity by package and class name.
 * The rest open MapsForgeActivity on a fixed web or bundled page passed in the url extra. Launches
 * use request code 108, or 113 for the external app, and the owner fragment receives those
 * results.
 */
package app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import de.dortetia.synovia.display.MapsForgeActivity;
import de.dortetia.synovia.sailtimer.mapplugin.PluginMainActivity;

import java.util.List;

public class MapDownloadClickListener implements DialogInterface.OnClickListener
{
	public final RouteFilterFragment  owner;
	/**
	 * Only its size is read, to decide whether choice 20 opens the plugin screen.
	 */
	public final List plugins;
	
	public MapDownloadClickListener(RouteFilterFragment myOwner, List plgs)
	{
		owner = myOwner;
		plugins = plgs;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Returns an offline map choice instead of opening a download page. The result is set on
		// the parent activity when there is one, otherwise on the fragment's own activity, which
		// then finishes.
		if (which == 21) {
			Intent map = new Intent();
			map.putExtra("map", "brinotor");
			map.putExtra("maptype", "offline");
			Activity target = (owner.getActivity().getParent() != null) ?  owner.getActivity().getParent() : owner.getActivity();
			target.setResult(Activity.RESULT_OK, map);
			owner.getActivity().finish();
			return;
		}
		else if (which == 20) {
			// With an empty plugin list this choice does nothing.
			if (plugins.size() > 0) {
				Intent intent = new Intent(owner.getActivity(), PluginMainActivity.class);
				owner.startActivityForResult(intent, 108);
			}
			return; 
		}
		else if (which == 9) {
			Intent map = new Intent();
		    // Targets another application's activity by explicit component, passing a caller
		    // extra; its result returns under request code 113.
		    map.setFlags(0);
		    map.putExtra("caller", "me");
		    map.setComponent(new ComponentName("org.ocharts.mapplugin", "org.ocharts.mapplugin.MainActivity"));
			owner.startActivityForResult(map, 113);
			return; 
		}
		else if (which == 8)
		{
			// openFlightMaps
			Intent intent = new Intent(owner.getActivity(), MapsForgeActivity.class);
			String url = "https://www.openflightmaps.org/";
			intent.putExtra("url", url);
			// Activate the download activity
			owner.startActivityForResult(intent, 108);
			return; 
		}
		else if (which == 7)
		{
			// Same return-and-finish path as choice 21, but asking for the online map type.
			Intent map = new Intent();
			map.putExtra("map", "download");
			map.putExtra("maptype", "online");
			Activity target = (owner.getActivity().getParent() != null) ?  owner.getActivity().getParent() : owner.getActivity();
			target.setResult(Activity.RESULT_OK, map);
			owner.getActivity().finish();
			return;
		}
		else if (which == 6)
		{
			// NOAA nautical charts
			Intent intent = new Intent(owner.getActivity(), MapsForgeActivity.class);
			String url = "https://charts.example/noaa-nautical-charts";
			intent.putExtra("url", url);
			// Activate the download activity
			owner.startActivityForResult(intent, 108);
			return; 
		}
		else if (which == 5)
		{
			Intent intent = new Intent(owner.getActivity(), MapsForgeActivity.class);
			// Choices 5, 3 and 1 pick a German page when the locale language equals "de" ignoring
			// case, and the English page otherwise; a "DE" locale therefore gets the German page.
			String lang = owner.getActivity().getApplicationContext().getResources().getConfiguration().locale.getLanguage();
			String url;
			if (lang.equalsIgnoreCase("de"))
				url = "https://wiki.openstreetmap.org/wiki/DE:Locus#Offline-Karten";
			else
				url = "https://wiki.openstreetmap.org/wiki/Locus#Offline-charts";
			intent.putExtra("url", url);
			// Activate the download activity
			owner.startActivityForResult(intent, 108);
			return; 
		}
		else if (which == 4)
		{
			// OpenMaps.eu
			Intent intent = new Intent(owner.getActivity(), MapsForgeActivity.class);
			String url = "https://openmaps.eu/mapsforgedownload";
			intent.putExtra("url", url);
			// Activate the download activity
			owner.startActivityForResult(intent, 108);
			return; 
		}
		else if (which == 3)
		{
			Intent intent = new Intent(owner.getActivity(), MapsForgeActivity.class);
			String lang = owner.getActivity().getApplicationContext().getResources().getConfiguration().locale.getLanguage();
			String url;
			if (lang.equalsIgnoreCase("de"))
				url = "http://www.freizeitkarte-osm.de/android/de/";
			else
				url = "http://www.freizeitkarte-osm.de/android/en/";
			intent.putExtra("url", url);
			// Activate the download activity
			owner.startActivityForResult(intent, 108);
			return; 
		}
		else if (which == 1)
		{
			Intent intent = new Intent(owner.getActivity(), MapsForgeActivity.class);
			String lang = owner.getActivity().getApplicationContext().getResources().getConfiguration().locale.getLanguage();
			String url;
			// Choice 1 opens a page bundled in the app's assets instead of a web page.
			if (lang.equalsIgnoreCase("de"))
				url = "file:///android_asset/manual_de/download_andromaps_de.html";
			else
				url = "file:///android_asset/manual/download_andromaps.html";
			intent.putExtra("url", url);
			// Activate the download activity
			owner.startActivityForResult(intent, 108);
			return; 
		}
		else if (which == 2)
		{
			Intent intent = new Intent(owner.getActivity(), MapsForgeActivity.class);
			String url = "https://www.androidmaps.co.uk/";
			intent.putExtra("url", url);
			// Activate the download activity
			owner.startActivityForResult(intent, 108);
			return; 
		}
		else if (which == 0)
		{
			Intent intent = new Intent(owner.getActivity(), MapsForgeActivity.class);
			// Index 0 is the last case checked; indices with no branch, such as 10 to 19, do
			// nothing.
			String url = "https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/";
			intent.putExtra("url", url);
			// Activate the download activity
			owner.startActivityForResult(intent, 108);
			return; 
		}
		
	}
}
