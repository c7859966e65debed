/*
 * Parses the given XML file with MapListParser into MapManager.tileSourceList on its own thread,
 * then refills the caller's names list with each source's name in the same order. Errors are only
 * logged.
 */
package app.track;

import app.files.Logger2;
import app.tiles.TileSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XmlLoaderThread extends Thread {
	public final File file;
	public final ArrayList names;

	public XmlLoaderThread(String id, File file, ArrayList names) {
		super(id);
		this.file = file;
		this.names = names;
	}

	@Override
	public void run() {
		SAXParser parser = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			parser = factory.newSAXParser();
			if (parser != null) {
				// Cleared before parsing, so a failure leaves it empty or partly filled while
				// names keeps its earlier entries.
				MapManager.tileSourceList.clear();
				InputStream in = new FileInputStream(file);
				MapListParser handler = new MapListParser(MapManager.tileSourceList);
				parser.parse(in, handler);
				in.close();
				names.clear();
				for (TileSource tile : MapManager.tileSourceList) {
					names.add(tile.name);
				}
			}
		} catch (Exception e) {
			Logger2.logError("SynoVia SE", "SAXParser: " + e);
		}
	}

}
