/*
 * Uploads a GPX file to the gpx/create endpoint of the configured OSM API server as a multipart
 * POST, and is meant to run on a background thread. The constructor only stores the settings.
 * run() reads the whole file into memory and builds tags from the track name, a timestamp, or
 * both. It then opens the connection with Basic authentication, writes the file part and form
 * fields through FileViewer helpers, and treats any status other than 200 as failure. Failures end
 * as a printed stack trace plus a toast instead of propagating.
 */
package synovia.tiles;

import android.preference.PreferenceManager;

import app.files.Logger2;
import de.dortetia.synovia.SynoVia;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

public class GpxUploader implements Runnable
{
	/**
	 * Local file whose bytes become the "file" part.
	 */
	public final String filePath;
	public final String trackName;
	/**
	 * When true, the current time formatted by FileViewer.dateFormat is appended to trackName to
	 * form the tags.
	 */
	public final boolean appendTimestamp;
	public final String description;
	public final String username;
	public final String password;
	/**
	 * Name sent with the file part, independent of filePath.
	 */
	public final String uploadFileName;

	
	@Override
	public void run()
	{
		byte[] bytes;
		File file = new File(filePath);
		// The buffer is sized from the file length; a missing file has length 0, so the upload
		// continues with an empty body part.
		bytes = new byte[(int) file.length()];
		try
		{
			FileInputStream fis = new FileInputStream(file);
			// A single read call fills the buffer; read errors are only printed and the upload
			// proceeds with whatever bytes were read.
			fis.read(bytes);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		InputStream inputStream = new ByteArrayInputStream (bytes);

		String tags = trackName;
		// A null name gives just the timestamp; with appendTimestamp the tags become name, a
		// space, then the timestamp.
		if (appendTimestamp || tags == null)
		{
			if (tags == null)
				tags = FileViewer.dateFormat.format(new GregorianCalendar().getTime());
			else
				tags = tags + " " + FileViewer.dateFormat.format(new GregorianCalendar().getTime());
		}

		try
		{
			// A null description is replaced by a fixed default text.
			String safeDescription = description == null ? "SynoVia upload" : description.replaceAll("\\.;&?,/", "_");
			String safeTags = tags == null ? "track" : tags.replaceAll("\\\\.;&?,/", "_");

			// The OSM API server is the setting "osmapiserver", as for the notes.
			HttpURLConnection conn = (HttpURLConnection) new URL(PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
					.getString("osmapiserver", "https://api.openstreetmap.org") + "/api/0.6/gpx/create").openConnection();
			// 15-second connect timeout; no read timeout is set.
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Credentials are joined as "user:password" and encoded by FileViewer for the Basic
			// scheme.
			String encoded = FileViewer.encodeCredentials(username + ":" +password);
			conn.addRequestProperty("Authorization", "Basic " + encoded);
			// The closing line written below is this boundary with two extra leading dashes and a
			// trailing "--", so both must change together.
			conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=----------------------------d10f7aa230e8");
			conn.addRequestProperty("Connection", "clear");
			conn.addRequestProperty("Expect", "");
			conn.connect();

			DataOutputStream os = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
			FileViewer.writeFilePart(os, "file", inputStream, uploadFileName);
			FileViewer.writeFormField(os, "description", safeDescription);
			FileViewer.writeFormField(os, "tags", safeTags);
			// The trace is sent as non-public with private visibility.
			FileViewer.writeFormField(os, "public", "0"); 
			FileViewer.writeFormField(os, "visibility", "private");
			// The closing delimiter ends the multipart body, and flush pushes the buffered bytes
			// before the response is read.
			os.writeBytes("------------------------------d10f7aa230e8--\r\n");
			os.flush();

			int responseCode = conn.getResponseCode();
			String responseMsg = conn.getResponseMessage();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				// If the server sends an "Error" header, its text is appended to the status
				// message.
				if (conn.getHeaderField("Error") != null)
					responseMsg = responseMsg + "\n" + conn.getHeaderField("Error");

				conn.disconnect();
				// Thrown inside the try, so it lands in the catch below and becomes a toast.
				throw new RuntimeException(responseCode + " " + responseMsg);
			}
			os.close();
			conn.disconnect();
		}
		catch (Exception e)
		{
			try
			{
				// Every exception from the request is rewrapped as an IOException and caught at
				// once, so it ends as a stack trace plus a toast carrying the original message.
				throw new IOException(e.getMessage());
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				Logger2.showToast(SynoVia.getAppContext(), "GPX upload failed: " + e1.getMessage());
			}
		}
	}

	
	/**
	 * Does no I/O itself; all work happens in run().
	 */
	public GpxUploader(String filePath, String trackName, boolean appendTimestamp, String description, String user, String password, String uploadFileName) throws IOException
	{
		this.filePath = filePath;
		this.trackName = trackName;
		this.appendTimestamp = appendTimestamp;
		this.description = description;
		this.username = user;
		this.password = password;
		this.uploadFileName = uploadFileName;
	}
	
}
