package synovia.services;

import java.io.PrintWriter;

public final class LogUtils {

	/**
	 * Appends both strings to the builder and prints its content as one line.
	 */
	public static void writeLine(StringBuilder sb, String value, String suffix,
			PrintWriter pw) {
		// The builder keeps its earlier content and stays extended after the call.
		sb.append(value);
		sb.append(suffix);
		pw.println(sb.toString());
	}

}
