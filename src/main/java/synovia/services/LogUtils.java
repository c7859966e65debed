package synovia.services;

import java.io.PrintWriter;

public final class LogUtils {

	/**
	 * Appends both strings to the builder and prints its content as one line.
	 */
	public static void logLine(StringBuilder sb, String string, String string2,
			PrintWriter pw) {
		// The builder keeps its earlier content and stays extended after the call.
		sb.append(string);
		sb.append(string2);
		pw.println(sb.toString());
	}

}
