package app.track;

import android.database.ContentObserver;
import android.net.Uri;

import de.dortetia.synovia.data.DatabaseProvider;

public final class ContentNotifier {

    public static void notifyChange2(DatabaseProvider database, Uri u, ContentObserver observer, boolean b) {
        database.getContext().getContentResolver().notifyChange(u, observer, b);
    }
}
