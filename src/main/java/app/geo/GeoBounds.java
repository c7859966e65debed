/*
 * Holds a rectangle as integer microdegree edges in its own fields and, through the BoundingBox
 * parent, as degree edges passed in south, west, north, east order. Containment, spans, GeoBounds2
 * conversion and the two fraction methods all read the integer edges.
 */
package app.geo;

import app.geo2.TileMath;
import geo.BoundingBox;

/**
 * Rectangle in microdegrees, meaning degrees times 1e6 truncated toward zero. Constructor order is
 * north, east, south, west. As a BoundingBox it holds the same edges in degrees.
 */
public class GeoBounds extends BoundingBox {
	
	public final int north;
	public final int south;
	public final int west;
	public final int east;

	public GeoBounds(double north, double east, double south, double west) {
		super(south, west, north, east);
		// Truncation toward zero: 12.3456789 degrees becomes 12345678.
		this.north = (int)(north * 1E6);
		this.south = (int)(south * 1E6);
		this.west = (int)(west * 1E6);
		this.east = (int)(east * 1E6);
	}

	public GeoBounds(int north, int east, int south, int west) {
		super(south / 1E6, west / 1E6, north / 1E6, east / 1E6);
		this.north = north;
		this.south = south;
		this.west = west;
		this.east = east;
	}

	/**
	 * Comparisons are strict, so a point exactly on an edge counts as outside.
	 */
	public boolean contains(int latitude, int longitude) {
		return (latitude < this.north && latitude > this.south && longitude < this.east && longitude > this.west);
	}

	/**
	 * Distance between north and south in microdegrees; toTextureCoords divides latitude offsets
	 * by it.
	 */
	public int getWidth() {
		return Math.abs(north - south);
	}

	/**
	 * Distance between east and west; both fraction methods divide longitude offsets by it.
	 */
	public int getHeight() {
		return Math.abs(east - west);
	}

	public GeoBounds2 toCoords(GeoBounds2 out) {
		GeoBounds2 that = null;
		if (out == null) {
			that = new GeoBounds2();
		} else {
			that = out;
		}
		that.north = (double)north / 1E6;
		that.south = (double)south / 1E6;
		that.west = (double)west / 1E6;
		that.east = (double)east / 1E6;
		return that;
	}

	/**
	 * Index 0 is the point's Mercator Y distance below north over the full Mercator height, 0 at
	 * north and 1 at south; index 1 runs linearly from 0 at west to 1 at east. A new array is
	 * returned.
	 */
	public float[] toMercatorFraction(int latitudePoint, int longitudePoint, float[] coordinates) {
		float[] coordinates2 = new float[2];
		double yNorth = TileMath.mercatorY((double)this.north / 1E6);
		double mercYPointMax = TileMath.mercatorY((double)latitudePoint / 1E6);
		double mercYAbsoluteHeight = yNorth - TileMath.mercatorY((double)this.south / 1E6);
		double mercYHeightToPoint = yNorth - mercYPointMax;
		coordinates2[0] = (float)(mercYHeightToPoint / mercYAbsoluteHeight);
		coordinates2[1] = 1.0f - (float)(this.east - longitudePoint) / getHeight();
		return coordinates2;
	}

	public float[] toTextureCoords(int latitudePoint, int longitudePoint, float[] textureCoordinates) {
		// Like toMercatorFraction but linear in latitude, so a point midway between north and
		// south gives 0.5 in index 0.
		return new float[] { (float)(this.north - latitudePoint) / getWidth(), 1.0f - (float)(this.east - longitudePoint) / getHeight() };
	}

	@Override
	public String toString() {
		StringBuffer output = new StringBuffer();
		output.append("N:").append(this.north);
		output.append("; E:").append(this.east);
		output.append("; S:").append(this.south);
		output.append("; W:").append(this.west);
		return output.toString();
	}
}
