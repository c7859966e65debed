/*
 * Gives the app direct SQLite access, without a content provider, to its track, waypoint, map,
 * report, storage, chart and track point extension tables, each addressed by a content Uri. The
 * constructor registers an integer code for each Uri path, checks storage permission and external
 * storage, and opens the database through the shared DatabaseHelper instance. insertRow,
 * bulkInsert, insert, delete, query and update then switch on that code to pick a table, and all
 * of them act on the single database field. An odd code names a whole table and the next even code
 * names one row by its numeric id. DatabaseHelper opens the file under StoragePaths.dbDir and
 * either creates the schema at version 15 or upgrades an older file step by step.
 */
package app.track;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.files.Logger2;
import app.files.StoragePaths;

import de.dortetia.synovia.SynoVia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Direct database access without a content provider.
 */
public class DatabaseProvider2 {

    /**
     * Turns a content Uri into the integer code that every method below switches on. A new table
     * needs a new code pair here and a matching case in each method, or its Uris fall to the
     * default branches and are rejected.
     */
    public final UriMatcher uriMatcher;
    /**
     * Used for the runtime permission check, for starting the warning activity when permission is
     * missing, and for getting the application context that builds the helper.
     */
    public Context context;
    /**
     * The one connection shared by all methods. It stays null when permission is missing, the
     * folder cannot be made or the helper fails to open the file; delete, query and update then
     * return early, while insertRow throws.
     */
    public SQLiteDatabase database;
    /**
     * Set only at the end of a successful storage setup; on every early return or permission
     * failure it keeps its default of false.
     */
    public boolean ready;


    /**
     * Registers the Uris and opens the database on external storage.
     *
     * @param context The context used for permission checks and the database helper.
     */
    public DatabaseProvider2(Context context) {
        this.context = context;
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Codes 1 to 16 come in pairs: the plain path addresses a whole table and the path with
        // '#' addresses a single row. UriMatcher lets '#' match only a run of digits, so the id
        // segment that query and update read later holds digits only.
        uriMatcher.addURI("de.example.synovia.sailtimer", "trackpoints", 1);
        uriMatcher.addURI("de.example.synovia.sailtimer", "trackpoints/#", 2);
        uriMatcher.addURI("de.example.synovia.sailtimer", "tracks", 3);
        uriMatcher.addURI("de.example.synovia.sailtimer", "tracks/#", 4);
        uriMatcher.addURI("de.example.synovia.sailtimer", "waypoints", 5);
        uriMatcher.addURI("de.example.synovia.sailtimer", "waypoints/#", 6);
        uriMatcher.addURI("de.example.synovia.sailtimer", "waygrps", 7);
        uriMatcher.addURI("de.example.synovia.sailtimer", "waygrps/#", 8);
        uriMatcher.addURI("de.example.synovia.sailtimer", "maps", 9);
        uriMatcher.addURI("de.example.synovia.sailtimer", "maps/#", 10);
        uriMatcher.addURI("de.example.synovia.sailtimer", "mappoints", 11);
        uriMatcher.addURI("de.example.synovia.sailtimer", "mappoints/#", 12);
        uriMatcher.addURI("de.example.synovia.sailtimer", "reports", 13);
        uriMatcher.addURI("de.example.synovia.sailtimer", "reports/#", 14);
        uriMatcher.addURI("de.example.synovia.sailtimer", "storage", 15);
        uriMatcher.addURI("de.example.synovia.sailtimer", "storage/#", 16);

        // The chart tables and the track point extension table follow the same pairing, using
        // codes 17 to 26.
        uriMatcher.addURI("de.example.synovia.sailtimer", "nvcharts", 17);
        uriMatcher.addURI("de.example.synovia.sailtimer", "nvcharts/#", 18);
        uriMatcher.addURI("de.example.synovia.sailtimer", "nvdata", 19);
        uriMatcher.addURI("de.example.synovia.sailtimer", "nvdata/#", 20);
        uriMatcher.addURI("de.example.synovia.sailtimer", "nvchartsets", 21);
        uriMatcher.addURI("de.example.synovia.sailtimer", "nvchartsets/#", 22);
        uriMatcher.addURI("de.example.synovia.sailtimer", "nvchartfiles", 23);
        uriMatcher.addURI("de.example.synovia.sailtimer", "nvchartfiles/#", 24);
        uriMatcher.addURI("de.example.synovia.sailtimer", "trackpointextention", 25);
        uriMatcher.addURI("de.example.synovia.sailtimer", "trackpointextention/#", 26);

        // Before Android M, storage permission is granted at install time, so the flag stays true
        // there; from M on, it reflects the runtime grant.
        boolean writePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                this.context.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            writePermission = false;
        }
        // Only with write permission is the database set up; the else branch starts an activity
        // and leaves database null and ready false.
        if (writePermission) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.Q) {
                // On Android Q and later, the external files directories are looked up for
                // documents and for another package's context. Any exception from creating that
                // context is caught, so setup always continues to the storage check.
                int test = ContextCompat.getExternalFilesDirs(SynoVia.getAppContext(), Environment.DIRECTORY_DOCUMENTS).length;
                try {
                    File[] files = ContextCompat.getExternalFilesDirs(SynoVia.getAppContext().createPackageContext("org.example.tracker.charts", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY), null);
                } catch (PackageManager.NameNotFoundException e) {
                    String s = e.getLocalizedMessage();
                } catch (Exception e) {
                    String s = e.getLocalizedMessage();
                }
            }
            // init database
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // check if we have the folder on the SD card
                File folder = new File(StoragePaths.dbDir);
                // The folder is created only when missing. If mkdirs reports failure or throws,
                // the constructor returns at once, leaving database null and ready false.
                if (!folder.exists()) {
                    try {
                        if (!folder.mkdirs()) {
                            return;
                        }
                    } catch (Exception e1) {
                        Logger2.logErrorWithException("DatabaseNoProvider", "Exception.", e1);
                        return;
                    }
                    // create nomedia for the data
                    File nomediadatabase = new File(StoragePaths.rootDir, ".nomedia");
                    // This runs only right after the folder was first created. A one-byte .nomedia
                    // file is written in StoragePaths.rootDir; if that file cannot be opened,
                    // setup ends early, while write or close errors are ignored.
                    try {
                        FileOutputStream out = new FileOutputStream(nomediadatabase);
                        out.write(0);
                        out.close();
                    } catch (FileNotFoundException e) {
                        return;
                    } catch (IOException ignored) {
                    }
                }
                try {
                    // The helper is created once per process and kept in a static field. It is
                    // built from the application context, so the static reference does not hold
                    // the context given to this constructor.
                    if (DatabaseHelper.instance == null) {
                        DatabaseHelper.instance = new DatabaseHelper(this.context.getApplicationContext());
                    }
                    DatabaseHelper dbHelper = DatabaseHelper.instance;
                    // The overridden getWritableDatabase returns null instead of throwing when
                    // opening or schema work fails, so ready is derived from a null check. Any
                    // exception thrown here is logged and leaves database null.
                    database = dbHelper.getWritableDatabase();
                    dbHelper.close();
                } catch (Exception e) {
                    Logger2.logErrorWithException("DatabaseNoProvider", "Exception.", e);
                }
                ready = database != null;
            } else {
                Logger2.logError("SynoVia", "Database on SD card not available");
                // without external storage there is no database, so the process is ended
                Process.killProcess(Process.myPid());
            }
        } else {
            // Without permission, the SynoVia class is started with the action and boolean extra
            // "writeStorageProblem". FLAG_ACTIVITY_NEW_TASK is needed because the given context
            // may not be an activity.
            Intent notifyIntent;
            notifyIntent = new Intent(this.context, SynoVia.class);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notifyIntent.setAction("writeStorageProblem");
            Bundle b = new Bundle();
            b.putBoolean("writeStorageProblem", true);
            notifyIntent.putExtras(b);
            this.context.startActivity(notifyIntent);

        }
    }


    /**
     * Inserts an entry into the database
     *
     * @param uri     The Uri of the ContentProvider.
     * @param uriType The match code of the Uri.
     * @param values  Values of the corresponding fields.
     * @return The Uri of the inserted row.
     */
    public final Uri insertRow(Uri uri, int uriType, ContentValues values) {
        SQLiteDatabase db;

        // A null uri is rejected first, then a missing database, both with
        // IllegalArgumentException. values must not be null for codes 1, 3 and 9, which call
        // containsKey; insert and bulkInsert pass empty ContentValues instead of null.
        if (uri == null) {
            throw new IllegalArgumentException("No values " + uri);
        } else {
            db = database;
            if (db == null) {
                throw new IllegalArgumentException("No db " + " ");
            }
        }

        long rowId;

        // uriType must be a match code from uriMatcher. Only the odd whole-table codes insert;
        // even single-row codes and NO_MATCH (-1) reach the default branch and throw.
        switch (uriType) {
            case 1: {
                // Track points need lat, lon and time keys to be present. A key that is present
                // with a null value still passes this check.
                boolean hasLatitude = values.containsKey("lat");
                boolean hasLongitude = values.containsKey("lon");
                boolean hasTime = values.containsKey("time");

                if (!(hasLatitude && hasLongitude && hasTime)) {
                    throw new IllegalArgumentException(
                            "Latitude, longitude, and time values are required.");
                }

                // SQLiteDatabase.insert returns -1 on failure, which the check below catches.
                // Naming _id as the null-column hack lets empty values still insert a row of
                // defaults.
                rowId = database.insert("trackpoints", BaseColumns._ID, values);

                if (rowId < 0) {
                    throw new SQLiteException("Failed to insert row into " + uri);
                }
                // The returned Uri is built from the table's own content Uri constant, not from
                // the incoming uri. For example, row id 42 is appended to
                // TrackContract.trackPointsUri by UriUtils.appendId.
                return UriUtils.appendId(TrackContract.trackPointsUri, rowId);
            }
            // Tracks need both starttime and start_id keys before anything is written.
            case 3: {
                boolean hasStartTime = values.containsKey("starttime");
                boolean hasStartId = values.containsKey("start_id");
                if (!(hasStartTime && hasStartId)) {
                    throw new IllegalArgumentException(
                            "Both start time and start id values are required.");
                }

                rowId = database.insert("tracks", BaseColumns._ID, values);
                // For this and the following tables, the check is rowId <= 0, so a row id of 0
                // also counts as a failure. AUTOINCREMENT ids start at 1, so successful inserts
                // pass.
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                return UriUtils.appendId(Track.CONTENT_URI, rowId);
            }
            // Waypoints and waypoint groups have no required keys, so empty values insert a row
            // built entirely from column defaults.
            case 5: {

                rowId = db.insert("waypoints", BaseColumns._ID, values);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                return UriUtils.appendId(Waypoint.CONTENT_URI, rowId);
            }
            case 7: {

                rowId = db.insert("waygrps", BaseColumns._ID, values);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                return UriUtils.appendId(WaypointGroup.contentUri, rowId);
            }
            // Maps need a name key; the other columns may be absent.
            case 9: {

                boolean hasName = values.containsKey("name");
                if (!hasName) {
                    throw new IllegalArgumentException(
                            "Name value is required.");
                }

                rowId = database.insert("maps", BaseColumns._ID, values);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                return UriUtils.appendId(RouteArea.MAPS_URI, rowId);
            }
            case 11: {

                rowId = database.insert("mappoints", BaseColumns._ID, values);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                return UriUtils.appendId(MapPoint.CONTENT_URI, rowId);
            }
            case 13: {

                rowId = database.insert("reports", BaseColumns._ID, values);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                return UriUtils.appendId(SmsTracker.REPORTS_URI, rowId);
            }
            case 15: {

                rowId = database.insert("storage", BaseColumns._ID, values);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                return UriUtils.appendId(SmsTracker.STORAGE_URI, rowId);
            }
            case 17: {

                rowId = database.insert("nvcharts", BaseColumns._ID, values);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                return UriUtils.appendId(NvChartRecord.CONTENT_URI, rowId);
            }
            case 19: {

                rowId = database.insert("nvdata", BaseColumns._ID, values);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                return UriUtils.appendId(SailtimerData.NV_DATA_URI, rowId);
            }
            case 21: {
                // replace runs INSERT OR REPLACE. Because nvchartsets is UNIQUE(prodid) ON
                // CONFLICT REPLACE, a row with an existing prodid deletes the old row and inserts
                // a new one with a new _id, which the returned Uri carries. With no null-column
                // hack, empty values fail and reach the SQLException.
                rowId = database.replace("nvchartsets", null, values);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                return UriUtils.appendId(NvChartSet.CONTENT_URI, rowId);
            }
            case 23: {
                // The same replace logic applies here, but the unique key is the pair (prodid,
                // name). Two files with the same name under different prodids are kept as separate
                // rows.
                rowId = database.replace("nvchartfiles", null, values);
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                return UriUtils.appendId(NvChartFileRecord.CONTENT_URI, rowId);
            }
            // Extension rows are checked like track points: only -1 counts as a failure, and it is
            // thrown as SQLiteException.
            case 25: {
                rowId = db.insert("trackpointextention", BaseColumns._ID, values);

                if (rowId < 0) {
                    throw new SQLiteException("Failed to insert row into " + uri);
                }
                return UriUtils.appendId(TrackContract.extensionUri, rowId);
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Bulk insert
     *
     * @param uri    Content Uri of the Provider.
     * @param values Values of the corresponding fields.
     * @return The number of inserted rows.
     */
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numInserted = 0;
        ContentValues[] filterValues = values;
        // All rows share one transaction. If any insertRow call throws, setTransactionSuccessful
        // is skipped, endTransaction in the finally block rolls back every row of the batch, and
        // the exception reaches the caller.
        try {
            database.beginTransaction();
            // The Uri is matched once and the same code is used for every row, so a single-row or
            // unknown Uri makes the first row throw and the whole batch roll back.
            int uriType = uriMatcher.match(uri);

            // all rows are inserted in one transaction
            for (int i = 0; i < filterValues.length; i++) {
                ContentValues value = filterValues[i];
                // A null entry becomes empty ContentValues. For track points, tracks and maps it
                // then fails the required-key check and aborts the batch, while for waypoints it
                // inserts a row of defaults.
                if (value == null) {
                    value = new ContentValues();
                }
                insertRow(uri, uriType, value);
            }
            database.setTransactionSuccessful();
            // The count is set only after every row succeeded and equals the array length; for
            // example, three entries return 3. A failed batch throws instead of returning 0.
            numInserted = filterValues.length;
        } finally {
            database.endTransaction();
        }

        //Return number of inserted lines.
        return numInserted;
    }


    /**
     * Deletes one or more rows from a URI.
     *
     * @param uri           The content Uri.
     * @param selection     The selection criteria.
     * @param selectionArgs The selection arguments.
     * @return The number of deleted entries.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 0 without touching the database when there is no connection or when it is
        // read-only.
        if (this.database == null) {
            return 0;
        }
        if (this.database.isReadOnly()) {
            return 0;
        }

        String table;
        // Only whole-table codes map to a table. Single-row codes such as "tracks/#" reach the
        // default branch and throw, so to delete one row a caller passes the table Uri with a
        // selection such as "_id=?".
        int match = uriMatcher.match(uri);
        switch (match) {
            case 1:
                table = "trackpoints";
                break;
            case 3:
                table = "tracks";
                break;
            case 5:
                table = "waypoints";
                break;
            case 7:
                table = "waygrps";
                break;
            case 9:
                table = "maps";
                break;
            case 11:
                table = "mappoints";
                break;
            case 13:
                table = "reports";
                break;
            case 15:
                table = "storage";
                break;
            case 17:
                table = "nvcharts";
                break;
            case 19:
                table = "nvdata";
                break;
            case 25:
                table = "trackpointextention";
                break;
            case 21:
                table = "nvchartsets";
                break;
            case 23:
                table = "nvchartfiles";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // A null selection makes SQLiteDatabase.delete remove every row of the table; the return
        // value is the number of rows removed.
        return database.delete(table, selection, selectionArgs);
    }

    /**
     * Inserts a row; failures are logged and give null.
     *
     * @param uri    Content Uri
     * @param values Values of records
     * @return The Uri of the inserted row or null
     */
    public Uri insert(Uri uri, ContentValues values) {
        // Null values are replaced so that insertRow's containsKey checks run instead of failing
        // on null. A missing required key then shows up as a caught IllegalArgumentException.
        if (values == null) {
            values = new ContentValues();
        }

        Uri rowUri = null;
        int match = uriMatcher.match(uri);
        // Every failure here, whether an unknown Uri, a missing key, no database or an SQL error,
        // is logged and turned into a null result, so callers must check for null rather than
        // catch.
        try {
            rowUri = insertRow(uri, match, values);
        } catch (Exception e) {
            Logger2.logErrorWithException("DatabaseNoProvider", "Exception.", e);
        }

        return rowUri;
    }

    /**
     * Executes query
     *
     * @param uri           Content Uri
     * @param columns       Columns for selection
     * @param selection     Selection
     * @param selectionArgs Arguments
     * @param orderBy       Sorted by field
     * @return Cursor on the specified query
     */
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        // With no database, the result is a null cursor rather than an exception, and callers must
        // handle null.
        if (database == null) {
            return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Used only for whole-table queries that have a default sort, and only when the caller
        // passes no orderBy.
        String orderByDefault = null;

        int match = uriMatcher.match(uri);
        switch (match) {
            // The id is the second path segment and holds digits only because of '#'. For example,
            // "trackpoints/42" appends "_id=42" to the builder returned by SqlQueries.beginQuery;
            // SQLiteQueryBuilder joins that part to any caller selection with AND.
            case 2:
                String trackpointId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "trackpoints").append("_id=").append(trackpointId).toString());
                // queries for a single id are not sorted
                orderBy = null;
                break;
            // A whole-table query with no caller order is sorted by _id, so rows come back in
            // insertion-id order.
            case 1:
                qb.setTables("trackpoints");
                if (orderBy == null) {
                    orderByDefault = "_id";
                }
                break;
            case 4:
                String trackId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "tracks").append("_id=").append(trackId).toString());
                orderBy = null;
                break;
            case 3:
                qb.setTables("tracks");
                if (orderBy == null) {
                    orderByDefault = "_id";
                }
                break;
            case 6:
                String waypointId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "waypoints").append("_id=").append(waypointId).toString());
                orderBy = null;
                break;
            case 5:
                qb.setTables("waypoints");
                if (orderBy == null) {
                    orderByDefault = "_id";
                }
                break;
            case 8:
                String waypointGroupId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "waygrps").append("_id=").append(waypointGroupId).toString());
                orderBy = null;
                break;
            case 7:
                qb.setTables("waygrps");
                if (orderBy == null) {
                    orderByDefault = "_id";
                }
                break;
            case 10:
                String mapId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "maps").append("_id=").append(mapId).toString());
                orderBy = null;
                break;
            case 9:
                qb.setTables("maps");
                if (orderBy == null) {
                    orderByDefault = "_id";
                }
                break;
            case 12:
                String mappointId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "mappoints").append("_id=").append(mappointId).toString());
                orderBy = null;
                break;
            case 11:
                qb.setTables("mappoints");
                if (orderBy == null) {
                    orderByDefault = "_id";
                }
                break;
            case 14:
                String reportId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "reports").append("_id=").append(reportId).toString());
                orderBy = null;
                break;
            case 13:
                qb.setTables("reports");
                if (orderBy == null) {
                    orderByDefault = "_id";
                }
                break;
            case 16:
                String storageReportId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "storage").append("_id=").append(storageReportId).toString());
                orderBy = null;
                break;
            // The storage, chart and extension tables get no default sort. Without an orderBy,
            // their rows come in whatever order SQLite returns them.
            case 15:
                qb.setTables("storage");
                break;
            case 18:
                String chartId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "nvcharts").append("_id=").append(chartId).toString());
                orderBy = null;
                break;
            case 17:
                qb.setTables("nvcharts");
                break;
            case 20:
                String nvId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "nvdata").append("_id=").append(nvId).toString());
                orderBy = null;
                break;
            case 19:
                qb.setTables("nvdata");
                break;
            case 22:
                String nvSetId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "nvchartsets").append("_id=").append(nvSetId).toString());
                orderBy = null;
                break;
            case 21:
                qb.setTables("nvchartsets");
                break;
            case 24:
                String fileId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "nvchartfiles").append("_id=").append(fileId).toString());
                orderBy = null;
                break;
            case 23:
                qb.setTables("nvchartfiles");
                break;
            case 26:
                String extId = uri.getPathSegments().get(1);
                qb.appendWhere(SqlQueries.beginQuery(qb, "trackpointextention").append("_id=").append(extId).toString());
                orderBy = null;
                break;
            case 25:
                qb.setTables("trackpointextention");
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // For example, a "tracks" query with a null orderBy ends up sorted by "_id", while a
        // "tracks/7" query always runs with a null orderBy.
        if (orderBy == null) {
            orderBy = orderByDefault;
        }
        // No groupBy or having is applied; the caller's columns, selection and arguments pass
        // straight through to the builder.
        return qb.query(database, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Updates rows; failures are logged and give 0.
     *
     * @param uri           Content Uri
     * @param values        New values
     * @param selection     Selection
     * @param selectionArgs Arguments
     * @return The number of updated rows, or -1 if the database is not open
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // -1 means no usable connection, which callers can tell apart from 0, the result for no
        // matching rows or a logged failure.
        int id = -1;
        int count;
        if (database == null) {
            return id;
        }

        // A database closed since construction, for example by a later helper reopen, is reported
        // as -1 rather than throwing.
        if (!database.isOpen()) {
            return id;
        }

        count = 0;
        try {
            // Supported codes are 1 to 12, 15 and 16. Reports (13, 14) and the chart and extension
            // codes reach the final else, throw, are caught below and give 0.
            int match = uriMatcher.match(uri);
            if (match == 1) {
                count = database.update("trackpoints", values, selection, selectionArgs);
            } else if (match == 2) {
                String trackPointId = uri.getPathSegments().get(1);
                // The id is inlined and the caller's selection is wrapped in parentheses. For
                // example, id 42 with "time<?" becomes "_id=42 AND (time<?)", so an OR inside the
                // selection cannot escape the id limit, and selectionArgs bind only to the
                // selection's placeholders.
                count = database.update("trackpoints", values, "_id=" + trackPointId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            } else if (match == 3) {
                count = database.update("tracks", values, selection, selectionArgs);
            } else if (match == 4) {
                String trackId = uri.getPathSegments().get(1);
                count = database.update("tracks", values, "_id=" + trackId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            } else if (match == 5) {
                count = database.update("waypoints", values, selection, selectionArgs);
            } else if (match == 6) {
                String waypointId = uri.getPathSegments().get(1);
                count = database.update("waypoints", values, "_id=" + waypointId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            } else if (match == 7) {
                count = database.update("waygrps", values, selection, selectionArgs);
            } else if (match == 8) {
                String waypointGroupId = uri.getPathSegments().get(1);
                count = database.update("waygrps", values, "_id=" + waypointGroupId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            } else if (match == 9) {
                count = database.update("maps", values, selection, selectionArgs);
            } else if (match == 10) {
                String mapId = uri.getPathSegments().get(1);
                count = database.update("maps", values, "_id=" + mapId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            } else if (match == 11) {
                count = database.update("mappoints", values, selection, selectionArgs);
            } else if (match == 12) {
                String mapPointId = uri.getPathSegments().get(1);
                count = database.update("mappoints", values, "_id=" + mapPointId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            } else if (match == 15) {
                count = database.update("storage", values, selection, selectionArgs);
            } else if (match == 16) {
                String storageId = uri.getPathSegments().get(1);
                count = database.update("storage", values, "_id=" + storageId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            } else {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (Exception e) {
            // Any exception, including the unknown-Uri case, is logged and leaves count at 0.
            Logger2.logErrorWithException("DatabaseNoProvider", "Exception.", e);
        }
        return count;
    }

    /**
     * Opens the database file on external storage and creates or upgrades its tables.
     * An open writable database is reused by {@link #getWritableDatabase()}.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The connection this helper opened last; getWritableDatabase returns it again while it is
         * still open and writable.
         */
        public SQLiteDatabase database = null;
        /**
         * The process-wide helper, set lazily by the DatabaseProvider2 constructor and reused by
         * every later instance.
         */
        public static DatabaseHelper instance;

        public DatabaseHelper(Context context) {
            // Version 15 here must match the constants in getWritableDatabase. A schema change
            // means raising all of them and adding an onUpgrade step; the file location comes from
            // StoragePaths, not from this name.
            super(context, "synovia.db", null, 15);
        }

        public static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
            boolean columnExists = false;
            Cursor c = null;
            try {
                // one row is enough to read the column names
                c = db.rawQuery("select * from " + tableName + " limit 1", null);
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
                // which the catch turns into false. A missing table or a failed query also gives
                // false; an empty table still works, since column names come from the statement
                // rather than from rows.
                int index = (c != null) ? c.getColumnIndexOrThrow(columnName) : -1;
                if (index != -1) {
                    columnExists = true;
                }
            } catch (Exception e) {
                // do the log, to provide reason, if query execution failed.
                Logger2.logError(tableName, tableName + ' ' + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return columnExists;
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            // The stored connection is reused only while it is open and writable; any other state
            // leads to a fresh open below.
            if (database != null && database.isOpen() && !database.isReadOnly()) {
                return database;
            }
            SQLiteDatabase mDatabase = null;
            try {
                // The file is opened directly at StoragePaths.dbDir plus the file name, bypassing
                // the base helper's own path. Any exception, or even a StackOverflowError, is
                // logged and becomes a null return.
                mDatabase = SQLiteDatabase.openOrCreateDatabase(StoragePaths.dbDir + "synovia.db", null);
            } catch (SQLiteCantOpenDatabaseException ex) {
                Logger2.logError("==SynoVia==", ex.getMessage());
                return null;
            } catch (Exception ex2) {
                Logger2.logError("==SynoVia==", ex2.getMessage());
                return null;
            } catch (StackOverflowError ex3) {
                Logger2.logError("SynoVia", ex3.getLocalizedMessage());
                return null;
            }

            try {
                // Version 0 means a new file and calls onCreate; versions 1 to 14 call onUpgrade;
                // a higher version is left unchanged. The schema work and setVersion share one
                // transaction, so a failure rolls both back and the next call retries from the old
                // version. For example, a file at version 12 runs onUpgrade(db, 12, 15) and ends
                // at version 15.
                if (mDatabase.getVersion() != 15) {
                    mDatabase.beginTransaction();
                    try {
                        if (mDatabase.getVersion() == 0) {
                            onCreate(mDatabase);
                            mDatabase.setVersion(15);
                        } else if (mDatabase.getVersion() < 15) {
                            onUpgrade(mDatabase, mDatabase.getVersion(), 15);
                            mDatabase.setVersion(15);
                        }
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                }
            } catch (SQLiteException ex) {
                Logger2.logError("--SynoVia---", ex.getMessage());
                if (mDatabase != null)
                    mDatabase.close();
                return null;
            } catch (StackOverflowError ex1) {
                Logger2.logError("SynoVia", ex1.getLocalizedMessage());
                if (mDatabase != null)
                    mDatabase.close();
                return null;
            } catch (Exception ex11) {
                Logger2.logError("SynoVia", ex11.getLocalizedMessage());
                if (mDatabase != null)
                    mDatabase.close();
                return null;
            } catch (Throwable t) {
                if (mDatabase != null)
                    mDatabase.close();
                throw t;
            }

            // The previous handle, which is closed or read-only at this point, is closed before
            // the new one replaces it.
            if (database != null) {
                try {
                    database.close();
                } catch (Exception ignored) {

                }
            }
            database = mDatabase;
            return database;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every table is created with IF NOT EXISTS, so this also runs safely from the
            // drop-all branch of onUpgrade. Coordinates are INTEGER here and in waypoints, but
            // FLOAT in mappoints.
            db.execSQL("CREATE TABLE IF NOT EXISTS trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, type_id INTEGER, lon INTEGER, lat INTEGER, time INTEGER, alt FLOAT DEFAULT 0, depth FLOAT DEFAULT 99999.9, accuracy FLOAT, speed FLOAT, bearing FLOAT); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentid INTEGER DEFAULT 0, name TEXT, desc TEXT, type_id INTEGER, start_id INTEGER, stop_id INTEGER, totalstarttime INTEGER, starttime INTEGER, stoptime INTEGER, points INTEGER, total FLOAT, area FLOAT DEFAULT 0, totaltime INTEGER, movingtime INTEGER, minlat INTEGER, maxlat INTEGER, minlon INTEGER, maxlon INTEGER, cenlat INTEGER, cenlon INTEGER, avgspeed FLOAT, avgmovingspeed FLOAT, maxspeed FLOAT, minalt FLOAT, maxalt FLOAT, rise FLOAT, fall FLOAT, color INTEGER DEFAULT -1, v); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, wptgrp_id INTEGER, icon TEXT, active INTEGER, proximity FLOAT, lon INTEGER, lat INTEGER, time INTEGER, type INTEGER DEFAULT 0, alt FLOAT); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS waygrps (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, icon TEXT, active INTEGER, proximity FLOAT, track_id INTEGER DEFAULT -1 ); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS maps (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER DEFAULT 0, name TEXT, fname TEXT, ftime INTEGER DEFAULT 0, minlat INTEGER, maxlat INTEGER, minlon INTEGER, maxlon INTEGER, w INTEGER, h INTEGER, points INTEGER, scale FLOAT, minzoom INTEGER, maxzoom INTEGER, iscalibrated INTEGER, credits TEXT DEFAULT '', overlay INTEGER DEFAULT 0 ); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS mappoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, x INTEGER, y INTEGER, lat FLOAT, lon FLOAT, map_id INTEGER, point_type INTEGER DEFAULT 0 ); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS nvcharts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, cdkey TEXT, activekey TEXT, key TEXT ); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS nvdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, file TEXT, icon TEXT, lon INTEGER, lat INTEGER ); ");
            // The ON CONFLICT REPLACE unique constraints on both chart set tables are what make
            // insertRow's replace calls swap rows instead of failing.
            db.execSQL("CREATE TABLE IF NOT EXISTS nvchartsets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER not null, cmode INTEGER, date INTEGER, cs TEXT,  UNIQUE(prodid) ON CONFLICT REPLACE ); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS nvchartfiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER,  UNIQUE(prodid, name) ON CONFLICT REPLACE ); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS trackpointextention (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, type_id INTEGER, trkpt_id INTEGER, trkext_id INTEGER, trkext_value TEXT ); ");
            // Seeds one track row and one waypoint group whose icon path is built from
            // StoragePaths.iconDir. These rows are added only when tables are created here, not
            // during stepwise upgrades.
            db.execSQL("insert into tracks( name, desc, type_id, start_id, stop_id, starttime, stoptime, points, total, totaltime, movingtime, minlat, maxlat, minlon, maxlon, cenlat, cenlon, avgspeed, avgmovingspeed, maxspeed, minalt, maxalt, rise, fall) VALUES ( 'Track', 'Track 1', 0, 0, 0, 0, 0, 0, 0.0,  0, 0, 0, 0, 0, 0, 0, 0,     0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0); ");
            db.execSQL("insert into waygrps(name, icon, active, proximity) " +
                    " VALUES ( 'Wpt Group', '" + StoragePaths.iconDir + "pointer1.png', 1, 50 ); ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Matching versions need no work. getWritableDatabase already skips the call in that
            // case, but a direct caller might not.
            if (oldVersion == newVersion) {
                return;
            }

            // A version of 0 or below drops every table and recreates it, losing all rows.
            // getWritableDatabase sends version 0 to onCreate instead, so it never reaches this
            // branch.
            if (oldVersion < 1) {
                db.execSQL("DROP TABLE IF EXISTS trackpoints");
                db.execSQL("DROP TABLE IF EXISTS tracks");
                db.execSQL("DROP TABLE IF EXISTS waypoints");
                db.execSQL("DROP TABLE IF EXISTS waygrps");
                db.execSQL("DROP TABLE IF EXISTS maps");
                db.execSQL("DROP TABLE IF EXISTS mappoints");
                db.execSQL("DROP TABLE IF EXISTS reports");
                db.execSQL("DROP TABLE IF EXISTS storage");
                db.execSQL("DROP TABLE IF EXISTS nvcharts");
                db.execSQL("DROP TABLE IF EXISTS nvdata");
                db.execSQL("DROP TABLE IF EXISTS nvchartsets");
                db.execSQL("DROP TABLE IF EXISTS nvchartfiles");
                db.execSQL("DROP TABLE IF EXISTS trackpointextention");
                onCreate(db);
            } else {
                // Steps are cumulative: every step numbered above oldVersion runs in ascending
                // order, so from version 12 the steps for 13, 14, 15 and 16 run, in that order.
                if (oldVersion < 2) {
                    // Add the mappoints table
                    db.execSQL("CREATE TABLE IF NOT EXISTS mappoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, x INTEGER, y INTEGER, lat FLOAT, lon FLOAT, map_id INTEGER, point_type INTEGER DEFAULT 0 ); ");
                }
                if (oldVersion < 3) {
                    // Add column v to the tracks table
                    db.execSQL("ALTER TABLE tracks ADD v TEXT");
                }
                if (oldVersion < 4) {
                    // Add the reports table
                    db.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
                }
                // For files below version 5, reports is dropped and recreated, so its existing
                // rows are lost; storage is added at the same time.
                if (oldVersion < 5) {
                    // Recreate the reports table and add the storage table
                    db.execSQL("DROP TABLE IF EXISTS reports");
                    db.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
                    db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
                }
                // The columnExists guards matter because a table created by an earlier step may
                // already have the column. Adding it again would throw, which rolls back the whole
                // upgrade and makes getWritableDatabase return null.
                if (oldVersion < 6) {
                    // Add column for credits in maps
                    if (!columnExists(db, "maps", "credits"))
                        db.execSQL("ALTER TABLE maps ADD credits TEXT DEFAULT '' ");
                }
                if (oldVersion < 7) {
                    // Add column for trackpoint depth
                    if (!columnExists(db, "trackpoints", "depth"))
                        db.execSQL("ALTER TABLE trackpoints ADD depth FLOAT DEFAULT 99999.9 ");
                }
                if (oldVersion < 8) {
                    // Add ftime to maps and the nvcharts table
                    if (!columnExists(db, "maps", "ftime"))
                        db.execSQL("ALTER TABLE maps ADD ftime INTEGER DEFAULT 0 ");

                    db.execSQL("CREATE TABLE IF NOT EXISTS nvcharts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, cdkey TEXT, activekey TEXT, key TEXT ); ");
                    if (!columnExists(db, "nvcharts", "key"))
                        db.execSQL("ALTER TABLE nvcharts ADD key TEXT ");

                    // Add point type to mappoints
                    if (!columnExists(db, "mappoints", "point_type"))
                        db.execSQL("ALTER TABLE mappoints ADD point_type INTEGER DEFAULT 0 ");
                }
                if (oldVersion < 9) {
                    // Add the nvdata table
                    db.execSQL("CREATE TABLE IF NOT EXISTS nvdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, file TEXT, icon TEXT, lon INTEGER, lat INTEGER ); ");
                }
                if (oldVersion < 10) {
                    // Add overlay to maps
                    if (!columnExists(db, "maps", "overlay"))
                        db.execSQL("ALTER TABLE maps ADD overlay INTEGER DEFAULT 0 ");
                }
                if (oldVersion < 11) {
                    // Add area to tracks
                    if (!columnExists(db, "tracks", "area"))
                        db.execSQL("ALTER TABLE tracks ADD area FLOAT DEFAULT 0 ");
                }
                // Both chart set tables are dropped and recreated with their unique constraints,
                // so rows from files below version 12 are discarded.
                if (oldVersion < 12) {
                    // Add tables for nvchartsets
                    db.execSQL("DROP TABLE IF EXISTS nvchartsets");
                    db.execSQL("DROP TABLE IF EXISTS nvchartfiles");
                    db.execSQL("CREATE TABLE IF NOT EXISTS nvchartsets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER not null, cmode INTEGER, date INTEGER, cs TEXT,  UNIQUE(prodid) ON CONFLICT REPLACE ); ");
                    db.execSQL("CREATE TABLE IF NOT EXISTS nvchartfiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER,  UNIQUE(prodid, name) ON CONFLICT REPLACE ); ");
                }
                if (oldVersion < 13) {
                    // Add tables for tracks with colors
                    if (!columnExists(db, "tracks", "color"))
                        db.execSQL("ALTER TABLE tracks ADD color INTEGER DEFAULT -1 ");
                    // Add field track_id to waygrps
                    if (!columnExists(db, "waygrps", "track_id"))
                        db.execSQL("ALTER TABLE waygrps ADD track_id INTEGER DEFAULT -1 ");
                    // Add field type to waypoints
                    if (!columnExists(db, "waypoints", "type"))
                        db.execSQL("ALTER TABLE waypoints ADD type INTEGER DEFAULT 0 ");
                }
                if (oldVersion < 14) {
                    if (!columnExists(db, "tracks", "parentid"))
                        db.execSQL("ALTER TABLE tracks ADD parentid INTEGER DEFAULT 0 ");
                }
                if (oldVersion < 15) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS trackpointextention (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, type_id INTEGER, trkpt_id INTEGER, trkext_id INTEGER, trkext_value TEXT ); ");
                }
                // Since getWritableDatabase calls onUpgrade only with oldVersion below 15, this
                // step runs on every upgrade it starts and adds maps.parent_id whenever that
                // column is missing.
                if (oldVersion < 16) {
                    // Add parent_id to maps
                    if (!columnExists(db, "maps", "parent_id"))
                        db.execSQL("ALTER TABLE maps ADD parent_id INTEGER DEFAULT 0 ");
                }
            }
        }
    }
}
