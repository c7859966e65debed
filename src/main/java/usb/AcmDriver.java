package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * USB CDC ACM serial devices (a communication interface of class 2 beside a data interface of
 * class 10), as most GPS receivers with a native USB port are.
 */
public class AcmDriver extends UsbSerialDriver {
    public final UsbInterface controlInterface;
    public final UsbInterface dataInterface;

    public AcmDriver(UsbManager manager, UsbDevice device) throws UsbException {
        super(manager, device);
        controlInterface = findInterface(UsbConstants.USB_CLASS_COMM);
        dataInterface = findInterface(UsbConstants.USB_CLASS_CDC_DATA);
        if (controlInterface == null || dataInterface == null)
            throw new UsbException("no CDC ACM interfaces");
    }

    @Override
    public synchronized void open() throws UsbException {
        openBulk(controlInterface, dataInterface);
        applyLineConfig();
    }

    /** SET_LINE_CODING, then SET_CONTROL_LINE_STATE with DTR and RTS on. */
    public void applyLineConfig() {
        connection.controlTransfer(0x21, 0x20, 0, controlInterface.getId(), lineConfig.toLineCoding(), 7, 5000);
        connection.controlTransfer(0x21, 0x22, 0x03, controlInterface.getId(), null, 0, 5000);
    }

    @Override
    public synchronized void setParameters(LineConfig lc) {
        lineConfig.add(lc);
        if (connection != null)
            applyLineConfig();
    }
}
