/*
 * Feeds NMEA bytes to GPSService through a shadowed UsbDeviceConnection, with the device built as
 * a CDC ACM GPS receiver attached to the shadow UsbManager. The first test sets gpsmode 4, creates
 * the service and sends the broadcast that grants USB permission. It then queues one GGA sentence
 * and waits until the fix appears in the static GPSService.sensorData. The second test creates the
 * service with no device and checks that onDestroy ends the reader thread. Both tests reset
 * sensorData first, because it is static and shared.
 */
package usb;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.track.GpsState;
import de.dortetia.synovia.gps.GPSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** A USB GPS (CDC ACM) read by GPSService's mode 4 once the system grants permission. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbGpsReceiverTest.UsbHost.class)
public class UsbGpsReceiverTest {
    /** The device's side of the bulk IN endpoint: what the test puts here, the app reads. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbHost extends ShadowUsbDeviceConnection {
        /**
         * Static, so the test thread and the app's reader thread use the same queue; chunks left
         * unread stay queued for later tests.
         */
        static final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Writes to the OUT endpoint (0x02) go to the stock shadow; only reads from the IN
            // endpoint are served from the queue.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            try {
                // Waits at most 50 ms; when nothing is queued, it reports 0 bytes read rather than
                // blocking.
                byte[] chunk = incoming.poll(50, TimeUnit.MILLISECONDS);
                if (chunk == null)
                    return 0;
                // Each queued chunk is copied whole, so it must be no longer than the caller's
                // buffer.
                System.arraycopy(chunk, 0, buffer, 0, chunk.length);
                return chunk.length;
            } catch (InterruptedException e) {
                // Interruption is reported as -1, the negative result bulkTransfer gives on
                // failure.
                return -1;
            }
        }
    }

    private static UsbDevice acmGps() {
        // A communication-class interface without endpoints, followed by a CDC data interface
        // holding the bulk pair; together they give the device the CDC ACM layout.
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // 0x81 has the direction bit set, which makes it the IN endpoint the app reads; 0x02 is
        // OUT. Both are bulk endpoints with 64-byte packets.
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "gps", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        // The serial reader answers "1" to any package, the same serial that is passed to the
        // builder.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a7, 2, 0, 0, "u-blox", "GPS", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void usbGpsIsReadOncePermissionIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GPSService.sensorData = new GpsState();
        UsbDevice device = acmGps();
        // true attaches the device with permission already granted in the shadow UsbManager.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // Mode 4 is written before the service is created, so onCreate already sees it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "4").commit();
        GPSService service = Robolectric.buildService(GPSService.class).create().get();

        // the system's answer to the permission request
        app.sendBroadcast(new Intent("de.dortetia.synovia.USBReader.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Delivers the permission broadcast before any sentence is queued.
        shadowOf(Looper.getMainLooper()).idle();
        // The leading CRLF gives the sentence a line start. 4807.038 N is 48 + 7.038/60 = 48.1173
        // degrees, 01131.000 E is 11 + 31/60 = 11.5167, and 08 satellites are in use.
        UsbHost.incoming.put(("\r\n$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        // The lambda yields null until 8 used satellites are recorded, which shows the sentence
        // was parsed on the reader thread.
        waitFor(() -> GPSService.sensorData.usedSatellites == 8 ? true : null);
        assertEquals(48.1173, GPSService.sensorData.latitude, 1e-4);
        assertEquals(11.5167, GPSService.sensorData.longitude, 1e-4);
        // Stops the reader so that it does not run on past the test.
        service.onDestroy();
    }

    /** Stopped while no device is granted, the reader waiting for a driver ends too. */
    @Test
    public void stopEndsTheReaderWaitingForADevice() throws Exception {
        GPSService.sensorData = new GpsState();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("gpsmode", "4").commit();
        GPSService service = Robolectric.buildService(GPSService.class).create().get();
        // Taken before onDestroy so the thread can still be joined afterwards.
        Thread reader = service.usbReceiver.monitor.readerThread;
        service.onDestroy();
        // join returns after 2 seconds even if the thread is still running; isAlive then decides
        // whether the test passes.
        reader.join(2000);
        assertFalse(reader.isAlive());
    }
}
