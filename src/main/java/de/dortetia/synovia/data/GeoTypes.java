package de.dortetia.synovia.data;

/**
 * The drawing case of a shape of the vector renderer: type code 1 (circle or arc) is case 0,
 * 2 (shaded image) case 1, 3 (line) case 2; any other code is -1, which no case draws.
 */
public class GeoTypes {
	public static int typeOf(int type) {
		return type >= 1 && type <= 3 ? type - 1 : -1;
	}
}
