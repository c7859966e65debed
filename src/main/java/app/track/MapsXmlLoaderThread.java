/*
 * Loads one tile source from maps.xml in the config directory on its own thread and stores it in
 * MapManager.tileSource. MapListParser picks the entry by mapIndex; a mapIndex of -1 or any parse
 * exception publishes null.
 */
package app.track;

import app.files.Logger2;
import app.files.StoragePaths;
import app.tiles.OsmTileSource;
import app.tiles.TileSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class MapsXmlLoaderThread extends Thread {
	
	public final int mapIndex;
	
	public MapsXmlLoaderThread(int mapIndex) {
		super();
		this.mapIndex = mapIndex;
	}

	@Override
	public void run() {
		TileSource tileSource = null;
		
		if (mapIndex != -1) {
			
			final String fileName = (new StringBuilder()).append(StoragePaths.confDir).append("maps.xml").toString();
			File file = new File(fileName);
			MapManager._copyAsset(file);

			// Passed to the parser, and published directly when newSAXParser returns null.
			OsmTileSource defaultSource = new OsmTileSource();
			
			SAXParser parser = null;
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				parser = factory.newSAXParser();
				if (parser != null) {
					InputStream in = new FileInputStream(file);
					MapListParser handler = new MapListParser(defaultSource, mapIndex);
					parser.parse(in, handler);
					in.close();
					tileSource = handler.current;
				} else {
					tileSource = defaultSource;
				}
			} catch (Exception e) {
				Logger2.logError("SynoVia SE", "SAXParser: " + e);
			}
		}
		
		MapManager.tileSource = tileSource;
	}
}
