/*
 * Downloads a GPX or KML file from a URI on a minimum-priority thread named "import" and saves it
 * as temp.gpx or temp.kml in the app's external files directory, replacing an earlier copy. The
 * type comes from the Content-Type header, or from the URI text when that header is missing. An
 * XML type falls back to the Content-Disposition filename. On success the saved path is sent to
 * the handler as message 0, which ImportResultHandler treats as success; unknown types end the
 * thread with no message, and exceptions are logged.
 */
package synovia.services;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import de.dortetia.synovia.SynoVia;

import app.files.Logger2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImportDownloadThread extends Thread {
	  public final Handler handler;
	  public final SynoVia track;
	  public final Uri uri;
	  
	  public ImportDownloadThread(final SynoVia track, final Uri uri, final Handler handler) {
	    this.track = track;
	    this.uri = uri;
	    this.handler = handler;
	  }
	  
	  @Override
	  public void run() {
	    setName("import");
	    setPriority(MIN_PRIORITY);	    
	    try {
	    	final URL url = new URL(uri.toString());
	    	final URLConnection connection = url.openConnection();
	    	connection.setReadTimeout(10000);
	    	connection.setConnectTimeout(10000);
	    	String contentType = connection.getContentType();
	        if (contentType == null) contentType = uri.toString();
	        String postfix;
	        // The checks run in this order, so a type such as application/gpx+xml matches gpx
	        // before the generic xml test.
	        if (contentType.contains("gpx")) {
	            postfix = ("gpx");
	        }
	        else if (contentType.contains("kml")) {
	            postfix = ("kml");
	        }	        
	        else if (contentType.contains("xml")) {
	        	final String header = connection.getHeaderField("Content-Disposition");	        	
	        	if (header.contains("filename") && header.contains(".gpx")){
	        		postfix = "gpx";
	        	}
	        	else if (header.contains("filename") && header.contains(".kml")) {
	        		postfix = "kml";	
	        	}
	        	else {
	        		return;
	        	}
	            
	        }
	        else {
	            return;
	        }
            
            final InputStream inputstream = connection.getInputStream();
            
            final int size = 1024 * 5;
            
            final BufferedInputStream bis = new BufferedInputStream(inputstream, size);
            
            // java.io.File resolves the leading slash under the given parent directory, so the
            // file lands inside the external files directory.
            final File file = new File(track.getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "/temp." + postfix); 
            
            if (file.exists()) {
            	file.delete();
            }
            file.createNewFile();
            
            final FileOutputStream fileoutputstream = new FileOutputStream(file);

            final byte[] buffer = new byte[size];

            int bufferLength = 0; //used to store a temporary size of the buffer

            // Copies in 5 KB chunks until read no longer returns a positive count.
            while ( (bufferLength = bis.read(buffer)) > 0 ) {
                fileoutputstream.write(buffer, 0, bufferLength);
            }
            
            fileoutputstream.flush();
            fileoutputstream.close();
            bis.close();
            
            inputstream.close();
            
            final Message msg = new Message();
    		msg.what = 0;
            msg.obj = file.toString();
            
            handler.sendMessage(msg); 
            
	    }	    
	    catch (final Exception e)  {
	    	Logger2.logErrorWithException("SynoVia", "Exception.", e);
	    }
	  }
	  
	}
