/*
 * Forwards a change notification for a URI, with observer and sync flag, to the content resolver
 * of the provider's context.
 */
package app.track;

import android.database.ContentObserver;
import android.net.Uri;

import de.dortetia.synovia.data.DatabaseProvider;

public final class ContentNotifier {

    public static void notifyChange(DatabaseProvider database, Uri uri, ContentObserver observer, boolean syncToNetwork) {
        database.getContext().getContentResolver().notifyChange(uri, observer, syncToNetwork);
    }
}
