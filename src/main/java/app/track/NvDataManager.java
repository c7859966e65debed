/*
 * Manages the marker items shown on the chart and imports chart metadata into the app's track
 * database, all through static state shared by every caller. Marker items live in the static items
 * list, with their icons in bitmapCache. reload fills them from the database, and loadChartAsync
 * refills them from a chart file on a background thread, then signals completion through isReady
 * and a message to the static handler. importMrkFiles appends rows parsed from text files, while
 * importNvdbFiles and importInstallData walk directory trees, copy product and file records into
 * dataStore and rename each file they finish. exportChartData and exportBitmap copy a stored text
 * value or icon out of a chart file, and the constructor must run first because it sets the
 * dataStore and handler the static methods use.
 */
package app.track;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chart.ChartDatabase;
import app.chart.ChartDbReader;
import app.chart.ChartLayer;
import app.files.Logger2;
import app.geo.BitmapCache;
import app.geo.GeoPoint2;

public class NvDataManager {

    /**
     * Receives the completion message sent by loadChartAsync; when it is null that message is
     * simply not sent.
     */
    public static Handler handler;
    /**
     * A CopyOnWriteArrayList gives each iterator a snapshot, so the UI can iterate while the
     * loader thread clears and adds; reload replaces the whole list with the one dataStore
     * returns.
     */
    public static CopyOnWriteArrayList<SailtimerData> items = new CopyOnWriteArrayList<>();
    /**
     * Opened by the constructor; every import, clearAll and findProductByName go through it, so
     * none of them may run before an instance is built.
     */
    public static TrackDatabase dataStore;
    /**
     * Icons keyed by the items' tag or icon reference. reload creates it, while loadChartAsync
     * only reads and fills it, so it must already exist when a chart load starts.
     */
    public static BitmapCache bitmapCache;
    /**
     * False while a reload or chart load is running; set true when reload gets a non-null list or
     * when loadChartAsync's completion message is handled.
     */
    public static boolean isReady = false;
    /**
     * Per-key mark counts read from a non-legacy chart; stays null until the first such load. See
     * getMarkCount for how missing data is reported.
     */
    public static Map<String, Integer> markCounts;
    /**
     * Set true only after a non-legacy chart's mark counts are read; every load begins by setting
     * it false.
     */
    public static boolean isLegacyLoaded = false;

    /**
     * Stores the handler and opens the database in the static fields, then starts a WorkerThread
     * named NVDataMan-Thread that is given a ReadyHandler bound to this instance. isReady is
     * cleared before the thread starts.
     */
    public NvDataManager(Context context, Handler handler) {
        NvDataManager.handler = handler;
        dataStore = new TrackDatabase(context);
        isReady = false;

        Handler myhandler = new ReadyHandler(this);

        Thread thread = new WorkerThread(this, "NVDataMan-Thread", myhandler);
        thread.start();
        isLegacyLoaded = false;
    }

    /**
     * A null where clause matches every row, so all rows of that table go. A database failure is
     * only printed, and the in-memory list is cleared anyway, so memory and database can disagree
     * afterwards.
     */
    public static void clearAll() {

        try {
            dataStore.database.delete(SailtimerData.NV_DATA_URI, null, null);
            dataStore.database.delete(SailtimerData.NV_DATA_URI, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        items.clear();
    }

    /**
     * Returns one named text value from a chart file and writes it to targetDir/type. It returns
     * null when an argument is null, the path lacks one of the two accepted suffixes, or no value
     * exists for the lowercased type. The key is lowercased but the file keeps type's spelling, so
     * Info is read under info and written to targetDir/Info.
     */
    public static String exportChartData(String chartDir, String type, String targetDir) {

        if ((targetDir == null) || (type == null) || (chartDir == null) || !(chartDir.endsWith("navipack") || chartDir.endsWith("x57db"))) {
            return null;
        }

        String result = null;

        File dbFile = null;

        SQLiteDatabase chartDb = null;

        // One suffix is read through ChartDatabase; the other is opened directly with SQLite and
        // its kvt table is queried.
        if (chartDir.endsWith("x57db")) {
            ChartDatabase cd = new ChartDatabase(chartDir, null);
            cd.open(false);
            result = cd.getDataValue(type.toLowerCase());
            if (result != null) {
                File writeFile = new File(targetDir, type);
                // Creates targetDir, plus any subdirectories named inside type, before the writer
                // opens the file; without it a missing directory makes PrintWriter throw.
                writeFile.getParentFile().mkdirs();

                PrintWriter print = null;
                // Write failures are only logged and do not change the returned value, so a
                // non-null result does not prove the file was written.
                try {
                    print = new PrintWriter(new File(targetDir, type), "UTF-8");
                    print.print(result);
                    print.flush();
                } catch (Exception e) {
                    Logger2.logErrorWithException("", "Error writing " , e);
                } finally {
                    if (print != null)
                    {
                        print.close();
                    }
                }
            }
            cd.close();
        } else {
            dbFile = new File(chartDir);
            String dbPath = dbFile.getAbsolutePath();

            boolean fi = false;

            try {
                fi = dbFile.exists();
                if (dbFile.exists()) {
                    // Opened read-only without localized collators; if the file is absent chartDb
                    // stays null.
                    chartDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                }
            } catch (SQLiteException e) {
            }

            StringBuilder typeNameBuf = new StringBuilder();
            typeNameBuf.append(type.toLowerCase());

            try {
                // In SQLite, LIKE matches ASCII letters regardless of case, and any % or _ in type
                // act as wildcards; only the first matching row is used.
                String getDataBlobString = "SELECT v FROM kvt WHERE k like ?;";

                Cursor dataCursor = chartDb.rawQuery(getDataBlobString, new String[]{typeNameBuf.toString()});
                if (dataCursor.moveToFirst()) {
                    byte[] blob = dataCursor.getBlob(dataCursor.getColumnIndex("v"));
                    // ISO-8859-1 maps each byte to exactly one char, so any blob decodes without
                    // error and the string length equals the byte count.
                    result = new String(blob, Charset.forName("ISO-8859-1"));

                } else {
                    result = null;
                }
                dataCursor.close();
            } catch (Exception e) {
                ErrorLog.logError(e, new StringBuilder("getChartDataValueString "), "SynoVia SE");
            }

            if (result != null) {

                File writeFile = new File(targetDir, type);
                writeFile.getParentFile().mkdirs();

                PrintWriter print = null;
                try {
                    print = new PrintWriter(new File(targetDir, type), "UTF-8");
                    print.print(result);
                    print.flush();
                } catch (Exception e) {
                    Logger2.logErrorWithException("", "Error writing " , e);
                } finally {
                    if (print != null)
                    {
                        print.close();
                    }
                }
            }

            if (chartDb != null) {
                chartDb.close();
            }
        }
        return result;
    }

    /**
     * Finds the chart set whose product owns a chart file with exactly this name, or null when
     * none matches. The selection goes through nvchartfiles by prodid, and the order clause _id
     * DESC LIMIT 1 keeps only the row with the highest _id. Columns map prodid to type, cmode to
     * grp, date to time and cs to callsign; a NULL column leaves that field at its default.
     */
    public static NvChartSet findProductByName(String searchString) {

        String selquery = "prodid IN ( SELECT prodid FROM nvchartfiles where name=? )";
        Cursor cursor = null;


        cursor = dataStore.database.query(NvChartSet.CONTENT_URI, null, selquery, new String[]{searchString}, "_id DESC LIMIT 1");

        NvChartSet chart = null;
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndexOrThrow("_id");
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int prodIndex = cursor.getColumnIndexOrThrow("prodid");
            int cmodeIndex = cursor.getColumnIndexOrThrow("cmode");
            int dateIndex = cursor.getColumnIndexOrThrow("date");
            int csIndex = cursor.getColumnIndexOrThrow("cs");

            chart = new NvChartSet();
            if (!cursor.isNull(idIndex)) {
                chart.rowId = cursor.getLong(idIndex);
            }
            if (!cursor.isNull(nameIndex)) {
                chart.name = cursor.getString(nameIndex);
            }
            if (!cursor.isNull(prodIndex)) {
                chart.type = cursor.getInt(prodIndex);
            }
            if (!cursor.isNull(dateIndex)) {
                chart.time = cursor.getLong(dateIndex);
            }
            if (!cursor.isNull(cmodeIndex)) {
                chart.grp = cursor.getInt(cmodeIndex);
            }
            if (!cursor.isNull(csIndex)) {
                chart.callsign = cursor.getString(csIndex);
            }

        }

        if (cursor != null) {
            cursor.close();

        }
        return chart;


    }


    /**
     * Decodes each item's tag as an image file path into a fresh cache, skipping tags already
     * cached or that fail to decode. isReady becomes true only if the database returned a list; on
     * null it stays false and bitmapCache is left as it was.
     */
    public static void reload() {

        isReady = false;

        items = dataStore.getMapItems();
        if (items != null) {

            // The new cache replaces the old one, so icons cached by an earlier chart load are
            // dropped.
            bitmapCache = new BitmapCache(50);

            for (SailtimerData item : items) {
                if (!bitmapCache.containsKey(item.tag)) {
                    Bitmap bm = BitmapFactory.decodeFile(item.tag);
                    if (bm != null) {
                        bitmapCache.put(item.tag, bm);
                    }
                }
            }

            isReady = true;
        }
    }

    /**
     * Returns 0 when no counts are loaded (null or empty map), -1 when counts exist but none for
     * p, and the stored count otherwise; with counts {a: 3}, a gives 3 and b gives -1.
     */
    public static int getMarkCount(String p) {

        if (markCounts == null)
            return 0;
        if (markCounts.size() == 0)
            return 0;

        if (markCounts.get(p) == null) {
            return -1;
        }

        return markCounts.get(p).intValue();
    }

    /**
     * Loads an icon by its lowercased name from a chart file and saves it as PNG at
     * targetDir/icon; a missing icon is only logged. It returns null on every path, so the outcome
     * shows only in the file or the log.
     */
    public static String exportBitmap(String chartPath, String icon, String targetDir) {

        if ((targetDir == null) || (chartPath == null) || !(chartPath.endsWith("navipack") || chartPath.endsWith("x57db"))) {
            return null;
        }

        // The two suffixes use different readers, ChartDatabase or ChartDbReader, but the write
        // steps are the same.
        if (chartPath.endsWith("x57db")) {
            ChartDatabase ch = new ChartDatabase(chartPath, null);
            ch.open(false);
            Bitmap bmp = ch.loadIcon(icon.toLowerCase());
            if (bmp != null) {
                File writeFile = new File(targetDir, icon);
                writeFile.getParentFile().mkdirs();


                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(new File(targetDir, icon));
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                } catch (Exception e) {
                    Logger2.logErrorWithException("", "Error writing " , e);
                } finally {
                    // Closing in finally releases the file even when compress throws; a failure to
                    // close is ignored.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            } else {
                Logger2.logError("", "Not found " + icon);
            }
            ch.close();
        } else {


            ChartDbReader ch = new ChartDbReader(chartPath, null);
            ch.open(false);

            Bitmap bmp = ch.loadIcon(icon.toLowerCase());

            if (bmp != null) {
                File writeFile = new File(targetDir, icon);
                writeFile.getParentFile().mkdirs();


                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(new File(targetDir, icon));
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                } catch (Exception e) {
                    Logger2.logErrorWithException("", "Error writing " , e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            } else {
                Logger2.logError("", "Not found " + icon);
            }
            ch.close();
        }
        return null;
    }




    /**
     * Clears isReady, then starts a background thread that refills items and bitmapCache from the
     * chart at chartPath. The anonymous Handler binds to the calling thread's Looper, so this must
     * be called from a thread that has one, such as the main thread.
     */
    public static void loadChartAsync (String chartPath, String chartName, boolean isLegacy)
    {
        isReady = false;

        // Runs on the caller's thread once the worker posts its empty message, so isReady flips
        // there rather than on the worker, and the static handler, if set, is then notified.
        Handler reloadHandler = new Handler(){
            @Override
            public void handleMessage(Message message)
            {
                isReady = true;
                if (handler!=null)
                {
                    Message msg = Message.obtain(handler, 108);
                    msg.sendToTarget();
                }
            }
        };

        String path = chartPath;
        boolean isLeg = isLegacy;

        (new Thread("NVDataMan-Thread") {
            @Override
            public void run()
            {
                // The legacy branch reads marks as a JSON array through ChartDatabase and its nkvt
                // table. The other branch uses ChartDbReader, reads mark counts with
                // readMarkCounts and takes the marks from a blob in kvt.
                if (isLeg)
                {
                    isLegacyLoaded = false;

                    ChartDatabase ch = new ChartDatabase(path, null);
                    ch.open(false);

                    // The shared list is emptied before parsing, so readers see it empty or partly
                    // filled until the completion message arrives.
                    items.clear();

                    String result = "";
                    String kvMssg = "";
                    String kvSource = null;
                    try {
                        String getDataMrkString = "SELECT k FROM nkvt WHERE k like 'm/mk%' and src=" + kvSource + ";";

                        // Only the first matching key is used; its value is then fetched with
                        // getDataValue.
                        Cursor dataCursor = ch.database.rawQuery(getDataMrkString, null);
                        if (dataCursor.moveToFirst()) {
                            kvMssg = dataCursor.getString(dataCursor.getColumnIndex("k"));
                        } else {
                            kvMssg = "";
                        }
                        dataCursor.close();

                        result = ch.getDataValue(kvMssg);

                    } catch (Exception e) {
                        ErrorLog.logError(e, new StringBuilder("getChartData "), "SynoVia SE");
                    }


                    // If getDataValue returned null, string concatenation turns it into the text
                    // null, which JSONArray rejects, so no marks are loaded.
                    String input = result;
                    String md = "";
                    input += md;

                    JSONArray jsonArray = null;
                    try {

                        // Expected shape: an array of groups, each with a mrk array of marks
                        // carrying t (title), f (note), i (icon reference) and optional x and y.
                        jsonArray = new JSONArray(input);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json_data = jsonArray.getJSONObject(i);

                            json_data.getString("name");
                            JSONArray marks = json_data.getJSONArray("mrk");

                            for (int t = 0; t < marks.length(); t++) {
                                JSONObject json_mark = marks.getJSONObject(t);

                                String txt = null;
                                String title = null;

                                try {
                                    txt = json_mark.getString("t");

                                    // Example: one accented letter stored as two ISO-8859-1 chars
                                    // re-decodes to a single char and that shorter title is kept;
                                    // plain ASCII re-decodes to the same length, so the raw text
                                    // stays.
                                    title = new String(json_mark.getString("t").getBytes("ISO-8859-1"), "UTF-8");

                                    // keep the UTF-8 decoding only when it shortened the text
                                    if (txt.length()<=title.length())
                                        title = txt;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // If re-encoding fails, the raw text is used as the title.
                                    title = txt;
                                }

                                // getString throws when f or i is missing; the exception reaches
                                // the outer catch and stops parsing, and the marks already added
                                // remain.
                                String note = json_mark.getString("f");
                                String ref = json_mark.getString("i");
                                int x = json_mark.optInt("x", 0);
                                int y = json_mark.optInt("y", 0);

                                // x and y default to 0 when absent. The point's coordinates are
                                // scaled by one million and truncated to int, so 52.5 becomes
                                // 52500000.
                                GeoPoint2 geo = ChartLayer.tileToGeo(x, y);
                                SailtimerData item = new SailtimerData(title, "", note, 2, (int) (geo.latitude * 1E6), (int) (geo.longitude * 1E6), ref);
                                items.add(item);

                                // Icons are loaded once per reference; a reference already cached,
                                // from this load or an earlier one, is not read again.
                                if (!bitmapCache.containsKey(ref)) {
                                    Bitmap bmp = ch.loadIcon(ref);
                                    if (bmp != null) {
                                        bitmapCache.put(ref, bmp);
                                    }
                                }

                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ch.close();
                }
                else
            {


                isLegacyLoaded = false;

                ChartDbReader ch = new ChartDbReader(path, null);
                ch.open(false);

                // The map is reused and cleared rather than replaced, so after the first load
                // getMarkCount never sees null, though it can see an empty map mid-load.
                if (markCounts == null)
                    markCounts = new HashMap<>();
                else
                    markCounts.clear();

                String cnts = null;
                try {
                    cnts = ch.readMarkCounts();
                    // A length of 2 or less, such as the empty object {}, skips parsing and leaves
                    // the map empty.
                    if (cnts.length()>2)
                    {
                        JSONObject jObject = new JSONObject(cnts);
                        Iterator<String> keys = jObject.keys();

                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            int value = (int)jObject.get(key);
                            markCounts.put(key, value);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Set after the counts are read and before the marks, so it can be true while
                // items is still being refilled.
                isLegacyLoaded = true;
                items.clear();

                // The blob is wrapped in brackets before parsing, so its content is read as the
                // elements of one JSON array; with no kvt row the input is [] and no marks are
                // added.
                String result = "[";
                try {
                    String getDataBlobString = "SELECT v FROM kvt WHERE k='mrk';";

                    Cursor dataCursor = ch.database.rawQuery(getDataBlobString, null);
                    if (dataCursor.moveToFirst()) {
                        byte[] blob = dataCursor.getBlob(dataCursor.getColumnIndex("v"));
                        // Decoded as UTF-8 here, unlike the ISO-8859-1 decoding in
                        // exportChartData.
                        result += new String(blob, Charset.forName("UTF-8"));
                    }
                    dataCursor.close();
                } catch (Exception e) {
                    ErrorLog.logError(e, new StringBuilder("getChartData "), "SynoVia SE");
                }

                String input = result;
                String md = "]";
                input += md;

                JSONArray jsonArray = null;
                try {

                    jsonArray = new JSONArray(input);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json_data = jsonArray.getJSONObject(i);
                        // Each element needs n, a and i; a missing one throws and ends the loop,
                        // keeping the marks added so far.
                        String title = json_data.getString("n");
                        String note = json_data.getString("a");
                        String ref = json_data.getString("i");
                        int x = json_data.optInt("x", 0);
                        int y = json_data.optInt("y", 0);

                        GeoPoint2 geo = ChartLayer.tileToGeo(x, y);
                        SailtimerData item = new SailtimerData(title, "", note, 2, (int) (geo.latitude * 1E6), (int) (geo.longitude * 1E6), ref);
                        items.add(item);

                        if (!bitmapCache.containsKey(ref)) {
                            Bitmap bmp = ch.loadIcon(ref);
                            if (bmp != null) {
                                bitmapCache.put(ref, bmp);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ch.close();

            }
            // Sent after either branch, including after parse failures, so isReady returns to true
            // whenever the thread reaches this line.
            reloadHandler.sendEmptyMessage(0);
            }

        }).start();

    }



    /**
     * Walks filesDir recursively and imports marker rows from text files whose lowercased names
     * start with ltm and end with mrk. Each valid row is inserted into dataStore and appended to
     * items. Subdirectories are handled by recursion, in listing order.
     */
    public static int importMrkFiles(File filesDir)
    {

        String path;
        String dataDir;

        if (filesDir.isDirectory()) {
            ArrayList<File> files = new ArrayList<File>();
            try
            {
                // listFiles returns null when the directory cannot be read; Arrays.asList then
                // throws, and the catch turns that into a return of 0.
                files.addAll(Arrays.asList(filesDir.listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File file)
                    {
                        if (file.isDirectory()) return true;
                        if (file.isHidden()) return false;

                        String name = file.getName().toLowerCase();
                        if ((name.startsWith("ltm") && (name.endsWith("mrk")))) return true;
                        return false;
                    }
                })));
            }
            catch (Exception e)
            {
                return 0;
            }
            int res = 0;


            for (File file : files)
            {
                if (file.isDirectory()) {
                    res += importMrkFiles(file);
                    continue;
                }
                path = file.getPath();
                dataDir = file.getParent();



                File i = new File(path);

                // A file that vanished after listing ends the walk at this level with 0, skipping
                // the remaining siblings.
                if (!i.exists()) {

                    return 0;
                }


                try {
                    // Read as ISO-8859-1, so every byte maps to a char and no line fails to
                    // decode; the buffer holds 8192 chars.
                    BufferedReader csvReader = new BufferedReader(new InputStreamReader(new FileInputStream(i), "ISO-8859-1"), 8 * 1024);
                    String rowDataStr;
                    float pFloat;

                    while ((rowDataStr = csvReader.readLine()) != null) {
                        // Tab-separated rows. Column 0 is the note file, 3 the tag file, 1 and 2
                        // the coordinates, 8 the name and 10 the label. Rows starting with "***"
                        // or having fewer than eleven columns are skipped.
                        String[] sp = rowDataStr.split("\t", -1);

                        // The -1 limit keeps trailing empty columns, so a row whose label at
                        // column 10 is empty still counts eleven columns.
                        if (sp.length>10)
                        if (!sp[0].startsWith("***")) {

                            SailtimerData md = new SailtimerData();
                            // Paths are relative to the mark file's own directory and may use
                            // backslashes; a note column of sub\a.txt in /d becomes /d/sub/a.txt.
                            md.note = dataDir + "/" + sp[0].replace('\\', '/');
                            File mrk = new File(md.note);
                            if (!mrk.exists()) {
                                continue;
                            }

                            md.tag = dataDir + "/" + sp[3].replace('\\', '/');
                            mrk = new File(md.tag);
                            if (!mrk.exists()) {
                                continue;
                            }

                            md.name = sp[8];
                            md.label = sp[10];

                            try {
                                pFloat = Float.parseFloat(sp[1]);
                                // The two coordinates are stored in width and height, scaled by
                                // one million and truncated, so 1.5 becomes 1500000.
                                md.width = (int) (((double) pFloat) * 1.0E6d);
                                pFloat = Float.parseFloat(sp[2]);
                                md.height = (int) (((double) pFloat) * 1.0E6d);

                                // The row is written to the database before it joins the in-memory
                                // list, so an insert that throws leaves items unchanged.
                                dataStore.insertMapItem(md);
                                items.add(md);


                            } catch (NumberFormatException e) {
                                // rows with unparsable coordinates are skipped
                            } catch (Exception e) {
                                Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
                            }
                        }
                    }
                    csvReader.close();
                } catch (IOException e) {
                    // An I/O, null or out-of-memory failure on any file returns 0 at once,
                    // abandoning the remaining files in this directory.
                    Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
                    return 0;
                } catch (NullPointerException e) {
                    Logger2.logErrorWithException("SynoVia SE", "Null exception.", e);
                    return 0;
                } catch (OutOfMemoryError ex) {
                    Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception.", ex);
                    return 0;
                }

            }
            return res;
        }
        return 0;
    }

    /**
     * Recursively finds files whose names end in filedatabase.nvdb and copies their product rows
     * into dataStore as chart sets and their file rows as chart-file records. A file that imports
     * without an SQLite error is renamed to filedatabase.nvdb_done, which the filter no longer
     * accepts, so it is not imported twice.
     */
    public static int importNvdbFiles(File filesDir) {

        String path;
        String dataDir;




        if (filesDir != null)
        {
            filesDir.toString();
        }

        if (filesDir.isDirectory()) {
            ArrayList<File> files = new ArrayList<File>();

            File[] list = filesDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) return true;
                    if (file.isHidden()) return false;

                    if (file.getName().toLowerCase().endsWith("filedatabase.nvdb")) {
                        return true;
                    }
                    return false;
                }
            });

            // A directory that cannot be listed yields 0.
            if (list == null) return 0;

            files.addAll(Arrays.asList(list));

            int res = 0;
            for (File file : files) {
                if (file.isDirectory()) {
                    res += importNvdbFiles(file);
                    continue;
                }
                path = file.getPath();
                dataDir = file.getParent();



                File i = new File(path);

                if (!i.exists()) {

                    return 0;
                }

                try {
                    // Opened read-only; this database is only the source, and all writes go to
                    // dataStore.
                    SQLiteDatabase chartDb = SQLiteDatabase.openDatabase(i.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                    // Only products with a non-empty cmode are imported; each becomes a chart set
                    // with date 0.
                    String sql = "SELECT prodnum, productname, cmode, checksum FROM product WHERE cmode != '';";

                    Cursor dataCursor = chartDb.rawQuery(sql, null);

                    if (dataCursor.moveToFirst()) {
                        do {
                            NvChartSet cs = null;
                            int prodNum = dataCursor.getInt(dataCursor.getColumnIndex("prodnum"));
                            int cmode = dataCursor.getInt(dataCursor.getColumnIndex("cmode"));
                            String productname = dataCursor.getString(dataCursor.getColumnIndex("productname"));
                            String checksum = dataCursor.getString(dataCursor.getColumnIndex("checksum"));

                            cs = new NvChartSet (productname, prodNum, 0, checksum, cmode);
                            dataStore.insertMapInfo(cs);

                        } while (dataCursor.moveToNext());
                    }
                    dataCursor.close();

                    // LIKE '%eap' keeps names ending in eap, in either case for ASCII letters. The
                    // name is cut after its last backslash, so dir\north.eap is stored as
                    // north.eap.
                    String sql2 = "SELECT prodnum, name FROM files WHERE name LIKE '%eap';";
                    Cursor dataCursor2 = chartDb.rawQuery(sql2, null);
                    if (dataCursor2.moveToFirst()) {
                        do {
                            NvChartFileRecord cs = null;
                            int prodNum = dataCursor2.getInt(dataCursor2.getColumnIndex("prodnum"));
                            String productname = dataCursor2.getString(dataCursor2.getColumnIndex("name"));
                            int index = productname.lastIndexOf('\\');
                            if (index != -1)
                            {
                                productname = productname.substring(index+1);
                            }

                            cs = new NvChartFileRecord (productname, prodNum);
                            dataStore.insertProduct(cs);

                        } while (dataCursor2.moveToNext());
                    }
                    dataCursor2.close();

                    chartDb.close();

                    // Any earlier _done file is deleted first, so the rename has a free target.
                    File dst = new File(dataDir, "filedatabase.nvdb_done");
                    dst.delete();
                    i.renameTo(dst);


                } catch (SQLiteException e) {
                    Logger2.logErrorWithException("SynoVia SE", "Sql exception.", e);
                }
            }
            return res;
        }
        return 0;
    }



    /**
     * Recursively finds files ending in installdata.txt and imports their space-separated lines.
     * An H line starts a chart set, a P line sets its callsign and inserts it, and an E line
     * inserts a chart-file record for the current product number. Each processed file is renamed
     * to installdata_<prodNum>.txt, which the filter skips later.
     */
    public static int importInstallData(File filesDir)
    {

        String path;
        String dataDir;




        filesDir.toString();

        if (filesDir.isDirectory()) {
            ArrayList<File> files = new ArrayList<File>();

            File[] list = filesDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) return true;
                    if (file.isHidden()) return false;

                    if (file.getName().toLowerCase().endsWith("installdata.txt")) {
                        return true;
                    }
                    return false;
                }
            });

            // A directory that cannot be listed leaves the list empty, and the method returns 0.
            if (list != null)
                files.addAll(Arrays.asList(list));

            int res = 0;
            for (File file : files) {
                if (file.isDirectory()) {
                    res += importInstallData(file);
                    continue;
                }
                path = file.getPath();
                dataDir = file.getParent();



                File i = new File(path);

                if (!i.exists()) {

                    return 0;
                }


                try {
                    BufferedReader csvReader = new BufferedReader(new InputStreamReader(new FileInputStream(i), "ISO-8859-1"), 8 * 1024);
                    String rowDataStr;

                    int cmode = 0;
                    long date = 0;
                    String checksum = "";
                    int prodNum = 0;
                    String productname = "";
                    // Parser state carried across lines: the last H line's values and the chart
                    // set waiting for its P line. checksum is never read from the file, so every
                    // chart set gets the empty string.
                    NvChartSet cs = null;

                    while ((rowDataStr = csvReader.readLine()) != null) {
                        String[] sp = rowDataStr.split(" ");
                        // H layout is H prodNum cmode date name..., with the name rebuilt from all
                        // remaining words; H 12 3 1000 North Sea gives product 12, cmode 3, date
                        // 1000 and name North Sea.
                        if (sp[0].equals("H")) {
                            try {
                                prodNum = Integer.parseInt(sp[1]);
                                date = Long.parseLong(sp[3]);
                                cmode = Integer.parseInt(sp[2]);
                                productname = sp[4];
                                if (sp.length > 5) {
                                    for (int t=5; t<sp.length; t++)
                                    {
                                        productname += (" " + sp[t]);
                                    }
                                }
                                cs = new NvChartSet(productname, prodNum, date, checksum, cmode);
                            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                cs = null;
                            }
                        }

                        // Only a P line after a valid H inserts the chart set, and each further P
                        // line calls insertMapInfo again with the new callsign.
                        if (sp[0].equals("P"))
                        {
                            if (cs != null)
                            {
                                cs.callsign = sp[1];
                                dataStore.insertMapInfo(cs);
                            }

                        }

                        // E records use the latest prodNum, which is 0 before any H line.
                        if (sp[0].equals("E"))
                        {
                            NvChartFileRecord nfr = new NvChartFileRecord(sp[1], prodNum);
                            dataStore.insertProduct(nfr);

                        }


                    }
                    csvReader.close();

                    // The new name uses the last prodNum seen, so a file whose last H line names
                    // product 12 becomes installdata_12.txt; an older file of that name is deleted
                    // first.
                    File dst = new File(dataDir, "installdata_"+prodNum+".txt");
                    dst.delete();
                    i.renameTo(dst);

                } catch (IOException e) {
                    // As in importMrkFiles, an I/O, null or out-of-memory failure returns 0 at
                    // once and leaves the file with its original name.
                    Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
                    return 0;
                } catch (NullPointerException e) {
                    Logger2.logErrorWithException("SynoVia SE", "Null exception.", e);
                    return 0;
                } catch (OutOfMemoryError ex) {
                    Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception.", ex);
                    return 0;
                }
            }
            return res;
        }
        return 0;
    }
}
