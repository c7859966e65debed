/*
 * Base for sources that hold one decoded Bitmap: loadBitmap fills the bitmap field, the accessors
 * read it, and recycle releases it. width and height are set only through setSize and are not tied
 * to the bitmap's own size.
 */
package map.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import app.files.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public abstract class BitmapSource {
	public int width;
	public int height;

	public Bitmap bitmap = null;


	/**
	 * Returns true only when a bitmap was decoded. Any failure sets the field to null rather than
	 * keeping the previous bitmap.
	 */
	public boolean loadBitmap(String filePath) {
		File f = new File(filePath);
		FileInputStream fs = null;
		Bitmap decoded = null;
		boolean bValue = true;
		try {
			try {
				fs = new FileInputStream(f);
				// First pass only reads the bounds
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fs, null, options);
				fs.close();

				// The file is reopened because the bounds pass used up the stream. This decode
				// runs at full size (sample size 1) in RGB_565.
				fs = new FileInputStream(f);
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inSampleSize = 1;
				decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				
				decoded = BitmapFactory.decodeStream(fs, null, decodeOptions);

				fs.close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
				if (fs != null) {
					fs.close();
				}
			}
		} catch (FileNotFoundException e) {
			decoded = null;
			Logger2.logError("SynoVia SE", "FileNotFoundException directBitmap");
		} catch (OutOfMemoryError e) {
			decoded = null;
			Logger2.logError("SynoVia SE", "OutOfMemoryError directBitmap");
		} catch (Exception ex) {
			decoded = null;
			Logger2.logError("SynoVia SE", "Other Exception directBitmap " + ex); 
		}
		
		bitmap = decoded;
		if (bitmap == null) {
			bValue = false;
		}

		return bValue;
	}

	/**
	 * Return the loaded bitmap.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	/**
	 * Ignores dx, dy and scale and returns the loaded bitmap as it is.
	 */
	public Bitmap getScaledBitmap(int dx, int dy, double scale) {
		return bitmap;
	}

	/**
	 * The default cuts the part of the region that lies in the loaded bitmap out of it and ignores
	 * scale; null with none.
	 */
	public Bitmap getBitmapRegion(Rect rect, float scale) {
		// Example: rect (-10,-10,50,50) on a 100x80 bitmap is clipped to (0,0,50,50) and returns a
		// 50x50 copy. A rect wholly outside the bitmap returns null.
		if (bitmap == null) return null;
		Rect part = new Rect(rect);
		if (!part.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return null;
		return Bitmap.createBitmap(bitmap, part.left, part.top, part.width(), part.height());
	}

	/**
	 * Throws if no bitmap is loaded, so check hasBitmap first.
	 */
	public int getBitmapHeight() {
		return bitmap.getHeight();
	}

	public int getBitmapWidth() {
		return bitmap.getWidth();
	}

	public boolean hasBitmap() {
		return bitmap != null;
	}

	/**
	 * The field is cleared after recycling, so a second call does nothing.
	 */
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
