/*
 * Wraps an Android USB device as a serial port whose concrete drivers supply open and
 * setParameters, with findInterface and openBulk as helpers for them. openBulk checks permission,
 * opens the connection, claims interfaces and picks the bulk IN and OUT endpoints, then builds the
 * stream pair that getInputStream and getOutputStream return. The connection, endpoints and
 * streams are shared state that close clears, so the getters return null before opening and after
 * closing. Both streams transfer through bulkTransfer on the same connection, each locking on
 * itself around its own packet buffer.
 */
package usb;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
abstract public class UsbSerialDriver {
    public UsbDevice device;
    public UsbManager manager;

    public UsbSerialDriver(UsbManager manager, UsbDevice device) {
        this.device = device;
        this.manager = manager;
    }

    /** Set by openBulk while the device is open. */
    public UsbDeviceConnection connection;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    public InputStream input;
    public OutputStream output;
    /**
     * One LineConfig per driver, created with it and never replaced.
     */
    public final LineConfig lineConfig = new LineConfig();

    /**
     * Opens the device, claims the control interface (when not null) and the data interface, and
     * takes the data interface's bulk endpoints as the driver's streams.
     */
    public void openBulk(UsbInterface control, UsbInterface data) throws UsbException {
        // Checked before openDevice so a missing permission surfaces as a UsbException.
        if (!manager.hasPermission(device))
            throw new UsbException("no permission");
        connection = manager.openDevice(device);
        if (connection == null)
            throw new UsbException("cannot open " + device.getDeviceName());
        // The control claim runs first and a failure there skips the data claim; either failure
        // closes the connection before throwing. The true argument lets the claim detach a kernel
        // driver.
        if ((control != null && !connection.claimInterface(control, true)) || !connection.claimInterface(data, true)) {
            close();
            throw new UsbException("cannot claim interface");
        }
        // Every bulk endpoint is scanned; if several share a direction, the last one seen is kept,
        // and other endpoint types are skipped.
        for (int i = 0; i < data.getEndpointCount(); i++) {
            UsbEndpoint ep = data.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = ep;
            else outEndpoint = ep;
        }
        // Both directions are required; close also clears whichever endpoint was found.
        if (inEndpoint == null || outEndpoint == null) {
            close();
            throw new UsbException("no bulk endpoints");
        }
        input = new BulkInputStream(connection, inEndpoint);
        output = new BulkOutputStream(connection, outEndpoint);
    }

    /**
     * Safe to repeat: when nothing is open it only resets the fields to null.
     */
    public synchronized void close() {
        if (connection != null)
            connection.close();
        connection = null;
        inEndpoint = outEndpoint = null;
        input = null;
        output = null;
    }

    /** The first interface of the device with the given class, or null. */
    public UsbInterface findInterface(int interfaceClass) {
        // Scans in interface order, so when two interfaces match, the lower index wins.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass)
                return device.getInterface(i);
        }
        return null;
    }

    abstract public void open() throws UsbException;
    abstract public void setParameters(LineConfig lc);

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public static class UsbException extends Exception {
        public UsbException(String s) {
            super(s);
        }
    }

    /** Input stream reading from a USB bulk endpoint. */
    public static class BulkInputStream extends InputStream {
        public UsbDeviceConnection connection;
        public UsbEndpoint endpoint;
        /**
         * Milliseconds passed to bulkTransfer, here 30 seconds.
         */
        public int readTimeout = 30000;
        /**
         * Holds one packet, sized to the endpoint's max packet size; pos..count marks bytes not
         * yet returned.
         */
        public byte b[] = null;
        private int pos, count;

        public BulkInputStream(UsbDeviceConnection c, UsbEndpoint ep) {
            connection = c;
            endpoint = ep;
            readTimeout = 30000;
            b = new byte[ep.getMaxPacketSize()];
        }

        @Override
        public int read() throws IOException {
            synchronized (this) {
                // Buffer exhausted, so one whole packet is fetched; a zero-length result is
                // reported as a timeout, so this method never returns -1.
                if (pos >= count) {
                    int n = connection.bulkTransfer(endpoint, b, b.length, readTimeout);
                    if (n < 0)
                        throw new IOException("bulkTransfer() error");
                    if (n == 0) throw new IOException("timeout");
                    pos = 0;
                    count = n;
                }
                // Masks to 0..255, so byte 0xF0 returns 240, not -16.
                return b[pos++] & 0xff;
            }
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            synchronized (this) {
                // Bytes left by earlier single-byte reads are drained first and returned alone;
                // with 64-byte packets, after one read() the call read(buf, 0, 100) returns 63
                // without a transfer.
                if (pos < count) {
                    int k = Math.min(byteCount, count - pos);
                    System.arraycopy(b, pos, buffer, byteOffset, k);
                    pos += k;
                    return k;
                }
                int n;
                // At offset zero the caller's array is filled directly with up to byteCount bytes,
                // and a 0 result is returned as 0 rather than raised as a timeout.
                if (byteOffset == 0) {
                    n = connection.bulkTransfer(endpoint, buffer, byteCount,
                            readTimeout);
                    if (n < 0)
                        throw new IOException("bulkTransfer() error");
                    return n;
                } else {
                    // Non-zero offset: read one packet into the internal buffer, then copy
                    n = connection.bulkTransfer(endpoint, b, Math.min(byteCount, b.length),
                            readTimeout);
                    if (n < 0)
                        throw new IOException("bulkTransfer() error");
                    // n is at most min(byteCount, b.length), so one call here returns no more than
                    // one packet.
                    if (n > 0) {
                        System.arraycopy(b, 0, buffer, byteOffset, n);
                    }
                    return n;
                }
            }
        }
    }

    /** Output stream writing to a USB bulk endpoint in packet-sized chunks. */
    public static class BulkOutputStream extends OutputStream {
        public UsbDeviceConnection connection;
        public UsbEndpoint endpoint;
        /**
         * Milliseconds per chunk, here 2 seconds.
         */
        public int writeTimeout = 2000;
        public byte b[] = null;

        public BulkOutputStream(UsbDeviceConnection c, UsbEndpoint ep) {
            connection = c;
            endpoint = ep;
            writeTimeout = 2000;
            b = new byte[ep.getMaxPacketSize()];
        }

        @Override
        public void write(int oneByte) throws IOException {
            // OutputStream routes write(byte[]) to the three-argument write below.
            write(new byte[] {(byte) oneByte});
        }

        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            synchronized (this) {
                // Sends at most one packet per round; 150 bytes with 64-byte packets go as 64, 64
                // and 22.
                while (byteCount > 0) {
                    int chunk = (byteCount > b.length) ? b.length : byteCount;
                    System.arraycopy(buffer, byteOffset, b, 0, chunk);
                    int n = connection.bulkTransfer(endpoint, b, chunk,
                            writeTimeout);
                    if (n < 0)
                            throw new IOException("bulkTransfer() failed");
                    // Advances by what bulkTransfer reports, not the chunk size, so bytes a short
                    // transfer left are copied and sent again next round.
                    byteCount -= n;
                    byteOffset += n;
                }
            }
        }
    }
}
