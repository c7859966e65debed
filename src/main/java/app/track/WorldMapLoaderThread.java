/*
 * Loads map and overlay lists from the map database into MapManager on its own thread, resets the
 * saved world map id to -1 when no loaded map has that routeId, and adds every overlay's name to
 * skippedFiles. initialized is true and scanned false while it runs, reversed at the end; an
 * exception is swallowed and leaves them in the running state.
 */
package app.track;

import app.settings.AppSettings;
import de.dortetia.synovia.SynoVia;

import java.util.ArrayList;
import java.util.Iterator;

public class WorldMapLoaderThread extends Thread {
	public final MapManager manager;
	
	public WorldMapLoaderThread(MapManager manager, String name) {
		super(name);
		
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			MapManager.initialized = true;
			MapManager.scanned = false;
			
			MapManager.maps = (ArrayList<RouteArea>) MapManager.mapDatabase.getMaps(3);
			
			// check if still valid
			long map_id = AppSettings.getWorldMapId(manager.context);
			if (map_id != -1) {
				boolean found = false;
				for (RouteArea m : MapManager.maps) {
					if (m.routeId == map_id) { found = true; break; }
				}
				
				if (!found) {
					AppSettings.setString(SynoVia.getAppContext(), "worldmapid", "-1");
				}
			}
			
			// overlays
			MapManager.overlays = (ArrayList<RouteArea>) MapManager.mapDatabase.getOverlayMaps(3);
			
			// add all overlays to skipped map list
			Iterator<RouteArea> iter = MapManager.overlays.iterator();
			while (iter.hasNext()) {
				RouteArea map = iter.next();
				MapManager.skippedFiles.add(map.name);
			}
			
			MapManager.scanned = true;
			MapManager.initialized = false;
		} catch (Exception ex) {
		}
	}
}
