package synovia.tiles;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

/**
 * Opens an exported file in another app, and writes the parts of the multipart form that
 * GpxUploader posts (boundary ----------------------------d10f7aa230e8).
 */
public class FileViewer {
	/** Time stamp added to the tags of an uploaded track. */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final String BOUNDARY = "----------------------------d10f7aa230e8";

	/**
	 * Starts a viewer for the file: a content: path is passed on as it is, a file path through the
	 * app's FileProvider. The MIME type comes from the file name's extension.
	 */
	public static void openFile(Context context, String path) {
		Uri uri;
		if (path.startsWith("content:"))
			uri = Uri.parse(path);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			uri = FileProvider.getUriForFile(context, "de.dortetia.synovia.sailtimer", new File(path));
		else
			uri = Uri.fromFile(new File(path));
		String ext = MimeTypeMap.getFileExtensionFromUrl(path);
		String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type == null ? "*/*" : type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Base64 of "user:password" for a Basic Authorization header. */
	public static String encodeCredentials(String credentials) {
		return Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
	}

	public static void writeFormField(DataOutputStream os, String name, String value) throws IOException {
		os.writeBytes("--" + BOUNDARY + "\r\n");
		os.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
		os.write(value.getBytes("UTF-8"));
		os.writeBytes("\r\n");
	}

	public static void writeFilePart(DataOutputStream os, String name, InputStream in, String fileName) throws IOException {
		os.writeBytes("--" + BOUNDARY + "\r\n");
		os.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ new File(fileName).getName() + "\"\r\n");
		os.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			os.write(buffer, 0, n);
		os.writeBytes("\r\n");
	}
}
