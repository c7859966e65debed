package osm;

import geo.BoundingBox;

public class PoiMetadata {
	
	/***
	 * The bounding box metadata contains the physical extent of all Points of Interest.
	 */
	public BoundingBox bounds;
	/***
	 * Human readable comment.
	 */
	public String comment;
	/***
	 * Creation date.
	 */
	public long date;
	/***
	 * Language of this POI database.
	 */
	public String language;
	/***
	 * Format version
	 */
	public int version;
	/***
	 * boolean denoting if ways are present or not.
	 */
	public boolean hasWays;
	/***
	 * Writer of this POI file.
	 */
	public String writer;
	
	public PoiMetadata() {}
	
	/**
	 * Field-by-field copy; the bounds object is shared with the source.
	 */
	public PoiMetadata(PoiMetadata meta) {
		this.bounds = meta.bounds;
		this.comment=meta.comment;
		this.date=meta.date;
		this.language=meta.language;
		this.version=meta.version;
		this.hasWays=meta.hasWays;
		this.writer=meta.writer;
	}
}
