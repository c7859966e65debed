package osm;

import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import geo.KeyValuePair;

/**
 * Poi contains latitude and longitude values, its tags and the
 * categories that describe what you can find there.
 */
public class Poi {
	
	public final long id;
	public final double latitude;
	public final double longitude;
	public final Set<KeyValuePair> tags;
	public final Set<PoiCategory> categories;
	
	/**
	 * Returns the name in the language of the default locale,
	 * falling back to the plain "name" tag.
	 **/
	public String getName() {
		
		String name = null;
		
		// Keys are compared ignoring case: first name:<language> as given, then with any suffix
		// after '-' or '_' cut off (e.g. "de_AT" tries name:de_at, then name:de), then plain name.
		String mylang = Locale.getDefault().getLanguage();
		// seek local language
		if (mylang != null && mylang.trim().length() > 0) {
			
			String mytag = ("name:" + mylang).toLowerCase(Locale.ENGLISH);
			for (KeyValuePair tag : tags) {
				if (mytag.equalsIgnoreCase(tag.key)) {
					return tag.value;
				}
			}
			
			mylang = mylang.split("[-_]")[0];
			mytag = ("name:" + mylang).toLowerCase(Locale.ENGLISH);
			for (KeyValuePair tag : tags) {
				if (mytag.equalsIgnoreCase(tag.key)) {
					return tag.value;
				}
			}
		}
		
		// then default to "name" tag
		for (KeyValuePair tag : tags) {
			if ("name".equalsIgnoreCase(tag.key)) {
				return tag.value;
			}
		}
		
		// null when no name tag matches.
		return name;
	}
	
	public Poi(long id, double latitude, double longitude, Set<KeyValuePair> tags,Set<PoiCategory> categories) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		// Null sets become empty immutable sets, so getName and toString can iterate without
		// checks.
		this.tags = (tags == null) ? Collections.<KeyValuePair>emptySet() : tags;
		this.categories = (categories==null) ? Collections.<PoiCategory>emptySet() : categories;
	}
	
	/**
	 * Two POIs are equal when their ids match; coordinates, tags and categories are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof Poi) {
			return (this.id == ((Poi)o).id);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("POI: (");
		sb.append(latitude);
		sb.append(',');
		sb.append(longitude);
		sb.append(") ");
		sb.append(tags.toString());
		for (PoiCategory category : categories) {
			sb.append(' ');
			sb.append(category.getId());
		}
		return sb.toString();
	}
	
}
