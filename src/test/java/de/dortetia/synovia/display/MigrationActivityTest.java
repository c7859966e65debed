/*
 * Two tests run MigrationActivity's steps and check the files on disk afterwards. Step 1 gets a
 * file in the external root's conf folder; the test waits for its copy under the app data folder,
 * then checks that migration state 1 is recorded and the activity finishes. Step 3 gets mounted
 * storage, write permission, a map_directory preference naming a temporary folder and one map row
 * whose source is a temporary .mbtiles file, and the test checks that the file lands in that
 * folder.
 */
package de.dortetia.synovia.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.files.StoragePaths;
import app.settings.AppSettings;
import app.track.RouteArea;
import app.track.TrackDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

/** Step 1 copies the old data folder into app storage and records the step; step 3 moves the maps into the map folder. */
@RunWith(RobolectricTestRunner.class)
public class MigrationActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stepOneCopiesTheDataFolder() throws Exception {
        File external = new File(StoragePaths.externalRootDir, "conf");
        external.mkdirs();
        try (FileWriter writer = new FileWriter(new File(external, "sms.txt"))) {
            writer.write("pos");
        }
        MigrationActivity activity = Robolectric.buildActivity(MigrationActivity.class).setup().get();

        activity.runStep(1);
        File copied = new File(StoragePaths.appDataDir, "conf/sms.txt");
        // The copy is awaited by polling: at most 100 rounds of 50 ms, about 5 s, ending as soon
        // as the file exists.
        for (int i = 0; i < 100 && !copied.exists(); i++) {
            Thread.sleep(50);
        }
        // The extra pause and the main looper idle let whatever the step hands to the main thread
        // after the copy run before the state and finishing are asserted.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(copied.exists());
        assertEquals(1, AppSettings.getMigrationState(RuntimeEnvironment.getApplication()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepThreeMovesMapsIntoTheChosenFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File chosen = folder.newFolder("maps");
        // The destination is stored as a file URI string of the temporary folder, which is where
        // the moved map is looked for below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("map_directory", Uri.fromFile(chosen).toString()).commit();
        RouteArea map = new RouteArea();
        map.source = folder.newFile("chart.mbtiles").getPath();
        TrackDatabase db = new TrackDatabase(RuntimeEnvironment.getApplication());
        // This row gives step 3 a map whose source path it can move.
        db.database.insert(RouteArea.MAPS_URI, db.mapValues(map));
        MigrationActivity activity = Robolectric.buildActivity(MigrationActivity.class).setup().get();

        activity.runStep(3);
        // Finishing is taken as the end of step 3; each round idles the main looper so callbacks
        // posted from its work can run, for up to about 5 s.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new File(chosen, "chart.mbtiles").exists());
    }
}
