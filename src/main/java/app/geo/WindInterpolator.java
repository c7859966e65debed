/*
 * Samples a wind grid at a position and time: bilinear interpolation over the four nodes around
 * the position, then a straight-line blend in time between the values read at the data's start and
 * end times. interpolateSpeed and interpolateValue build on the single-field interpolateValueAt,
 * while interpolateSpeedDirection builds on the two-field gridSpeedDirection. Every method uses
 * 9.9999E24f as the undefined marker, both in grid cells and in what it returns.
 */
package app.geo;

import de.dortetia.synovia.overlay.plugin.grib.PluginWindData;

import app.util.CoordUtil;
import geo2.Angle;
import mathutil.VectorMath;

public class WindInterpolator {

	/**
	 * Fourteen ARGB colours, each with alpha 0xFF; the last two are identical.
	 */
	public static int[] windPalette = new int[] {
		// opaque
		0xFFA000C8,
		0xFF9D00CB,
		0xFF1E3CFF,
		0xFF00A0FF,
		0xFF00C8C8,
		0xFF00D28C,
		0xFF00DC00,
		0xFFA0E632,
		0xFFE6E632,
		0xFFE6AF2D,
		0xFFF08228,
		0xFFFA3C3C,
		0xFFFF0000,
		0xFFFF0000,
	};

	/**
	 * Returns undefined when uValues or bounds are missing, the time is 0, or the position or time
	 * lies outside the data; otherwise blends the start and end grid values along a line in time.
	 * Example: start 100, end 200, values 4 and 8, time 150 give slope 0.04, intercept 0 and
	 * result 6.
	 */
	public static float interpolateSpeed(PluginWindData windData, long targetTime, double posLatitude, double posLongitude) {
		// 9.9999E24f marks an undefined value
		float undefined = 9.9999E24f;
		// Longitudes above 180 move into the -180 to 180 range before the bounds test, e.g. 350
		// becomes -10.
		posLongitude = posLongitude > 180.0 ? posLongitude - 360.0 : posLongitude;
		if (windData.uValues == null) return undefined;
		if (targetTime == 0) return undefined;
		if (windData.bounds == null || !windData.bounds.contains(posLatitude, posLongitude)) return undefined;
		if (targetTime < windData.startTime || targetTime > windData.endTime) return undefined;
		if (targetTime == windData.startTime) {
			return interpolateValueAt(windData, targetTime, posLatitude, posLongitude);
		} else {
			double y1 = interpolateValueAt(windData, windData.startTime, posLatitude, posLongitude);
			double y2 = interpolateValueAt(windData, windData.endTime, posLatitude, posLongitude);
			if (y1 == undefined || y2 == undefined) return undefined;
			double m = 0;
			double b = y1;
			double x1 = windData.startTime;
			double x2 = windData.endTime;
			double dist = x2 - x1;
			// Equal start and end times keep slope 0 and intercept y1, so the start value is
			// returned.
			if (dist != 0) {
				m = (y2 - y1) / dist;
				b = (x2 * y1 - y2 * x1) / (x2 - x1);
			}
			return (float)(m * targetTime + b);
		}
	}
	
	/**
	 * Returns null when either field is missing, and returns result untouched (zeros if newly
	 * made) for time 0 or a position outside the bounds; throws when parts is not positive or the
	 * time lies outside the range. Otherwise both slots from gridSpeedDirection are blended
	 * separately in time with the same line formula as interpolateSpeed, and an undefined slot at
	 * either end makes both slots undefined.
	 */
	public static float[] interpolateSpeedDirection(PluginWindData windData, long targetTime, double posLatitude, double posLongitude, float[] result) throws Exception {
		float undefined = 9.9999E24f;
		result = result == null ? new float[2] : result;
		posLongitude = posLongitude > 180.0 ? posLongitude - 360.0 : posLongitude;
		if (windData.vValues == null || windData.uValues == null) return null;
		if (targetTime == 0) return result;
		if (windData.parts <= 0) throw new Exception("No parts");
		if (!windData.bounds.contains(posLatitude, posLongitude)) return result;
		if (targetTime < windData.startTime || targetTime > windData.endTime) throw new Exception("Time not inside");
		if (targetTime == windData.startTime) {
			result = gridSpeedDirection(windData, targetTime, posLatitude, posLongitude, result);
		} else {
			float[] speedDirection1 = gridSpeedDirection(windData, windData.startTime, posLatitude, posLongitude, null);
			if (speedDirection1[0] == undefined || speedDirection1[1] == undefined) {
				result[0] = undefined;
				result[1] = undefined;
				return result;
			}
			float[] speedDirection2 = gridSpeedDirection(windData, windData.endTime, posLatitude, posLongitude, null);
			if (speedDirection2[0] == undefined || speedDirection2[1] == undefined) {
				result[0] = undefined;
				result[1] = undefined;
				return result;
			}
			double x1 = windData.startTime;
			double x2 = windData.endTime;
			double y1 = speedDirection1[0];
			double y2 = speedDirection2[0];
			double m = 0;
			double b = y1;
			double dist = x2 - x1;
			if (dist != 0) {
				m = (y2 - y1) / dist;
				b = (x2 * y1 - y2 * x1) / (x2 - x1);
			}
			double speed1 = m * targetTime + b;
			x1 = windData.startTime;
			x2 = windData.endTime;
			y1 = speedDirection1[1];
			y2 = speedDirection2[1];
			m = 0;
			b = y1;
			dist = x2 - x1;
			if (dist != 0) {
				m = (y2 - y1) / dist;
				b = (x2 * y1 - y2 * x1) / (x2 - x1);
			}
			double direction1 = m * targetTime + b;

			result[0] = (float)speed1;
			result[1] = (float)direction1;
		}
		return result;
	}
	
	/**
	 * Wind direction and speed at the location (latitude;longitude) for the given time,
	 * read from the grid. For data types 12 and 15 the two interpolated grid values are returned as they are.
	 */
	public static float[] gridSpeedDirection(PluginWindData windData, long targetTime, double posLatitude, double posLongitude, float[] result) {
		float undefined = 9.9999E24f;
		// Request outside the data time range -> undefined values
		result = result == null ? new float[2] : result;
		if (targetTime < windData.startTime) {
			result[0] = undefined;
			result[1] = undefined;
			return result;
		}
		if (targetTime > windData.endTime) {
			result[0] = undefined;
			result[1] = undefined;
			return result;
		}
		if (windData.vValues == null || windData.uValues == null) {
			return null;
		}
		// A longitude west of the grid origin wraps by +360, so for a grid starting at 0 a
		// position of -10 is read at 350.
		if (posLongitude < windData.bounds.minX) {
			posLongitude += 360.0;
		}
		
		// w1x and w1y are whole column and row counts from minX and minY; the cell's first node
		// lies at w1long, w1lat and the opposite node one step further on each axis.
		double w1x = Math.floor((posLongitude - windData.bounds.minX) / windData.longitudeStep);
		double w1y = Math.floor((posLatitude - windData.bounds.minY) / windData.latitudeStep);

		double dx = CoordUtil.ratio(windData.longitudeStep, windData.longitudeStep, posLongitude - windData.bounds.minX, windData.longitudeStep);
		
		double dy = CoordUtil.ratio(windData.latitudeStep, windData.latitudeStep, posLatitude - windData.bounds.minY, windData.latitudeStep);
		
		// A negative row is made positive before the node latitude and the array index are derived
		// from it.
		if (w1y < 0) {
			w1y = Math.abs(w1y);
		}

		double w1long = windData.bounds.minX + (w1x * windData.longitudeStep);
		double w1lat = windData.bounds.minY + (w1y * windData.latitudeStep);

		double w2long = w1long + windData.longitudeStep;
		double w2lat = w1lat + windData.latitudeStep;
		
		// Row-major index: with sizeX 10, row 2 and column 3 the node is element 23.
		int imgIndex = (int)((windData.sizeX * w1y) + w1x);

		int columns = windData.sizeX;

		float[] uField;

	    float[] vField;
	    double bigu = 0;
	    double bigv = 0;
	    double biguright = 0;
	    double bigvright = 0;
	    double biguup = 0;
	    double bigvup = 0;
	    double biguupright = 0;
	    double bigvupright = 0;

	    // The start time reads uValues and vValues; any other time reads gustValues and auxValues
	    // as the second pair.
	    if (targetTime == windData.startTime) {
	    	uField = windData.uValues;
	    	vField = windData.vValues;
	    } else {
	    	uField = windData.gustValues;
	    	vField = windData.auxValues;
	    }

	    // An undefined base node in either field makes the whole result undefined.
	    if (uField[imgIndex] != undefined && vField[imgIndex] != undefined) {
	    	bigu = uField[imgIndex];
	    	bigv = vField[imgIndex];
	    	if (dx != w1x || dy != w1y) {
	    		// In the last column the right offset drops to 0, and when the next row would pass
	    		// the array end the row offset drops to 0, so edge nodes are reused instead of
	    		// indexing past the array; any undefined neighbour makes the result undefined.
	    		int x1 = 1;
	    		if ((w1x + x1) >= columns) {
	    			x1 = 0;
	    		}
	    		int y1 = columns;
	    		if (imgIndex + y1 >= uField.length) {
	    			y1 = 0;
	    		}
	    		biguright = (double)uField[imgIndex + x1];
				biguup = (double)uField[imgIndex + y1];
	    		biguupright = (double)uField[imgIndex + x1 + y1];

	    		bigvright = (double)vField[imgIndex + x1];
				bigvup = (double)vField[imgIndex + y1];
	    		bigvupright = (double)vField[imgIndex + x1 + y1];

	    		if ((biguright == undefined) || (bigvright == undefined)) {
	    	    	result[0] = undefined;
	    	    	result[1] = undefined;
	    	    	return result;
	    	    }
	    		if ((biguup == undefined) || (bigvup == undefined)) {
	    	    	result[0] = undefined;
	    	    	result[1] = undefined;
	    	    	return result;
	    	    }
	    		if ((biguupright == undefined) || (bigvupright == undefined)) {
	    	    	result[0] = undefined;
	    	    	result[1] = undefined;
	    	    	return result;
	    	    }
	    	}
	    } else {
	    	result[0] = undefined;
	    	result[1] = undefined;
	    	return result;
	    }
	    
	    if (dx != w1x || dy != w1y) {
	    	// herea is the cell area; each weight is the area of the sub-rectangle opposite its
	    	// node over herea, so the four sum to 1, e.g. a position at the cell centre weights
	    	// every node 0.25.
	    	double herea = (w2lat - w1lat) * (w2long - w1long);
	    	double pa = (w2long - posLongitude) * (w2lat - posLatitude) / herea;
	    	double pb = (posLongitude - w1long) * (w2lat - posLatitude) / herea;
	    	double pc = (w2long - posLongitude) * (posLatitude - w1lat) / herea;
	    	double pd = (posLongitude - w1long) * (posLatitude - w1lat) / herea;
	    	
	    	bigu = (pa * bigu) + (pb * biguright) + (pc * biguup) + (pd * biguupright);
	    	bigv = (pa * bigv) + (pb * bigvright) + (pc * bigvup) + (pd * bigvupright);
	    }
		
		if(windData.subtype == 12 || windData.subtype == 15) {
			result[0] = (float)bigu;
	        result[1] = (float)bigv;
			return result;
		} else {
			// Slot 0 gets the direction in degrees and slot 1 the speed. The direction is
			// atan(u/v), plus 180 degrees when v is positive, and 0 or 180 by the sign of u when v
			// is 0, so it lies between -90 and 270; e.g. u 3 and v 3 give 45 plus 180, so 225.
			double xspeed = VectorMath.magnitude(bigv, bigv, bigu * bigu);
			double xdirection = 0.0;
			if (bigv != 0.0) {
				xdirection = Math.atan(bigu / bigv);
			} else if (bigu > 0.0) {
				xdirection = 0.0;
			} else {
				xdirection = Math.PI;
			}
			if (bigv > 0.0) {
				xdirection = xdirection + Math.PI;
			}
			new Angle(0.0).setRadians(xdirection);
			xdirection = Math.toDegrees(xdirection);
			
			result[0] = (float)xdirection;
			result[1] = (float)xspeed;
			return result;
		}
	}

	/**
	 * Bilinearly interpolated value of the first grid field at the given location and time.
	 */
	public static float interpolateValueAt(PluginWindData windData, long targetTime, double posLatitude, double posLongitude) {
		float undefined = 9.9999E24f;
		if (targetTime < windData.startTime || targetTime > windData.endTime) {
			return undefined;
		}
		if (windData.uValues == null) {
			return undefined;
		}
		if (posLongitude < windData.bounds.minX) {
			posLongitude += 360.0;
		}
		
		// dx and dy are fractional grid positions whose floors are w1x and w1y, e.g. minX 0, step
		// 0.5 and longitude 10.2 give dx 20.4 and w1x 20.
		double w1x = Math.floor((posLongitude - windData.bounds.minX) / windData.longitudeStep);
		double w1y = Math.floor((posLatitude - windData.bounds.minY) / windData.latitudeStep);

		double dx = (posLongitude - windData.bounds.minX) / windData.longitudeStep;
		double dy = (posLatitude - windData.bounds.minY) / windData.latitudeStep;

		if (w1y < 0) {
			w1y = Math.abs(w1y);
		}

		double w1long = windData.bounds.minX + (w1x * windData.longitudeStep);
		double w1lat = windData.bounds.minY + (w1y * windData.latitudeStep);

		double w2long = w1long + windData.longitudeStep;
		double w2lat = w1lat + windData.latitudeStep;

		int imgIndex = (int)((windData.sizeX * w1y) + w1x);
		int columns = windData.sizeX;

	    float[] uField;
	    double bigu = 0;
	    double biguright = 0;
	    double biguup = 0;
	    double biguupright = 0;

	    // Same field choice as gridSpeedDirection: uValues at the start time, gustValues
	    // otherwise.
	    if (targetTime == windData.startTime) {
	    	uField = windData.uValues;
	    } else {
	    	uField = windData.gustValues;
	    }
	    
	    if (uField[imgIndex] == undefined) {
	    	return undefined;
	    }
	    bigu = (double)uField[imgIndex];
	    // A position exactly on a node has dx and dy equal to their floors, so the node value is
	    // returned without reading neighbours; otherwise edge offsets fall back to 0 as in
	    // gridSpeedDirection and any undefined neighbour yields undefined.
	    if (dx != w1x || dy != w1y) {
	    	int x1 = 1;
	    	if ((w1x + x1) >= columns) {
	    		x1 = 0;
	    	}
	    	int y1 = columns;
	    	if (imgIndex + y1 >= uField.length) {
	    		y1 = 0;
	    	}
	    	
	    	biguright = (double)uField[imgIndex + x1];
			biguup = (double)uField[imgIndex + y1];
	    	biguupright = (double)uField[imgIndex + x1 + y1];
	    	
	    	if (biguright == undefined) {
	    		return undefined;
	    	}
	    	if (biguup == undefined) {
	    		return undefined;
	    	}
	    	if (biguupright == undefined) {
	    		return undefined;
	    	}
	    }
	    
	    if (dx != w1x || dy != w1y) {
	    	// Bilinear weights as in gridSpeedDirection; here only the single field is blended.
	    	double herea = (w2lat - w1lat) * (w2long - w1long);
	    	double pa = (w2long - posLongitude) * (w2lat - posLatitude) / herea;
	    	double pb = (posLongitude - w1long) * (w2lat - posLatitude) / herea;
	    	double pc = (w2long - posLongitude) * (posLatitude - w1lat) / herea;
	    	double pd = (posLongitude - w1long) * (posLatitude - w1lat) / herea;

	    	bigu = (pa * bigu) + (pb * biguright) + (pc * biguup) + (pd * biguupright);
	    }

	    return (float)bigu;
	}

	/** The value of the grid at the position, interpolated between the two times. */
	public static float interpolateValue(PluginWindData windData, long targetTime, double posLatitude, double posLongitude) {
		// Returns undefined under the same conditions as interpolateSpeed, including time 0.
		return interpolateSpeed(windData, targetTime, posLatitude, posLongitude);
	}
}
