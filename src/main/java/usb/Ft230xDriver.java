package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * FTDI USB serial chips (vendor 0x0403) such as the FT230X. Every packet they send starts with two
 * modem status bytes (0x01 0x60), which the reader skips; it reads connection and inEndpoint
 * directly.
 */
public class Ft230xDriver extends UsbSerialDriver {
    public static final int REQTYPE_HOST_TO_DEVICE = 0x40;
    /** Sub-integer divisor eighths as the chip encodes them. */
    public static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

    public Ft230xDriver(UsbManager manager, UsbDevice device) throws UsbException {
        super(manager, device);
        if (device.getVendorId() != 0x0403 || device.getInterfaceCount() == 0)
            throw new UsbException("not an FTDI device");
    }

    @Override
    public synchronized void open() throws UsbException {
        openBulk(null, device.getInterface(0));
        // reset, DTR and RTS on, no flow control
        connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0, 0, 0, null, 0, 5000);
        connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 1, 0x0303, 0, null, 0, 5000);
        connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 2, 0, 0, null, 0, 5000);
        applyLineConfig();
    }

    /**
     * The baud rate is 3 MHz divided by a divisor in eighths: 4800 gives 625, 9600 gives 312.5,
     * which is 312 with fraction code 1 in bits 14 and 15.
     */
    public void applyLineConfig() {
        int eighths = Math.round(24000000f / lineConfig.baudRate);
        int code = FRACTION_CODES[eighths & 7];
        int divisor = (eighths >> 3) | ((code & 3) << 14);
        connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 3, divisor, code >> 2, null, 0, 5000);
        int data = lineConfig.dataBits | (lineConfig.parity << 8) | ((lineConfig.stopBits == 2 ? 2 : 0) << 11);
        connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 4, data, 0, null, 0, 5000);
    }

    @Override
    public synchronized void setParameters(LineConfig lc) {
        lineConfig.add(lc);
        if (connection != null)
            applyLineConfig();
    }
}
