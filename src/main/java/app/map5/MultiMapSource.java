/*
 * Combines all ".map" files of one directory into a MultiMapReader and builds the renderer,
 * optional label overlay, hillshading and tile layer over it. The constructor derives the
 * directory from the given path, lists its map files into mapFilePaths, checks the first one and
 * reads the tile size and label preferences; loadState stays -1 when something is missing. load
 * then opens a reader per file, publishes the languages to MapManager.extensions, builds the
 * rendering objects and sends message 3 when loadState is 1. release disposes the readers and
 * stops the renderer's animation thread.
 */
package app.map5;

import android.app.Application;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import app.bitmap.PixelConfig;
import app.files.Logger2;
import app.files.StoragePaths;
import app.geo.FileUriUtil;
import app.map.NullSafeStrings;
import app.render3.MapRenderer;
import app.render3.RenderSettings;
import app.render2.RenderJob;
import app.tiles.loader.HillshadingSource;
import app.tiles.loader.SimpleShadingAlgorithm;
import app.tiles.loader.TileLoader;
import app.track.MapManager;
import map.tiles.TileCache;
import map.tiles.TileOverlay;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiMapSource {
	public app.tilecache.TileStore tileSource;
	public MapRenderer renderer;

	public String[] mapFileNames;
	public String[] mapFilePaths;
	public File baseFile;
	public DocumentFile baseDocument;
	public final String basePath;

	public TileOverlay overlay;
	public renderlayer.MapTileLayer layer;
	public RenderJob database;

	public mapinfo.MapFileInfo mapInfo;

	public Messenger messenger;
	public int tileSize = 256;
	public boolean labels;
	public multimap.MultiMapReader multiReader;

	public float scale;
	public String mapName;
	/**
	 * -1 means not loaded or failed; only the plain-file branch of load sets 1, so content sources
	 * never reach it.
	 */
	public int loadState = -1;
	public boolean nautilusFormat = false;

	public MultiMapSource(String f, Handler h) {
		List<String> extensions = new ArrayList<>();
		// A path containing this package marker sets nautilusFormat and is then always listed as a
		// plain directory, even when it starts with "content:".
		if (f.contains("gr.talent.nautiluscharts")) {
			nautilusFormat = true;
		}
		if (nautilusFormat) {
			List<File> files = new ArrayList<>();
			// The directory is the path with everything from its last dot removed;
			// "/maps/alps.multimap" lists "/maps/alps".
			File dir = new File(f.substring(0, f.lastIndexOf('.')));
			if (dir.isDirectory()) {
				// Keeps regular files whose lowercased name ends in ".map", in the order listFiles
				// returns them, which the platform does not sort.
				files.addAll(Arrays.asList(dir.listFiles(entry -> {
					return !entry.isDirectory() && entry.getName().toLowerCase().endsWith(".map");
				})));
				for (File file : files) {
					extensions.add(file.getAbsolutePath());
				}
			}
		} else {
			if (f.startsWith("content:")) {
				// The tree URI is the text before ".multimap", so "X.multimap" opens the tree "X"
				// and lists the ".map" files directly inside it.
				Uri u = Uri.parse(f.substring(0, f.indexOf(".multimap")));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					DocumentFile base = FileUriUtil.getTreeDocumentFile(SynoVia.getAppContext(), u);
					if (base!=null && base.exists() && base.isDirectory()) {
						String uri = NullSafeStrings.toStringIfPresent(u);
						String path = base.getName();
						List<DocumentFile> files = new ArrayList<>();
						for (DocumentFile file : base.listFiles()) {
							if (!file.isFile()) continue;
							String fn = file.getName();
							if (!fn.toLowerCase().endsWith(".map")) continue;
							files.add(file);
						}
						for (DocumentFile file : files) {
							extensions.add(file.getUri().toString());
						}
					}
				}
			} else {
				List<File> files = new ArrayList<>();
				File dir = new File(f.substring(0, f.lastIndexOf('.')));
				if (dir.isDirectory()) {
					files.addAll(Arrays.asList(dir.listFiles(file -> {
						return !file.isDirectory() && file.getName().toLowerCase().endsWith(".map");
					})));
					for (File file : files) {
						extensions.add(file.getAbsolutePath());
					}
				}
			}
		}
		this.mapFilePaths = extensions.toArray(new String[0]);
		basePath = f;
		// With no map files the constructor stops here; baseFile and baseDocument stay null, so
		// load builds no reader.
		if (mapFilePaths.length==0) {
			loadState = -1;
			return;
		}
		if (f.startsWith("content:")) {
			baseFile = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				loadState = -1;
				return;
			}
			// Only the first map file is checked for existence and readability; the others are
			// first opened in load.
			Uri u = Uri.parse(mapFilePaths[0]);
			baseDocument = FileUriUtil.getSingleDocumentFile(SynoVia.getAppContext(), u);
			if (!baseDocument.exists() || !baseDocument.canRead()) {
				loadState = -1;
				return;
			}
		} else {
			baseDocument = null;
			baseFile = new File(mapFilePaths[0]);
			if (!baseFile.exists()) {
				loadState = -1;
				return;
			}
		}
		// Unlike MapSource, the messenger is created for file and content sources alike.
		if (h != null) {
			this.messenger = new Messenger(h);
		}
		this.tileSize = MapPrefs.getMapsforgeTileSize(SynoVia.getAppContext());
		this.labels = MapPrefs.isDrawMapLabelExtra(SynoVia.getAppContext());
		this.scale = 1f;
	}

	public void load() {
		long startTime = System.currentTimeMillis();
		if (baseFile!=null) {
			try {
				if (!baseFile.exists()) {
					loadState = -1;
					return;
				}
				String language = MapPrefs.getMapLanguage(SynoVia.getAppContext());
				// One reader per listed file is added to the combined reader; mapInfo and
				// mapFileNames end up holding those of the last file.
				multiReader = new multimap.MultiMapReader(3);
				for (String f : mapFilePaths) {
					mapreader.MapDataReader mapReader = new mapreader.MapDataReader(new File(f), language);
					mapInfo = mapReader.header.info;
					mapFileNames = mapReader.getMapLanguages();
					multiReader.addReader(mapReader, true, true);
				}
				multiReader.preferredLanguage = language;
				MapManager.extensions = mapFileNames;
				loadState = 1;
			} catch (Exception ex) {
				loadState = -1;
				return;
			}
		} else if (baseDocument!=null) {
			String language = MapPrefs.getMapLanguage(SynoVia.getAppContext());
			try {
				multiReader = new multimap.MultiMapReader(3);
				for (String f : mapFilePaths) {
					// The stream is cast to FileInputStream; only FileNotFoundException is caught
					// here, so a ClassCastException or other failure leaves load and reaches the
					// caller.
					FileInputStream in = (FileInputStream) SynoVia.getAppContext().getContentResolver().openInputStream(Uri.parse(f));
					mapreader.MapDataReader mapReader = new mapreader.MapDataReader(in, language);
					mapInfo = mapReader.header.info;
					mapFileNames = mapReader.getMapLanguages();
					multiReader.addReader(mapReader, true, true);
				}
				multiReader.preferredLanguage = language;
				MapManager.extensions = mapFileNames;
			} catch (FileNotFoundException e) {
				// After a missing document the method goes on and builds the layer over the
				// readers added so far.
				e.printStackTrace();
			}
		}

		String mapDir = MapPrefs.scanDir;
		boolean useHillshading = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("hillshading", false);
		PixelConfig.init((Application)SynoVia.getAppContext());
		renderer = new MapRenderer();
		renderer.settings.fixedTileSize = tileSize;
		renderer.settings.recalculate();
		// Runs after the renderer's settings were created, so renderer.settings.scale keeps the
		// previous static mapScale, as in MapSource.
		RenderSettings.setMapScale(1f);
		RenderSettings.textScale = 1f;
		TileCache tc = null;
		if (labels && tileSource != null) {
			// The label cache takes the size of tileSource; a source that the map layers check
			// alone has none, and gets no label cache.
			tc = new TileCache(tileSource.getCacheSize());
		}

		HillshadingSource cache = null;
		if (useHillshading) {
			File f = new File(StoragePaths.srtmDir);
			if (f.exists() && f.isDirectory() && f.canRead() && (f.listFiles().length > 0)) {
				TileLoader loader = new TileLoader(f, new SimpleShadingAlgorithm(), PixelConfig.instance);
				loader.enabled = true;
				cache = new HillshadingSource(loader);
				cache.prepare();
			}
		}

		// The layer and the overlay share the label cache tc, as in MapSource.
		layer = new renderlayer.MapTileLayer(multiReader, PixelConfig.instance, tileSource, tc, !labels, labels, cache);
		startTime = System.currentTimeMillis();
		if (labels) {
			overlay = new TileOverlay(PixelConfig.instance, tc);
			overlay.setViewPosition(renderer.settings);
		} else {
			overlay = null;
		}

		// Sent only when the plain-file branch set loadState to 1 and a handler was given.
		if (loadState==1 && messenger != null) {
			Message msg = Message.obtain();
			msg.what = 3;
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				Logger2.logError("SynoVia SE", e.toString());
			}
		}
	}

	/**
	 * Closes the readers and ends the renderer's thread; multiReader and layer still reference
	 * them afterwards.
	 */
	public void release() {
		if (multiReader!=null) {
			multiReader.dispose();
		}
		if (renderer!=null) {
			renderer.destroy();
		}
	}
}
