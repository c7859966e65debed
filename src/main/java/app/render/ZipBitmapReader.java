/*
 * Opens an image archive in one of two ways. A content: URI is read through the content resolver
 * as a forward-only ZipInputStream; a file path is opened as a random-access ZipFile. Once state
 * is READY, openEntry and decodeBitmap serve entries by name; in any other state they return null.
 * detectExtension picks the image extension, which decodeBitmap appends to each tile key. close
 * sets state to ERROR and waits for an openEntry in progress before releasing the archive.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.documentfile.provider.DocumentFile;

import app.files.Logger2;
import de.dortetia.synovia.SynoVia;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipBitmapReader {
	/**
	 * State codes held in state; READY doubles as the message what for cache hits in ZipManager.
	 */
	protected static final int ERROR = -1;
	protected static final int READY = 1;
	/**
	 * Set when opening threw, as distinct from ERROR for a source that is missing, unreadable or
	 * closed.
	 */
	protected static final int ERRORAFTEROPEN = 2;
	/**
	 * Message what posted by the loader thread once a file archive is open.
	 */
	protected static final int OPENCOMPLETE = 3;
	
	public int state = ERROR;
	public ZipFile zipFile;
	/**
	 * Used only for content: sources; zipFile stays null then, and openEntry branches on which of
	 * the two is set.
	 */
	public ZipInputStream zipStream;
	public File file;
	public Messenger messenger;
	public String source;
	public String entryName = "None";
	/**
	 * Kept with its leading dot; replaced by detectExtension and used when no suitable entry is
	 * found.
	 */
	public String imageExt = ".png";
	public Thread loader;
	
	public ZipBitmapReader() {}
	
	/**
	 * A content: source is opened synchronously and becomes READY without an OPENCOMPLETE message.
	 * A file source is opened on the loader thread, which posts OPENCOMPLETE only on success.
	 */
	public ZipBitmapReader(String source, Handler resultHandler) {
		messenger = new Messenger(resultHandler);
		this.source = source;
		if (this.source.startsWith("content:")) {
			DocumentFile df = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(this.source));
			if (df.canRead()) {
				entryName = df.getName();
				try {
					InputStream fis = SynoVia.getAppContext().getContentResolver().openInputStream(df.getUri());
					BufferedInputStream bis = new BufferedInputStream(fis);
					zipStream = new ZipInputStream(bis);
					zipFile = null;
					state = READY;
					// This advances zipStream past the entries it inspects; that is harmless
					// because openEntry reopens the URI for every lookup.
					detectExtension();
					return;
				} catch (IOException ex) {
					Logger2.logErrorWithException("UnZip", "UnZip error: " + ex.getMessage(), ex);
					ex.printStackTrace();
					state = ERROR;
					return;
				}
			}
			// An unreadable document leaves state ERROR, and no message is ever sent.
			state = ERROR;
			return;
		}
		else {
			file = new File(this.source);
			File cacheDir = new File("de/example/SynoVia/cache");
			entryName = file.getName();		
			// A missing file returns before the loader starts, so callers waiting for OPENCOMPLETE
			// get nothing.
			if (!file.exists()) {
				state = ERROR;
				return;
			}
		}
		loader = new Thread() {
			@Override
			public void run() {
				openZipFile();
				// A failed open leaves ERRORAFTEROPEN in state and posts no message.
				if (state == READY) {
					Message msg = Message.obtain();
					msg.what = OPENCOMPLETE;
					try {
						messenger.send(msg);
					} catch (RemoteException ex) {
						Logger2.logError("SynoVia SE", ex.toString());
					}
				}
			}
		};
		loader.start();
	}
	
	/** The archive's file type: the extension of its name, e.g. "osz". */
	public String getType() {
		// With no dot, lastIndexOf gives -1, so the whole source string is returned.
		return source.substring(source.lastIndexOf('.') + 1);
	}

	/**
	 * Builds the entry name from the tile key plus imageExt, e.g. "3_7" with ".jpg" gives
	 * "3_7.jpg". It returns null when the reader is not READY, the entry is absent, or decoding
	 * fails or runs out of memory.
	 */
	public Bitmap decodeBitmap(String key) {
		String bitmapName = key + imageExt;
		InputStream stream = openEntry(bitmapName);
		Bitmap bitmap = null;
		if (stream == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inDither = false;
		options.inInputShareable = true;
		options.inTempStorage = new byte[16384];
		// RGB_565 stores 2 bytes per pixel instead of 4, at the cost of alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap temp = null;
		try {
			temp = BitmapFactory.decodeStream(stream, null, options);
		}
		catch(Exception ex) {
			Logger2.logErrorWithException("UnZip", "Error decoding zip: ", ex);
			return null;
		}
		catch(OutOfMemoryError err) {
			Logger2.logError("UnZip", "OutOfMemoryError decoding zip ");
			// Explicit collection is requested only on platforms before Lollipop.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				System.gc();
			return null;
		}
		if (temp == null)
			return null;
		bitmap = temp;
		return bitmap;
	}
	
	/**
	 * Runs on the loader thread. State 0 means opening is in progress: it is neither ERROR nor
	 * READY, so openEntry refuses until the open is done.
	 */
	private void openZipFile() {
		try {
			state = 0;
			zipFile = new ZipFile(file);
			// If close() ran during the open, it set ERROR. The newly opened file is then closed
			// instead of being kept after the reader was shut.
			if (state == ERROR) {
				zipFile.close();
				zipFile = null;
			}
			else {
				detectExtension();
				state = READY;
			}
		} catch (ZipException ex) {
			Logger2.logErrorWithException("UnZip", "UnZip error: " + ex.getMessage(), ex);
			state = ERRORAFTEROPEN;
		}
		catch (OutOfMemoryError e) {
			Logger2.logErrorWithException("UnZip", "OoM UnZip error: " + e.getMessage(), e);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				System.gc();
			state = ERRORAFTEROPEN;
		}
		catch (IOException ex) {
			Logger2.logErrorWithException("UnZip", "UnZip error: " + ex.getMessage(), ex);
			state = ERRORAFTEROPEN;
		}
	}
	
	/**
	 * The synchronous counterpart of the constructor. It returns 0 when opening throws and the
	 * value of state (-1) when the path does not exist; otherwise it reaches 1. The state field
	 * shows whether the archive is READY.
	 */
	public int open(String fileName) {
		source = fileName;
		state = ERROR;
		if (fileName.startsWith("content:")) {
			DocumentFile df = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(fileName));
			if (df.canRead()) {
				entryName = df.getName();
				try {
					InputStream fis = SynoVia.getAppContext().getContentResolver().openInputStream(df.getUri());
					BufferedInputStream bis = new BufferedInputStream(fis);
					zipStream = new ZipInputStream(bis);
					zipFile = null;
					detectExtension();
					state = READY;
				} catch (FileNotFoundException ex) {
					Logger2.logErrorWithException("UnZip", "UnZip error: " + ex.getMessage(), ex);
					state = ERRORAFTEROPEN;
					return 0;
				} 
			}
		}
		else {
			try {
				file = new File(fileName);
				File cacheDir = new File("de/example/SynoVia/cache");
				entryName = file.getName();		
				if (!file.exists()) {
					return state;
				}
				// Marks opening in progress so openEntry returns null until READY is set.
				state = 0;
				zipFile = new ZipFile(file, ZipFile.OPEN_READ);
				// Cleared so openEntry takes the ZipFile branch.
				zipStream = null;
				detectExtension();
				state = READY;
			} catch (ZipException ex) {
				Logger2.logErrorWithException("UnZip", "UnZip error: " + ex.getMessage(), ex);
				// Closes whatever zipFile is held before reporting ERRORAFTEROPEN.
				if (zipFile != null)
					try {
						zipFile.close();
					} catch (IOException e) {}
				state = ERRORAFTEROPEN;
				return 0;
			}
			catch (OutOfMemoryError e) {
				Logger2.logErrorWithException("UnZip", "OoM UnZip error: " + e.getMessage(), e);
				if (zipFile != null)
					try {
						zipFile.close();
					} catch (IOException e2) {}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					System.gc();
				state = ERRORAFTEROPEN;
				return 0;
			}
			catch (IOException ex) {
				Logger2.logErrorWithException("UnZip", "UnZip error: " + ex.getMessage(), ex);
				if (zipFile != null)
					try {
						zipFile.close();
					} catch (IOException e) {}
				state = ERRORAFTEROPEN;
				return 0;
			}
			catch (Exception ex) {
				Logger2.logErrorWithException("UnZip", "UnZip error: " + ex.getMessage(), ex);
				if (zipFile != null)
					try {
						zipFile.close();
					} catch (IOException e) {}
				state = ERRORAFTEROPEN;
				return 0;
			}
		}
		return 1;
	}
		
	/**
	 * Synchronized so that pool threads do not reopen the shared zipStream at the same time, and
	 * so close() can wait for a call in progress.
	 */
	public final synchronized InputStream openEntry(String bitmapName) {
		if (state != READY)
			return null;
		ZipEntry entry = null;
		InputStream istream = null;
		try {
			if (zipFile != null)
				entry = zipFile.getEntry(bitmapName);
			else if (zipStream != null) {
				// A ZipInputStream reads only forward, so each lookup closes it, reopens the URI
				// and scans from the first entry.
				zipStream.close();
				InputStream fis = SynoVia.getAppContext().getContentResolver().openInputStream(Uri.parse(source));
				BufferedInputStream bis = new BufferedInputStream(fis);
				zipStream = new ZipInputStream(bis); 
				// The scan stops at the first non-directory entry whose name matches exactly; if
				// none matches, istream stays null.
				while((entry = zipStream.getNextEntry()) != null) {
					if (!entry.isDirectory() && entry.getName().equals(bitmapName)) {
						
						//Convert zipStream into byteStream
						ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
						byte[] buffer = new byte[1024]; 
						int count;
						while ((count = zipStream.read(buffer)) != -1) { 
						  baos.write(buffer, 0, count); 
						} 
						baos.close();          
					       //close current zipEntry in input stream 
					    zipStream.closeEntry();
						byte[] bytes = baos.toByteArray();
						// The entry is copied fully into memory, so the returned stream stays
						// valid after the next call closes zipStream.
						istream = new ByteArrayInputStream(bytes);
						break;
					}
				}
				return istream;						
			}
			// For a ZipFile the entry's own stream is returned; an unknown name gives null.
			if (entry != null)
				istream = zipFile.getInputStream(entry);
		} catch (IOException ex) {
			Logger2.logErrorWithException("UnZip", "Error getting zip stream: " + bitmapName, ex);
		}
		catch (IllegalStateException ex) {
			// ZipFile raises this when it has already been closed.
			Logger2.logError("UnZip", "State Error getting zip stream: " + bitmapName);
			return istream;
		}
		catch (Exception ex) {
			Logger2.logErrorWithException("UnZip", "Other Error getting zip stream: " + bitmapName, ex);
		}
		return istream;
	}
	
	/**
	 * State is set first, so openEntry calls starting afterwards return at once. After the empty
	 * synchronized block, no entry read is still running when the archive is closed.
	 */
	public void close() {
		state = ERROR;
		if (loader != null && loader.isAlive()) {
			loader.interrupt();
		}
		try {
			// waits for a running openEntry call to finish
			synchronized(this) {}
			if (zipFile != null)
				zipFile.close();
			if (zipStream != null)
				zipStream.close();
		}
		catch (IOException ex) {
			Logger2.logErrorWithException("UnZip", "UnZip io error: " + ex.getMessage(), ex);
		}
		catch (Exception ex) {
			Logger2.logErrorWithException("UnZip", "UnZip error: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Takes the extension of the first non-directory entry that has a dot and is not .txt, .xml,
	 * .html or .DS_Store; case is ignored. For example, entries "info.xml" then "0_0.JPG" give
	 * ".JPG". If nothing qualifies, imageExt keeps its previous value.
	 */
	public String detectExtension() {
		if (zipFile != null) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry nextElement = entries.nextElement();
				if (nextElement.isDirectory())
					continue;
				String fn = nextElement.getName();
				int dot = fn.lastIndexOf(".");
				if (dot < 0)
					continue;
				String ext = fn.substring(dot);
				if (ext.equalsIgnoreCase(".txt") ||
					ext.equalsIgnoreCase(".xml") ||
					ext.equalsIgnoreCase(".html") ||
					ext.equalsIgnoreCase(".DS_Store") 
				)
					continue;
				imageExt = ext;
				break;
			}
		}
		else {
			ZipEntry entry;
			try {
				// Consumes zipStream entries up to and including the first image entry.
				while((entry = zipStream.getNextEntry() ) != null) {
					if (entry.isDirectory())
						continue;
					Logger2.logError("zip field", entry.getName());
					String fn = entry.getName();
					int dot = fn.lastIndexOf(".");
					if (dot < 0)
						continue;
					String ext = fn.substring(dot);
					if (ext.equalsIgnoreCase(".txt") ||
						ext.equalsIgnoreCase(".xml") ||
						ext.equalsIgnoreCase(".html") ||
						ext.equalsIgnoreCase(".DS_Store") 
					)
						continue;
					imageExt = ext;
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageExt;
	}

}
