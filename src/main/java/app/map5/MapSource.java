/*
 * Wraps one map file, given as a file path or a content URI, and builds the reader, renderer and
 * tile layer that draw it. The constructors only resolve the source and read the tile size and
 * label preferences. load must be called afterwards: it opens the reader, fills mapInfo and
 * mapFiles, publishes the languages to MapManager.extensions, creates mapRenderer, optional
 * hillshading and the layer, and then sends message 3 through the messenger. isLoaded reports
 * whether load got a reader, and refreshReader disposes it. The static renderer field is shared by
 * all instances, and each constructor that passes its checks resets it to null.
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

import app.files.Logger2;
import app.files.StoragePaths;
import app.geo.FileUriUtil;
import app.render3.MapRenderer;
import app.render3.RenderSettings;
import app.bitmap.PixelConfig;
import app.tiles.loader.HillshadingSource;
import app.tiles.loader.SimpleShadingAlgorithm;
import app.tiles.loader.TileLoader;
import app.track.MapManager;
import app.render2.RenderJob;
import map.tiles.TileCache;
import map.tiles.TileOverlay;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class MapSource {
	public static RenderJob renderer;
	public app.tilecache.TileStore tileSource;
	public MapRenderer mapRenderer;

	public String[] mapFiles;
	public File mapFile;
	public DocumentFile doc;

	public TileOverlay canvasLayer;

	public mapinfo.MapFileInfo mapInfo;

	public Messenger messenger;
	public int tileSize = 256;
	public boolean labels;
	public mapreader.MapDataReader mapReader;

	public float scale;

	/**
	 * A "content:" string is resolved to a document only on KitKat and later; below that, doc
	 * stays null and load finds no source. The messenger is created only for plain file paths, so
	 * content URIs opened here never send the load message. An early return leaves tileSize at
	 * 256, labels false and scale 0.
	 */
	public MapSource(String f, Handler h) {
		List<String> extensions = new ArrayList<>();
		extensions.add(f);
		String[] mapPaths = extensions.toArray(new String[0]);
		if (f.startsWith("content:")) {
			mapFile = null;
			Uri u = Uri.parse(f);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				doc = FileUriUtil.getSingleDocumentFile(SynoVia.getAppContext(), u);
				if (!doc.exists() || !doc.canRead()) {
					return;
				}
			}
		} else {
			doc = null;
			mapFile = new File(f);
			if (!mapFile.exists()) {
				return;
			}
			if (h != null) {
				this.messenger = new Messenger(h);
			}
		}
		this.tileSize = MapPrefs.getMapsforgeTileSize(SynoVia.getAppContext());
		this.labels = MapPrefs.isDrawMapLabelExtra(SynoVia.getAppContext());
		this.scale = 1f;
		renderer = null;
	}

	/**
	 * A null or unreadable document returns before the messenger is created or any preference is
	 * read.
	 */
	public MapSource(DocumentFile f, Handler h) {
		mapFile = null;
		doc = f;

		if ((f == null) || (!f.canRead())) {
			return;
		}

		String uri = f.getUri().toString();
		List<String> extensions = new ArrayList<>();
		extensions.add(uri);
		String[] mapPaths = extensions.toArray(new String[0]);
		f.getUri().toString();
		if (h != null) {
			this.messenger = new Messenger(h);
		}
		this.tileSize = MapPrefs.getMapsforgeTileSize(SynoVia.getAppContext());
		this.labels = MapPrefs.isDrawMapLabelExtra(SynoVia.getAppContext());
		this.scale = 1f;
		renderer = null;
	}

	/**
	 * True once load created a reader; refreshReader disposes the reader but keeps the reference,
	 * so this stays true afterwards.
	 */
	public boolean isLoaded() {
		return mapReader != null;
	}

	public void refreshReader() {
		if (mapReader!=null) {
			mapReader.dispose();
		}
	}

	public void load() {
		try {
			System.currentTimeMillis();
			String language = MapPrefs.getMapLanguage(SynoVia.getAppContext());
			boolean useHillshading = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("hillshading", false);
			if (mapFile != null) {
				// A file removed since construction returns quietly, without the message.
				if (!mapFile.exists()) return;
				mapReader = new mapreader.MapDataReader(mapFile, language);
				mapInfo = mapReader.header.info;
				mapFiles = mapReader.getMapLanguages();
			} else if (doc != null) {
				if (!doc.exists()) return;
				// The resolver's stream is cast to FileInputStream; a stream of another type
				// throws ClassCastException, which the catch below logs.
				FileInputStream in = (FileInputStream) SynoVia.getAppContext().getContentResolver().openInputStream(doc.getUri());
				mapReader = new mapreader.MapDataReader(in, language);
				mapInfo = mapReader.header.info;
				mapFiles = mapReader.getMapLanguages();
			}

			// Publishes this map's languages through a static field, replacing those of any
			// earlier load.
			MapManager.extensions = mapFiles;
			PixelConfig.init((Application)SynoVia.getAppContext());
			mapRenderer = new MapRenderer();
			// Runs after MapRenderer was built, so mapRenderer.settings.scale keeps the previous
			// mapScale.
			RenderSettings.setMapScale(1f);
			mapRenderer.settings.fixedTileSize = tileSize;
			mapRenderer.settings.recalculate();
			RenderSettings.textScale = 1f;

			// The label cache takes the size of tileSource; a source that the map layers check alone
			// has none, and gets no label cache.
			TileCache tc = labels && tileSource != null ? new TileCache(tileSource.getCacheSize()) : null;

			HillshadingSource cache = null;
			if (useHillshading) {
				File f = new File(StoragePaths.srtmDir);
				// Hillshading is built only when the preference is on and the SRTM directory
				// exists, is readable and has at least one entry; otherwise the layer gets null.
				if (f.exists() && f.isDirectory() && f.canRead() && (f.listFiles().length > 0)) {
					TileLoader loader = new TileLoader(f, new SimpleShadingAlgorithm(), PixelConfig.instance);
					loader.enabled = true;
					cache = new HillshadingSource(loader);
					cache.prepare();
				}
			}


			// The two flags are passed as opposite values of labels, and when labels is on the
			// overlay below shares the same cache tc with the layer.
			layer = new renderlayer.MapTileLayer(mapReader, PixelConfig.instance, tileSource, tc, !labels, labels, cache);
			if (labels) {
				canvasLayer = new TileOverlay(PixelConfig.instance, tc);
				canvasLayer.setViewPosition(mapRenderer.settings);
			} else {
				canvasLayer = null;
			}
		} catch (Exception ex) {
			// On any failure the method returns before the message, so a listener only hears code
			// 3 after a load without exceptions.
			Logger2.logError("MapsForge060Holder", " " + ex.getMessage());
			return;
		}
		if (messenger != null) {
			Message msg = Message.obtain();
			msg.what = 3;
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				Logger2.logError("SynoVia SE", e.toString());
			}
		}
	}

	public renderlayer.MapTileLayer layer;
}
