/*
 * Mutable record of one data entry: name, label, note, size, origin point, tag and mode, with a
 * fixed content URI; recordId starts at -1.
 */
package app.track;

import android.graphics.Point;
import android.net.Uri;

import app.geo.GeoPoint;

public class SailtimerData {

	public static final Uri NV_DATA_URI = Uri.parse("content://de.example.synovia.sailtimer/nvdata");
	public long recordId = -1l;
	public String name;
	public String label;
	public String note;
	public int width;
	public int height;
	public Point origin = new Point();
	public String tag;
	public int mode = 1;
	
	public SailtimerData() {
	}

	/**
	 * The method argument is stored in label and dataTags in note.
	 */
	public SailtimerData(String name, String method, String dataTags, int mode, int width, int height, String tag) {
		this.name = name;
		this.label = method;
		this.note = dataTags;
		this.width = width;
		this.height = height;
		this.tag = tag;
		this.mode = mode;
	}

	public GeoPoint toDimensions() {
		return new GeoPoint(width, height);
	}
}
