/*
 * Input stream that is always at its end: both read methods return -1 without touching the buffer.
 */
package usb;

import java.io.InputStream;

/** InputStream that returns EOF */
public class EmptyInputStream extends InputStream {
	
	/** Shared instance */
	public static final EmptyInputStream INSTANCE = new EmptyInputStream();

	@Override
	public int read() {
		return -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) {
		return -1;
	}
}
