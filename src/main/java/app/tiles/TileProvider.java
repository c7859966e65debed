/*
 * Loads map tiles and delivers each one to a Messenger as a Message whose what is a status (1
 * loaded, 2 not found or undecodable, -1 failed) and whose obj is the Tile. requestTile tries the
 * in-memory TileCache first, then a file under cacheDir decoded on a two-thread executor, then the
 * network. Downloads run on a bounded ThreadPoolExecutor, or, once outOfMemory is set, go as
 * TileJobs to the TileWorker thread. Flags written from pool threads (failCount, outOfMemory,
 * fallbackActive, fallbackFailed, cacheOnly) steer later requests, and failures can move a tile to
 * the fallback source's URL through refreshUrl.
 */
package app.tiles;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.security.NetworkSecurityPolicy;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;

import app.geo2.TileMath;

import app.map2.TileJob;
import app.map2.TileLayer;
import app.map2.TileLoaderBase;
import app.map2.TileQueue;
import app.map2.TileWorker;

import app.files.Logger2;
import app.files.StoragePaths;
import app.tiles.store.CacheDirectories;
import app.tiles.store.TileCache;

import synovia.tiles.NetworkState;
import tiles.CacheClearTask;

import app.track.MapManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the TileLoaderBase hooks (queue, reply messenger, cache store, fetchBitmap) on top of
 * its own executors and disk cache.
 */
public class TileProvider extends TileLoaderBase {

	/**
	 * Used only by loadFromDisk to decode cached files off the caller's thread.
	 */
	public ExecutorService executor = Executors.newFixedThreadPool(2);	
	/**
	 * Runs downloadTile tasks; when it rejects one, its queue is purged and outOfMemory is set.
	 */
	public ThreadPoolExecutor pool;
	public TileWorker worker;
	public TileSource source;
    public TileSource fallbackSource;
	public boolean offlineMode;
	/**
	 * In-memory tiles, keyed by zoom, x, y and the loaded flag; recycled wholesale on source
	 * change, shutdown and repeated failures.
	 */
	public TileCache requests;
	public Messenger repTo;
	public TileQueue cacheQueue;
	/**
	 * Raised by OutOfMemoryErrors; above five, enqueueTile, downloadTile and loadFromDisk recycle
	 * all cached tiles and refuse work. Reset by setSource and by each successful file write.
	 */
	public int failCount = 0;
	public boolean cacheOnly;
	/**
	 * Static, so every instance shares the directory last set by a constructor or setCacheDir.
	 */
	public static String cacheDir = "";
    public boolean allowRetry = true;
    /**
     * Timestamp cutoff: cached files last modified before it are deleted in loadFromDisk; 0 keeps
     * every file.
     */
    public long cacheAgeMillis;
    public static long dayMillis = TimeUnit.DAYS.toMillis(1);
    public static long weekMillis = 7 * dayMillis;
    public static long monthMillis = 30 * dayMillis;
    /**
     * Once set, requestTile and refreshUrl queue tiles for the worker instead of submitting them
     * to pool.
     */
    public boolean outOfMemory = false;
    public boolean requesting = false;
    /**
     * Set when a failing URL is already the fallback source's URL, which ends further fallback
     * attempts.
     */
    public boolean fallbackFailed;
    /**
     * While true, requestTile routes new tiles through refreshUrl to the fallback source.
     */
    public boolean fallbackActive;
	
	public TileProvider(TileSource tileSrc, boolean offline, Messenger replyTo) {
		offlineMode = offline;
		
		// Example: 4 cores gives 8 core threads and max(10, 8) = 10 maximum; 2 cores gives 4 core
		// threads and max(6, 8) = 8.
		int cores = Runtime.getRuntime().availableProcessors();
		int minCores = 8;
		int maxCores = Math.max((2 * cores) + 2, minCores);
		pool = new ThreadPoolExecutor(2 * cores, maxCores, 10, TimeUnit.SECONDS, new LimitedQueue());
		requests = new TileCache();
		// setSource must come before the cacheOnly test, which reads source; a null tileSrc
		// short-circuits before that read.
		setSource(tileSrc);
		// cacheOnly turns off both disk loading and disk writing, here only for offline mode
		// without a usable source id.
		cacheOnly = (offlineMode && (tileSrc == null || source.getSourceId() == null || source.getSourceId().length() == 0));
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
		cacheDir = pref.getString("cachedir", StoragePaths.cacheDir);
		String sstate = Environment.getExternalStorageState();
		
		if(Environment.MEDIA_MOUNTED.equals(sstate)) {
			// setCacheDir creates the online subdirectory with a .nomedia marker if it is missing.
			cacheDir = CacheDirectories.getSubdir(SynoVia.getAppContext(), "online");
			
			setCacheDir(cacheDir);
		} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(sstate)) {
		}

		fallbackActive = false;
        fallbackFailed = false;

        cacheAgeMillis = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
        String sEdition = MapPrefs.scanDir;

        // A non-numeric preference throws NumberFormatException; values outside 0 to 3 leave the
        // cutoff at 0.
        int cachePref = Integer.parseInt(prefs.getString("cacheagetype", "0"));
        switch (cachePref) {
            case 0:
                cacheAgeMillis = 0;
                break;

            case 1:
                // The cutoff is fixed at construction. Example: type 2 at noon on some day keeps
                // only files modified after noon seven days earlier, and that moment does not
                // advance while this instance lives.
                cacheAgeMillis = System.currentTimeMillis() - dayMillis;
                break;

            case 2:
                cacheAgeMillis = System.currentTimeMillis() - weekMillis;
                break;

            case 3:
                cacheAgeMillis = System.currentTimeMillis() - monthMillis;
                break;
        }

		// The queue and reply messenger are assigned before the worker starts, so getQueue and
		// getReplyTo return them from its first run.
		repTo = replyTo;
		cacheQueue = new TileQueue();
		worker = new TileWorker(this);
		worker.start();
		new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
	}

    /**
     * Moves a tile to the fallback source's URL and fetches it again. Does nothing when there is
     * no fallback, or when the current source id is "yandex" and differs from the fallback's id.
     */
    public void refreshUrl(final Tile tile) {
        if (fallbackSource == null || (!source.sourceId.equalsIgnoreCase(fallbackSource.sourceId)
                && source.sourceId.equalsIgnoreCase("yandex"))
                ) {
            return;
        }

        final String url = fallbackSource.getTileUrl(tile.x, tile.y, tile.zoom);

        // Tile.sourceId holds the request URL, and fetchBitmap and downloadTile open it. If it
        // already equals the fallback URL, a retry would fetch the same address again.
        if (url.equalsIgnoreCase(tile.sourceId)) {
            return;
        }

        tile.sourceId = url;

        // The fallback URL is stored on the tile even when fallback has failed, but no download is
        // started.
        if (fallbackFailed) {
            return;
        }

        // Same routing as requestTile: direct pool download normally, worker queue after an
        // OutOfMemoryError.
        if (!outOfMemory) {
            downloadTile(tile);
        }
        else {
            enqueueTile(tile, 1);
            wakeWorker();
        }
    }

    public void wakeWorker() {
        // wakeLock is set under the queue's monitor. notify needs the worker's monitor held,
        // otherwise it throws IllegalMonitorStateException.
        synchronized (cacheQueue) {
            cacheQueue.wakeLock = true;
        }
        synchronized (worker) {
            worker.notify();
        }
    }

	public void setSource(TileSource tileSrc) {
		// Tiles from the previous source are recycled so lookups cannot return them for the new
		// one.
		requests.recycleAll();
		source = tileSrc;
        // The fallback is reloaded from MapManager on every source change, and fallbackActive and
        // failCount start over.
        fallbackSource = MapManager.getTileSourceOrDefault();

        fallbackActive = false;
        failCount = 0;
	}

    public void flushQueue() {
        // Only acts after enqueueTile has set requesting; otherwise the queue is left as is.
        if (requesting == false) {
            return;
        }

        requesting = false;

        synchronized (worker) {
            // The worker is flagged paused and woken while the queue is cleared under its own
            // monitor, then released.
            worker.paused = true;
            worker.notify();
        }

        synchronized (cacheQueue) {
            cacheQueue.queue.clear();
        }

        synchronized (worker) {
            worker.paused = false;
            worker.notify();
        }

        requesting = true;
    }

	public void shutdown() {
		// shutdown stops new submissions but lets already accepted tasks run; purgePool then drops
		// the pool's pending downloads.
		if(executor != null)
			executor.shutdown();
		if(pool != null)
			pool.shutdown();
		requests.recycleAll();
		purgePool();
		if(worker != null) {
			worker.interrupt();
			try {
				// Waits at most 100 ms for the worker and restores the interrupt flag if this
				// thread is interrupted meanwhile.
				worker.join(100);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void enqueueTile(Tile req, int pri) {
		// Same failure cutoff as downloadTile: past five, the whole memory cache is recycled and
		// the tile is dropped without a reply.
		if (failCount > 5) {
			requests.recycleAll();
			return;
		}

		requesting = true;

		Point coord = new Point(req.x, req.y);
		try {
			// Each job starts with zero attempts; an exception while queueing is only logged, so
			// the tile gets no reply.
			TileJob job = new TileJob(req);
			job.attempts = 0;
			job.priority = pri;
			cacheQueue.enqueue(job);
		} catch (Exception ex) {
			Logger2.logError("SynoVia", "Pool " + ex + " " + req.key);
		}
	}
	public synchronized boolean sendCachedTile(int zoom, int x, int y,
			Messenger uiHandler) {
		// Returns true only when a bitmap-bearing tile was found and its message was sent to
		// uiHandler.
		Tile tile = requests.find(zoom, x, y, offlineMode);
		if (tile == null)
			return false;
		if (tile.bitmap == null) {
			// A cached tile without a bitmap is removed so the next lookup falls through to disk
			// or network.
			synchronized (requests) {
				requests.tiles.remove(new TileCache.TileKey(tile.zoom, tile.x, tile.y, tile.loaded));
			}
			return false;
		}

		Message msg = obtainMessage(tile, 1);
		try {
			uiHandler.send(msg);
			return true;
		} catch (RemoteException e) {
			Logger2.logError("SynoVia SE", e.toString());
		}
		return false;
	}

	/**
	 * Order of sources: memory cache, then disk, then network. pri is stored as the tile's
	 * refCount and used as queue priority.
	 */
	public void requestTile(int zoom, int x, int y, int pri) {
		synchronized (this) {
		if (!sendCachedTile(zoom, x, y, repTo)) {
			final Tile req = TileCache.obtain(source.getTileUrl(x, y, zoom), source.getTileCacheKey(x, y, zoom), source.displayName, zoom, x, y, offlineMode);
			req.refCount = pri;
			try {
				synchronized (this) {
				}					
			} catch (Exception e) {
				e.getMessage();
			}
			try {
				// true means a decode task was submitted, so the reply arrives later from the
				// executor thread.
				if (loadFromDisk(req, repTo, cacheAgeMillis)) {
					return;
				}
			} catch (Exception e) {
				e.getMessage();
			}
			// With neverOnline set, a tile found neither in memory nor on disk gets no reply.
			if (!SynoVia.neverOnline) {
				// When offline, the request ends without a message.
				if (!NetworkState.connected) {
					return;
				}

				if (fallbackActive) {
					refreshUrl(req);
					return;
				}

				if (!outOfMemory) {
					downloadTile(req);
				} else {
					enqueueTile(req, pri);
					wakeWorker();
				}
				return;
			}
		}
		}
	}
	/**
	 * Returns false for null or when external storage is not mounted; an existing directory counts
	 * as success.
	 */
	public static boolean setCacheDir(String dir) {
		boolean ok = true;
		if(dir == null)
			return false;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File file = new File(dir);
			if(!file.exists()) {
				// ok reflects only mkdirs; failures writing the .nomedia marker are ignored.
				ok = file.mkdirs();
				File mediafile = new File(dir, ".nomedia");
				OutputStream fos;
				try {
					fos = new FileOutputStream(mediafile);
					fos.write(0);
					fos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}


		} else {
			ok = false;
		}		
		if(ok)
			cacheDir = dir;
		return ok;
	}
	@Override
	public void addToCache(Tile t) {
		requests.store(t);
	}

	@Override
	public TileQueue getQueue() {
		return cacheQueue;

	}

	@Override
	public Messenger getReplyTo() {
		return repTo;
	}

	@Override
	public ArrayList<TileLayer> getListeners() {
		return null;
	}

	/**
	 * Downloads a tile on the calling thread, replies through repTo in every case, and returns the
	 * decoded bitmap or null.
	 */
	@Override
	public Bitmap fetchBitmap(final Tile tile) {
		HttpURLConnection c = null;
		Bitmap cacheBitmap = null;
		byte fileBytes[] = null;
        // Stays -1 when an exception skips the status assignments below.
        int status = -1; // never downloaded because of failure
        boolean sent = false;

		try {
			URL url = new URL(tile.sourceId);

			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setRequestProperty("User-Agent", "SynoVia");
			c.setDoInput(true);
			c.connect();

			int response = c.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK) {
				// The whole body is buffered so the same bytes can be decoded now and written to
				// disk after the reply.
				ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
				TileMath.copyStream(c.getInputStream(), byteArrayOut);
				fileBytes = byteArrayOut.toByteArray();
				cacheBitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);

				if (cacheBitmap != null) {
					tile.setBitmap(cacheBitmap);

					requests.store(tile);

                    status = 1; // downloaded
				}
				else {
                    // A body that is not an image is read as UTF-8 text to check for an
                    // access-denied page.
                    final String outStr = new String(fileBytes, "UTF8");

                    Logger2.logError("SynoVia", "url " + tile.sourceId + " wrong data ");

                    // Fallback here happens only when allowRetry is false, and that branch sets it
                    // back to true.
                    if (outStr.toLowerCase().contains("access denied") && !allowRetry) {
                        allowRetry = true;
                        fallbackActive = true;

                        // If the URL that failed is already the fallback URL, the fallback is
                        // marked failed instead of retried.
                        if (fallbackSource != null && tile.sourceId.equalsIgnoreCase(fallbackSource.getTileUrl(tile.x, tile.y, tile.zoom))) {
                            fallbackFailed = true;
                        }
                        if (!fallbackFailed) {
                            refreshUrl(tile);
                        }
                    }
                }
            }
            else {
                // 404 or 401 while online reports status 2; other non-200 codes keep -1.
                if ((response == HttpURLConnection.HTTP_NOT_FOUND || response == HttpURLConnection.HTTP_UNAUTHORIZED)
                        && !offlineMode) {
                    status = 2; // not found
                }
                else if (response == HttpURLConnection.HTTP_MOVED_PERM) {
                    allowRetry = true;
                    fallbackActive = true;

                    if (fallbackSource != null && tile.sourceId.equalsIgnoreCase(fallbackSource.getTileUrl(tile.x, tile.y, tile.zoom))) {
                        fallbackFailed = true;
                    }
                    if (!fallbackFailed) {
                        refreshUrl(tile);
                    }
                }

                cacheBitmap = null;
            }
        } catch (OutOfMemoryError e5) {
            // failCount and outOfMemory steer later requests to the cutoff and to the worker
            // queue.
            failCount++;
            outOfMemory = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
            }

            Logger2.logError("OOM", "http");
        } catch (UnknownHostException e3) {
            Logger2.logError("SynoVia", "http host " + e3 + " " + tile.sourceId);
            fallbackActive = true;

            if (fallbackSource != null && tile.sourceId.equalsIgnoreCase(fallbackSource.getTileUrl(tile.x, tile.y, tile.zoom))) {
                fallbackFailed = true;
            }

            if (!offlineMode && !fallbackFailed) {
                refreshUrl(tile);
            }
        } catch (Exception e4) {
            Logger2.logError("SynoVia", "http load " + e4 + " " + tile.sourceId);
        } finally {
            TileMath.closeQuietly(null);
            TileMath.closeQuietly(null);

            if (c != null) {
                c.disconnect();
            }

            // Any status other than 1 clears the bitmap, so the receiver never gets one from a
            // failed attempt.
            if (status != 1) {
                tile.setBitmap(null);
            }

            try {
                // Sent from finally, so a reply goes out even after an exception.
                Message msg = obtainMessage(tile, status);
                repTo.send(msg);
                sent = true;
            } catch (RemoteException e) {
                Logger2.logError("SynoVia", "final " + e.getMessage());
            }
        }

        // only a delivered download is written to the cache directory
        if (sent && status == 1 && !cacheOnly) {
            // The file lives at cacheDir plus the source's cache key, the same path loadFromDisk
            // reads through tile.key.
            final String path = buildTilePath(tile.zoom, tile.x, tile.y);
            final File file = new File(path);
            final String dirs = file.getParent();
            final File p = new File(dirs);

            if (!p.exists()) {
                // mkdir creates only the last directory level; if that fails, null is returned
                // although the tile was already delivered.
                if (!p.mkdir()) {
                    return null;
                }

                final File mediafile = new File(p, ".nomedia");
                try {
                    FileOutputStream fos = new FileOutputStream(mediafile);
                    fos.write(0);
                    fos.close();
                } catch (IOException ioe) {
                    Logger2.logError("SynoVia", "nomedia " + ioe.getMessage());
                }
            }

            try {
                OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
                fileOut.write(fileBytes);
                fileOut.flush();
                fileOut.close();
                // A successful write clears the failure count.
                failCount = 0;
            } catch (FileNotFoundException fnfe) {
                Logger2.logError("SynoVia", "save fnf " + fnfe.getMessage());
            } catch (IOException ioe) {
                Logger2.logError("SynoVia", "save io " + ioe.getMessage());
            }
        }

		return cacheBitmap;
	}
	public synchronized Message obtainMessage(Tile req, int status) {
		// Message.obtain reuses a message from Android's global pool rather than allocating one.
		Message msg = Message.obtain();
		msg.what = status;
		msg.obj = req;
		return msg;
	}

	public void purgePool() {
		// purge removes cancelled tasks and clear drops every queued download that has not
		// started.
		pool.purge();
		pool.getQueue().clear();
	}

	public synchronized String buildTilePath(int zoom, int x, int y) {
		if (source == null)
			return cacheDir + "/tmp/" + zoom + "/" + x + "/" + y + ".png";
		// No separator is added, so the cache key itself decides where under cacheDir the file
		// lands.
		return cacheDir + source.getTileCacheKey(x, y, zoom);
	}

	public int getMaxZoom() {
		return source.getMaxZoom();
	}

	public void downloadTile(final Tile tile) {
		if (failCount > 5) {
			requests.recycleAll();
			return;
		}

		// After the fallback has also failed, no further downloads are started.
		if (fallbackActive && fallbackFailed) {
			return;
		}

		try{
			// The download runs asynchronously; the result reaches repTo as a message from a pool
			// thread.
			pool.execute(new Runnable() {
				public void run() {
					HttpURLConnection c = null;
					InputStream in = null;
					OutputStream out = null;
					ByteArrayOutputStream byteArrayOut = null;
					byte fileBytes[] = null;
                    int status = -1;

					try {
						URL url = new URL(tile.sourceId);
						// Tags this thread's sockets for Android's per-tag traffic accounting.
						TrafficStats.setThreadStatsTag(4711);
						c = (HttpURLConnection) url.openConnection();
						// A source userAgent is sent as both User-Agent and Referer; without one,
						// only the default agent is sent.
						c.setRequestProperty("User-Agent", source.userAgent == null ? "SynoVia" : source.userAgent);
						if(source.userAgent != null)
							c.setRequestProperty("Referer", source.userAgent);
						// 15-second connect and read limits surface as SocketTimeoutException,
						// which is only logged.
						c.setConnectTimeout(15000);
						c.setReadTimeout(15000);
						c.setDoInput(true);
						c.connect();

						int response = c.getResponseCode();

						if (response == HttpURLConnection.HTTP_OK) {
							in = new BufferedInputStream(c.getInputStream(), 8 * 1024);
							fileBytes = null;

							byteArrayOut = new ByteArrayOutputStream();
							out = new BufferedOutputStream(byteArrayOut, 8 * 1024);

							TileMath.copyStream(in, out);
							out.flush();
							fileBytes = byteArrayOut.toByteArray();

							Bitmap cacheBitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
							in.close();

							if (cacheBitmap != null) {
								tile.setBitmap(cacheBitmap);

								byteArrayOut.close();
								out.close();

								requests.store(tile);

								status = 1; // downloaded
							}
							else {
                                final String outStr = new String(fileBytes, "UTF8");

                                Logger2.logError("SynoVia", "url " + tile.sourceId + " wrong data " + outStr);

                                // Unlike fetchBitmap, this branch only sets the flags and does not
                                // call refreshUrl for the tile.
                                if (outStr.toLowerCase().contains("access denied") && !allowRetry) {
                                    allowRetry = true;
                                    fallbackActive = true;

                                    if (fallbackSource != null && tile.sourceId.equalsIgnoreCase(fallbackSource.getTileUrl(tile.x, tile.y, tile.zoom))) {
                                        fallbackFailed = true;
                                    }
                                }
                            }
                        } else {
							Logger2.logError("SynoVia", "no use " + fallbackActive + " nofb " + fallbackFailed + " url " + tile.sourceId + " Status " + response + " " + c.getResponseMessage());

							// Default 2, reduced to -1 below. Example: online, a first 404 raises
							// tile.state to 1 and reports 2; a second raises it to 2 and reports
							// -1. Offline, or for other codes, the result is -1.
							status = 2; // not found

							if ((response == HttpURLConnection.HTTP_NOT_FOUND
									|| response == HttpURLConnection.HTTP_UNAUTHORIZED
									|| response == HttpURLConnection.HTTP_BAD_REQUEST)
									&& !offlineMode) {
								tile.state++;

								if (tile.state >= 2) {
									status = -1;
								}
							} else {
								status = -1;
							}

							// 403 and 301 turn fallback on for later requests; if the failing URL
							// is already the fallback's, the fallback is marked failed.
							if (response == HttpURLConnection.HTTP_FORBIDDEN) {
								fallbackActive = true;

								if (fallbackSource != null && tile.sourceId.equalsIgnoreCase(fallbackSource.getTileUrl(tile.x, tile.y, tile.zoom))) {
									fallbackFailed = true;
                                    status = -1;
								}
							}

                            if (response == HttpURLConnection.HTTP_MOVED_PERM) {
                                fallbackActive = true;

                                if (fallbackSource != null && tile.sourceId.equalsIgnoreCase(fallbackSource.getTileUrl(tile.x, tile.y, tile.zoom))) {
                                    fallbackFailed = true;
                                    status = -1;
                                }
                            }

                            if (response == HttpURLConnection.HTTP_MOVED_TEMP) {
                                // The https form is stored before refreshUrl, which either
                                // replaces it with the fallback URL and downloads again or returns
                                // early and leaves the https URL on the tile.
                                final String newUrl = tile.sourceId.replace("http:", "https:");
                                tile.sourceId = newUrl;
                                refreshUrl(tile);
                            }
						}

						if (in != null) {
							in.close();
						}
                    } catch (SocketTimeoutException e3) {
                        Logger2.logError("SynoVia", "http timeout: " + e3.getMessage() + " " + tile.sourceId);
					} catch (RejectedExecutionException e2) {
						Logger2.logError("SynoVia", "http load " + e2.getMessage() + " " + tile.sourceId);
					} catch (UnknownHostException e3) {
                        Logger2.logError("SynoVia", "http host " + e3 + " " + tile.sourceId);
							fallbackActive = true;

							if (fallbackSource != null && tile.sourceId.equalsIgnoreCase(fallbackSource.getTileUrl(tile.x, tile.y, tile.zoom))) {
								fallbackFailed = true;
							}

							if (!offlineMode && !fallbackFailed) {
								refreshUrl(tile);
							}
					} catch (Exception e4) {
							// From Android M onward, the log also records whether cleartext http
							// is permitted.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								Logger2.logError("SynoVia", "http load " + e4.getMessage() + " " + tile.sourceId + " "
										+ NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted());
							} else {
								Logger2.logError("SynoVia", "http load " + e4.getMessage() + " " + tile.sourceId + " ");
							}
					} catch (OutOfMemoryError e5) {
							failCount++;
							outOfMemory = true;

							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								System.gc();
							}
                    } finally {
						if (in != null) {
							TileMath.closeQuietly(in);
						}
						if (out != null) {
							TileMath.closeQuietly(out);
						}

						if (c != null) {
							c.disconnect();
						}

						if (status != 1) {
							tile.setBitmap(null);
						}

						try {
							// The reply goes out before the disk write, so the map does not wait
							// for storage; the write is skipped if sending throws.
							Message msg = obtainMessage(tile, status);
							repTo.send(msg);

							if (status == 1 && !cacheOnly) {
								final String path = buildTilePath(tile.zoom,
										tile.x, tile.y);
								final File file = new File(path);
								final String dirs = file.getParent();
								final File p = new File(dirs);

								if (!p.exists()) {
									boolean created;
									try {
										// A directory that cannot be created ends the task without
										// writing; the tile was already delivered.
										created = p.mkdir();
									} catch (Exception e2) {
										return;
									}
									if (!created) {
										return;
									}

									final File mediafile = new File(p, ".nomedia");										
									try {
										FileOutputStream fos = new FileOutputStream(mediafile);
										fos.write(0);
										fos.close();
									} catch (IOException ioe) {
										Logger2.logError("SynoVia", "nomedia " + ioe.getMessage());
									}
								}

								try {
									OutputStream outErr = null;
									outErr = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
									outErr.write(fileBytes);
									outErr.flush();
									outErr.close();
                                    failCount = 0;
								} catch (FileNotFoundException fnfe) {
									final String errStr = fnfe.getMessage();
									// A permission error sets cacheOnly, which stops all later
									// disk reads and writes for this instance, then starts a
									// CacheClearTask.
									if (errStr.contains("EACCES")
											|| errStr.contains("denied")) {
										cacheOnly = true;
									}
									Logger2.logError("SynoVia", "save fnf " + errStr);
									StatFs sfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
									final long av;

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
										av = sfs.getAvailableBlocksLong();
										final long bs = sfs.getBlockSizeLong();

										new CacheClearTask(null).execute("");
									}
									else {
										av = sfs.getAvailableBlocks();
										final long bs = sfs.getBlockSize();

										new CacheClearTask(null).execute("");
									}

								} catch (IOException ioe) {
									Logger2.logError("SynoVia", "save io " + ioe.getMessage());
                                } catch (OutOfMemoryError oom) {
                                    failCount++;
                                    outOfMemory = true;

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        System.gc();
                                    }
                                }
							}
						} catch (RemoteException ex2) {
							Logger2.logError("SynoVia", "final " + ex2.getMessage());
						}
					}
				}
			});
		} catch (RejectedExecutionException e) {
			Logger2.logError("SynoVia SE", "Http execute: " + e.getMessage());
			// A rejected task means the pool is full: pending downloads are dropped and
			// outOfMemory routes later tiles to the worker queue.
			purgePool();

            outOfMemory = true;
		}
	}
	public Tile getRequest(int zoom, int tilex, int tiley, boolean offline) {
		return requests.find(zoom, tilex, tiley, offline);
	}
	
	/**
	 * Returns false when disk is disabled, the failure cutoff is hit, the file is missing, or it
	 * has expired. Otherwise returns true once decoding is scheduled, even if the executor then
	 * rejects it.
	 */
	public synchronized boolean loadFromDisk(final Tile tile, final Messenger handler, final long age) {
		if (cacheOnly == true) {
			return false;
		}

		if (failCount > 5){
			requests.recycleAll();
			return false;
		}
		final String path = cacheDir + tile.key;
		final File file = new File(path);

		if (!file.exists()) {
			return false;
		}
		
		// Example: with a one-day cutoff, a file modified two days before construction is deleted
		// and the tile falls through to the network.
		if (file.lastModified() < age) {
			file.delete();
			return false;
		}

		// The handler also becomes repTo, so later downloads reply to it.
		repTo = handler;
		try {
			executor.execute(new Runnable() {
				public void run() {
					InputStream in = null;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;
					options.inPurgeable = true;
					options.inInputShareable = true;
					// RGB_565 uses 2 bytes per pixel instead of 4; a 256 by 256 bitmap takes 128
					// KiB instead of 256 KiB.
					options.inPreferredConfig = Bitmap.Config.RGB_565;

					try {
						in = new FileInputStream(file);
						Bitmap ba = BitmapFactory.decodeStream(new BufferedInputStream(in, 8 * 1024), null, options);
						Message msg;

						if (ba != null) {
							tile.bitmap = ba;
							requests.store(tile);
							msg = obtainMessage(tile, 1);
						} else {
							// An undecodable file is deleted and reported with status 2.
							file.delete();
							msg = obtainMessage(tile, 2);
						}
						handler.send(msg);
					} catch (RejectedExecutionException e3) {
						Logger2.logError("SynoVia SE", e3.getMessage());
					} catch (RemoteException e2) {
						Logger2.logError("SynoVia SE", e2.getMessage());
					} catch (FileNotFoundException e4) {
						String txErr = e4.getMessage();
						if (txErr.contains("EACCES")
								|| txErr.contains("denied")) {
							cacheOnly = true;
						}
						Logger2.logError("SynoVia SE", "Error loading tile from file system: " + e4.getMessage());
					} catch (OutOfMemoryError oom) {
						// Here an OutOfMemoryError only raises failCount, without setting
						// outOfMemory, and no reply is sent.
						failCount++;

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							System.gc();
						}

					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException ioe) {
								Logger2.logError("SynoVia SE", ioe.getMessage());
							}							
						}
					}
				}
			});
		} catch (RejectedExecutionException e) {
			Logger2.logError("SynoVia SE", "Error execute: " + e.getMessage());
		}

		return true;
	}
}
