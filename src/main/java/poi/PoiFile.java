/*
 * Finds points of interest in a SQLite POI file. queryPois binds the area corners, one LIKE
 * pattern per tag and a result limit to a query built for the file's metadata version. It then
 * loads each hit's tag data from poi_data by id. Results collect in the inherited pois collection,
 * which each query clears first, and a new list built from it is returned.
 */
package poi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import geo.BoundingBox;
import geo.KeyValuePair;
import geo2.ListenerSet;
import osm.Poi;
import osm.PoiDatabaseReader;

/**
 * A POI file (.poi, SQLite) beside a vector map: points with their tags, found by area.
 */
public class PoiFile extends PoiDatabaseReader {
	public static final Logger logger = Logger.getLogger(PoiFile.class.getName());

	public final SQLiteDatabase database;

	public PoiFile(String path, boolean readOnly) {
		database = SQLiteDatabase.openDatabase(path, null,
				readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public Collection<Poi> queryPois(BoundingBox area, ListenerSet categories, List<KeyValuePair> tags, int maxNum) {
		int tagCount = tags == null ? 0 : tags.size();
		// The bound arguments are four area values, then the tags, then maxNum. For example, two
		// tags give seven arguments, with "%key=value%" patterns at 4 and 5 and the limit at 6.
		String[] args = new String[5 + tagCount];
		args[0] = Double.toString(area.maxLatitude);
		args[1] = Double.toString(area.maxLongitude);
		args[2] = Double.toString(area.minLatitude);
		args[3] = Double.toString(area.minLongitude);
		for (int i = 0; i < tagCount; i++) {
			args[4 + i] = "%" + tags.get(i).key + "=" + tags.get(i).value + "%";
		}
		args[4 + tagCount] = Integer.toString(maxNum);
		pois.clear();
		try (Cursor found = database.rawQuery(buildPoiQuery(categories, tagCount, readMetadata().version), args)) {
			while (found.moveToNext()) {
				long id = found.getLong(0);
				try (Cursor data = database.rawQuery("SELECT data FROM poi_data WHERE id = ?", new String[]{Long.toString(id)})) {
					// A POI with no poi_data row gets null tags rather than being skipped.
					pois.add(new Poi(id, found.getDouble(1), found.getDouble(2),
							data.moveToFirst() ? parseTags(data.getString(0)) : null, null));
				}
			}
		}
		return new ArrayList<Poi>(pois);
	}
}
