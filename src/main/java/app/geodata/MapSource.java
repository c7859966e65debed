/*
 * Describes one S-57 chart source, either a single cell or a .031 catalog, as a map layer.
 * supportsFile does the work: it opens the path with an S57FileReader and records name and
 * modification time. For catalogs it also opens each listed .000 cell that exists, collects its
 * bounds, chart title and scale into a JSON array, and writes that array beside the catalog or
 * under the maps root directory. It then takes the overall bounds from the top-level reader,
 * derives the center, and sets the center and zoom of tileStore. Paths starting with content: go
 * through DocumentFile, others through java.io.File.
 */
package app.geodata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.synovia.SynoVia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.track.MapManager;

import geo.projection.MapProjection;
import geo.projection.Projection;

import app.dock.MapLayer;

import app.files.Logger2;
import app.files.StoragePaths;

import app.geo.FileUriUtil;
import app.geo.GeoPoint;

import app.s57.S57FileReader;

import app.tiles.TileSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSource extends MapLayer {

	/**
	 * Shared by setViewport and setViewSize, so whichever ran last decides what
	 * getCurrentPosition, getZoomLevel and getMaxZoom return.
	 */
	public int viewX;
	public int viewY;
	public String tag = "ENCMap";
	
	/**
	 * Readers that load() stops one by one.
	 */
	public ArrayList<S57FileReader> chartLoaders = new ArrayList<>();
	
	/**
	 * Projection that supportsFile centers on the chart; getExtent and getCanvasLayer expose it.
	 */
	public Projection tileStore = new MapProjection(13);
	
	public String fileName;
	public String filePath;
	public long lastModified;
	/**
	 * Chart bounds in degrees, copied from the reader's RectF by supportsFile; top and bottom hold
	 * latitudes, left and right longitudes.
	 */
	public double left;
	public double right;
	public double top;
	public double bottom;
	/**
	 * Midpoint of the bounds, computed at the end of supportsFile.
	 */
	public double centerLat;
	public double centerLon;
	/**
	 * Defaults that supportsFile resets to the same values; getStep and getTileCount return them.
	 */
	public int minZoom=6;
	public int maxZoom=22;
	public String title = "S57";
	
	/**
	 * Both arguments are ignored; fields keep their initializers until supportsFile or
	 * containsFile fill them.
	 */
	public MapSource(Context view, Handler handler) {
            
	}
	
	@Override
	public double getExtent(){
		return tileStore.getMetersPerPixel();
	}

	@Override
	public void setSource(String type){
		fileName = type;
	}
	
	@Override
	public void setBounds(int minZoom, int maxZoom){
		
	}
	
	@Override
	public int getLayerIndex(){
		return (int)(right*1e6);
	}
	
	@Override
	public void setViewport(GeoPoint p){
		viewX = p.latitudeE6;
		viewY = p.longitudeE6;
	}
	
	/**
	 * Getters like this one return a bound or center in degrees times 1e6, cast to int, e.g.
	 * centerLat 54.0 gives 54000000; the cast truncates toward zero.
	 */
	@Override
	public int getStartY() {
		return (int) (centerLat*1e6);
	}
	
	
	@Override
	public int getTileCount() {
		return maxZoom;
	}

	@Override
	public int getOffsetX() {
		return (int) (bottom * 1e6);
	}

	@Override
	public int getOffsetY() {
		return (int) (left * 1e6);
	}



	@Override
	public int getStep() {
		return minZoom;
	}

	@Override
	public Projection getCanvasLayer(){
		return tileStore;
	}
	
	@Override
	public String getName2() {
		return title;
	}

	@Override
	public long getSize(){
		return lastModified;
	}
	
	@Override
	public String getTitle(){
		return filePath;
	}

	@Override
	public String getUrl(){
		return fileName;
	}

	@Override
	public void setListener(TileSource listener) {
		
	}
	 
	@Override
	public GeoPoint getCurrentPosition() {
		return new GeoPoint(viewX, viewY);
	}

	@Override
	public void setCenter(int lat, int lon) {

	}

	@Override
	public void setViewSize(int width, int height) {
		viewX = width;
		viewY = height;
	}

	@Override
	public int getZoomLevel() {
		return viewX;
	}

	@Override
	public int getSampleSize(int maxZoom) {
		return maxZoom;
	}

	@Override
	public int getMaxZoom() {
		return viewY;
	}
		
	@Override
	public int getStartX() {
		return (int)(top*1e6);
	}

	@Override
	public void drawTiles(Canvas g){
	}
	
	/**
	 * Stops each reader in chartLoaders; with an empty list nothing happens.
	 */
	@Override
	public void load() {
		for (S57FileReader r : chartLoaders){
			r.onStop();
		}
	}

	/**
	 * Loads the chart with the second loadChart argument false, unlike supportsFile which passes
	 * true; after a failed load nothing is recorded, otherwise name, full path and modification
	 * time are stored.
	 */
	@Override
	public boolean containsFile(String fname) {
		S57FileReader chartLoader = new S57FileReader();
		Bundle files = new Bundle();

		files.putString("file", fname);
		File mapFile = new File(fname);			
		if (!chartLoader.loadChart(files, false)){ 					   
			return false;
		}
		
		fileName  = mapFile.getName();
		filePath = fname;
		lastModified = mapFile.lastModified();
		return false;	
	}

	
	/**
	 * Returns true only when the path opened and every later step ran without an exception; a
	 * thrown exception is printed and turns into false.
	 */
	@Override
	public boolean supportsFile(String fname) {		
		S57FileReader reader = new S57FileReader();
		try {
			long t = System.currentTimeMillis();
			Uri docUri = null;
			ArrayList<File> files = new ArrayList<>();
			ArrayList<String> fileNames = null;
			// Catalog names end in .031; a name ending in tmp.031 is not loaded as a catalog, and
			// the .000 files beside it are collected as cell names instead.
			if (fname.endsWith(".031")){
				if (fname.endsWith("tmp.031")){					
					if (fname.startsWith("content:")) {
						fileNames = new ArrayList<>();
						// The tree URI is the text before the last slash of fname, i.e. the folder
						// that holds the catalog.
						DocumentFile catFolder = DocumentFile.fromTreeUri(SynoVia.getAppContext(), Uri.parse(fname.substring(0, fname.lastIndexOf("/"))));
						DocumentFile[] docFiles = catFolder.listFiles();
						if (docFiles != null) {
							for (DocumentFile dfile : docFiles){
								if (dfile.getName().endsWith(".000")) 
									fileNames.add(dfile.getName());
							}
							// The layer takes the folder's name and modification time rather than
							// the catalog file's.
							fileName  = catFolder.getName();
							lastModified = catFolder.lastModified();
						}
					}
					else {
						File mapFile = new File(fname);
						File parentDir = mapFile.getParentFile();
						files.addAll(Arrays.asList(parentDir.listFiles()));
						fileNames = new ArrayList<>();
						for (File file : files){
							if (file.getName().endsWith(".000"))
								fileNames.add(file.getName());
						}
						fileName = parentDir.getName();
						lastModified = parentDir.lastModified();
					}
				}
				else if (fname.startsWith("content:")) {
					DocumentFile catFolder = DocumentFile.fromTreeUri(SynoVia.getAppContext(), Uri.parse(fname.substring(0, fname.lastIndexOf("/"))));
					if (catFolder.isDirectory()){
						// An old CATALOG.031.json is removed before the catalog is reloaded.
						DocumentFile catJson = catFolder.findFile("CATALOG.031.json");
						if (catJson!=null && catJson.exists()) catJson.delete();
						DocumentFile catalog = catFolder.findFile("CATALOG.031");
						// If findFile returns null here the call throws and the outer catch yields
						// false.
						if (!catalog.canRead()) return false;
						
						Bundle bundle = new Bundle();
						bundle.putString("file", catalog.getUri().toString());
						// The reader gets the catalog URI and its folder URI under separate keys.
						bundle.putString("dir", fname.substring(0, fname.lastIndexOf("/")));
						
						if (reader.loadChart(bundle, true)){
							
						}
						else return false;
					}
				}
				else {
					Bundle bundle = new Bundle();
					bundle.putString("file", fname);
					if (reader.loadChart(bundle, true)){
						
					}
					else return false;
				}
			}
			else {
				// Any other file is treated as a single cell: it must load, then name and
				// modification time come from that file.
				Bundle bundle = new Bundle();
				bundle.putString("file", fname);
				if (!reader.loadChart(bundle, true)) return false;
				if (fname.startsWith("content:")) {
					DocumentFile mapFile = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(fname));
					mapFile.canRead();
					mapFile.canWrite();
					lastModified = mapFile.lastModified();
					fileName = mapFile.getName();
				}
				else {
					File mapFile = new File(fname);
					fileName = mapFile.getName();
					lastModified = mapFile.lastModified();
				}
			}
			// Logs the open time through the error logger, e.g. 42ms for a 42 ms open.
			Logger2.logError(tag, "checkMapFilename openFile "+(System.currentTimeMillis()-t)+"ms");
				
			// Second catalog pass: resolve the folder, gather cell names, open each cell and write
			// the JSON summary.
			if (fname.endsWith(".031")){
				Map<String, Uri> docUris = new HashMap<>();
				DocumentFile docFolder = null;
				File mapFolder = null;
				if (fname.startsWith("content:")) {
					docUri = Uri.parse(fname.substring(0, fname.lastIndexOf("/")));
					docFolder = DocumentFile.fromTreeUri(SynoVia.getAppContext(), docUri);
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
						// Maps names to document URIs in the folder, looked up by cell name below;
						// below API 21 the map stays empty.
						docUris = FileUriUtil.listDocumentUris(SynoVia.getAppContext(), docUri.toString());
					}
					fileName = docFolder.getName();
				}
				else {
					mapFolder = new File(fname);
					String parent = mapFolder.getParent();
					// The folder name is the last segment of the parent path, e.g.
					// /sdcard/ENC_ROOT/CATALOG.031 gives ENC_ROOT.
					fileName = parent.substring(parent.lastIndexOf("/")+1);
				}
			
				JSONArray layers = new JSONArray();

				// Names known to the catalog reader replace those from the folder listing whenever
				// getKeys is non-null.
				if (reader.getKeys()!=null){					
					fileNames = reader.getKeys();
				}
				
				// Without cell names there is nothing to describe; the finally block still runs.
				if (fileNames==null || fileNames.size()==0){
					return false;
				}
				// The reader's index is cleared so that addFeature below rebuilds it from the
				// cells that load.
				reader.clearIndex();
				for (String f : fileNames){
					Bundle encFile = new Bundle();
					String uriPath = null;
					String mapPath = null;
					if (docFolder!=null){
						// below API 21 the entry is processed without a resolved path
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
							DocumentsContract.getTreeDocumentId(docUri);
							Uri fileUri = docUris.get(f);
							DocumentFile docFile = DocumentFile.fromSingleUri(SynoVia.getAppContext(), fileUri);
							// Cells listed but absent from the folder are skipped.
							if (docFile==null || !docFile.exists()) continue;
							mapPath = docFile.getUri().toString();							
							uriPath = docFile.getUri().toString();
							encFile.putString("file", uriPath);
						}
					}
					else {
						File docFile = new File(mapFolder.getParentFile(), f);
						// Cells are looked up beside the catalog file and skipped when absent.
						if (!docFile.exists()) continue;
						mapPath = docFile.getAbsolutePath();							
						uriPath = docFile.getAbsolutePath();
						encFile.putString("file", uriPath);
					}
					// Only .000 base cells are opened for bounds, title and scale; other entries
					// get just a name and a desc taken from the last path segment.
					if (f.endsWith(".000")){
						S57FileReader encReader = new S57FileReader();
						if (encReader.loadChart(encFile, true)){
							RectF bounds = new RectF();
							encReader.getBounds(bounds);												
							
							// The last cell with a non-empty chart name sets the layer title.
							if (encReader.getChartName().length()>0){
								title = encReader.getChartName();
							}
								
							JSONObject layer = new JSONObject();
							try {
								layer.put("name", mapPath);
								layer.put("desc", encReader.getChartTitle());
								// RectF top/bottom carry latitude and left/right longitude, e.g. a
								// cell spanning 53.8 to 54.2 N and 8.0 to 9.0 E gives lat0 54.2,
								// lon0 8.0, lat1 53.8, lon1 9.0.
								layer.put("lat0", bounds.top);
								layer.put("lon0", bounds.left);
								layer.put("lat1", bounds.bottom);
								layer.put("lon1", bounds.right);
								// The value of getTimestamp is stored as scale and, cast to int,
								// passed as the last addFeature argument.
								layer.put("scale", encReader.getTimestamp());
								layers.put(layer);
							
								// Bounds are passed as strings in the order top, bottom, left,
								// right.
								reader.addFeature(mapPath, ""+bounds.top, ""+bounds.bottom, 
										""+bounds.left, ""+bounds.right, 
										(int)encReader.getTimestamp());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// onStart and onStop run whether or not the cell loaded.
						encReader.onStart();
						encReader.onStop();
					}
					else {
						JSONObject layer = new JSONObject();
						try {
							layer.put("name", mapPath);
							layer.put("desc", mapPath.substring(mapPath.lastIndexOf("/")+1));
							layers.put(layer);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				}
				
				String catalogJson = layers.toString();
				if (docFolder!=null){
					// The JSON is named after the catalog file plus .json, e.g. CATALOG.031.json;
					// an existing one is deleted before createFile.
					DocumentFile catJson = docFolder.findFile(fname.substring(fname.lastIndexOf("/")+1)+".json");
					if (catJson!=null && catJson.exists()) catJson.delete();
					DocumentFile catalogJsonFile = docFolder.createFile("text/json", fname.substring(fname.lastIndexOf("/")+1)+".json");
					if (catalogJsonFile!=null && catalogJsonFile.canWrite()){
						FileUriUtil.writeTextToUri(SynoVia.getAppContext(), catalogJsonFile.getUri(), catalogJson);
					}
				}
				else {
					FileWriter fileWriter = null;
					try {
						// mapFolder is the catalog file itself, so the JSON lands next to it, e.g.
						// /sdcard/ENC_ROOT/CATALOG.031.json.
						fileWriter = new FileWriter(mapFolder.getAbsoluteFile()+".json");
					} catch (IOException e) {
						// fall back to the app's maps directory when the catalog folder is not writable
						try {
							new File(StoragePaths.mapsRootDir, mapFolder.getParentFile().getName()).mkdirs();
							// The fallback path keeps the catalog's folder name, e.g.
							// mapsRootDir/ENC_ROOT/CATALOG.031.json; mkdirs creates that folder
							// first.
							File zipFile = new File(StoragePaths.mapsRootDir, mapFolder.getParentFile().getName()+"/"+mapFolder.getName()+".json");
							fileWriter = new FileWriter(zipFile.getAbsoluteFile());
						} catch (IOException e2) {
							Log.e("Exception", "File write failed: " + e2.toString());
						}
					}
					// If both writers failed to open, no JSON is written and the method goes on.
					if (fileWriter != null) {
						try{ fileWriter.write(catalogJson);
					        fileWriter.flush();
					        fileWriter.close();
						} catch(IOException e) {
						    Log.e("Exception", "File write failed: " + e.toString());
						} 
					}
				}
			}
			// Reached only if no earlier branch returned false.
			filePath  = fname;
			long startTime = System.currentTimeMillis();
			Logger2.logError(tag, "scanGeoData "+(System.currentTimeMillis()-startTime)+"ms");

			RectF bounds = new RectF();
			// Bounds come from the top-level reader, catalog or single cell, not from the per-cell
			// readers.
			reader.getBounds(bounds);
			left = bounds.left;
			right = bounds.right;
			bottom = bounds.bottom;
			top = bounds.top;
			// Midpoints, e.g. top 54.2 and bottom 53.8 give centerLat 54.0; left 8.0 and right 9.0
			// give centerLon 8.5.
			centerLat = top - (top - bottom)/2.0;
			double halfWidth = (right - left)/2.0;
			centerLon = left + halfWidth;
			
			// MapManager looks up the zoom index from the reader's getTimestamp value.
			int zoom = MapManager.findNearestScaleDenominatorIndex(reader.getTimestamp());
			minZoom = 6;
			maxZoom = 22;
			// The center goes to the projection in microdegrees, e.g. 54.0 and 8.5 become 54000000
			// and 8500000.
			tileStore.setCenterAndZoom((int) (centerLat * 1e6), (int) (centerLon * 1e6), zoom);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs on every exit, including early returns and exceptions, so the top-level reader
			// is started and stopped each time.
			reader.onStart();
			reader.onStop();
		}
		return false;
	}

	/**
	 * Center longitude in microdegrees, truncated toward zero.
	 */
	public int getStartZ() {
		return (int) (centerLon*1e6);
	}
	
}
