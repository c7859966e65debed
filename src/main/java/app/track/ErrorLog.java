/*
 * Appends the exception text to the caller's builder, changing it, then logs the whole builder
 * with m.
 */
package app.track;

import app.files.Logger2;

public final class ErrorLog {
    public static void logError(Exception e, StringBuilder q, String m){
        q.append(e.toString());
        Logger2.logError(m, q.toString());
    }
}
