/*
 * Serves one 4-byte tile from a local JDK HttpServer and has TileDownloader fetch it and a missing
 * neighbour. Replies come back as Messages to a Handler on the main looper. The test shuts down
 * the downloader's httpExecutor and awaits it before idling the looper, so every reply has been
 * posted before the list is checked.
 */
package synovia.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tile side: downloading the tiles of an area: each tile comes back with its content, a missing one without. */
@RunWith(RobolectricTestRunner.class)
public class TileDownloaderTest {

    @Test
    public void downloadsTilesFromServer() throws Exception {
        byte[] tile = {1, 2, 3, 4};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only this path exists; 66/43.png gets a 404.
            boolean found = exchange.getRequestURI().getPath().equals("/tiles/7/66/42.png");
            // A 200 with the exact body length, or a 404 with -1, meaning no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? tile.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(tile);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            List<Message> replies = new ArrayList<>();
            TileDownloader downloader = new TileDownloader(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Message.obtain copies the message, because the looper recycles the original
                    // once handleMessage returns.
                    replies.add(Message.obtain(msg));
                }
            });
            NetworkState.connected = true;
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/tiles/7/";
            for (String name : new String[]{"66/42.png", "66/43.png"}) {
                TrackData data = new TrackData();
                data.url = base + name;
                data.filePath = "charts/7/" + name;
                downloader.tryDownload(data);
            }
            // shutdown lets the queued downloads finish, and awaitTermination waits up to 10
            // seconds for them.
            downloader.httpExecutor.shutdown();
            downloader.httpExecutor.awaitTermination(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();

            // A what of 1 goes with a tile that has content and -1 with the missing one; each
            // reply is matched by file path, not by its position in the list.
            assertEquals(2, replies.size());
            for (Message reply : replies) {
                TrackData data = (TrackData) reply.obj;
                if (data.filePath.endsWith("42.png")) {
                    assertEquals(1, reply.what);
                    assertArrayEquals(tile, data.content);
                } else {
                    assertEquals(-1, reply.what);
                }
            }
        } finally {
            server.stop(0);
        }
    }
}
