/*
 * Serves map tiles decoded by the native "synovia" library from an MPR file as Android bitmaps.
 * loadBitmap must run first. It makes the shared 256 by 256 RGB_565 bitmap and opens the file, and
 * state keeps the open result. getScaledBitmap then decodes one tile at a time into that shared
 * bitmap, and skips the work when the request repeats. tileTask drains tileQueue, decoding each
 * queued tile into its own bitmap and reporting full ones to the callback Handler. Any tile the
 * decoder does not fill completely is painted light gray as a no-data area.
 */
package de.dortetia.synovia.map.direct;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.PriorityQueue;

import map.bitmap.BitmapSource;
import map.bitmap.CachedBitmap;

public class MPRImage extends BitmapSource {
	
	/**
	 * Decodes a tile of the map into the given bitmap.
	 * @return number of pixels set
	 */
	private static native int decodeTileRGB(Bitmap bitmap, int x, int y, int scale);
	
	/** Open MPR file */
	private static native int openMPR(String path);
	
	/** Close MPR file */
	private static native void closeMPR();	
	
	private static native void doneMPR();
	   
    private static native double[] setTiePoint(long x, long y);
        
    private static native void setMPRCenter(double Lat, double Lon);    
    
    private static native long getCenterX();

    private static native long getCenterY();
    
    private static native String getCalibrationMPR();
        
    static {
        // Runs once when the class is first initialized, before any native method can be called;
        // if the library cannot be loaded, class initialization fails.
        System.loadLibrary("synovia");
    }
    
	public Handler callback, mainHandler;
    
	public String path = null;
	
	/**
	 * Holds the value returned by openMPR; 1 means the file is open, and recycle closes the file
	 * only in that case.
	 */
	public int state = 0;
	
	public int tileWidth = 256, tileHeight = 256;
	
	/**
	 * Tiles waiting for tileTask; no comparator is given, so poll order follows CachedBitmap's
	 * natural ordering.
	 */
	public PriorityQueue<CachedBitmap> tileQueue;
	
	public Runnable tileTask = new Runnable() {
		@Override
		public void run() {
			
			// Runs until the queue is empty, or stops early once the shared bitmap is null, as
			// before loadBitmap or after recycle, leaving the remaining tiles queued.
			while (!tileQueue.isEmpty()) {
				CachedBitmap tile = tileQueue.poll();
				if (tile == null || bitmap == null) break;
								
				// Read the tile
				int colors = decodeTileRGB(tile.bitmap, tile.x, tile.y, 1);
															
				// A full decode sets exactly tileWidth * tileHeight pixels, 65536 for 256 by 256;
				// any other count is treated as no data, and that tile is not reported.
				if (colors != tileWidth * tileHeight) {
										
					// If the bitmap is invalid prepare nodata area
					Canvas canvas = new Canvas(tile.bitmap); 
					canvas.drawColor(Color.LTGRAY);
				} else {
					
					// Notify changed tile
					Message m = new Message();
					m.what = 1000;
					m.obj = tile;
					m.arg1 = tile.x;
					m.arg2 = tile.y;
					
					try { 
						// handleMessage is called directly on the thread running this task rather
						// than posted, so the receiver runs here and its exceptions are only
						// printed.
						if (callback != null) callback.handleMessage(m);
					} catch (Exception e) { e.printStackTrace(); }
				}
			}
		};
	};
	
	public MPRImage(Handler callback) {
		super();
		width = 256;
		height = 256;
		this.callback = callback;
		
		// Initial capacity of 49 entries; the queue still grows past that.
		tileQueue = new PriorityQueue<CachedBitmap>(7*7);
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public Bitmap getBitmap() { return bitmap; }
	
	public int lastX = -1, lastY = -1;
	public double lastScale = -1;
	
	@Override
	public Bitmap getScaledBitmap(int x, int y, double scale) {
		// Nothing has changed
		if (lastX == x && lastY == y && lastScale == scale) return bitmap;
		// These three values form the cache key that lets a repeated request return the bitmap
		// without decoding.
		lastX = x;
		lastY = y;
		lastScale = scale;
		
		// Scales below 1 are passed to the driver as a negative divisor
		double driverScale = (scale < 1) ? -1 / scale : 1;
		
		// The cast truncates toward zero, so scale 0.3 gives -3.33 and then -3.
		int colors = decodeTileRGB(bitmap, x, y, (int)driverScale);	
		if (colors != tileWidth * tileHeight) {
			// If the bitmap is invalid prepare nodata area
			Canvas canvas = new Canvas(bitmap); 
			canvas.drawColor(Color.LTGRAY);
		}
	
		return bitmap;
	}
	
	@Override
	public boolean hasBitmap() { return bitmap != null; }
	
	@Override
	public void recycle() { 
		if (bitmap != null) { 
			bitmap.recycle(); 
			bitmap = null; 
		} 
		
		// Closes the native file only if loadBitmap opened it successfully.
		if (state == 1) closeMPR();
	}

	@Override
	public boolean loadBitmap(String path) {
		this.path = path;
	
		// Default to tile size
		if (width == 0 || height == 0) { width = 256; height = 256; }
		
		// Clearing the cache key makes the next getScaledBitmap call decode, even for the last
		// position asked for.
		lastX = -1; lastY = -1;
		lastScale = -1;
		
		try {
			if ((bitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.RGB_565)) == null) return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Prepare nodata area
		Canvas canvas = new Canvas(bitmap); 
		canvas.drawColor(Color.LTGRAY);
		
		state = openMPR(this.path);	
		
		return state == 1;
	}

	@Override
	public void setSize(int width, int height) {
		if (width == 0 && height == 0) return;
		if (width != this.width || height != this.height) {
			this.width = width;
			this.height = height;
			
			// The new bitmap keeps the tile size whatever the new width and height are, and it
			// replaces the earlier bitmap.
			if ((bitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.RGB_565)) == null) return;
			
			// Prepare nodata area
			Canvas canvas = new Canvas(bitmap); 
			canvas.drawColor(Color.LTGRAY);
		}
	}
	
	public long readCenterX() { return getCenterX(); }
	public long readCenterY() { return getCenterY(); }	
	public String readCalibration() { return getCalibrationMPR(); }
	public void setCenter(double Lat, double Lon) { setMPRCenter(Lat, Lon); }	
}
