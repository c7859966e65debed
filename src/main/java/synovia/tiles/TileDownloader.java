/*
 * Fetches tile requests over HTTP on a thread pool that runs the newest request first. Each fetch
 * that runs is reported to the Handler given at construction, through a Messenger. The reply's obj
 * is the TrackData: its content holds the body with what 1, or null with what -1 on failure.
 * Worker threads share two gates on new work: disabled, set on HTTP 403 or an unknown host, and
 * errorCount, raised on each OutOfMemoryError.
 */
package synovia.tiles;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import app.files.Logger2;
import com.brinotor.android.nms.core.util.StreamUtils;
import de.dortetia.synovia.SynoVia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TileDownloader {
    public ExecutorService ioExecutor = Executors.newFixedThreadPool(2);
    /**
     * download refuses new work once this exceeds 5, that is, from the sixth out-of-memory error
     * on.
     */
    public int errorCount = 0;
    public ThreadPoolExecutor httpExecutor;
    public boolean disabled;
    public Messenger replyMessenger;
    public boolean storageDenied;

    /**
     * Skips the request without any reply when the app is flagged never online, no network is
     * connected, or downloads are disabled.
     */
    public synchronized void tryDownload(final TrackData request) {
        if (SynoVia.neverOnline || !NetworkState.connected || disabled) {
            return;
        }

        download(request);
    }

    /**
     * Message.obtain takes a message from the global recycled pool.
     */
    public synchronized Message createMessage(TrackData data, int resultCode) {
        Message message = Message.obtain();
        message.what = resultCode;
        message.obj = data;
        return message;
    }

    public TileDownloader(Handler replyHandler) {
        // Core size is twice the processor count and the maximum is at least 16, so 4 processors
        // give core 8 and max(10, 16) = 16. ThreadPoolExecutor adds threads beyond the core only
        // when the queue rejects an offer, and this deque has no capacity bound, so the core size
        // sets the parallelism.
        int cores = Math.max(2 * Runtime.getRuntime().availableProcessors() + 2, 16);
        httpExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2,
                cores, 10, TimeUnit.SECONDS,
                new LifoBlockingDeque<Runnable>());
        disabled = false;
        replyMessenger = new Messenger(replyHandler);
    }

    public void purgeQueue() {
        // Clearing the queue discards every request not yet started, and those requests never get
        // a reply.
        httpExecutor.purge();
        httpExecutor.getQueue().clear();
    }

    public void shutdown() {
        ioExecutor.shutdown();
        httpExecutor.shutdown();
        try {
            // Waits at most 100 ms for running fetches. An interrupt is only printed.
            httpExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // shutdown still lets already queued tasks run, so the leftover queue is cleared here.
        purgeQueue();
    }

    // Inserts at the head so the most recently requested tiles are loaded first.
    public static class LifoBlockingDeque<E> extends java.util.concurrent.LinkedBlockingDeque<E> {
        /**
         * ThreadPoolExecutor.execute queues tasks through offer and workers take from the head, so
         * every insertion path goes to the front.
         */
        @Override
        public boolean add(E e) {
            return super.offerFirst(e);
        }

        @Override
        public boolean offer(E e) {
            return super.offerFirst(e);
        }

        @Override
        public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
            return super.offerFirst(e, timeout, unit);
        }

        @Override
        public void put(E e) throws InterruptedException {
            super.putFirst(e);
        }
    }

    public void download(final TrackData request) {
        // Unlike tryDownload, this checks no network state.
        if (errorCount > 5) {
            return;
        }
        if (disabled) {
            return;
        }

        try {
            httpExecutor.execute(new Runnable() {
                public void run() {
                    Thread.currentThread().setName("DownLoader");
                    HttpURLConnection connection = null;
                    BufferedInputStream in = null;
                    OutputStream out = null;
                    URL httpUrl = null;
                    byte[] bytes = null;
                    // Stays -1 unless a 200 body is read completely, so every other path replies
                    // with failure and null content.
                    int result = -1;
                    try {
                        httpUrl = new URL(request.url);
                        connection = (HttpURLConnection) httpUrl.openConnection();
                        connection.setRequestProperty("User-Agent", "SynoVia");
                        // Automatic redirects are off, so the block below re-requests the Location
                        // target with the User-Agent set again.
                        connection.setInstanceFollowRedirects(false);
                        // Follows a redirect by hand; without a usable Location header the first connection is kept.
                        try {
                            // Reading a header already sends the first request. For a response
                            // without Location this is null, so new URL throws.
                            String location = connection.getHeaderField("Location");
                            connection = (HttpURLConnection) new URL(location).openConnection();
                            connection.setRequestProperty("User-Agent", "SynoVia");
                        } catch (Exception ignored) {
                        }
                        connection.connect();
                        int response = connection.getResponseCode();
                        // A 404 is only logged, and the reply still goes out with result -1.
                        if (response == HttpURLConnection.HTTP_NOT_FOUND) {
                            Logger2.logError("SynoVia", "no "+ disabled + " nofb false url "+httpUrl+
                                    " Status "+response+ " "+connection.getResponseMessage());
                        } else if (response == HttpURLConnection.HTTP_OK) {
                            in = new BufferedInputStream(connection.getInputStream(), 8192);
                            // flush pushes the buffered bytes into baos before toByteArray reads
                            // them.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            out = new BufferedOutputStream(baos, 8192);
                            StreamUtils.copy(in, out);
                            out.flush();
                            bytes = baos.toByteArray();
                            result = 1;
                        }
                        else {
                            Logger2.logError("SynoVia", "no " + disabled + " nofb false url "
                                    + httpUrl + " Status " + response + " " + connection.getResponseMessage());
                            // A 403 disables this downloader for all later requests. Other codes
                            // are only logged.
                            if (response == HttpURLConnection.HTTP_FORBIDDEN) {
                                disabled = true;
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        Logger2.logError("SynoVia", "OutOfMemory http " + e.getMessage());
                        // On releases before Lollipop, an explicit collection is also requested.
                        errorCount++;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            System.gc();
                    } catch(UnknownHostException e) {
                        Logger2.logError("SynoVia", "http host " + e + " " + request.url);
						disabled = true;
                    } catch (java.util.concurrent.RejectedExecutionException e) {
                        Logger2.logError("SynoVia", "http load " + e.getMessage() + " " + request.url);
                    } catch (Exception e) {
                        Logger2.logError("SynoVia", "http load " + e.getMessage() + " " + request.url);
                    } finally {
                        try {
                            // Replying from finally reaches the handler on success and failure
                            // alike. content is overwritten, so a failed fetch clears any earlier
                            // bytes.
                            if (connection != null)
                                connection.disconnect();
                            if (replyMessenger != null) {
                                request.content = bytes;
                                Message message = createMessage(request, result);
                                replyMessenger.send(message);
                            }
                        } catch(android.os.RemoteException re) {
                            Logger2.logError("SynoVia", "final " + re.getMessage());
                        }
                        StreamUtils.close(in);
                        StreamUtils.close(out);
                    }
                }
            });
        } catch(java.util.concurrent.RejectedExecutionException e) {
            Logger2.logError("SynoVia SE", "Http execute: " + e.getMessage());
            purgeQueue();
        }
    }
}
