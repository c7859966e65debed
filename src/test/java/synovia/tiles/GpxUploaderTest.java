package synovia.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Uploading a track to OSM, with the API served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class GpxUploaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void postsTheGpxAsMultipartWithBasicAuthentication() throws Exception {
        File gpx = folder.newFile("walk.gpx");
        Files.write(gpx.toPath(), "<gpx><trk><name>walk</name></trk></gpx>".getBytes(StandardCharsets.UTF_8));
        String[] seen = new String[3];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/0.6/gpx/create", exchange -> {
            seen[0] = exchange.getRequestMethod();
            seen[1] = exchange.getRequestHeaders().getFirst("Authorization");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            seen[2] = body.toString("UTF-8");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            GpxUploader.uploadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/0.6/gpx/create";
            new GpxUploader(gpx.getPath(), "walk", false, "evening walk", "anna", "secret", "walk.gpx").run();
        } finally {
            server.stop(0);
        }
        assertEquals("POST", seen[0]);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("anna:secret".getBytes(StandardCharsets.UTF_8)), seen[1]);
        assertTrue(seen[2], seen[2].contains("<gpx><trk><name>walk</name></trk></gpx>"));
        assertTrue(seen[2], seen[2].contains("name=\"tags\"\r\n\r\nwalk"));
        assertTrue(seen[2], seen[2].contains("name=\"visibility\"\r\n\r\nprivate"));
    }
}
