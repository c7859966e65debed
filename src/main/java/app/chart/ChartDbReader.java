package app.chart;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Reads a navipack chart package: an SQLite file whose table tiles holds PNG tiles by their
 * "zoom/y/x" key (zyx) and whose table kvt holds named values (icons, the mark counts "mrkcnt",
 * the marks "mrk" and the package metadata "metadata").
 */
public class ChartDbReader {
    public final File file;
    public SQLiteDatabase database;
    public int status = -1;
    public Messenger messenger;

    public ChartDbReader(String pathName, Handler handler) {
        this.file = new File(pathName);
        if (handler != null) {
            this.messenger = new Messenger(handler);
        }
    }

    /** The key of a tile in table tiles; sub (the levels still to walk up) is not part of it. */
    public static String buildKey(int x, int y, int zoom, int sub) {
        return zoom + "/" + y + "/" + x;
    }

    /** The key of a tile in the mark counts; count (the levels still to walk up) is not part of it. */
    public static String tilePath(int x, int y, int zoom, int count) {
        return zoom + "/" + x + "/" + y;
    }

    /** Always read-only; on success status is 1 and a handler given at construction gets message 3. */
    public void open(boolean readOnly) {
        try {
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            status = -1;
            database = null;
            return;
        }
        status = 1;
        if (messenger != null) {
            try {
                messenger.send(Message.obtain(null, 3));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public boolean isLoaded() {
        return status == 1 && isOpen();
    }

    public void close() {
        if (database != null) {
            database.close();
        }
        status = -1;
    }

    /** A value of table kvt as text, or "" when there is none. */
    private String value(String key) {
        if (!isOpen()) {
            return "";
        }
        try (Cursor cursor = database.rawQuery("SELECT v FROM kvt WHERE k=?", new String[]{key})) {
            if (cursor.moveToFirst()) {
                byte[] blob = cursor.getBlob(0);
                return blob == null ? "" : new String(blob, StandardCharsets.UTF_8);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The mark counts as a JSON object of tile path to count; "{}" when the package has none. */
    public String readMarkCounts() {
        String counts = value("mrkcnt");
        return counts.isEmpty() ? "{}" : counts;
    }

    /** The package metadata (JSON), or "" when it has none. */
    public String getMetadata() {
        return value("metadata");
    }

    /** The icon whose key ends in name, or null. */
    public Bitmap loadIcon(String name) {
        if (!isOpen()) {
            return null;
        }
        try (Cursor cursor = database.rawQuery("SELECT v FROM kvt WHERE k LIKE ?", new String[]{"%" + name})) {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return null;
    }
}
