package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Prolific PL2303 USB serial adapters (vendor 0x067B). Their single interface holds the bulk
 * endpoints; the line is set with the same class requests as CDC ACM.
 */
public class Pl2303Driver extends UsbSerialDriver {

    public Pl2303Driver(UsbManager manager, UsbDevice device) throws UsbException {
        super(manager, device);
        if (device.getVendorId() != 0x067B || device.getInterfaceCount() == 0)
            throw new UsbException("not a PL2303 device");
    }

    @Override
    public synchronized void open() throws UsbException {
        openBulk(null, device.getInterface(0));
        applyLineConfig();
    }

    public void applyLineConfig() {
        connection.controlTransfer(0x21, 0x20, 0, 0, lineConfig.toLineCoding(), 7, 5000);
        connection.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 5000);
    }

    @Override
    public synchronized void setParameters(LineConfig lc) {
        lineConfig.add(lc);
        if (connection != null)
            applyLineConfig();
    }
}
