/*
 * Drives CP210x bridges: the constructor rejects other vendors and devices without interfaces,
 * open() claims interface 0 and enables it before sending lineConfig, setParameters merges new
 * rules and resends them only while open, and close() disables the interface before the base
 * close.
 */
package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Silicon Labs CP210x USB serial bridges (vendor 0x10C4), set up with their vendor requests:
 * interface enable, baud rate, line control and modem handshake.
 */
public class Cp210xDriver extends UsbSerialDriver {
    public static final int REQTYPE_HOST_TO_DEVICE = 0x41;

    public Cp210xDriver(UsbManager manager, UsbDevice device) throws UsbException {
        super(manager, device);
        if (device.getVendorId() != 0x10C4 || device.getInterfaceCount() == 0)
            throw new UsbException("not a CP210x device");
    }

    @Override
    public synchronized void open() throws UsbException {
        openBulk(null, device.getInterface(0));
        // Request 0x00 with value 1 enables the interface; close() sends value 0.
        connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0x00, 1, 0, null, 0, 5000);
        applyLineConfig();
    }

    public void applyLineConfig() {
        int baud = lineConfig.baudRate;
        // Little endian: 4800 is 0x12C0, sent as C0 12 00 00.
        byte[] rate = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24)};
        connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0x1E, 0, 0, rate, 4, 5000);
        // Stop bits in bits 0 to 3, parity in 4 to 7, data bits in 8 to 15: 8N1 gives 0x0800, 7E2
        // gives 0x0722.
        int lineControl = (lineConfig.stopBits == 2 ? 2 : 0) | (lineConfig.parity << 4) | (lineConfig.dataBits << 8);
        connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0x03, lineControl, 0, null, 0, 5000);
        // DTR and RTS on, with their mask bits
        connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0x07, 0x0303, 0, null, 0, 5000);
    }

    @Override
    public synchronized void close() {
        if (connection != null)
            connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0x00, 0, 0, null, 0, 5000);
        super.close();
    }

    @Override
    public synchronized void setParameters(LineConfig lc) {
        lineConfig.add(lc);
        // While closed, the merged config waits for the next open().
        if (connection != null)
            applyLineConfig();
    }
}
