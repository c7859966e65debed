/*
 * Opens a SQLite chart file read-only and reads entries from its nkvt key/value table. The
 * constructor resolves the file path and an optional Messenger. open must succeed before loadIcon
 * or getDataValue is called, since both query the shared database field. A successful open sets
 * status to 1, creates the empty values map and chartEntries list, and posts a message to the
 * handler given to the constructor.
 */
package app.chart;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.dortetia.synovia.SynoVia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import app.files.Logger2;
import app.geo.GeoBounds2;
import app.track.ErrorLog;

public class ChartDatabase {
	public final File file;
	public SQLiteDatabase database;
	/**
	 * -1 until open succeeds, then 1; a missing file or an open failure sets it back to -1.
	 */
	public int status;
	public Messenger messenger;
	public boolean valid;
	public boolean ready;
	/**
	 * Set only for paths that do not contain core.x57db; see the constructor.
	 */
	public String chartKey;
	public ConcurrentSkipListMap<String, Object> values;
	public ArrayList<ChartMeta> chartEntries;

	public ChartDatabase(String pathName, Handler handler) {
		this.status = -1;
		this.messenger = null;
		this.valid = true;
		this.ready = true;
		Context ctx = null;
		try {
			// When this package context can be created, valid and ready are cleared below; a
			// NameNotFoundException leaves ctx null and valid true.
			ctx = SynoVia.getAppContext().createPackageContext("com.example.synovia.mapplugin.s57", Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		if (ctx != null) {
			valid = false;
			ready = false;
		} else {
			valid = true;
		}
		if (!pathName.contains("core.x57db")) {
			// Example: /charts/ab1234.x57db skips the slash and the next two characters up to the
			// last dot, giving chartKey 1234, and the path becomes /charts/maps.x57db.
			chartKey = pathName.substring(pathName.lastIndexOf("/") + 3, pathName.lastIndexOf(".")); 
			pathName = pathName.substring(0, pathName.lastIndexOf("/") + 1) + "maps.x57db";
		}
		this.file = new File(pathName);
		// A missing file returns early without creating a messenger, so open later sends no
		// message.
		if (!this.file.exists()) {
			this.status = -1;
			return;
		}
		if (handler != null) {
			this.messenger = new Messenger(handler);
		}
	}

	public void close() {
		if (database != null) {
			database.close();
		}
	}

	/**
	 * Plain holder for one chart's placement; the order field drives sorting in
	 * TileOrderComparator.
	 */
	public static class ChartMeta {
		public ArrayList<ArrayList<Integer>> coordinates;
		public GeoBounds2 reader;
		public int x;
		public int y;
		public int width;
		public int height;
		public int zoom;
		public int level;
		public String name;
		public int order;
	}

	public Bitmap loadIcon(String name) {
		Bitmap icon = null;
		try {
			// The leading wildcard matches any key ending in name, and only the first row is
			// decoded. Any failure, including a null database, is logged and yields null.
			Cursor cursor = this.database.rawQuery("SELECT v FROM nkvt WHERE k like ?;", new String[] {"%" + name});
			if (cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex("v");
				byte[] data = cursor.getBlob(idx);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inDither = false;
				options.inInputShareable = true;
				// RGB_565 drops alpha and uses half the memory per pixel of ARGB_8888.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				icon = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
			cursor.close();
		} catch (Exception e) {
			ErrorLog.logError(e, new StringBuilder("getChartDataValueIcon "), "SynoVia SE");
		}
		return icon;
	}

	public String getDataValue(String name) {
		String result = null;
		try {
			// Columns 1 and 2 (blob length and the p flag) are read by position, so only v is
			// looked up by name.
			Cursor cursor = this.database.rawQuery("SELECT v, length(cast(v as blob)),p FROM nkvt WHERE k=? ;", new String[] {String.valueOf(name)});
			if (cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex("v");
				byte[] data = cursor.getBlob(idx);
				int size = cursor.getInt(1);
				byte[] buffer = new byte[size];
				idx = cursor.getInt(2);
				// p == 2 marks raw-deflate compressed values
				if (idx == 2) {
					// true selects raw deflate with no zlib header or checksum.
					Inflater inflater = new Inflater(true);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					InflaterOutputStream infOut = new InflaterOutputStream(out, inflater);
					infOut.write(data);
					result = new String(out.toByteArray(), Charset.forName("UTF-8"));
					inflater.end();
					out.close();
					infOut.close();
				} else {
					result = new String(data, Charset.forName("UTF-8"));
				}
			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void open(boolean readOnly) {
		try {
			if (!file.exists()) {
				status = -1;
				database = null;
				return;
			}
			// The file is opened read-only without localized collators; a SQLiteException leaves
			// status -1 and database null.
			database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			status = -1;
			database = null;
			return;
		}
		status = 1;
		values = new ConcurrentSkipListMap<String, Object>();
		chartEntries = new ArrayList<ChartMeta>();
		if ((status == 1) && (messenger != null)) {
			Message msg = Message.obtain();
			// what 3 tells the constructor's handler that the database is open; it is sent only
			// when a handler was supplied.
			msg.what = 3;
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				Logger2.logError("NVVectorHolder", e.toString());
			}
		}
	}
	
}
