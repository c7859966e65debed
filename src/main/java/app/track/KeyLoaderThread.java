/*
 * Reads every chart record from the map database, ordered by _id, into NvChartRecord objects on
 * its own thread and publishes the list in MapManager.tileSources. A failed query publishes null,
 * a null cursor or empty result an empty list; the MapManager argument is not kept.
 */
package app.track;

import android.database.Cursor;

import java.util.ArrayList;

public class KeyLoaderThread extends Thread {
	
	public KeyLoaderThread(MapManager mapManager, String name) {
		super(name);
	}

	@Override
	public void run() {
		ArrayList<NvChartRecord> keys = null;
		
		Cursor cursor;
		try {
			cursor = MapManager.mapDatabase.database.query(NvChartRecord.CONTENT_URI, null, "", null, "_id");
		} catch (Exception e) {
			MapManager.tileSources = keys;
			return;
		}
		
		if (cursor == null) {
			keys = new ArrayList<NvChartRecord>();
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			keys = new ArrayList<NvChartRecord>();
		} else {
			keys = new ArrayList<NvChartRecord>(cursor.getCount());
			
			do {
				// A missing column makes getColumnIndexOrThrow throw outside the try, which ends
				// run without assigning tileSources.
				final int columnId = cursor.getColumnIndexOrThrow("_id");
				final int columnName = cursor.getColumnIndexOrThrow("name");
				final int columnCdKey = cursor.getColumnIndexOrThrow("cdkey");
				final int columnActiveKey = cursor.getColumnIndexOrThrow("activekey");
				final int columnKey = cursor.getColumnIndexOrThrow("key");

				NvChartRecord key = new NvChartRecord();
				
				// Null columns leave the record's default; note that cdkey fills path, activekey
				// fills type and key fills url.
				if (!cursor.isNull(columnId)) {
					key.id = cursor.getLong(columnId);
				}
				
				if (!cursor.isNull(columnName)) {
					key.name = cursor.getString(columnName);
				}
				
				if (!cursor.isNull(columnCdKey)) {
					key.path = cursor.getString(columnCdKey);
				}
				
				if (!cursor.isNull(columnActiveKey)) {
					key.type = cursor.getString(columnActiveKey);
				}

				if (!cursor.isNull(columnKey)) {
					key.url = cursor.getString(columnKey);
				}

				keys.add(key);
			} while (cursor.moveToNext());
			
			cursor.close();
		}
		
		MapManager.tileSources = keys;
	}
}
