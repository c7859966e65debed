/*
 * Runs the action picked from a map menu. Each action works on the selected position in
 * MapFragmentBase, the map centre or the current position. Choices add waypoints through
 * WaypointManager, set the target or pivot point, or create a new waypoint group from the symbol
 * list. The fragment's ready flag is cleared first, and only the pivot choice sets it back.
 */
package app.ui;

import android.content.DialogInterface;
import android.net.Uri;

import app.files.StoragePaths;
import app.track.TrackDatabase;
import app.track.WaypointGroup;
import app.track.WaypointManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;

public class MapMenuClickListener implements DialogInterface.OnClickListener
{
	public final MapFragmentBase mapFragment;
	public MapMenuClickListener(MapFragmentBase mapFragment)
	{
		this.mapFragment = mapFragment;
	}

	@Override
	public void onClick(DialogInterface d, int which)
	{
		d.dismiss();
		// Start user defined action  which dialog entry was selected
		mapFragment.ready = false;		
		switch (which)
		{
		// Adding at a position needs a current group; without one the method returns, adds nothing
		// and leaves ready false.
		case 0:
			double lat0  = MapFragmentBase.selectedLat;
			double lon0 = MapFragmentBase.selectedLon;
			if (WaypointManager.currentGroup == null) return;
			WaypointManager.addWaypointAt("Way Point", lat0, lon0, 0.0, null);
			break;
		case 1:
			WaypointManager.addCurrentPosition();
			break;
		case 2:
			double lat = mapFragment.getMapCenter().getLatitude();
			double lon = mapFragment.getMapCenter().getLongitude();
			if (WaypointManager.currentGroup == null) return;
			WaypointManager.addWaypointAt("Way Point", lat, lon, 0.0, null); 
			break;
		case 3:
			WaypointManager.resetMode();
			MapFragmentBase.targetPoint.setPosition(MapFragmentBase.selectedLat, MapFragmentBase.selectedLon, 0);
			MapFragmentBase.mapView.centerOn(MapFragmentBase.selectedLat, MapFragmentBase.selectedLon);
			SynoVia.forwardToMap(2);
			MapFragmentBase.setCentreType(7);
			MapFragmentBase.setModeIcon(7);
			break;
		case 4:
			// The only branch that sets ready back to true, before switching the container mode
			// and refreshing the map.
			MapFragmentBase.pivotPoint.setPosition(MapFragmentBase.selectedLat, MapFragmentBase.selectedLon, 0);
			mapFragment.ready = true;
			mapFragment.setMapContainerMode(8);
			MapFragmentBase.refreshMap();
			break;
		// Needs at least two symbol entries. Entry 0 names the new group and gives its icon, and
		// each later entry becomes a waypoint at the selected position with its own icon; three
		// entries give one group and two waypoints.
		case 5:
			double lat1  = MapFragmentBase.selectedLat;
			double lon1 = MapFragmentBase.selectedLon;
			if (WaypointManager.symbolList.size() >= 2)
			{
				WaypointGroup group = new WaypointGroup(); 
				group.name =  WaypointManager.symbolList.get(0).key; 
				group.iconPath = StoragePaths.iconDir + WaypointManager.symbolList.get(0).value;
				group.sortOrder = 3;
				TrackDatabase db = WaypointManager.db;
				group.id = -1;
				Uri uri = db.database.insert(WaypointGroup.contentUri, TrackDatabase.waypointGroupValues(group));
				if (uri != null)
				{
					// The new row id is read from the last segment of the returned URI; a null URI
					// skips adding the group and all waypoints.
					group.id = Long.parseLong(uri.getLastPathSegment());
					WaypointManager.groups.add(group);
					WaypointManager.currentGroup = group;
					WaypointManager.currentGroupIndex = WaypointManager.groups.indexOf(group);
					WaypointManager.selectGroup(WaypointManager.currentGroupIndex);
					WaypointManager.sortedCache = null;
					for (int i = 1; i < WaypointManager.symbolList.size(); i++)
					{
						WaypointManager.WptCollectionEntry e = WaypointManager.symbolList.get(i); 
						WaypointManager.addWaypointAt(e.key, lat1, lon1, 0.0, StoragePaths.iconDir + e.value);
					}
				}
			}
			
			break;
			
		default:
			break;
		}
		
		return;
	}
}
