package de.dortetia.synovia.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** Job 5: the error report goes out by ACTION_SEND with the log as a FileProvider content URI. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void errorReportSharesTheLogThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File log = new File(app.getExternalFilesDir(null), "log.zip");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("log");
        }
        AboutActivity.sendErrorReport(app, log.getAbsolutePath());

        Intent started = shadowOf(app).getNextStartedActivity();
        Intent send = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.example.synovia.sailtimer", stream.getAuthority());
    }
}
