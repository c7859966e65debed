/*
 * Sends error and warning messages to logcat and, while fileLoggingEnabled is set, also appends
 * them with a timestamp to error.log in a directory taken from StoragePaths. It also posts short
 * toasts onto the main thread. Each log method writes to logcat first. It then builds a "tag:
 * message" line, adding the stack trace for exceptions, and passes it to writeLogFile, which
 * opens, appends to and closes the file on every call.
 */
package app.files;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class Logger2 {
    /**
     * False by default, so the log methods reach logcat only and never touch the file system until
     * a caller sets it.
     */
    public static boolean fileLoggingEnabled = false;
    public static void logError(String inTag, String inMessage)
    {
        Log.e(inTag, inMessage);
        if (fileLoggingEnabled) writeLogFile(inTag + ": " + inMessage);
    }
    public static void logErrorWithException(String inTag, String inMessage, Throwable t)
    {
        Log.e(inTag, inMessage, t);
        if (fileLoggingEnabled) writeLogFile(inTag + ": " + inMessage + "\n" + Log.getStackTraceString(t));
    }
    public static void showToast(final Context context, final String text) {
        // Posting to a Handler on the main Looper lets any thread request a toast, because toasts
        // must be shown from a Looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public static void logWarning(String inTag, String inMessage)
    {
        Log.w(inTag, inMessage);
        if (fileLoggingEnabled) writeLogFile(inTag + ": " + inMessage);
    }
    public static void writeLogFile(String inText) {
        String logDir = StoragePaths.rootDir;
        // Both StoragePaths fields are read on every call, so the log file follows whatever
        // initStoragePaths chose.
        if (StoragePaths.useInternalStorage) logDir = StoragePaths.exportDir;
        // If external storage is not mounted, the directory check is skipped and the write below
        // is still attempted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File inputDir = new File(logDir);
            if (!inputDir.exists()) {
                if (!inputDir.mkdirs()) {
                    return; // directory does not exist.
                }
            }
        }
        String fileName = "error.log";
        String pathName = logDir + fileName;
        try {
            // Append mode keeps earlier entries, so each call adds one timestamped line after the
            // existing content.
            FileOutputStream os = new FileOutputStream(new File(pathName), true);
            PrintWriter writer = new PrintWriter(os, true); // true: auto flush
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss: ");
            writer.print(format.format(new Date(System.currentTimeMillis())));
            writer.println(inText);
            writer.close();
        } catch (Exception e) {
            // Any failure while opening or writing is reported to logcat only and never reaches
            // the caller.
            android.util.Log.e("LogWriter", "Exception ", e);
        }
    }
}
