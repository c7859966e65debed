/*
 * Output stream that discards every byte: both write methods ignore their arguments and never
 * throw.
 */
package usb;

import java.io.OutputStream;

/** OutputStream that does nothing */
public class NullOutputStream extends OutputStream {
	
	/** Shared instance */
	public static final NullOutputStream INSTANCE = new NullOutputStream();
	
	@Override
	public void write(int oneByte) {
	}

	@Override
	public void write(byte[] buffer, int offset, int count) {
	}

}
