/*
 * Tests the UsbPrint wrapper. Its scan reports permitted printers at once and again when a
 * permission broadcast arrives, and both of its XOR helpers combine a byte with the low byte of an
 * offset.
 */
package org.fenvotec.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printerstub.ShadowPrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class UsbPrintTest {

    @Test
    public void scanTellsListenerAgainAfterPermissionReply() {
        Application app = RuntimeEnvironment.getApplication();
        // The printer is attached without permission, so the first callback below must be empty.
        UsbDevice printer = ShadowPrinterConnection.attach(app, false);
        UsbPrint usbPrint = new UsbPrint(app);
        // Without the registered receiver, the grant broadcast would not reach the listener and
        // only one result would arrive.
        usbPrint.registerReceiver();
        // Listing names with false requests nothing, yet still includes the printer although it is
        // not yet permitted.
        assertEquals(Arrays.asList(printer.getDeviceName()), usbPrint.scanUsbPrinterDevicesName(false));
        assertEquals(printer, usbPrint.scanOnePrintUsbDevice());

        List<HashMap<String, UsbDevice>> results = new ArrayList<HashMap<String, UsbDevice>>();
        usbPrint.scanUsbPrinterDevices(results::add);
        // Grants permission, sends the reply broadcast and idles the main looper, so the second
        // callback arrives before the asserts.
        ShadowPrinterConnection.grantPermission(app, printer);
        assertEquals(2, results.size());
        assertTrue(results.get(0).isEmpty());
        assertEquals(printer, results.get(1).get(printer.getDeviceName()));
    }

    @Test
    public void xorWithLowByteOfOffset() {
        assertEquals((byte) 0xFF, UsbPrint.getXORValueS((byte) 0x0F, 0x1F0));
        assertEquals((byte) 0x0F, new UsbPrint(RuntimeEnvironment.getApplication()).getXORValue((byte) 0xFF, 0xF0));
    }
}
