/*
 * Covers two ways out of the app's screens, both read from the intents that Robolectric's
 * application shadow records. A click on the info row of the launched main screen must start
 * AboutActivity, whose WebView loads a bundled manual page naming the installed versionName.
 * sendErrorReport must start a send whose stream is a content URI under the app's provider
 * authority.
 */
package de.dortetia.synovia.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.sailtimer.R;

/** The About page with the version, and the error report by ACTION_SEND with the log as a FileProvider content URI. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void infoRowShowsTheManualPageWithTheVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The click only records the started intent; the activity does not run, so the next lines
        // build AboutActivity from that intent by hand.
        LaunchApp.launch().findViewById(R.id.info).performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the WebView has loaded
        // its URL by the time it is read.
        WebView web = Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(R.id.main);

        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/manual/index_sailtimer.html", url);
        String page;
        try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The page text is the failure message, so a missing version line shows what was loaded
        // instead.
        assertTrue(page, page.contains("Version " + version));
    }

    @Test
    public void errorReportSharesTheLogThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes a small log.zip in the app's external files folder, so the path handed to
        // sendErrorReport names a real file.
        File log = new File(app.getExternalFilesDir(null), "log.zip");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("log");
        }
        AboutActivity.sendErrorReport(app, log.getAbsolutePath());

        Intent started = shadowOf(app).getNextStartedActivity();
        // The send may come wrapped in a chooser; then the inner ACTION_SEND intent is taken from
        // EXTRA_INTENT, otherwise the started intent is checked as it is.
        Intent send = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI under the provider's authority, not a file path.
        assertEquals("content", stream.getScheme());
        assertEquals("com.example.synovia.sailtimer", stream.getAuthority());
    }
}
