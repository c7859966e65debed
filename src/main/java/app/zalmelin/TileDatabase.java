/*
 * Wraps one SQLite tile database file. The constructor records the file and, when it exists, a
 * Messenger for the given handler; open then opens it read-only, notifies that messenger with
 * what=3, and when forced upgrades the schema to version 1 in a read-write transaction.
 * getZoomRange reads the zoom range from the info table and close releases the connection.
 */
package app.zalmelin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.files.Logger2;

import java.io.File;
import java.util.ArrayList;

public class TileDatabase {
    public File file;
    public Messenger messenger;
    public SQLiteDatabase db = null;

    public TileDatabase(String path, Handler handler) {
        File file = new File(path);
        this.file = file;
        // A missing file gets no messenger, and open later leaves db null for it.
        if (!file.exists()) {
            return;
        }
        if (handler != null) {
            this.messenger = new Messenger(handler);
        }
    }

    public void close() {
        SQLiteDatabase db = this.db;
        if (db != null) {
            db.close();
        }
    }

    public void open(boolean force, String version) {
        try {
            if (!this.file.exists()) {
                this.db = null;
                return;
            }
            // 17 = read-only, no localized collators
            this.db = SQLiteDatabase.openDatabase(this.file.getAbsolutePath(), null, 17);
        } catch (SQLiteException e2) {
            // A file that is not a valid database leaves db null instead of throwing.
            this.db = null;
            return;
        }
        Messenger messenger = this.messenger;
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = 3;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Logger2.logError("SynoVia SE", e.toString());
            }
        }
        // Without force the connection stays read-only and its schema version is not checked.
        if (!force) {
            return;
        }
        int oldVersion = this.db.getVersion();
        // Any version other than 1 reopens read-write; version 0 also gets the unique (x, y, z, s)
        // index, and both changes commit together in the transaction.
        if (oldVersion != 1) {
            this.db.close();
            this.db = null;
            // 16 = read-write, no localized collators
            SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openDatabase(this.file.getAbsolutePath(), null, 16);
            this.db = openOrCreateDatabase;
            openOrCreateDatabase.beginTransaction();
            try {
                if (oldVersion == 0) {
                    this.db.execSQL("CREATE UNIQUE INDEX tile_index ON tiles (x, y, z, s)");
                }
                this.db.setVersion(1);
                this.db.setTransactionSuccessful();
            } finally {
                SQLiteDatabase database = this.db;
                database.endTransaction();
            }
        }
    }

    public ArrayList<Integer> getZoomRange() {
        Cursor c = this.db.rawQuery(" select minzoom, maxzoom from info", null);
        ArrayList<Integer> zooms = new ArrayList<>();
        // With no info row the list is empty; otherwise stored values 2 and 0 give zooms 15 and
        // 17.
        if (c.moveToFirst()) {
            // zoom levels are stored inverted as 17 - zoom
            zooms.add(Integer.valueOf(17 - c.getInt(c.getColumnIndex("minzoom"))));
            zooms.add(Integer.valueOf(17 - c.getInt(c.getColumnIndex("maxzoom"))));
        }
        c.close();
        return zooms;
    }
}
