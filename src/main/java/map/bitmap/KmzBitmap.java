/*
 * Loads a map image out of a KMZ archive. It opens the file as a zip, reads doc.kml, takes the
 * first href value as the image entry name, and decodes that entry into the inherited bitmap
 * field. status records the outcome: 1 when the zip opened, 0 on an open failure or a missing
 * doc.kml, and -1 for a missing file. While status is 1 the archive stays open until recycle
 * closes it.
 */
package map.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import app.files.Logger2;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * A compressed KMZ bitmap
 */
public class KmzBitmap extends BitmapSource {
	
	public int status = -1;
	public KmzArchive kmzArchive;

	public KmzBitmap() {
		super();
	}

	@Override
	public boolean loadBitmap(String filePath) {
		boolean bValue = true;

		// Open
		kmzArchive = new KmzArchive();
		int openState;
		try {
			kmzArchive.state = -1;
			kmzArchive.file = new File(filePath);
			if (!kmzArchive.file.exists()) {
				openState = kmzArchive.state;
			} else {
				kmzArchive.state = 0;
				kmzArchive.zip = new ZipFile(kmzArchive.file, ZipFile.OPEN_READ);
				kmzArchive.state = 1;
				openState = 1;
			}
		} catch (OutOfMemoryError e) {
			Logger2.logErrorWithException("KmzUnZip", "OoM UnZip error: " + e.getMessage(), e);
			// On API levels below 21, an explicit garbage collection is requested after running
			// out of memory.
			if (Build.VERSION.SDK_INT < 21) {
				System.gc();
			}
			kmzArchive.state = 2;
			openState = 0;
		} catch (Exception e) {
			Logger2.logErrorWithException("KmzUnZip", "UnZip error: " + e.getMessage(), e);
			kmzArchive.state = 2;
			openState = 0;
		}
		status = openState;

		if (status == 1) {

			// Doc
			String xmldoc = kmzArchive.readText("doc.kml");
			String href = null;
			if (xmldoc != null) {

				// Get href
				String search = "<href>";
				String divider = "</";
				String[] lines = xmldoc.split("\n");

				for (int i = 0; i < lines.length; i++) {
					String line = lines[i].trim();
					// Only the first trimmed line starting with <href> is used, and if it has no
					// closing tag the search stops with no href. Example: "
					// <href>files/map.png</href>" yields "files/map.png".
					if (line.startsWith(search)) {
						int idx = line.indexOf(divider);
						if (idx < 0) {
							break;
						}
						// Limit string to key text
						line = line.substring(search.length(), idx);
						href = line;
						break;
					}
				}

				if (href != null) {

					Bitmap decoded = null;

					// Open the referenced entry
					InputStream inputStream = kmzArchive.openEntry(href);

					if (inputStream != null) {

						// As bitmap
						try {
							// Options for memory savings
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Purgeable, shareable, undithered RGB_565 decoding is chosen to
							// reduce the decoded bitmap's memory.
							options.inPurgeable = true;
							options.inDither = false;
							options.inInputShareable = true;
							// 565
							options.inPreferredConfig = Bitmap.Config.RGB_565;

							decoded = BitmapFactory.decodeStream(inputStream, null, options);
						} catch (Exception ex) {
							Logger2.logErrorWithException("KmzUnZip", "Error decoding zip: ", ex);
						} catch (OutOfMemoryError e) {
							Logger2.logError("KmzUnZip", "OutOfMemoryError decoding zip ");
							if (Build.VERSION.SDK_INT < 21) {
								System.gc();
							}
						}

					}

					bitmap = decoded;

				}

			} else {
				// Without doc.kml the archive is closed at once; in the other branches it is kept
				// open.
				status = 0;
				kmzArchive.close();
			}

		}

		if (bitmap == null) {
			bValue = false;
		}

		return bValue;
	}

	@Override
	public boolean hasBitmap() {
		return bitmap != null;
	}

	@Override
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		// Closes the archive only after a successful open, which matches the archives that
		// loadBitmap leaves open.
		if (status == 1) {
			if (kmzArchive != null) {
				kmzArchive.close();
			}
		}
	}

}
