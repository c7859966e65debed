/*
 * Downloads a zipped map layout in the background and unpacks it into a layout directory.
 * doInBackground takes the URL from params[0], accepts only .zip URLs and follows one redirect by
 * hand. It streams the body to a temp file in the external cache directory, picks a target
 * directory and calls unzip. Its result is the path of the last archive entry, or null on any
 * failure. onPostExecute receives that result and shows a toast only for a non-null result. The
 * stored Context is used only to reach the cache directory.
 */
package synovia.tiles;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import app.files.Logger2;
import app.files.StoragePaths;
import app.geo.FileUriUtil;
import app.settings.MapPrefsFragment;

import de.dortetia.synovia.SynoVia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LayoutDownloadTask extends AsyncTask
{
	public Context context;
    public LayoutDownloadTask(Context context)
    {
        this.context = context;
    }


    @Override
    public Object doInBackground(Object... params)
    {
    	String url = (String) params[0];
    	String ext = url.substring(url.lastIndexOf('.') + 1);
    	String protokol = url.substring(0, url.indexOf(':'));
    	if(!protokol.equalsIgnoreCase("https"))
    		url = url.replace(protokol, "http");

    	// Non-zip URLs are logged and return null, so no toast appears.
    	if(ext.equalsIgnoreCase("zip") == false)
    	{
    		Logger2.logError("layout", "download " + url);
    		return null;
    	}    	

    	InputStream connectionStream = null;
    	InputStream inputStream = null;
    	FileOutputStream fileOutputStream = null;
    	File targetFile = null;
    	try 
    	{
			//Umleitung?
    		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    		conn.setRequestProperty("User-Agent", "SynoVia");
    		conn.setReadTimeout(5000);
    		conn.setConnectTimeout(10000);
    		// Redirects are handled by hand. getHeaderField sends the first request, and a
    		// Location value opens a new connection that replaces conn. With no Location header,
    		// new URL(null) throws, and the original connection stays in use.
    		conn.setInstanceFollowRedirects(false);
    		try
    		{
    			conn = (HttpURLConnection) new URL(conn.getHeaderField("Location")).openConnection();
    			conn.setRequestProperty("User-Agent", "SynoVia");
    		}
    		catch(Exception e)
    		{
        		// keine Umleitung: die ursprüngliche Verbindung wird verwendet
    		}

    		conn.connect();
    		// Any status other than 200 disconnects and falls through to return null.
    		if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
    		{//Verbindung ok
    			connectionStream = conn.getInputStream();
    			inputStream = new BufferedInputStream(connectionStream, 8192);
        		// write the inputStream to a FileOutputStream
        		File tmp = context.getApplicationContext().getExternalCacheDir();
                // createTempFile keeps the ".zip" suffix and creates the file, so the delete below
                // removes it and FileOutputStream recreates it empty.
                targetFile = File.createTempFile("tmp", "." + ext, tmp);
                if(targetFile.exists())
                	targetFile.delete();
        		fileOutputStream = new FileOutputStream(targetFile);
                int read = 0;
                byte[] bytes = new byte[5 * 1024];

                // Copies in 5 KB chunks until the stream ends.
                while ((read = inputStream.read(bytes)) != -1) 
                {
            		fileOutputStream.write(bytes, 0, read);
                }
            	connectionStream.close();
        		fileOutputStream.close();
        		// Nulling the streams tells the finally block they are already closed.
        		connectionStream = null;
        		fileOutputStream = null;
        		conn.disconnect();
        		// Damit ist die Datei geladen und gespeichert!
        		// Und jetzt wird sie entpackt...
        		String layoutDir = StoragePaths.mapsLayoutDir;
        		// On KitKat and later, the chosen map theme directory is resolved to a file path;
        		// it is used only if it resolves and contains the package-name string checked
        		// below, otherwise the default layout directory is used.
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        		{
        			// Verzeichnis des MapThemes ermitteln, sonst Standardverzeichnis
        			layoutDir = FileUriUtil.getFilePath(SynoVia.getAppContext(), MapPrefsFragment.loadMapThemeDir(SynoVia.getAppContext()));
        			if((layoutDir == null) || !layoutDir.contains("de.dortetia.synovia"))
        				layoutDir = StoragePaths.mapsLayoutDir;
        		}
            	return unzip(layoutDir, targetFile.getAbsolutePath());
    		}
    		else
    		{
    			conn.disconnect();
    		}
		} 
    	catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    	finally
    	{
    		try
    		{
    			if( fileOutputStream != null )
    				fileOutputStream.close();
    			if(connectionStream != null)
    				connectionStream.close();
        		// The temp zip is only marked for deletion at VM exit, whether the download
        		// succeeded or not.
        		if(targetFile != null)
        			targetFile.deleteOnExit();
    		}
    		catch(IOException e)
    		{
    		}
    	}    

    	return null;
    }


    @Override
    public void onPostExecute(Object result) 
    {
    	// Null means a non-zip URL, a failed download or a failed unzip.
    	if(((String)result) != null)
    		Toast.makeText(SynoVia.getAppContext(), "Download Layout", Toast.LENGTH_LONG).show();
    }


    /**
     * Entpacke die gegebene .zip-Datei in den Zielordner
     */
    public final String unzip(String destDir, String zipArchive)
    {
    	java.io.File zipFile;
    	String name = null;
    	try
    	{
    		/* create the destination directory if necessary */
    		File file = new java.io.File(destDir);
    		if (!file.exists())
    			file.mkdirs();
    		// A trailing slash is needed because entry names are appended by plain string
    		// concatenation.
    		if (!destDir.endsWith("/"))
    			destDir = destDir + "/";

    		zipFile = new java.io.File(zipArchive);
    		ZipFile zFile = new ZipFile(zipFile);
    		Enumeration <? extends ZipEntry> entries = zFile.entries();
    		byte buffer[] = new byte[1024];
    		int amount;
    		// The canonical target plus a separator serves as the prefix for the containment check
    		// below.
    		String destPath = new File(destDir).getCanonicalPath() + File.separator;

    		/* unzip code */
    		while (entries.hasMoreElements())
    		{
    			ZipEntry entry = (ZipEntry) entries.nextElement();
    			name = entry.getName();
    			/* skip entries that would end up outside the destination directory */
    			File target = new File(destDir + name);
    			// An entry whose canonical path falls outside destPath, e.g. "../x.xml", is
    			// skipped instead of written.
    			if (!target.getCanonicalPath().startsWith(destPath))
    				continue;
    			if (entry.isDirectory())
    			{
    				/* create the directory if necessary */
    				file = new File(destDir + name);
    				file.mkdirs();
    			} 
    			else
    			{
    				/* otherwise, write the file out */
    				File parent = target.getParentFile();
    				// Parents are created here because an archive may list files without separate
    				// directory entries.
    				if (parent != null && !parent.exists())
    					parent.mkdirs();
    				FileOutputStream fout = new FileOutputStream(destDir + name);
    				BufferedInputStream in = new BufferedInputStream(zFile.getInputStream(entry));

    				while ((amount = in.read(buffer)) != -1)
    					fout.write(buffer, 0, amount);

    				fout.flush();
    				fout.close();
    			}  
    		}  
    		zFile.close();
    		// Returns destDir plus the name of the last entry in archive order, even if that entry
    		// was skipped; an IOException midway returns null and leaves earlier entries on disk.
    		return destDir + name; 
    	} 
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
       	}

    	return null;
    }
}
