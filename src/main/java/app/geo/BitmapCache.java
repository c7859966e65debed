/*
 * Keeps decoded PNG bitmaps in a map keyed by file path. The two-argument constructor starts a
 * BitmapLoaderThread that walks the given directory tree and fills the map while callers already
 * use it, so a lookup can return null until loading reaches that file. Reads, writes and clears
 * synchronize on the cache itself.
 */
package app.geo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings("serial")
public class BitmapCache extends HashMap<String, Bitmap> {

    public final int	maxSize;

    public BitmapCache(int p_maxSize, String p_path) {

	// The argument is only the initial capacity; a negative value makes HashMap's constructor
	// throw IllegalArgumentException.
	super(p_maxSize);
	this.maxSize = Math.max(0, p_maxSize);    	
    	
	File filePath = new File(p_path);
	BitmapLoadHandler handler = new BitmapLoadHandler(this);
	Thread thread = new BitmapLoaderThread(this, filePath, handler);
	
	// Started after maxSize is set, because the thread calls put, which reads maxSize.
	thread.start();
	
    }
    
    public BitmapCache(int p_maxSize) {
	super(p_maxSize);
	this.maxSize = Math.max(0, p_maxSize);
    }

    public synchronized Bitmap getBitmap(final String p_path) {
	return get(p_path);
    }

    // returns 0 when the key is not present
    public synchronized int keyIndex(String p_myKey) {
	int m_iIndx = 0;
	Set<String> keys = keySet();
	for (String myKey : keys) {
	    if (myKey.equalsIgnoreCase(p_myKey))
		return m_iIndx;
	    m_iIndx = m_iIndx + 1;
	}
	return 0;
    }

    public int indexOf(String p_myKey) {
	return keyIndex(p_myKey);
    }

    @Override
    public synchronized Bitmap put(final String p_path, final Bitmap p_bitmap) {
	// With maxSize 0 nothing is stored and null comes back; otherwise every entry is kept and the
	// previous value for that path is returned.
	return maxSize == 0 ? null : super.put(p_path, p_bitmap);
    }

    @Override
    public synchronized void clear() {
	super.clear();
    }

    /**
     * A catch ends only the current level, so a failure inside a subdirectory returns from that
     * recursive call and the parent keeps looping. For a missing or unreadable directory,
     * listFiles returns null, Arrays.asList throws, and the call ends quietly.
     */
    public void loadDirectory(final File p_directory) {
	try {
	    // Iterate trough the directory
	    final ArrayList<File> fileList = new ArrayList<File>(Arrays.asList(p_directory.listFiles(new ExtensionFileFilter(new String[] { "png" }))));
	    for (int m_intIdx = 0; m_intIdx < fileList.size(); m_intIdx++) {
		File curr_entry = fileList.get(m_intIdx);
		if (curr_entry.isDirectory()) {
		    loadDirectory(curr_entry);
		} else {
		    final String filePath = curr_entry.getPath();
		    final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		    // Add to cache
		    if (bitmap != null) {
			put(filePath, bitmap);
		    }
		}
	    }
	} catch (final OutOfMemoryError e) {
	    return;

	} catch (final Exception e) {
	    return;
	}
    }

    public static class ExtensionFileFilter implements FileFilter {

	public final TreeSet<String>	_extensions	= new TreeSet<String>();

	public ExtensionFileFilter(final String[] p_extensions) {
	    for (final String extension : Arrays.asList(p_extensions)) {
		_extensions.add("." + extension.toLowerCase().trim());
	    }
	    _extensions.remove("");
	}

	public boolean accept(final File p_file) {
	    if (_extensions.size() == 0) {
		return true;
	    }
	    // Directories pass before the hidden check, so hidden folders are still walked.
	    if (p_file.isDirectory()) {
		return true;
	    }
	    if (p_file.isHidden()) {
		return false;
	    }
	    final Iterator<String> iter = _extensions.iterator();
	    while (iter.hasNext()) {
		// Example: "Map.PNG" is lowercased and matches ".png".
		if (p_file.getName().toLowerCase().endsWith(iter.next())) {
		    return true;
		}
	    }
	    return false;
	}
    }

}
