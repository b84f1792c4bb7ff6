/*
 * Prints a sample receipt through UsbprinterActivity and writes each call's return code, together
 * with the bytes the printer received for it, to standard output; it asserts nothing. The first
 * text call comes before permission is granted, so it shows the refusal and an empty dump.
 * grantPermission then lets the remaining calls through, and destroying the controller ends the
 * Activity.
 */
package selreto;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import printerstub.ShadowPrinterConnection;

/**
 * The start: plays the host (Android, through Robolectric) with the stand-in printer of stubs/
 * plugged in, and uses UsbprinterActivity as an app would. Run it with
 * mvn test -Dtest=UsbprinterExample
 */
@RunWith(RobolectricTestRunner.class)
public class UsbprinterExample {

    @Test
    public void printReceipt() {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice printer = ShadowPrinterConnection.attach(app, false);
        ActivityController<UsbprinterActivity> controller = Robolectric.buildActivity(UsbprinterActivity.class).setup();
        UsbprinterActivity activity = controller.get();

        // As in the Activity test, this returns ZQ_NOPERMISSION and the printer receives nothing.
        show("PRN_PrintText before permission", activity.PRN_PrintText("Hello\n", 0, 0, 0));
        ShadowPrinterConnection.grantPermission(app, printer);
        System.out.println("permission granted");

        show("PRN_PrintText", activity.PRN_PrintText("RECEIPT\n", UsbprinterActivity.ALIGNMENT_CENTER,
                UsbprinterActivity.FT_BOLD, UsbprinterActivity.TS_1WIDTH | UsbprinterActivity.TS_1HEIGHT));
        show("PRN_PrintText", activity.PRN_PrintText("Coffee   3.50\n", UsbprinterActivity.ALIGNMENT_LEFT,
                UsbprinterActivity.FT_UNDERLINE, UsbprinterActivity.TS_0WIDTH));
        byte[] code = "1234567890128".getBytes();
        // The length passed is the full 13 digits of an EAN13 code.
        show("PRN_PrintBarcode", activity.PRN_PrintBarcode(code, code.length, UsbprinterActivity.BCS_EAN13,
                UsbprinterActivity.BC_HEIGHT_05_125, 2, UsbprinterActivity.ALIGNMENT_CENTER, UsbprinterActivity.BC_TEXT_BELOW));
        // 16×2 logo: row 0 has its left 8 dots black, giving FF 00, and row 1 its right 8 dots,
        // giving 00 FF; the two-argument call supplies no alignment.
        Bitmap logo = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            logo.setPixel(x, 0, Color.BLACK);
            logo.setPixel(x + 8, 1, Color.BLACK);
        }
        show("PRN_PrintBitmap", activity.PRN_PrintBitmap(logo, UsbprinterActivity.IMAGE_NORMAL));
        show("PRN_LineFeed", activity.PRN_LineFeed(3));
        show("PRN_CutPaper", activity.PRN_CutPaper());
        show("PRN_OpenCashbox", activity.PRN_OpenCashbox());
        // Only the query 10 04 02 appears in the dump, because the answer travels the other way.
        show("PRN_Status", activity.PRN_Status());
        System.out.println("SDK_Version -> " + activity.SDK_Version());

        controller.destroy();
        System.out.println("activity destroyed");
    }

    /**
     * Calling takeReceived right after each call clears the buffer, so every line shows only that
     * call's bytes, and " nothing" marks a call that sent none.
     */
    private static void show(String call, int nRet) {
        StringBuilder hex = new StringBuilder();
        for (byte b : ShadowPrinterConnection.takeReceived()) {
            hex.append(String.format(" %02X", b));
        }
        System.out.println(call + " -> " + nRet + "; printer received:" + (hex.length() == 0 ? " nothing" : hex));
    }
}
