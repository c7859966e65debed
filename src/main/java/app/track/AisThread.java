/*
 * Reads every row of the ships table on this thread and fills AisManager.shipsCache with one Ship
 * per row, publishing the column positions through AisManager's static fields. cacheReady is set
 * only after the last row is read; any failure is logged and leaves the flag as it was.
 */
package app.track;

import android.database.Cursor;

import app.files.Logger2;

/**
 * Loads the ship cache table into AisManager.shipsCache once the database is open and the groups
 * are loaded, then marks the cache ready for loadFromCache and saveToCache.
 */
public class AisThread extends Thread {

	public AisThread(String name) {
		super(name);
	}

	@Override
	public void run() {
		Cursor c = null;
		try {
			c = AisManager.cacheDb.query("ships", null, null, null, null, null, null);
			// The indices go into AisManager's static fields rather than locals, so they stay set
			// after this thread ends; only the time index is kept local.
			AisManager.mmsiColumn = c.getColumnIndex("mmsi");
			AisManager.nameColumn = c.getColumnIndex("name");
			AisManager.callsignColumn = c.getColumnIndex("callsign");
			AisManager.typeColumn = c.getColumnIndex("type");
			AisManager.lengthColumn = c.getColumnIndex("length");
			AisManager.widthColumn = c.getColumnIndex("width");
			AisManager.groupColumn = c.getColumnIndex("grp");
			int timeColumn = c.getColumnIndex("time");
			while (c.moveToNext()) {
				Ship s = new Ship();
				s.mmsi = c.getString(AisManager.mmsiColumn);
				// A NULL name or callsign becomes an empty string.
				s.name = c.isNull(AisManager.nameColumn) ? "" : c.getString(AisManager.nameColumn);
				s.callsign = c.isNull(AisManager.callsignColumn) ? "" : c.getString(AisManager.callsignColumn);
				s.type = c.getInt(AisManager.typeColumn);
				s.length = c.getInt(AisManager.lengthColumn);
				s.width = c.getInt(AisManager.widthColumn);
				s.grp = c.getInt(AisManager.groupColumn);
				s.time = c.getLong(timeColumn);
				AisManager.shipsCache.put(s.mmsi, s);
			}
			AisManager.cacheReady = true;
		} catch (Exception e) {
			Logger2.logError("AisThread", String.valueOf(e));
		} finally {
			if (c != null) c.close();
		}
	}
}
