package charts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Imports the raster charts of a chart installer: a self-extracting archive (a zip behind an
 * .exe).
 */
public final class ChartImporter {

	/**
	 * Unpacks every .kap and .eap chart of the archive into chartDir, without the archive's
	 * folders. Returns how many; throws when the archive can't be read or holds no chart.
	 */
	public static int importFile(String chartDir, String path) throws IOException {
		int count = 0;
		byte[] buffer = new byte[8192];
		try (ZipFile zip = new ZipFile(path)) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName().replace('\\', '/');
				String lower = name.toLowerCase();
				if (entry.isDirectory() || !(lower.endsWith(".kap") || lower.endsWith(".eap"))) {
					continue;
				}
				File target = new File(chartDir, name.substring(name.lastIndexOf('/') + 1));
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				}
				count++;
			}
		}
		if (count == 0) {
			throw new IOException("no charts in " + path);
		}
		return count;
	}
}
