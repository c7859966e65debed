package app.geodata;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;

import java.io.File;

import app.bitmap.PixelConfig;
import app.files.TLog;
import app.render3.MapRenderer;
import app.render3.RenderSettings;
import app.storage.TileCacheFactory;
import app.tilecache.TileStore;
import map.tiles.TileCache;
import app.track.MapManager;

public class ChartLoader {

	public renderlayer.MapTileLayer renderer;
	public mapreader.MapDataReader catalog;
	public MapRenderer engine;

	public renderlayer.TileRendererLayer chartLayer;
	public app.render2.RenderJob settings;

	public int state = -1;
	public TileStore cache;
	public Messenger messenger;
	public File file;
	public float scale;
	public String mode;
	public String copyright = "";

	/**
	 * For a missing file the messenger and cache stay null, and open() later returns with state
	 * -1.
	 */
	public ChartLoader(String path, Handler mHandler) {

		this.file = new File(path);
		if (!this.file.exists()) {
			this.state = -1;
			return;
		}

		if (mHandler != null) {
			this.messenger = new Messenger(mHandler);
		}

		this.scale = 1;
		this.mode = "m";

		// Each loader creates its own cache here instead of sharing one across instances.
		cache = TileCacheFactory.createTileCache(SynoVia.getAppContext(), "s57", 160, 512, true);
	}

	public void open() {

		try {
			if (!this.file.exists()) {
				this.state = -1;
				return;
			}

			String language = MapPrefs.getMapLanguage(SynoVia.getAppContext());
			this.catalog = new mapreader.MapDataReader(this.file, language);
			this.catalog.preferredLanguage = language;

			MapManager.extensions = this.catalog.getMapLanguages();
			this.copyright = this.catalog.header.info.comment;

			PixelConfig.init((Application) SynoVia.getAppContext());
			engine = new MapRenderer();
			engine.settings.fixedTileSize = 512;
			engine.settings.recalculate();

			RenderSettings.setMapScale(1.0f);

			this.chartLayer = new renderlayer.TileRendererLayer(this.cache, this.catalog,
					engine.zoomAnimator, PixelConfig.instance);
			this.chartLayer.renderTheme = null;
			this.chartLayer.onAdd();
			this.chartLayer.setViewPosition(engine.settings);

			TileCache overlayCache = new TileCache(500);
			this.renderer = new renderlayer.MapTileLayer(this.catalog, PixelConfig.instance, this.cache, overlayCache,
					true,
					true, null);

			this.state = 1;

		} catch(Exception e) {
			this.state = -1;
			return;
		}

		if (this.state == 1 && messenger != null) {
			Message msg = Message.obtain();
			msg.what = 3;
			try {
				messenger.send(msg);
			}
			catch (RemoteException e1) {
				TLog.e( "SynoVia SE", e1.toString());
			}
		}
	}
}
