/*
 * Stand-in for a USB ESC/POS receipt printer (58 mm), the device at the far end of the USB cable,
 * which the tests and the start don't have. It is a Robolectric shadow of UsbDeviceConnection: it
 * keeps every byte sent to an OUT endpoint and answers each DLE EOT query (10 04 n) with one status
 * byte; an IN transfer with nothing to say returns -1, as a read that times out.
 */
package printerstub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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

import java.io.ByteArrayOutputStream;

import org.fenvotec.print.PrintCode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowPrinterConnection {

    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static int pendingQueries = 0;
    private static byte status = 0;

    /** Builds a printer and plugs it in, with or without the app's permission. */
    public static UsbDevice attach(Context context, boolean permitted) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5850, 0, 0, 0,
                "stand-in", "58 mm receipt printer", "1.0", new UsbConfiguration[] {configuration},
                "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Answers the permission request as the system would: grants it and broadcasts the reply. */
    public static void grantPermission(Context context, UsbDevice device) {
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(PrintCode.ACTION_USB_PERMISSION)
                .setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Returns the bytes received since the last call, and forgets them. */
    public static byte[] takeReceived() {
        byte[] data = received.toByteArray();
        received.reset();
        return data;
    }

    /** The status byte the next DLE EOT query is answered with; 0 is ready. */
    public static void setStatus(int value) {
        status = (byte) value;
    }

    /** Forgets what was received and asked, and makes the printer ready again. */
    public static void reset() {
        received.reset();
        pendingQueries = 0;
        status = 0;
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {}

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, offset, length);
            for (int i = offset; i + 2 < offset + length; i++) {
                if (buffer[i] == 0x10 && buffer[i + 1] == 0x04) {
                    pendingQueries++;
                }
            }
            return length;
        }
        if (pendingQueries == 0 || length < 1) {
            return -1;
        }
        pendingQueries--;
        buffer[offset] = status;
        return 1;
    }
}
