package synovia.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.files.StoragePaths;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;

/** Job 67: a map theme link (mf-theme:) opened in the app is downloaded from its server and unpacked into the themes folder. */
@RunWith(RobolectricTestRunner.class)
public class LayoutDownloadTaskTest {

    @Test
    public void themeLinkIsDownloadedAndUnpacked() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("Sea/"));
            out.putNextEntry(new ZipEntry("Sea/sea.xml"));
            out.write("<rendertheme version=\"5\"/>".getBytes(StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/themes/Sea.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                zip.writeTo(body);
            }
        });
        server.start();
        try {
            SynoVia main = (SynoVia) LaunchApp.launch();
            main.onNewIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mf-theme://127.0.0.1:" + server.getAddress().getPort() + "/themes/Sea.zip")));
            File theme = new File(StoragePaths.mapsLayoutDir, "Sea/sea.xml");
            for (int i = 0; i < 100 && !theme.exists(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertTrue(theme.getPath(), theme.exists());
            assertEquals("<rendertheme version=\"5\"/>", new String(Files.readAllBytes(theme.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }
}
