package app.geodata;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;

import java.io.File;

import app.files.TLog;
import app.track.MapManager;

public class ChartLoader {

	public x1.c_2 renderer;
	public a2.c_2 catalog;
	public y1.e_2 engine;

	public x1.l_2 chartLayer;
	public e2.r_2 settings;

	public int state = -1;
	public t1.e_2 cache;
	public Messenger messenger;
	public File file;
	public float scale;
	public String mode;

	public ChartLoader(String path, Handler mHandler) {

		this.file = new File(path);
		// A missing file leaves state -1 with no messenger or cache set.
		if (!this.file.exists()) {
			this.state = -1;
			return;
		}

		if (mHandler != null) {
			this.messenger = new Messenger(mHandler);
		}

		this.scale = 1;
		this.mode = "m";

		// The cache tile size 512 matches engine.a.e in open. Each loader creates its own cache.
		cache = p1.b_2.a(SynoVia.getAppContext(), "s57", 160, 512, true);
	}

	public void open() {

		try {
			// Rechecked because the file may disappear after construction.
			if (!this.file.exists()) {
				this.state = -1;
				return;
			}

			String language = MapPrefs.getMapLanguage(SynoVia.getAppContext());
			this.catalog = new a2.c_2(this.file, language);
			this.catalog.a = language;

			MapManager.extensions = this.catalog.m();

			m1.c_2.a((Application) SynoVia.getAppContext());
			engine = new y1.e_2();
			engine.a.e = 512;
			engine.a.f();

			y1.a_2.e(1.0f);

			this.chartLayer = new x1.l_2(this.cache, this.catalog,
					engine.c, m1.c_2.b);
			this.chartLayer.l = null;
			this.chartLayer.c();
			this.chartLayer.b(engine.a);

			v1.c_2 overlayCache = new v1.c_2(500);
			this.renderer = new x1.c_2(this.catalog, m1.c_2.b, this.cache, overlayCache,
					true,
					true, null);

			this.state = 1;

		} catch(Exception e) {
			this.state = -1;
			return;
		}

		// Sent outside the try so a failed send never resets state.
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
