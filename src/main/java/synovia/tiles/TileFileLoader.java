/*
 * Runnable that loads one cached tile file whole into the request's content, sends it through the
 * downloader's reply messenger with result 1, then deletes the file. A short read, or an open that
 * fails with FileNotFoundException, hands the request to tryDownload instead. That call may drop
 * it silently when offline or disabled.
 */
package synovia.tiles;

import android.os.Build;
import android.os.Message;
import android.os.RemoteException;

import app.files.Logger2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TileFileLoader implements Runnable {
    public final File file;
    public final TrackData request;
    public final TileDownloader downloader;

    public TileFileLoader(TileDownloader downloader, File file, TrackData request) {
        this.downloader = downloader;
        this.file = file;
        this.request = request;
    }

    public void run() {
        BufferedInputStream in = null;

        try {
            // The size is cast to int and allocated at once, so the whole tile sits in memory. An
            // empty file reads 0 of 0 bytes, which matches and is sent as empty content.
            int length = (int) this.file.length();
            byte[] imageBytes = new byte[length];
            in = new BufferedInputStream(new FileInputStream(this.file));
            int actual = in.read(imageBytes, 0, length);
            in.close();

            if (actual == file.length()) {
                request.content = imageBytes;
                Message message = downloader.createMessage(request, 1);
                downloader.replyMessenger.send(message);
                // The cache file is deleted after its bytes are sent.
                file.delete();
            } else {
                // incomplete cache file: drop it and fetch the tile again
                file.delete();
                downloader.tryDownload(request);
            }
            return;
        } catch (java.util.concurrent.RejectedExecutionException e) {
            Logger2.logError("SynoVia SE", e.getMessage());
        } catch (FileNotFoundException f) {
            // A message containing EACCES or denied sets storageDenied on the shared downloader.
            // Either way the tile is then fetched over the network.
            if (f.getMessage().contains("EACCES") || f.getMessage().contains("denied"))
                downloader.storageDenied = true;
            Logger2.logError("SynoVia SE", "Error loading tile from file system: " + f.getMessage());
            downloader.tryDownload(request);
        } catch (IOException i) {
            // This and the catches below only log. No reply is sent, so the requester hears
            // nothing for this tile.
            Logger2.logErrorWithException("SynoVia SE", "Error loading tile from file system: " + i.getClass().getSimpleName(), i);
        } catch (OutOfMemoryError e) {
            Logger2.logError("SynoVia SE", "OutOfMemoryError get file cache ");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                System.gc();
        } catch (RemoteException e) {
            Logger2.logError("SynoVia SE", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.logError("SynoVia SE", e.getMessage());
                }
            }
        }
    }
}
