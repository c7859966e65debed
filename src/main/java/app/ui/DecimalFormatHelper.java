/*
 * Appends a number formatted by the given DecimalFormat followed by one suffix character, for
 * example 3.14 with pattern "#.#" and 'm' gives "3.1m".
 */
package app.ui;

import java.text.DecimalFormat;

public final class DecimalFormatHelper {
	public static void appendFormatted(DecimalFormat format, double value,
			StringBuffer dest, char suffix) {
		dest.append(format.format(value));
		dest.append(suffix);
	}
}
