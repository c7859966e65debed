/*
 * Reacts to a download's result code for the route filter screen. On success it registers the
 * finished map file with MapManager and rebuilds the owner's map list; otherwise it shows a toast
 * for cancel, out-of-space or error. Both success paths refresh the same owner fields: maps,
 * adapter and selectedPosition. Afterwards keep-screen-on is turned off on the owner's list.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.files.StoragePaths;
import app.track.MapManager;
import app.track.RouteArea;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;

public class DownloadResultHandler extends Handler
{
	public final RouteFilterFragment owner;
	public final String fileName;
	public final File file;
	
	public DownloadResultHandler(RouteFilterFragment myOwner, String myFileName, File myFile)
	{
		owner = myOwner;
		fileName = myFileName;
		file = myFile;
	}
		
	@Override
	public void handleMessage(Message msg)
	{
		// Handle download result message
		if (msg.what == 4)
		{
			// Code 4 registers the file by name under the storage root. If MapManager rejects the
			// path, no toast is shown and control goes straight to clearing keep-screen-on.
			String mappath = StoragePaths.rootDir + fileName;
			// add the new path to the map path list
			boolean ok = MapManager.addMapPath(mappath);
			if (ok)
			{	
				// known map files in the list
				owner.maps.clear();
				owner.maps = MapManager.getSortedMaps(owner.sortMode);
				// update the table of map files
				long lastMap = MapManager.lastMapId;
				owner.adapter.clear();
			    // i starts at -1 and is incremented right after each add, so it equals the adapter
			    // position of the map just added. If no map has the last-used id, selectedPosition
			    // keeps its earlier value.
			    int i = -1;
			    for (RouteArea routeArea : owner.maps) {
			    	owner.adapter.add(routeArea);
			    	i++;
			    	if (lastMap == routeArea.routeId)
			    		owner.selectedPosition = i;
			    }
			    owner.adapter.notifyDataSetChanged();
			    try {
			        owner.getListView().setSelection(owner.selectedPosition);
			        owner.getListView().setItemChecked(owner.selectedPosition, true);
			    } catch (IllegalStateException e) {
			    	// Returning here also skips the keep-screen-on reset at the end.
			    	return;
			    }	    

			}
		}
		else if (msg.what == 2 && MapManager.addMapPath(file.getAbsolutePath()))
		{
			// known map files in the list
			owner.maps.clear();
			// Code 2 refreshes only when the downloaded file's absolute path is accepted;
			// otherwise the later code-2 branch shows a plain download toast instead.
			owner.maps = MapManager.getSortedMaps(owner.sortMode);
			// update the table of map files
			long lastMap = MapManager.lastMapId;
			owner.adapter.clear();
		    int i = -1;
		    for (RouteArea routeArea : owner.maps) {
		    	owner.adapter.add(routeArea);
		    	i++;
		    	if (lastMap == routeArea.routeId)
		    		owner.selectedPosition = i;
		    }
		    owner.adapter.notifyDataSetChanged();
		    try {
		        owner.getListView().setSelection(owner.selectedPosition);
		        owner.getListView().setItemChecked(owner.selectedPosition, true);
		    } catch (IllegalStateException e) {
		    	return;
		    }	    
			
		}
		else if (msg.what == 3)
		{
			Toast.makeText(SynoVia.getAppContext(), "Download canceled " + fileName, Toast.LENGTH_LONG).show();
		}
		else if (msg.what == 2)
		{
			Toast.makeText(SynoVia.getAppContext(), "Download " + fileName, Toast.LENGTH_LONG).show();
		}
		else if (msg.what == 1)
		{
			Toast.makeText(SynoVia.getAppContext(), R.string.no_space, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(SynoVia.getAppContext(), "Error download " + fileName, Toast.LENGTH_LONG).show();
		}
		
		try
		{
			// Any failure here is printed and ignored.
			owner.getListView().setKeepScreenOn(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return;
	}
}
