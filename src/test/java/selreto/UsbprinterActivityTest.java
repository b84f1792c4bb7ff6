/*
 * Drives UsbprinterActivity under Robolectric against the printer that ShadowPrinterConnection
 * attaches, and checks both each call's return code and the exact bytes the printer got. The
 * shadow keeps its buffer, status byte and query count in static fields, so setUp clears them
 * before each test, and launch drops whatever the Activity sends while starting. takeReceived
 * returns and clears the buffer, so each byte assertion covers only what was sent since the
 * previous one.
 */
package selreto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.fenvotec.print.PrintCode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import printerstub.ShadowPrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class UsbprinterActivityTest implements PrintCode {

    /**
     * Gives each file test its own directory, which JUnit removes afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow's state is static, so without this the bytes, pending queries or status left
        // by one test would leak into the next.
        ShadowPrinterConnection.reset();
    }

    /** Attaches the stand-in printer, launches the Activity and forgets what the launch sent. */
    private UsbprinterActivity launch(boolean permitted) {
        ShadowPrinterConnection.attach(app, permitted);
        // setup runs the whole create, start and resume sequence, during which the Activity may
        // already send to a permitted printer.
        UsbprinterActivity activity = Robolectric.buildActivity(UsbprinterActivity.class).setup().get();
        ShadowPrinterConnection.takeReceived();
        return activity;
    }

    /**
     * Takes ints so that bytes above 0x7F can be written without casts; each value keeps only its
     * low 8 bits, so 0xD6 becomes the signed byte -42.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    @Test
    public void startAsksPermissionAndUnregistersOnDestroy() {
        UsbDevice printer = ShadowPrinterConnection.attach(app, false);
        // The printer is attached without permission, so starting the Activity can only ask for
        // it.
        ActivityController<UsbprinterActivity> controller = Robolectric.buildActivity(UsbprinterActivity.class).setup();
        Intent reply = new Intent(ACTION_USB_PERMISSION);
        // By this point the Activity has registered a receiver for the permission reply.
        assertTrue(shadowOf(app).hasReceiverForIntent(reply));
        // The Activity refuses with ZQ_NOPERMISSION and, as the next line checks, sends nothing.
        assertEquals(ZQ_NOPERMISSION, controller.get().PRN_PrintText("x", ALIGNMENT_LEFT, FT_DEFAULT, TS_0WIDTH));
        assertArrayEquals(new byte[0], ShadowPrinterConnection.takeReceived());

        // grantPermission updates the manager and delivers the reply, after which the same call
        // goes through.
        ShadowPrinterConnection.grantPermission(app, printer);
        assertEquals(ZQ_SUCCESS, controller.get().PRN_PrintText("x", ALIGNMENT_LEFT, FT_DEFAULT, TS_0WIDTH));
        controller.destroy();
        // Destroying the Activity removes its receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(reply));
    }

    @Test
    public void printTextSetsEveryStyleThenSendsGbk() {
        UsbprinterActivity activity = launch(true);
        assertEquals(ZQ_SUCCESS, activity.PRN_PrintText("A中", ALIGNMENT_RIGHT,
                FT_FONTB | FT_BOLD | FT_UNDERLINE | FT_REVERSE, TS_2WIDTH | TS_1HEIGHT));
        assertEquals(ZQ_SUCCESS, activity.PRN_PrintText("b", ALIGNMENT_CENTER, FT_DEFAULT, TS_0WIDTH));
        // First call: right alignment is 2, all four flags give 1, TS_2WIDTH | TS_1HEIGHT is 0x21,
        // then 'A' and GBK D6 D0 for 中. Second call: center is 1, every flag goes back to 0 and
        // the size to 0, then 'b'. Neither call adds a line feed.
        assertArrayEquals(bytes(0x1B, 0x61, 2, 0x1B, 0x4D, 1, 0x1B, 0x45, 1, 0x1B, 0x2D, 1, 0x1D, 0x42, 1, 0x1D, 0x21, 0x21,
                'A', 0xD6, 0xD0,
                0x1B, 0x61, 1, 0x1B, 0x4D, 0, 0x1B, 0x45, 0, 0x1B, 0x2D, 0, 0x1D, 0x42, 0, 0x1D, 0x21, 0, 'b'),
                ShadowPrinterConnection.takeReceived());
    }

    @Test
    public void printBarcodeMapsSymbologyAndCode128Sets() {
        UsbprinterActivity activity = launch(true);
        byte[] data = "12".getBytes();
        assertEquals(ZQ_SUCCESS, activity.PRN_PrintBarcode(data, 2, BCS_Code128, BC_HEIGHT_025_0625, 3, ALIGNMENT_CENTER, BC_TEXT_BELOW));
        assertEquals(ZQ_SUCCESS, activity.PRN_PrintBarcode(data, 2, BCS_Code128_ZQ, BC_HEIGHT_075_1875, 6, ALIGNMENT_LEFT, BC_TEXT_NONE));
        assertEquals(ZQ_SUCCESS, activity.PRN_PrintBarcode(data, 2, BCS_JAN8, BC_HEIGHT_05_125, 2, ALIGNMENT_RIGHT, BC_TEXT_ABOVE));
        // Heights 50, 150 and 100 are 2, 6 and 4 times 25. Code128 gets m = 73 with "{B" counted
        // in n = 4; Code128_ZQ gets the same m with n = 2 and the data as given; JAN8 gets m = 68.
        assertArrayEquals(bytes(0x1B, 0x61, 1, 0x1D, 0x68, 50, 0x1D, 0x77, 3, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, 4, '{', 'B', '1', '2',
                0x1B, 0x61, 0, 0x1D, 0x68, 150, 0x1D, 0x77, 6, 0x1D, 0x48, 0, 0x1D, 0x6B, 73, 2, '1', '2',
                0x1B, 0x61, 2, 0x1D, 0x68, 100, 0x1D, 0x77, 2, 0x1D, 0x48, 1, 0x1D, 0x6B, 68, 2, '1', '2'),
                ShadowPrinterConnection.takeReceived());
    }

    @Test
    public void printBitmapSendsRasterOfDarkOpaquePixels() {
        UsbprinterActivity activity = launch(true);
        // 9 dots wide makes 2 bytes per row; with IMAGE_2WIDTH the image prints 18 dots, well
        // inside 384.
        Bitmap image = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        // Luminance 127 is below 128 and prints, while 128 in the next pixel does not.
        image.setPixel(1, 0, Color.rgb(127, 127, 127));
        image.setPixel(2, 0, Color.rgb(128, 128, 128));
        // Fully black but with alpha 127, so it stays blank.
        image.setPixel(3, 0, Color.argb(127, 0, 0, 0));
        image.setPixel(8, 1, Color.BLACK);
        assertEquals(ZQ_SUCCESS, activity.PRN_PrintBitmap(image, IMAGE_2WIDTH, ALIGNMENT_CENTER));
        // Header: center is 1, m = 1, width 2 bytes, height 2 rows. Row 0 has dots 0 and 1, giving
        // 0xC0, then 0x00. Row 1 has only dot 8, the top bit of its second byte, giving 0x00 then
        // 0x80.
        assertArrayEquals(bytes(0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 1, 2, 0, 2, 0, 0xC0, 0x00, 0x00, 0x80),
                ShadowPrinterConnection.takeReceived());
    }

    private String writeImage(String format, String name) throws Exception {
        // Every pixel of a new TYPE_INT_RGB image is black; only the first is made white, so the
        // row prints as 0x7F.
        BufferedImage image = new BufferedImage(8, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xFFFFFF);
        File file = folder.newFile(name);
        ImageIO.write(image, format, file);
        return file.getPath();
    }

    @Test
    public void printBmpFileLeftAligned() throws Exception {
        assertEquals(ZQ_SUCCESS, launch(true).PRN_PrintBMPFile(writeImage("bmp", "logo.bmp"), IMAGE_2HEIGHT));
        // BMP printing always uses left alignment, sent as 0, and IMAGE_2HEIGHT is mode 2.
        assertArrayEquals(bytes(0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 2, 1, 0, 1, 0, 0x7F), ShadowPrinterConnection.takeReceived());
    }

    @Test
    public void printPngFileAligned() throws Exception {
        assertEquals(ZQ_SUCCESS, launch(true).PRN_PrintPNGFile(writeImage("png", "logo.png"), IMAGE_NORMAL, ALIGNMENT_RIGHT));
        // PNG printing keeps the alignment it is given, right as 2, here with mode 0.
        assertArrayEquals(bytes(0x1B, 0x61, 2, 0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, 0x7F), ShadowPrinterConnection.takeReceived());
    }

    @Test
    public void lineFeedCutAndCashbox() {
        UsbprinterActivity activity = launch(true);
        // 255 is the largest line count ESC d accepts here.
        assertEquals(ZQ_SUCCESS, activity.PRN_LineFeed(255));
        assertEquals(ZQ_SUCCESS, activity.PRN_CutPaper());
        assertEquals(ZQ_SUCCESS, activity.PRN_OpenCashbox());
        assertArrayEquals(bytes(0x1B, 0x64, 255, 0x1D, 0x56, 0x42, 0, 0x1B, 0x70, 0, 0x19, 0xFA),
                ShadowPrinterConnection.takeReceived());
    }

    @Test
    public void statusReadsEachBit() {
        UsbprinterActivity activity = launch(true);
        // Pairs of a status byte and the expected result: bit 0x04 means cover open, 0x20 paper
        // end, both together are OR'd, and 0x40 is a fault on its own.
        int[][] answers = {{0x00, ZQ_SUCCESS}, {0x04, STATUS_COVEROPEN}, {0x20, STATUS_PAPEREND},
                {0x24, STATUS_COVEROPEN | STATUS_PAPEREND}, {0x40, STATUS_ERROR}};
        for (int[] answer : answers) {
            ShadowPrinterConnection.setStatus(answer[0]);
            assertEquals(answer[1], activity.PRN_Status());
            // Only the query shows up; the answer travels on the IN endpoint, which the buffer
            // does not record.
            assertArrayEquals(bytes(0x10, 0x04, 0x02), ShadowPrinterConnection.takeReceived());
        }
    }

    @Test
    public void sendQueryAndReadAnswer() {
        UsbprinterActivity activity = launch(true);
        ShadowPrinterConnection.setStatus(0x12);
        // Only the first 3 bytes are sent, so 0xEE never reaches the printer, and the shadow
        // counts one pending query.
        assertEquals(ZQ_SUCCESS, activity.PRN_SendData(bytes(0x10, 0x04, 0x01, 0xEE), 3));
        assertArrayEquals(bytes(0x10, 0x04, 0x01), ShadowPrinterConnection.takeReceived());
        byte[] answer = new byte[4];
        // The shadow answers one byte into a four-byte buffer, and the read still reports success.
        assertEquals(ZQ_SUCCESS, activity.PRN_ReadData(answer, 4));
        assertEquals(0x12, answer[0]);
        // No query is pending any more, so the shadow returns -1, as a timed-out read would, and
        // the Activity reports ZQ_READERROR.
        assertEquals(ZQ_READERROR, activity.PRN_ReadData(answer, 4));
        byte[] big = new byte[20000];
        // Filling only from 16384 onward makes the two chunks differ, so the equality below also
        // shows they arrived whole and in order.
        Arrays.fill(big, 16384, big.length, (byte) 0x55);
        assertEquals(ZQ_SUCCESS, activity.PRN_SendData(big, big.length));
        assertArrayEquals(big, ShadowPrinterConnection.takeReceived());
    }

    @Test
    public void resetOncePerProcessAfterItSucceeds() {
        UsbDevice printer = ShadowPrinterConnection.attach(app, false);
        // Without permission, the reset sends nothing and reports false.
        assertFalse(prn5850usb.resetPrinterDevicesIfNecessary(app));
        ShadowPrinterConnection.grantPermission(app, printer);
        new prn5850usb(app);
        // The first construction after the grant sends ESC @.
        assertArrayEquals(bytes(0x1B, 0x40), ShadowPrinterConnection.takeReceived());
        new prn5850usb(app);
        // The second construction sends nothing, because the reset has already succeeded.
        assertArrayEquals(new byte[0], ShadowPrinterConnection.takeReceived());
    }

    @Test
    public void errorCodes() throws Exception {
        UsbprinterActivity activity = Robolectric.buildActivity(UsbprinterActivity.class).setup().get();
        // Nothing is attached yet, so the Activity has no printer and returns ZQ_NOPRNPORT.
        assertEquals(ZQ_NOPRNPORT, activity.PRN_CutPaper());

        activity = launch(true);
        assertEquals(ZQ_ERRPARAM, activity.PRN_PrintText("", ALIGNMENT_LEFT, FT_DEFAULT, TS_0WIDTH));
        // Alignment 3 is past ALIGNMENT_RIGHT.
        assertEquals(ZQ_ERRPARAM, activity.PRN_PrintText("x", 3, FT_DEFAULT, TS_0WIDTH));
        // 0x10 lies outside the four attribute bits.
        assertEquals(ZQ_ERRPARAM, activity.PRN_PrintText("x", ALIGNMENT_LEFT, 0x10, TS_0WIDTH));
        // 0x08 lies outside the 0x77 size mask.
        assertEquals(ZQ_ERRPARAM, activity.PRN_PrintText("x", ALIGNMENT_LEFT, FT_DEFAULT, 0x08));
        byte[] data = "1".getBytes();
        // 0x66 matches no symbology.
        assertEquals(ZQ_ERRPARAM, activity.PRN_PrintBarcode(data, 1, 0x66, BC_HEIGHT_05_125, 2, ALIGNMENT_LEFT, BC_TEXT_NONE));
        // Height 7 is past BC_HEIGHT_075_1875; the next two lines push the width to 7 and the text
        // position to 3.
        assertEquals(ZQ_ERRPARAM, activity.PRN_PrintBarcode(data, 1, BCS_EAN13, 7, 2, ALIGNMENT_LEFT, BC_TEXT_NONE));
        assertEquals(ZQ_ERRPARAM, activity.PRN_PrintBarcode(data, 1, BCS_EAN13, BC_HEIGHT_05_125, 7, ALIGNMENT_LEFT, BC_TEXT_NONE));
        assertEquals(ZQ_ERRPARAM, activity.PRN_PrintBarcode(data, 1, BCS_EAN13, BC_HEIGHT_05_125, 2, ALIGNMENT_LEFT, 3));
        assertEquals(ZQ_ERRPARAM, activity.PRN_PrintBitmap(null, IMAGE_NORMAL));
        // Mode 4 is past IMAGE_2WIDTH2HEIGHT.
        assertEquals(ZQ_ERRPARAM, activity.PRN_PrintBitmap(Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888), 4));
        assertEquals(ZQ_ERRPARAM, activity.PRN_LineFeed(256));
        // Size 2 exceeds the one-byte array, and a size of 0 is refused the same way.
        assertEquals(ZQ_ERRPARAM, activity.PRN_SendData(data, 2));
        assertEquals(ZQ_ERRPARAM, activity.PRN_ReadData(data, 0));

        File text = folder.newFile("notes.bmp");
        Files.write(text.toPath(), "not an image".getBytes());
        // The file holds text rather than the BM signature, so it is refused before decoding.
        assertEquals(ZQ_WRONGFILE, activity.PRN_PrintBMPFile(text.getPath(), IMAGE_NORMAL));
        // The file does not exist, so the header read fails.
        assertEquals(ZQ_WRONGFILE, activity.PRN_PrintPNGFile(new File(folder.getRoot(), "none.png").getPath(), IMAGE_NORMAL));
        // 193 dots doubled is 386, more than the 384-dot head.
        assertEquals(ZQ_WRONGDATA, activity.PRN_PrintBitmap(Bitmap.createBitmap(193, 1, Bitmap.Config.ARGB_8888), IMAGE_2WIDTH));
        // None of the failed calls put a byte on the wire.
        assertArrayEquals(new byte[0], ShadowPrinterConnection.takeReceived());
    }
}
