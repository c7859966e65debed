/*
 * Makes sure a cache directory exists on mounted external storage, on its own thread. When the
 * directory is missing it creates it together with a one-byte .nomedia file. It then records the
 * directory in ZipManager.cacheDir only if the directory exists, and signals the handler either
 * way.
 */
package app.render;

import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheDirCreator extends Thread {
	public final String dir;
	public final Handler handler;
	
	public CacheDirCreator(String d, Handler h) {
		dir = d;
		handler = h;
	}
	
	@Override
	public void run() {
		boolean exists = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File dirFolder = new File(dir);
			if (!dirFolder.exists()) {
				// mkdirs decides the result; a failure writing .nomedia is swallowed and does not
				// change it.
				exists = dirFolder.mkdirs();
				//Add nomedia file in the new cache folder
				File nomediaFile = new File(dir, ".nomedia");
				FileOutputStream stream;
				try {
					stream = new FileOutputStream(nomediaFile);
					stream.write(0);
					stream.close();
				} catch (IOException ex) {}
			}
			else
				exists = true;
		}
		if (exists)
			ZipManager.cacheDir = dir;
		// Sent whether or not the directory exists, so the message tells completion, not success.
		handler.sendEmptyMessage(0);
	}
}
