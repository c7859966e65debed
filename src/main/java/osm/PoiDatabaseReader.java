/*
 * Base for readers of a POI database, holding the parsed metadata and a list of loaded POIs.
 * Subclasses supply queryPois. The static buildPoiQuery produces the SQL text for a bounding-box
 * search, optionally narrowed by category subtrees and tag patterns. readMetadata loads the
 * metadata table once through the PoiFile subclass's database and caches it. parseTags turns a
 * stored tag string into key-value pairs for a Poi.
 */
package osm;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import geo.BoundingBox;
import geo.KeyValuePair;
import geo2.ListenerSet;

import app.gps.GpsProviderBase;

import poi.PoiFile;

public abstract class PoiDatabaseReader {
	
	public GpsProviderBase source = null;
	
	public PoiMetadata metadata;
	
	public PoiDatabaseReader() {}
	
	public final List<Poi> pois = new ArrayList<Poi>();
	
	/***
	 * Finds POIs inside the given area, optionally restricted to categories and tag patterns.
	 */
	public abstract Collection<Poi> queryPois(BoundingBox area,
			ListenerSet categories,
			List<KeyValuePair> tags,
			int maxNum);
	
	/***
	 * Builds the SQL statement for a POI search.
	 */
	@SuppressWarnings("unchecked")
	public static String buildPoiQuery(ListenerSet categories, int numberTags, int version) {
		// normal find POI
		if (categories != null) {
			// with category list
			StringBuilder sql = new StringBuilder();
			// Placeholders are bound in this order: four bounding-box values for the four
			// comparisons, one LIKE pattern per tag, then the row limit.
			sql.append("SELECT poi_index.id, poi_index.minLat, poi_index.minLon FROM poi_index ");
			// From format version 2, categories come from poi_category_map, and poi_data is joined
			// only when tag filters need it. Older versions read the category from poi_data, so it
			// is always joined.
			if (version >= 2) {
				sql.append("JOIN poi_category_map ON poi_index.id = poi_category_map.id ");
				if (numberTags > 0) {
					sql.append("JOIN poi_data ON poi_index.id = poi_data.id ");
				}
			} else {
				sql.append("JOIN poi_data ON poi_index.id = poi_data.id ");
			}
			sql.append("WHERE poi_index.minLat <= ? AND poi_index.minLon <= ? AND poi_index.minLat >= ? AND poi_index.minLon >= ?");
			// Unchecked cast; the listener set's items are taken to be PoiCategory instances.
			Set<PoiCategory> categorySet = (Set<PoiCategory>) categories.items;
			StringBuilder sqlCat = new StringBuilder();
			// An empty category set adds no category condition, so only the area and tag filters
			// apply.
			if (!categorySet.isEmpty()) {
				sqlCat.append(" AND (");
				for (Iterator<PoiCategory> itCat = categorySet.iterator(); itCat.hasNext(); ) {
					PoiCategory cat = itCat.next();
					Collection<PoiCategory> children = cat.getDescendants();
					// Adds the selected category to its own descendants. For category 5 with
					// children 6 and 7 this gives one clause such as "category IN (6, 7, 5)", in
					// set order, and the clauses for several categories are joined with OR.
					children.add(cat);
					if (version < 2) {
						sqlCat.append("poi_data.category IN (");
					} else {
						sqlCat.append("poi_category_map.category IN (");
					}
					for (Iterator<PoiCategory> itChild = children.iterator(); itChild.hasNext(); ) {
						PoiCategory child = itChild.next();
						int id = child.getId();
						sqlCat.append(id);
						if (itChild.hasNext()) {
							sqlCat.append(", ");
						}
					}
					sqlCat.append(")");
					if (itCat.hasNext()) {
						sqlCat.append(" OR ");
					}
				}
				sqlCat.append(")");
			}
			sql.append(sqlCat);
			// Appends one LIKE placeholder per tag pattern. With zero tags, no data filter is
			// added.
			for (int i=0; i<numberTags; i++) {
				sql.append(" AND poi_data.data LIKE ?");
			}
			sql.append(" LIMIT ?;");
			return sql.toString();
		} else {
			// brute force POI search
			StringBuilder sql = new StringBuilder();
			// With no category list, the query is a plain area search, and poi_data is joined only
			// when tag patterns are given.
			sql.append("SELECT poi_index.id, poi_index.minLat, poi_index.minLon FROM poi_index ");
			if (numberTags > 0) {
				sql.append("JOIN poi_data ON poi_index.id = poi_data.id ");
			}
			sql.append("WHERE poi_index.minLat <= ? AND poi_index.minLon <= ? AND poi_index.minLat >= ? AND poi_index.minLon >= ?");
			for (int i=0; i<numberTags; i++) {
				sql.append(" AND poi_data.data LIKE ?");
			}
			sql.append(" LIMIT ?;");
			return sql.toString();
		}
	}
	
	public PoiMetadata readMetadata() {
		// Loads the metadata only on the first call and returns the cached object afterward. The
		// cast means the instance must be a PoiFile.
		if (metadata== null) {
			PoiFile self = (PoiFile)this;
			PoiMetadata metadataLocal = new PoiMetadata();
			Cursor get_metadata = null;
			try {
                get_metadata = self.database.rawQuery("SELECT name, value FROM metadata;", null);
                while (get_metadata.moveToNext()) {
					String name = get_metadata.getString(0);
					// Names other than those listed are ignored. A null "bounds" value leaves
					// bounds unset.
					switch (name) {
					case "bounds":
						String string = get_metadata.getString(1);
						if (string != null) {
							metadataLocal.bounds = BoundingBox.fromString(string);
						}
						break;
						
					case "comment":
						metadataLocal.comment = get_metadata.getString(1);
						break;
						
					case "date":
						metadataLocal.date = get_metadata.getLong(1);
						break;
						
					case "language":
						metadataLocal.language = get_metadata.getString(1);
						break;
						
					case "version":
						metadataLocal.version = get_metadata.getInt(1);
						break;
						
					case "ways":
						metadataLocal.hasWays = Boolean.parseBoolean(get_metadata.getString(1));
						break;
						
					case "writer":
						metadataLocal.writer = get_metadata.getString(1);
						break;

					}
				}
            } catch (Exception e) {
				// Any failure while reading is logged. The metadata gathered from the rows read so
				// far is still stored below.
				PoiFile.logger.log(Level.SEVERE, e.getMessage(), e);
            } finally {
            	try {
            		if (get_metadata != null) get_metadata.close();
            	} catch (Exception e2) {
    	    		PoiFile.logger.log(Level.SEVERE, e2.getMessage(), e2);
    			}
			}
			// self is this same object, so the copy lands in the field that is returned and
			// checked on later calls.
			self.metadata = new PoiMetadata(metadataLocal);
		}
		return this.metadata;
	}

	public static Set<KeyValuePair> parseTags(String tagString) {
		Set<KeyValuePair> keyValues = new HashSet<KeyValuePair>();
		// Entries are separated by carriage returns. An entry is kept only when splitting on '='
		// gives exactly two tokens. So "a=b" is kept, while "a=b=c" and "a=" are dropped.
		for (String pair : tagString.split("\r")) {
			if (pair.indexOf('=') > -1) {
				String[] token = pair.split(String.valueOf('='));
				if (token.length == 2) {
					keyValues.add(new KeyValuePair(token[0],token[1]));
				}
			}
		}
		
		return keyValues;
	}
	
}
