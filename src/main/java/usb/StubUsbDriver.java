/*
 * Serial driver that never becomes usable: open fails after the permission check, both stream
 * getters return null and setParameters throws.
 */
package usb;

import android.hardware.usb.UsbInterface;

import java.io.InputStream;
import java.io.OutputStream;

public class StubUsbDriver extends UsbSerialDriver {

	/** USB interfaces */
	public UsbInterface[] interfaces;

	protected StubUsbDriver() {
		super(null, null);
	}

	/**
	 * Always false, so open never returns early and close always returns at its check.
	 */
	public synchronized boolean isReady() {
		return false;
	}

	@Override
	public void open() throws UsbException {
		if (isReady())
			return;
		if (!manager.hasPermission(device))
			throw new UsbException("no permission");
		this.interfaces = new UsbInterface[4];
		// the stub cannot be opened
		throw new NullPointerException();
	}

	@Override
	public void close() {
		if (!isReady())
			return;
	}

	@Override
	public synchronized InputStream getInputStream() {
		return null;
	}

	@Override
	public synchronized OutputStream getOutputStream() {
		return null;
	}

	@Override
	public void setParameters(LineConfig rule) {
		throw new NullPointerException();
	}

}
