/*
 * Wraps a ZipFile opened elsewhere and reads named entries from it, either as raw streams or as
 * text. The state field gates access: openEntry answers only while state is 1, and close sets it
 * to -1 once the zip has closed. Errors are logged and turned into null results.
 */
package map.bitmap;

import app.files.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class KmzArchive {
	public File file;
	/**
	 * Values set in this code are -1 for not open or closed, 0 while opening, 1 for open and 2
	 * when opening failed.
	 */
	public int state;
	public ZipFile zip;

	public void close() {
		try {
			if (zip != null) {
				zip.close();
				state = -1;
			}
		} catch (IOException e) {
			Logger2.logErrorWithException("KmzUnZip", "UnZip io error: " + e.getMessage(), e);
		} catch (Exception e) {
			Logger2.logErrorWithException("KmzUnZip", "UnZip error: " + e.getMessage(), e);
		}
	}

	public String readText(String zipFile) {
		// Doc
		InputStream docStream = openEntry(zipFile);

		if (docStream != null) {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(docStream));
			StringBuilder stringBuilder = new StringBuilder();

			String line;
			try {
				while ((line = bufferedReader.readLine()) != null) {
					// Every line, the last one included, gets a trailing newline, so lines a and b
					// read back as "a\nb\n".
					stringBuilder.append(line).append("\n");
				}

				return stringBuilder.toString();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Synchronized on this archive. Returns null when the archive is not open, when no entry has
	 * that exact name, or when opening the entry fails.
	 */
	public final synchronized InputStream openEntry(String zipFile) {
		InputStream inputStream = null;

		if (state != 1) {
			return null;
		}

		try {
			ZipEntry entry = zip.getEntry(zipFile);
			if (entry != null) {
				inputStream = zip.getInputStream(entry);
			}
		} catch (IOException e) {
			Logger2.logErrorWithException("KmzUnZip", "Error getting zip stream: " + zipFile, e);
		} catch (IllegalStateException ex) {
			Logger2.logError("KmzUnZip", "State Error getting zip stream: " + zipFile);
		} catch (Exception e) {
			Logger2.logErrorWithException("KmzUnZip", "Other Error getting zip stream: " + zipFile, e);
		}
		return inputStream;
	}
}
