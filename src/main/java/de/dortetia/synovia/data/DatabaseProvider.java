/*
 * Serves the app's track, track point, waypoint, map, report, storage and chart tables through an
 * Android content provider backed by one SQLite file under StoragePaths.dbDir. On startup onCreate
 * checks external storage, prepares the directory, and lets the nested DatabaseHelper open the
 * file and bring its schema to version 14 by creating or migrating tables. The resulting handle is
 * kept in the field database, which query, insert, bulkInsert, update and delete all use. A
 * UriMatcher turns each URI into a numeric code that picks the table and whether a single row is
 * addressed by _id. Insert, update and delete notify observers of the URI they were given, and
 * query cursors watch that same URI.
 */
package de.dortetia.synovia.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;

import app.files.Logger2;
import app.files.StoragePaths;
import app.track.ContentNotifier;
import app.track.MapPoint;
import app.track.NvChartFileRecord;
import app.track.NvChartRecord;
import app.track.NvChartSet;
import app.track.RouteArea;
import app.track.SailtimerData;
import app.track.SmsTracker;
import app.track.SqlQueries;
import app.track.Track;
import app.track.TrackContract;
import app.track.UriUtils;
import app.track.Waypoint;
import app.track.WaypointGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds one open database for its whole lifetime; the field database is assigned only in onCreate,
 * so the other methods assume onCreate succeeded, and only update checks for a missing or closed
 * handle.
 */
public class DatabaseProvider extends ContentProvider {
   /**
    * Opens the database file itself rather than through the base helper and runs onCreate or
    * onUpgrade inside its own transaction; the static columnExists lets migrations add a column
    * only when it is missing, so they can run over a file that already has it.
    */
   public static class DatabaseHelper extends SQLiteOpenHelper {
      /**
       * Last handle returned by getWritableDatabase; it is reused while open and writable, and
       * closed when a newer handle replaces it.
       */
      public SQLiteDatabase cachedDatabase = null;
      
      public DatabaseHelper(Context context) {
         // Version 14 must match the literals in getWritableDatabase, which checks the schema
         // version itself instead of relying on the base helper.
         super(context, "synovia.db", null, 14);
      }
      
      /**
       * Reads the column names of a one-row result; getColumnIndexOrThrow throws for an unknown
       * column, which the catch logs and turns into false. An empty table still reports its
       * columns, so the check works before any rows exist, and a missing table also ends in false
       * because rawQuery throws.
       */
      public static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
         Cursor c = null;
         boolean result = false;
         try {
            c = db.rawQuery("select * from " + tableName + " limit 1", null);
            result = c != null && c.getColumnIndexOrThrow(columnName) != -1;
         } catch (Exception e) {
            Logger2.logError(tableName, tableName + " " + e.getMessage());
         } finally {
            if (c != null)
               c.close();
         }
         return result;
      }
      
      /**
       * Synchronized so two callers cannot open and migrate the file at the same time. Opening or
       * migration failures are logged and reported as a null return instead of an exception.
       */
      @Override
      public synchronized SQLiteDatabase getWritableDatabase() {
         // The cached handle is reused only while it is open and writable; a closed or read-only
         // handle leads to a fresh open below.
         if (cachedDatabase != null && cachedDatabase.isOpen() && !cachedDatabase.isReadOnly())
            return cachedDatabase;
         
         SQLiteDatabase result = null;
         boolean opened = false;
         try {
            // Opens or creates the file directly under StoragePaths.dbDir, so the base helper's
            // own open, version check and onCreate/onUpgrade dispatch never run; this method does
            // that dispatch itself.
            result = SQLiteDatabase.openOrCreateDatabase(StoragePaths.dbDir + "synovia.db", null);
            // getVersion reads SQLite's user_version, which is 0 for a new file. Example: a new
            // file gives 0 and gets onCreate, a file at 9 gets onUpgrade(9, 14), and a file at 14
            // skips migration.
            int version = result.getVersion();
            // A version above 14 matches neither branch below. The file is then used as is and its
            // version is left unchanged.
            if (version != 14) {
               // Schema changes and the version bump share one transaction: if any statement
               // throws, endTransaction rolls everything back, the stored version keeps its old
               // value, and the next open retries the same migration.
               result.beginTransaction();
               try {
                  if (version == 0) {
                     // Version 0 is treated as an empty file and gets the full schema plus the
                     // default track and waypoint group, not the drop-and-recreate branch of
                     // onUpgrade.
                     onCreate(result);
                     result.setVersion(14);
                  } else if (version < 14) {
                     onUpgrade(result, version, 14);
                     result.setVersion(14);
                  }
                  result.setTransactionSuccessful();
               } finally {
                  result.endTransaction();
               }
               
            }
            // Reached only when opening and any migration finished without an exception; both the
            // finally block and the null return below depend on this flag.
            opened = true;
         } catch (StackOverflowError we) {
            Logger2.logError("SynoVia", we.getLocalizedMessage());
         } catch (Exception e) {
            Logger2.logError("SynoVia", e.getLocalizedMessage());
         } finally {
            // a database that could not be opened or migrated is closed again
            if (!opened && result != null)
               result.close();
         }
         if (!opened)
            return null;
         // A newer handle replaces the older cached one, which is closed first with any failure
         // ignored, so cachedDatabase always holds the handle from the latest successful open.
         if (cachedDatabase != null) {
            try {
               cachedDatabase.close();
            } catch (Exception e) {
            }
         }
         cachedDatabase = result;
         return result;
      }
   

      /**
       * Builds every table of schema version 14 with CREATE TABLE IF NOT EXISTS, so tables that
       * already exist keep their rows, and then inserts a first track and a first waypoint group.
       */
      @Override
      public void onCreate(SQLiteDatabase db) {
         // create tables
         db.execSQL("CREATE TABLE IF NOT EXISTS trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, type_id INTEGER, lon INTEGER, lat INTEGER, time INTEGER, alt FLOAT, depth FLOAT DEFAULT 99999.9, accuracy FLOAT, speed FLOAT, bearing FLOAT); ");
         // The tracks columns here equal what the migration chain in onUpgrade produces, with v,
         // area, color and parentid all added there as well, so a new file and a migrated file end
         // up with the same columns.
         db.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentid INTEGER DEFAULT 0, name TEXT, desc TEXT, type_id INTEGER, start_id INTEGER, stop_id INTEGER, totalstarttime INTEGER, starttime INTEGER, stoptime INTEGER, points INTEGER, total FLOAT, area FLOAT DEFAULT 0, totaltime INTEGER, movingtime INTEGER, minlat INTEGER, maxlat INTEGER, minlon INTEGER, maxlon INTEGER, cenlat INTEGER, cenlon INTEGER, avgspeed FLOAT, avgmovingspeed FLOAT, maxspeed FLOAT, minalt FLOAT, maxalt FLOAT, rise FLOAT, fall FLOAT, color INTEGER DEFAULT -1, v TEXT ); ");
         db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, wptgrp_id INTEGER, icon TEXT, active INTEGER, proximity FLOAT, lon INTEGER, lat INTEGER, time INTEGER, type INTEGER DEFAULT 0, alt FLOAT); ");
         db.execSQL("CREATE TABLE IF NOT EXISTS waygrps (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, icon TEXT, active INTEGER, proximity FLOAT, track_id INTEGER DEFAULT -1 ); ");
         db.execSQL("CREATE TABLE IF NOT EXISTS maps (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, fname TEXT, ftime INTEGER DEFAULT 0, minlat INTEGER, maxlat INTEGER, minlon INTEGER, maxlon INTEGER, w INTEGER, h INTEGER, points INTEGER, scale FLOAT, minzoom INTEGER, maxzoom INTEGER, iscalibrated INTEGER, credits TEXT DEFAULT '', overlay INTEGER DEFAULT 0 ); ");
         db.execSQL("CREATE TABLE IF NOT EXISTS mappoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, x INTEGER, y INTEGER, lat FLOAT, lon FLOAT, map_id INTEGER, point_type INTEGER DEFAULT 0 ); ");
         db.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
         db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
         db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
         db.execSQL("CREATE TABLE IF NOT EXISTS nvcharts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, cdkey TEXT, activekey TEXT, key TEXT ); ");
         db.execSQL("CREATE TABLE IF NOT EXISTS nvdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, file TEXT, icon TEXT, lon INTEGER, lat INTEGER ); ");
         // UNIQUE(prodid) ON CONFLICT REPLACE makes a second row with the same prodid remove the
         // first; insertRow relies on this through replace, and nvchartfiles below does the same
         // for each pair of prodid and name.
         db.execSQL("CREATE TABLE IF NOT EXISTS nvchartsets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER not null, cmode INTEGER, date INTEGER, cs TEXT,  UNIQUE(prodid) ON CONFLICT REPLACE ); ");
         db.execSQL("CREATE TABLE IF NOT EXISTS nvchartfiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER,  UNIQUE(prodid, name) ON CONFLICT REPLACE ); ");

         // create first track
         db.execSQL("insert into tracks( "
               + "name, desc, type_id, start_id, stop_id, starttime, stoptime, points, total, totaltime, movingtime, minlat, maxlat, minlon, maxlon, cenlat, cenlon, avgspeed, avgmovingspeed, maxspeed, minalt, maxalt, rise, fall) VALUES ( "
               + "'Track', 'Track 1', 0, 0, 0, 0, 0, 0, 0.0,  0, 0, 0, 0, 0, 0, 0, 0,     0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0); ");
         // The seed group's icon path is built from StoragePaths.iconDir when the file is created,
         // so the stored text keeps whatever directory iconDir held at that moment; it starts
         // active with proximity 50.
         db.execSQL("insert into waygrps(name, icon, active, proximity)  VALUES ( 'Wpt Group', '" + StoragePaths.iconDir + "pointer1.png', 1, 50 ); ");
      }

      /**
       * Applies, in ascending order, every step whose target version is above oldVersion, so a
       * file several versions behind passes through each step in turn; newVersion is used only for
       * the early return. Example: from 11 the steps for 12, 13 and 14 run, recreating nvchartsets
       * and nvchartfiles empty, adding tracks.color, waygrps.track_id and waypoints.type where
       * missing, and adding tracks.parentid.
       */
      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         if (oldVersion == newVersion)
            return;
         // A version below 1 drops all twelve tables and rebuilds them through onCreate, losing
         // every row; getWritableDatabase sends version 0 to onCreate directly instead of here.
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
            onCreate(db);
         } else {
            if (oldVersion < 2) {
               db.execSQL("CREATE TABLE IF NOT EXISTS mappoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, x INTEGER, y INTEGER, lat FLOAT, lon FLOAT, map_id INTEGER, point_type INTEGER DEFAULT 0 ); ");
            }
            if (oldVersion < 3) {
               db.execSQL("ALTER TABLE tracks ADD v TEXT");
            }
            if (oldVersion < 4) {
               db.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
            }
            // Step 5 drops reports and recreates it empty, so report rows from files older than
            // version 5 are discarded, and then adds the storage table.
            if (oldVersion < 5) {
               db.execSQL("DROP TABLE IF EXISTS reports");
               db.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, message TEXT, time INTEGER); ");
               db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, message TEXT ); ");
            }
            // From step 6 on, column additions are guarded by columnExists, so a file that already
            // has the column does not fail with SQLite's duplicate column error.
            if (oldVersion < 6 && !columnExists(db, "maps", "credits")) {
                  db.execSQL("ALTER TABLE maps ADD credits TEXT DEFAULT '' ");
            }
            // The depth default of 99999.9 is the same as in onCreate, so track points stored
            // before this step read back with that value.
            if (oldVersion < 7 && !columnExists(db, "trackpoints", "depth")) {
                  db.execSQL("ALTER TABLE trackpoints ADD depth FLOAT DEFAULT 99999.9 ");
            }
            if (oldVersion < 8) {
               if (!columnExists(db, "maps", "ftime"))
                  db.execSQL("ALTER TABLE maps ADD ftime INTEGER DEFAULT 0 ");
               // Creates nvcharts when absent and then adds key on its own, so an nvcharts table
               // that already existed without that column also gets it.
               db.execSQL("CREATE TABLE IF NOT EXISTS nvcharts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, cdkey TEXT, activekey TEXT, key TEXT ); ");
               if (!columnExists(db, "nvcharts", "key"))
                  db.execSQL("ALTER TABLE nvcharts ADD key TEXT ");
               if (!columnExists(db, "mappoints", "point_type"))
                  db.execSQL("ALTER TABLE mappoints ADD point_type INTEGER DEFAULT 0 ");
            }
            if (oldVersion < 9) {
               db.execSQL("CREATE TABLE IF NOT EXISTS nvdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, file TEXT, icon TEXT, lon INTEGER, lat INTEGER ); ");
            }
            if (oldVersion < 10) {
               if (!columnExists(db, "maps", "overlay"))
                  db.execSQL("ALTER TABLE maps ADD overlay INTEGER DEFAULT 0 ");
            }
            if (oldVersion < 11) {
               if (!columnExists(db, "tracks", "area"))
                  db.execSQL("ALTER TABLE tracks ADD area FLOAT DEFAULT 0 ");
            }
            if (oldVersion < 12) {
               // Step 12 drops both chart tables and recreates them with their UNIQUE ON CONFLICT
               // REPLACE constraints, so any chart sets and chart files stored before are
               // discarded.
               db.execSQL("DROP TABLE IF EXISTS nvchartsets");
               db.execSQL("DROP TABLE IF EXISTS nvchartfiles");
               db.execSQL("CREATE TABLE IF NOT EXISTS nvchartsets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER not null, cmode INTEGER, date INTEGER, cs TEXT,  UNIQUE(prodid) ON CONFLICT REPLACE ); ");
               db.execSQL("CREATE TABLE IF NOT EXISTS nvchartfiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, prodid INTEGER,  UNIQUE(prodid, name) ON CONFLICT REPLACE ); ");
            }
            // Step 13 uses the same defaults that onCreate declares: -1 for tracks.color and
            // waygrps.track_id and 0 for waypoints.type.
            if (oldVersion < 13) {
               if (!columnExists(db, "tracks", "color"))
                  db.execSQL("ALTER TABLE tracks ADD color INTEGER DEFAULT -1 ");
               if (!columnExists(db, "waygrps", "track_id"))
                  db.execSQL("ALTER TABLE waygrps ADD track_id INTEGER DEFAULT -1 ");
               if (!columnExists(db, "waypoints", "type"))
                  db.execSQL("ALTER TABLE waypoints ADD type INTEGER DEFAULT 0 ");
            }
            if (oldVersion < 14) {
               if (!columnExists(db, "tracks", "parentid"))
                  db.execSQL("ALTER TABLE tracks ADD parentid INTEGER DEFAULT 0 ");
            }
         }
      }
   }
   
   /**
    * Maps a URI under the provider's authority to a code; every switch in this class depends on
    * the numbers registered in the constructor, so changing one code means changing each switch
    * that uses it.
    */
   public final UriMatcher uriMatcher;
   /**
    * Shared handle set once in onCreate and used by each operation without reopening; it is null
    * when opening or migration failed.
    */
   public SQLiteDatabase database;
   
   /**
    * Sets the permissions callers need to read and write through this provider, then registers two
    * codes per table.
    */
   public DatabaseProvider() {
      super();
      setWritePermission("de.example.synovia.WRITE_TRACK_DATA");
      setReadPermission("de.example.synovia.READ_TRACK_DATA");
      // odd codes address a whole table, the following even code a single row by _id
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      // The # wildcard matches only a numeric path segment. Example: .../tracks gives 3,
      // .../tracks/7 gives 4, and .../tracks/abc gives NO_MATCH, for which every switch throws.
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
      uriMatcher.addURI("de.example.synovia.sailtimer", "nvcharts", 17);
      uriMatcher.addURI("de.example.synovia.sailtimer", "nvcharts/#", 18);
      uriMatcher.addURI("de.example.synovia.sailtimer", "nvdata", 19);
      uriMatcher.addURI("de.example.synovia.sailtimer", "nvdata/#", 20);
      uriMatcher.addURI("de.example.synovia.sailtimer", "nvchartsets", 21);
      uriMatcher.addURI("de.example.synovia.sailtimer", "nvchartsets/#", 22);
      uriMatcher.addURI("de.example.synovia.sailtimer", "nvchartfiles", 23);
      uriMatcher.addURI("de.example.synovia.sailtimer", "nvchartfiles/#", 24);
   }
   
   /**
    * Runs the whole batch in one transaction, matching the URI only once. If any insertRow throws,
    * the loop stops, endTransaction rolls back every row of the batch and the exception reaches
    * the caller, so no partial batch is kept; an empty array commits nothing and returns 0.
    */
   @Override
   public int bulkInsert(Uri uri, ContentValues[] values) {
      int result;
      
      try {
         database.beginTransaction();
         
         int matchval = uriMatcher.match(uri);
         
         // result is both loop index and count, so after a full pass it equals values.length.
         for (result = 0; result < values.length; result++) {
            ContentValues cv = values[result];
            // A null entry becomes an empty row, which the tables without required keys accept but
            // which makes the key checks in insertRow throw for trackpoints, tracks and maps.
            if (cv == null)
               cv = new ContentValues();
            insertRow(uri, matchval, cv);
         }
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
      return result;

   }
   
   /**
    * Accepts only whole-table codes; a single-row URI such as tracks/7 throws, so callers narrow a
    * delete with selection instead. A null selection removes every row of the table, and observers
    * of the URI are notified even when nothing was deleted.
    */
   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      String tablename = null;
      switch (uriMatcher.match(uri)) {
         case 3:
            tablename = "tracks";
            break;
         case 1:
            tablename = "trackpoints";
            break;
         case 5:
            tablename = "waypoints";
            break;
         case 7:
            tablename = "waygrps";
            break;
         case 9:
            tablename = "maps";
            break;
         case 11:
            tablename = "mappoints";
            break;
         case 13:
            tablename = "reports";
            break;
         case 15:
            tablename = "storage";
            break;
         case 17:
            tablename = "nvcharts";
            break;
         case 19:
            tablename = "nvdata";
            break;
         case 21:
            tablename = "nvchartsets";
            break;
         case 23:
            tablename = "nvchartfiles";
            break;
         default:
            throw new IllegalArgumentException("Unknown URL " + uri);
      }
      
      int count = database.delete(tablename, selection, selectionArgs);
      ContentNotifier.notifyChange(this, uri, null, true);
      return count;
      
   }
   
   /**
    * Returns a dir MIME type for each whole-table code and an item type for each single-row code;
    * an unmatched URI throws instead of returning null.
    */
   @Override
   public String getType(Uri uri) {
      String type = null;
      switch (uriMatcher.match(uri)) {
         case 3:
            type = "vnd.android.cursor.dir/vnd.google.track";
            break;
         case 4:
            type = "vnd.android.cursor.item/vnd.google.track";
            break;
         case 1:
            type = "vnd.android.cursor.dir/vnd.google.trackpoint";
            break;
         case 2:
            type = "vnd.android.cursor.item/vnd.google.trackpoint";
            break;
         case 5:
            type = "vnd.android.cursor.dir/vnd.google.waypoint";
            break;
         case 6:
            type = "vnd.android.cursor.item/vnd.google.waypoint";
            break;
         case 7:
            type = "vnd.android.cursor.dir/vnd.google.waygrp";
            break;
         case 8:
            type = "vnd.android.cursor.item/vnd.google.waygrp";
            break;
         case 9:
            type = "vnd.android.cursor.dir/vnd.google.map";
            break;
         case 10:
            type = "vnd.android.cursor.item/vnd.google.map";
            break;
         case 11:
            type = "vnd.android.cursor.dir/vnd.google.mappoint";
            break;
         case 12:
            type = "vnd.android.cursor.item/vnd.google.mappoint";
            break;
         case 13:
            type = "vnd.android.cursor.dir/vnd.google.report";
            break;
         case 14:
            type = "vnd.android.cursor.item/vnd.google.report";
            break;
         case 15:
            type = "vnd.android.cursor.dir/vnd.google.storage";
            break;
         case 16:
            type = "vnd.android.cursor.item/vnd.google.storage";
            break;
         case 17:
            type = "vnd.android.cursor.dir/vnd.google.map";
            break;
         case 18:
            type = "vnd.android.cursor.item/vnd.google.map";
            break;
         case 19:
            type = "vnd.android.cursor.dir/vnd.google.map";
            break;
         case 20:
            type = "vnd.android.cursor.item/vnd.google.map";
            break;
         case 21:
            type = "vnd.android.cursor.dir/vnd.google.map";
            break;
         case 22:
            type = "vnd.android.cursor.item/vnd.google.map";
            break;
         case 23:
            type = "vnd.android.cursor.dir/vnd.google.map";
            break;
         case 24:
            type = "vnd.android.cursor.item/vnd.google.map";
            break;
         default:
            throw new IllegalArgumentException("Unknown URL " + uri);
      }
      return type;
      
   }
   
   /**
    * Replaces null values with an empty set so that insertRow can call containsKey on it directly.
    */
   @Override
   public Uri insert(Uri uri, ContentValues values) {
      if (values == null)
         values = new ContentValues();
      return insertRow(uri, uriMatcher.match(uri), values);
   }
   
   /**
    * Shared by insert and bulkInsert, which pass in the match code. Only whole-table codes are
    * accepted; each branch checks its required keys, inserts, builds the returned row URI from
    * that table's contract constant and the new _id rather than from the URI passed in, and
    * notifies observers of the passed URI.
    */
   public final Uri insertRow(Uri uri, int matchval, ContentValues values) {
      // Only the URI is checked here; values must not be null, which both insert and bulkInsert
      // ensure before calling.
      if (uri == null)
         throw new IllegalArgumentException("No values " + uri);
      long id = 0;
      Uri rowUri;
      switch (matchval) {
         
         case 1: {
            // A track point is rejected without lon, lat and time; other columns such as alt,
            // speed or depth may be absent, and depth then takes its column default.
            boolean lon = values.containsKey("lon");
            boolean lat = values.containsKey("lat");
            boolean time = values.containsKey("time");
            
            if (lon == false || lat == false || time == false)
               throw new IllegalArgumentException("Latitude, longitude, and time values are required.");
            
            id = database.insert("trackpoints", "_id", values);
            // SQLiteDatabase.insert returns -1 when the row could not be written, which is turned
            // into an exception here instead of a null URI.
            if (id < 0)
               throw new SQLiteException("Failed to insert row into " + uri);
            rowUri = UriUtils.appendId(TrackContract.trackPointsUri, id);
            ContentNotifier.notifyChange(this, uri, null, true);
         }
            break;
         
         case 3: {         
            // A track row needs starttime and start_id; the seed track created in onCreate sets
            // both to 0.
            boolean startTime = values.containsKey("starttime");
            boolean startId = values.containsKey("start_id");
            
            if (startTime == false || startId == false)
               throw new IllegalArgumentException("Both start time and start id values are required.");
            id = database.insert("tracks", "_id", values);
            if (id > 0) {
               rowUri = UriUtils.appendId(Track.CONTENT_URI, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
         }
            break;
         case 5:
            id = database.insert("waypoints", "_id", values);
            if (id > 0) {
               rowUri = UriUtils.appendId(Waypoint.CONTENT_URI, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
            break;
         case 7:
            id = database.insert("waygrps", "_id", values);
            if (id > 0) {
               rowUri = UriUtils.appendId(WaypointGroup.contentUri, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
            break;
         case 9:
            // A map row needs a name; every other map column may be absent.
            if (values.containsKey("name") == false)
               throw new IllegalArgumentException("Name value is required.");
            id = database.insert("maps", "_id", values);
            if (id > 0) {
               rowUri = UriUtils.appendId(RouteArea.MAPS_URI, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
            break;
         case 11:
            id = database.insert("mappoints", "_id", values);
            if (id > 0) {
               rowUri = UriUtils.appendId(MapPoint.MAPPOINTS_URI, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
            break;
         case 13:
            id = database.insert("reports", "_id", values);
            if (id > 0) {
               rowUri = UriUtils.appendId(SmsTracker.REPORTS_URI, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
            break;
         case 15:
            id = database.insert("storage", "_id", values);
            if (id > 0) {
               rowUri = UriUtils.appendId(SmsTracker.STORAGE_URI, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
            break;
         case 17:
            id = database.insert("nvcharts", "_id", values);
            if (id > 0) {
               rowUri = UriUtils.appendId(NvChartRecord.CONTENT_URI, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
            break;
         case 19:
            id = database.insert("nvdata", "_id", values);
            if (id > 0) {
               rowUri = UriUtils.appendId(SailtimerData.NV_DATA_URI, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
            break;
         case 21:
            // replace inserts the row after SQLite removes any existing row with the same prodid,
            // and the new row gets a fresh _id, so a URI returned earlier for that chart set no
            // longer points at a row. Example: storing prodid 5 twice leaves one row holding the
            // second call's values and id.
            id = database.replace("nvchartsets", null, values);
            if (id > 0) {
               rowUri = UriUtils.appendId(NvChartSet.CONTENT_URI, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
            break;
         case 23:
            // Chart files are replaced on the pair of prodid and name, so the same name under a
            // different prodid adds a second row.
            id = database.replace("nvchartfiles", null, values);
            if (id > 0) {
               rowUri = UriUtils.appendId(NvChartFileRecord.CONTENT_URI, id);
               ContentNotifier.notifyChange(this, uri, null, true);
            } else {
               throw new SQLException("Failed to insert row into " + uri);
            }
            break;
         default:
            throw new IllegalArgumentException("Unknown URL " + uri);
      }
      
      return rowUri;
      
   }
   
   /**
    * Without mounted external storage the provider logs and kills its own process, so nothing runs
    * against a missing database file.
    */
   @Override
   public boolean onCreate() {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         Logger2.logError("SynoVia", "Database on SD card not available");
         int nMyPid = Process.myPid();
         Process.killProcess(nMyPid);
         return false;         
      }
      File dir = new File(StoragePaths.dbDir);
      // The .nomedia file is written only when this call has to create dbDir, and it goes into
      // rootDir rather than dbDir; Android's media scanner skips a folder holding a file of that
      // name, whatever its content. Write failures are ignored.
      if (!dir.exists()) {
         dir.mkdirs();
         File f = new File(StoragePaths.rootDir, ".nomedia");
         try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(0);
            fos.close();
         } catch (IOException e) {}
      }
      // getWritableDatabase here is the override above, which opens and migrates the file itself;
      // close acts on the base helper's own handle, which that override never sets, so the handle
      // kept in database stays open.
      DatabaseHelper helper = new DatabaseHelper(getContext());
      database = helper.getWritableDatabase();
      helper.close();
      // A false result tells the platform the provider failed to load, which happens when the
      // database could not be opened or migrated.
      return (database != null);
      
   }
   
   /**
    * Whole-table codes query the table with the caller's selection; single-row codes add _id equal
    * to the number from the URI as a fixed WHERE part that the builder combines with any caller
    * selection. Example: waypoints/42 with selection active=1 reads row 42 only if it is active.
    */
   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
      qBuilder.setStrict(true);
      String defaultOrder = null;
      StringBuilder sb;
      switch (uriMatcher.match(uri)) {
         case 3:
            qBuilder.setTables("tracks");
            defaultOrder = "_id";
            break;
         case 4:
            // The second path segment is the numeric id matched by #, such as 42 in waypoints/42,
            // appended to the StringBuilder that SqlQueries.beginQuery returns for this builder
            // and table.
            sb = SqlQueries.beginQuery(qBuilder, "tracks");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            // A single row needs no order, so both sortOrder and defaultOrder are null and the
            // query runs without ORDER BY.
            sortOrder = null;
            break;
         case 1:
            qBuilder.setTables("trackpoints");
            defaultOrder = "_id";
            break;
         case 2:
            sb = SqlQueries.beginQuery(qBuilder, "trackpoints");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         case 5:
            qBuilder.setTables("waypoints");
            defaultOrder = "_id";
            break;
         case 6:
            sb = SqlQueries.beginQuery(qBuilder, "waypoints");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         case 7:
            qBuilder.setTables("waygrps");
            defaultOrder = "_id";
            break;
         case 8:
            sb = SqlQueries.beginQuery(qBuilder, "waygrps");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         case 9:
            qBuilder.setTables("maps");
            defaultOrder = "_id";
            break;
         case 10:
            sb = SqlQueries.beginQuery(qBuilder, "maps");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         case 11:
            qBuilder.setTables("mappoints");
            defaultOrder = "_id";
            break;
         case 12:
            sb = SqlQueries.beginQuery(qBuilder, "mappoints");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         case 13:
            qBuilder.setTables("reports");
            defaultOrder = "_id";
            break;
         case 14:
            sb = SqlQueries.beginQuery(qBuilder, "reports");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         case 15:
            qBuilder.setTables("storage");
            // A caller's sortOrder always wins; without one, trackpoints, tracks, waypoints,
            // waygrps, maps, mappoints and reports sort by _id, while storage and the chart tables
            // keep whatever order SQLite returns.
            defaultOrder = null;
            break;
         case 16:
            sb = SqlQueries.beginQuery(qBuilder, "storage");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         case 17:
            qBuilder.setTables("nvcharts");
            defaultOrder = null;
            break;
         case 18:
            sb = SqlQueries.beginQuery(qBuilder, "nvcharts");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         case 19:
            qBuilder.setTables("nvdata");
            defaultOrder = null;
            break;
         case 20:
            sb = SqlQueries.beginQuery(qBuilder, "nvdata");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         case 21:
            qBuilder.setTables("nvchartsets");
            defaultOrder = null;
            break;
         case 22:
            sb = SqlQueries.beginQuery(qBuilder, "nvchartsets");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         case 23:
            qBuilder.setTables("nvchartfiles");
            defaultOrder = null;
            break;
         case 24:
            sb = SqlQueries.beginQuery(qBuilder, "nvchartfiles");
            qBuilder.appendWhere(sb.append("_id=").append(uri.getPathSegments().get(1)).toString());
            sortOrder = null;
            break;
         default:
            throw new IllegalArgumentException("Unknown URL " + uri);
      }
      
      Cursor cursor = qBuilder.query(database,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            (sortOrder != null) ? sortOrder : defaultOrder);
      
      // The cursor watches the same URI that insert, update and delete pass to
      // ContentNotifier.notifyChange.
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
      return cursor;
      
   }
   
   /**
    * Returns -1 without notifying anyone when the database is missing or closed. Table and row
    * codes are accepted for trackpoints, tracks, waypoints, waygrps, maps, mappoints and storage,
    * and any other code throws; observers of the URI are notified after each update, even one that
    * changed no rows.
    */
   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      int ret;
      String where;
      StringBuilder sb;
      
      if (database == null || database.isOpen() == false)
         return -1;
      
      switch (uriMatcher.match(uri)) {
         
         case 3:
            ret = database.update("tracks", values, selection, selectionArgs);
            break;
         case 4:
            // Row codes limit the update to the id from the URI and keep the caller's selection as
            // an extra condition. Example: tracks/7 with selection name=? becomes _id=7 AND
            // (name=?), with selectionArgs still bound to the ? in the caller's part; the
            // parentheses keep an OR in that part from reaching rows other than 7.
            sb = new StringBuilder("_id=");
            sb.append(uri.getPathSegments().get(1));
            
            where = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            ret = database.update("tracks", values, sb.append(where).toString(), selectionArgs);
            break;
         case 1:
            ret = database.update("trackpoints", values, selection, selectionArgs);
            break;
         case 2:            
            sb = new StringBuilder("_id=");
            sb.append(uri.getPathSegments().get(1));
            
            where = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            ret = database.update("trackpoints", values, sb.append(where).toString(), selectionArgs);
            break;
         case 5:
            ret = database.update("waypoints", values, selection, selectionArgs);
            break;
         case 6:
            sb = new StringBuilder("_id=");
            sb.append(uri.getPathSegments().get(1));
            
            where = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            ret = database.update("waypoints", values, sb.append(where).toString(), selectionArgs);
            break;
         case 7:
            ret = database.update("waygrps", values, selection, selectionArgs);
            break;
         case 8:
            sb = new StringBuilder("_id=");
            sb.append(uri.getPathSegments().get(1));
            
            where = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            ret = database.update("waygrps", values, sb.append(where).toString(), selectionArgs);
            break;
         case 9:
            ret = database.update("maps", values, selection, selectionArgs);
            break;
         case 10:
            sb = new StringBuilder("_id=");
            sb.append(uri.getPathSegments().get(1));
            
            where = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            ret = database.update("maps", values, sb.append(where).toString(), selectionArgs);
            break;
         case 11:
            ret = database.update("mappoints", values, selection, selectionArgs);
            break;
         case 12:
            sb = new StringBuilder("_id=");
            sb.append(uri.getPathSegments().get(1));
            
            where = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            ret = database.update("mappoints", values, sb.append(where).toString(), selectionArgs);
            break;
         case 15:
            ret = database.update("storage", values, selection, selectionArgs);
            break;
         case 16:
            sb = new StringBuilder("_id=");
            sb.append(uri.getPathSegments().get(1));
            
            where = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            ret = database.update("storage", values, sb.append(where).toString(), selectionArgs);
            break;
         default:
            throw new IllegalArgumentException("Unknown URL " + uri);
            
      }
      
      ContentNotifier.notifyChange(this, uri, null, true);
      return ret;
      
   }
   
}
