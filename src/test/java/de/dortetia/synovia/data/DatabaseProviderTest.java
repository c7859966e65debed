/*
 * Drives DatabaseProvider through the application's ContentResolver. The provider is registered
 * under an authority, a waypoint row is inserted by URI, and the row URI returned is queried to
 * read the values back.
 */
package de.dortetia.synovia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Another app writes a waypoint through the content provider and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    @Test
    public void waypointInsertedIsQueriedBack() {
        // The database lives on external storage, which the device has mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // create(authority) attaches the provider under that authority, so the resolver routes the
        // content URIs below to it; the authority must match the insert URI's authority, or the
        // resolver finds no provider.
        Robolectric.buildContentProvider(DatabaseProvider.class).create("de.example.synovia.sailtimer");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", "Harbour entrance");
        // The coordinates go in as integers, and the query reads lat back with getInt, so the
        // stored value must come back unchanged.
        values.put("lat", 53545000);
        values.put("lon", 9966000);
        // insert returns the URI of the new row, which the query then uses as it is, with no
        // selection or projection.
        Uri row = resolver.insert(Uri.parse("content://de.example.synovia.sailtimer/waypoints"), values);

        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Harbour entrance", cursor.getString(cursor.getColumnIndexOrThrow("name")));
            assertEquals(53545000, cursor.getInt(cursor.getColumnIndexOrThrow("lat")));
        }
    }
}
