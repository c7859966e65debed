package app.files;

/**
 * Short name for logging an error: the same as Logger2.logError.
 */
public class TLog {
    public static void e(String tag, String message) {
        Logger2.logError(tag, message);
    }
}
