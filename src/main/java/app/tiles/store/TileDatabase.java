/*
 * Opens one SQLite tile database through TileDatabaseHelper and keeps it in a static field shared
 * by every instance. open probes the tiles table with two count queries, and any failure leaves
 * openDatabase null. close releases SQLite memory and closes it.
 */
package app.tiles.store;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class TileDatabase {
    /**
     * Static, so opening or closing through one instance affects all others.
     */
    public static SQLiteDatabase openDatabase;
    public Context ctx;
    public File file;

    public TileDatabase(Context ctx, String path) {
        this.ctx=ctx;
        file=new File(path);
    }

    public void close() {
        if(openDatabase!=null) {
            SQLiteDatabase.releaseMemory();
            openDatabase.close();
            openDatabase=null;
        }
    }

    public void open() {
        try {
            if(ctx != null && file != null ) {
                openDatabase = new TileDatabaseHelper(ctx,
                        file.getAbsolutePath(), null, 1).getWritableDatabase();
                // Test access. This, may throw an exception.
                if(openDatabase != null) {
                    // Both queries exist only to throw if the file is not a usable tile database;
                    // their results are discarded.
                    DatabaseUtils.longForQuery(openDatabase, "SELECT COUNT(*) FROM tiles", null);
                    DatabaseUtils.longForQuery(openDatabase, "SELECT COUNT(DISTINCT name) FROM tiles", null);
                }
            }
        }
        catch (Exception e) {
            // Something is wrong with the opened database. Close and continue.
            if(openDatabase != null) openDatabase.close();
            openDatabase = null;
        }
    }

}
