package de.dortetia.synovia.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.files.StoragePaths;
import app.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** Step 1 copies the old data folder into app storage and records the step. */
@RunWith(RobolectricTestRunner.class)
public class MigrationActivityTest {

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
        for (int i = 0; i < 100 && !copied.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(copied.exists());
        assertEquals(1, AppSettings.getMigrationState(RuntimeEnvironment.getApplication()));
        assertTrue(activity.isFinishing());
    }
}
