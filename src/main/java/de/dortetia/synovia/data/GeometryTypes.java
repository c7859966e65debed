package de.dortetia.synovia.data;

/**
 * The names of the S-57 geometric primitives (field PRIM of a feature record): 1 point, 2 line,
 * 3 area; 255 and any other value is "NONE".
 */
public class GeometryTypes {
	public static String typeName(int prim) {
		switch (prim) {
			case 1: return "POINT";
			case 2: return "LINE";
			case 3: return "AREA";
			default: return "NONE";
		}
	}
}
