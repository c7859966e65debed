/*
 * SAX handler for a map list XML in which each map or wms element describes a tile source. The
 * constructor picks one of three modes, checked in this order: fill a single TileSource from the
 * element at position depth, append a new TileSource per element to sources, or append each label
 * to names. The count field numbers map and wms elements together in document order, and other
 * elements are ignored and not counted.
 */
package app.track;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.map4.WmsTileSource;
import app.tiles.OsmTileSource;
import app.tiles.TileSource;

public class MapListParser extends DefaultHandler {
	/**
	 * This field may be replaced with a new WmsTileSource when the matching element is wms, so
	 * callers must read current after parsing rather than keep their own reference.
	 */
	public TileSource current;
	public ArrayList<String> names;
	public ArrayList<TileSource> sources;
	/**
	 * Zero-based position among map and wms elements counted together. For example, with depth 2
	 * and <map/><wms/><map/>, the second map is chosen.
	 */
	public int depth = 0;
	public int count = 0;
	
	/**
	 * In single-source mode, a matching map element is written into the given object in place.
	 */
	public MapListParser(TileSource current, int depth) {
		this.current = current;
		this.depth = depth;
		this.names = null;
	}

	/**
	 * List mode adds one source per element: an OsmTileSource for map and a WmsTileSource for wms.
	 */
	public MapListParser(ArrayList<TileSource> sources) {
		this.current = null;
		this.sources = sources;
		this.depth = 0;
		this.names = null;
	}
	
	/**
	 * Label mode only collects display labels, with " (wms)" appended for wms elements.
	 */
	public MapListParser(ArrayList<String> names, int depth) {
		this.current = null;
		this.names = names;
		this.depth = depth;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Matching uses the qualified name and ignores case.
		if(name.equalsIgnoreCase("map")) {
			if(current != null) {
				if(count == depth) {
					current.name = attributes.getValue("label");
					current.urlTemplate = attributes.getValue("path");
					// The host attribute is a comma-separated list, so "a,b,c" gives hostCount 3.
					// The label, path, host, minzoom and maxzoom attributes are required: a
					// missing host makes split fail on null, and a missing or non-numeric zoom
					// throws NumberFormatException, which ends the parse.
					current.serverHosts = attributes.getValue("host").split(",");
					current.hostCount = current.serverHosts.length;
					current.minZoom = Integer.parseInt(attributes.getValue("minzoom"));
					current.maxZoom = Integer.parseInt(attributes.getValue("maxzoom"));
					current.fileExtension = attributes.getValue("filetype");
					// In this mode sourceId defaults to "", while list mode defaults to "cache".
					current.sourceId = "";
					if(attributes.getIndex("cache") > -1)
						current.sourceId = attributes.getValue("cache");
					// The credit defaults to "OSM" when there is no cr attribute.
					current.displayName = "OSM";
					if(attributes.getIndex("cr") > -1)
						current.displayName = attributes.getValue("cr");
					// Optional attributes map onto these fields: http to scheme, user-agent to
					// tileUrlSuffix, and referer to userAgent. When an attribute is absent,
					// current keeps the value it already had.
					if(attributes.getIndex("http") > -1)
						current.scheme = attributes.getValue("http");
					if(attributes.getIndex("user-agent") > -1)
						current.tileUrlSuffix = attributes.getValue("user-agent");
					if(attributes.getIndex("referer") > -1)
						current.userAgent = attributes.getValue("referer");
				}
			} else if(sources != null) {
				TileSource newSource = new OsmTileSource();
				newSource.name = attributes.getValue("label");
				newSource.urlTemplate = attributes.getValue("path");
				newSource.serverHosts = attributes.getValue("host").split(",");
				newSource.hostCount = newSource.serverHosts.length;
				newSource.minZoom = Integer.parseInt(attributes.getValue("minzoom"));
				newSource.maxZoom = Integer.parseInt(attributes.getValue("maxzoom"));
				newSource.fileExtension = attributes.getValue("filetype");
				newSource.sourceId = "cache";
				if(attributes.getIndex("cache") > -1)
					newSource.sourceId = attributes.getValue("cache");
				newSource.displayName = "OSM";
				if(attributes.getIndex("cr") > -1)
					newSource.displayName = attributes.getValue("cr");
				if(attributes.getIndex("http") > -1)
					newSource.scheme = attributes.getValue("http");
				if(attributes.getIndex("user-agent") > -1)
					newSource.tileUrlSuffix = attributes.getValue("user-agent");
				if(attributes.getIndex("referer") > -1)
					newSource.userAgent = attributes.getValue("referer");
				sources.add(newSource);
			} else if(names != null) {
				names.add(attributes.getValue("label"));
			}
			// The counter is incremented after the element is handled, so the first element is
			// number 0.
			count++;
		} else if(name.equalsIgnoreCase("wms")) {
			if(current != null) {
				if(count == depth) {
					// Fields not set below keep the defaults of the new WmsTileSource, not the old
					// values of current.
					current = new WmsTileSource();
					current.name = attributes.getValue("label") + " (wms)";
					current.urlTemplate = attributes.getValue("path");
					current.serverHosts = attributes.getValue("host").split(",");
					current.hostCount = current.serverHosts.length;
					current.minZoom = Integer.parseInt(attributes.getValue("minzoom"));
					current.maxZoom = Integer.parseInt(attributes.getValue("maxzoom"));
					current.fileExtension = attributes.getValue("filetype");
					current.sourceId = "";
					if(attributes.getIndex("cache") > -1)
						current.sourceId = attributes.getValue("cache");
					current.displayName = "OSM";
					if(attributes.getIndex("cr") > -1)
						current.displayName = attributes.getValue("cr");
					if(attributes.getIndex("http") > -1)
						current.scheme = attributes.getValue("http");
					if(attributes.getIndex("user-agent") > -1)
						current.tileUrlSuffix = attributes.getValue("user-agent");
					if(attributes.getIndex("referer") > -1)
						current.userAgent = attributes.getValue("referer");
				}
			} else if(sources != null) {
				WmsTileSource newSource = new WmsTileSource();
				newSource.name = attributes.getValue("label") + " (wms)";
				newSource.urlTemplate = attributes.getValue("path");
				newSource.serverHosts = attributes.getValue("host").split(",");
				newSource.hostCount = newSource.serverHosts.length;
				newSource.minZoom = Integer.parseInt(attributes.getValue("minzoom"));
				newSource.maxZoom = Integer.parseInt(attributes.getValue("maxzoom"));
				newSource.fileExtension = attributes.getValue("filetype");
				newSource.sourceId = "cache";
				if(attributes.getIndex("cache") > -1)
					newSource.sourceId = attributes.getValue("cache");
				newSource.displayName = "OSM";
				if(attributes.getIndex("cr") > -1)
					newSource.displayName = attributes.getValue("cr");
				if(attributes.getIndex("http") > -1)
					newSource.scheme = attributes.getValue("http");
				if(attributes.getIndex("user-agent") > -1)
					newSource.tileUrlSuffix = attributes.getValue("user-agent");
				if(attributes.getIndex("referer") > -1)
					newSource.userAgent = attributes.getValue("referer");
				sources.add(newSource);
			} else if(names != null) {
				names.add(attributes.getValue("label") + " (wms)");
			}
			count++;
		}
		super.startElement(uri, localName, name, attributes);
	}
}
