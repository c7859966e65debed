/*
 * Opens or creates the tile database file at a given path and ensures it is at schema version 1.
 * TileDatabase.open obtains the database through getWritableDatabase. That method caches the open
 * connection in mDb and returns null instead of throwing when opening fails.
 */
package app.tiles.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.files.Logger2;

public class TileDatabaseHelper extends SQLiteOpenHelper {
    public SQLiteDatabase mDb = null;
    public String mPath;
    public TileDatabaseHelper(Context context, String path, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, path, null, version);
        mPath = path;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE tiles ( name TEXT, key TEXT, data BLOB )");
        // key is unique, so a second row with the same key is rejected.
        db.execSQL( "CREATE UNIQUE INDEX IF NOT EXISTS tiles_idx ON tiles (key)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Reuses the cached connection only while it is open and writable.
        if (mDb != null && mDb.isOpen() && !mDb.isReadOnly()) {
            return mDb;  // The database is already open for business
        }
        SQLiteDatabase db = null;
        try {
            try {
                // Opens the file directly by path, instead of through the base class's own opening
                // logic.
                db = SQLiteDatabase.openOrCreateDatabase(mPath, null);
            } catch (Exception e) {
                Logger2.logError("==SynoVia==",e.getMessage());
                return null;
            }

            int version = db.getVersion();
            // A version-0 file gets the table and index and is marked version 1 in one
            // transaction; a file above version 1 is used unchanged.
            if (version != 1) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                        db.setVersion(1);
                    } else if (version < 1) {
                        db.setVersion(1);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // Replaces an earlier connection, so only one stays open.
            if (mDb !=null) {
                try { mDb.close(); } catch (Exception e) {}
            }
            mDb = db;
            return mDb;
        } catch (SQLiteException e) {
            Logger2.logError("--SynoVia---",e.getMessage());
        } catch (StackOverflowError so) {
            Logger2.logError("SynoVia",so.getLocalizedMessage());
        } catch (Exception e) {
            Logger2.logError("SynoVia",e.getLocalizedMessage());
        } finally {
            // Close a database that was opened but not taken over.
            if (db != null && db != mDb) db.close();
        }
        return null;
    }

}
