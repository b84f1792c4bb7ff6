/*
 * Finds attached USB devices that expose a printer-class interface, asks the user for permission
 * to use them, and drives a 58 mm thermal printer with ESC/POS byte commands. Each print method
 * checks its arguments, builds a command prefix and a payload, and passes them through sendCommand
 * and printBytes to transfer. transfer opens the device, claims the printer interface, runs bulk
 * transfers, then releases and closes it, so no connection outlives a call. Scanning keeps one
 * static listener, which the static receiver calls again on each broadcast it is registered for.
 * Failures come back as the ZQ_ and STATUS_ codes of PrintCode rather than as exceptions.
 */
package org.fenvotec.print;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * USB 打印机的查找、权限、收发，以及 58mm 热敏打印机的 ESC/POS 指令；指令都经 printBytes 发出。
 */
public class UsbPrintHelper implements PrintCode {

    /**
     * Writes longer than this are split: 20000 bytes go out as 16384 bytes and then 3616.
     */
    private static final int MAX_PACKET_SIZE = 16384;   // 每次 bulkTransfer 最多发送的字节数
    /**
     * Applies to each bulkTransfer call separately, so a chunked write may wait this long for
     * every chunk.
     */
    private static final int USB_TIMEOUT     = 3000;   // 毫秒
    /**
     * PRNPrintBitmap rejects images whose printed width exceeds this; with IMAGE_2WIDTH a 193-dot
     * image needs 386 dots and fails.
     */
    private static final int PRINT_WIDTH     = 384;   // 打印头点数

    // 扫描结果：当前已有权限的打印机
    public interface OnScanResultLsn{
        /**
         * The map is keyed by device name and holds only printers the app already has permission
         * for; it is empty when there are none.
         */
        void onScanResult(HashMap<String, UsbDevice> devices);
    }

    /**
     * Only one listener is kept: each scan replaces it, and while it is null the receiver ignores
     * broadcasts.
     */
    private static OnScanResultLsn mScanResultLsn = null;

    // 权限应答和拔出时，把已有权限的打印机交给保存的回调
    public static final BroadcastReceiver mUsbPermissionBroadcastReceiver = new BroadcastReceiver(){
        // Neither the action nor the grant extras are read; the receiver asks UsbManager again and
        // reports the full list of permitted printers, so a denied or detached device simply drops
        // out of the next result.
        @Override
        public void onReceive(Context context, Intent intent){
            if(mScanResultLsn != null){
                UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
                mScanResultLsn.onScanResult(getPermittedPrinterDevices(usbManager));
            }
        }
    };

    // 已连接的打印机，按设备名索引
    public static HashMap<String, UsbDevice> getUsbPrinterDevices(UsbManager usbManager){
        // A fresh map each call; a device counts as a printer when any of its interfaces has the
        // printer class, and an empty map means none is attached.
        HashMap<String, UsbDevice> devices = new HashMap<String, UsbDevice>();
        for(UsbDevice device : usbManager.getDeviceList().values()){
            if(getPrinterInterface(device) != null){
                devices.put(device.getDeviceName(), device);
            }
        }
        return devices;
    }

    /**
     * Returns every printer found, permitted or not; the permission requests only start here, and
     * their answers arrive later as broadcasts.
     */
    public static HashMap<String, UsbDevice> getUsbPrinterDevices(Context context, UsbManager usbManager, boolean request){
        HashMap<String, UsbDevice> devices = getUsbPrinterDevices(usbManager);
        if(request){
            for(UsbDevice device : devices.values()){
                requestPermission(context, usbManager, device);
            }
        }
        return devices;
    }

    /**
     * The order follows the map's key set, not the order in which the printers were attached.
     */
    public static ArrayList<String> getUsbPrinterDevicesName(Context context, UsbManager usbManager, boolean request){
        return new ArrayList<String>(getUsbPrinterDevices(context, usbManager, request).keySet());
    }

    private static HashMap<String, UsbDevice> getPermittedPrinterDevices(UsbManager usbManager){
        HashMap<String, UsbDevice> devices = new HashMap<String, UsbDevice>();
        for(UsbDevice device : getUsbPrinterDevices(usbManager).values()){
            if(usbManager.hasPermission(device)){
                devices.put(device.getDeviceName(), device);
            }
        }
        return devices;
    }

    // 没有权限时才申请
    public static void requestPermission(Context context, UsbManager usbManager, UsbDevice usbDevice){
        // No dialog is shown for a device already granted, so no permission broadcast follows for
        // it.
        if(usbManager.hasPermission(usbDevice)){
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        // Restricting the intent to this package keeps the reply broadcast inside the app.
        intent.setPackage(context.getPackageName());
        // Android 12 起须可变，系统才能填入设备和结果
        int nFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, intent, nFlags));
    }

    // 保存回调并申请权限，立即回调已有权限的打印机，之后每次应答再回调
    public static void scanUsbPrinterDevices(Context context, UsbManager usbManager, OnScanResultLsn lsn){
        // Set before the requests below go out, so replies reach this listener and not a previous
        // one.
        mScanResultLsn = lsn;
        // Called only to request permission for every printer; its returned map is not used.
        getUsbPrinterDevices(context, usbManager, true);
        // This first callback runs at once, so it lists only printers granted earlier; a newly
        // requested printer appears in a later callback, once the grant broadcast arrives.
        lsn.onScanResult(getPermittedPrinterDevices(usbManager));
    }

    public static boolean scanUsbPrinterDevicesWithReset(Context context){
        return scanUsbPrinterDevicesWithReset(context, (UsbManager)context.getSystemService(Context.USB_SERVICE));
    }

    // 向每台已有权限的打印机发送 ESC @，至少一台成功时返回 true
    public static boolean scanUsbPrinterDevicesWithReset(Context context, UsbManager usbManager){
        // Goes over all printers, permitted or not; an unpermitted one gets ZQ_NOPERMISSION from
        // transfer without any byte sent, so the result is false when nothing is attached or
        // nothing is permitted.
        boolean bReset = false;
        byte[] bytData = {0x1B, 0x40};
        for(UsbDevice device : getUsbPrinterDevices(usbManager).values()){
            if(printBytes(usbManager, device, bytData, bytData.length) == ZQ_SUCCESS){
                bReset = true;
            }
        }
        return bReset;
    }

    /**
     * Sends the first nSize bytes of bytData; nSize must lie between 1 and bytData.length.
     */
    public static int printBytes(UsbManager usbManager, UsbDevice usbDevice, byte[] bytData, int nSize){
        return transfer(usbManager, usbDevice, bytData, nSize, UsbConstants.USB_DIR_OUT);
    }

    /**
     * ZQ_SUCCESS only says the transfer did not fail: the byte count is dropped, so a one-byte
     * answer read into a four-byte buffer still succeeds, with only the first byte filled.
     */
    public static int readBytes(UsbManager usbManager, UsbDevice usbDevice, byte[] bytData, int nSize){
        return transfer(usbManager, usbDevice, bytData, nSize, UsbConstants.USB_DIR_IN);
    }

    /**
     * The first printer-class interface wins; null leaves the device unlisted and makes every
     * transfer to it ZQ_USBERROR.
     */
    private static UsbInterface getPrinterInterface(UsbDevice usbDevice){
        for(int i = 0; i < usbDevice.getInterfaceCount(); i++){
            if(usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER){
                return usbDevice.getInterface(i);
            }
        }
        return null;
    }

    /**
     * Returns the first bulk endpoint pointing the requested way, or null, as for a read on an
     * interface that has no IN bulk endpoint.
     */
    private static UsbEndpoint getBulkEndpoint(UsbInterface usbInterface, int nDirection){
        for(int i = 0; i < usbInterface.getEndpointCount(); i++){
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if(endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == nDirection){
                return endpoint;
            }
        }
        return null;
    }

    // 在打印机接口的批量端点上收发；打开后总是释放接口并关闭
    private static int transfer(UsbManager usbManager, UsbDevice usbDevice, byte[] bytData, int nSize, int nDirection){
        // The checks run in a fixed order: a null device reports ZQ_NOPRNPORT even when the data
        // is also bad, and bad data reports ZQ_ERRPARAM before permission is looked at.
        if(usbDevice == null){
            return ZQ_NOPRNPORT;
        }
        // Zero or oversized sizes are refused: a one-byte array with nSize 2 gives ZQ_ERRPARAM.
        if(bytData == null || nSize < 1 || nSize > bytData.length){
            return ZQ_ERRPARAM;
        }
        if(!usbManager.hasPermission(usbDevice)){
            return ZQ_NOPERMISSION;
        }
        UsbInterface usbInterface = getPrinterInterface(usbDevice);
        UsbEndpoint endpoint = usbInterface == null ? null : getBulkEndpoint(usbInterface, nDirection);
        // The device is opened only after the interface and endpoint are found, so those failures
        // leave nothing to close; a missing interface, a missing endpoint and a failed open all
        // end in the same ZQ_USBERROR.
        UsbDeviceConnection connection = endpoint == null ? null : usbManager.openDevice(usbDevice);
        if(connection == null){
            return ZQ_USBERROR;
        }
        try{
            // Passing true as force lets Android detach a kernel driver holding the interface.
            // When the claim fails, the return still passes through finally, which releases and
            // closes.
            if(!connection.claimInterface(usbInterface, true)){
                return ZQ_USBERROR;
            }
            if(nDirection == UsbConstants.USB_DIR_IN){
                // A read is a single transfer of up to nSize bytes; a negative result, such as a
                // timeout, becomes ZQ_READERROR.
                return connection.bulkTransfer(endpoint, bytData, nSize, USB_TIMEOUT) < 0 ? ZQ_READERROR : ZQ_SUCCESS;
            }
            // 四参数的 bulkTransfer（API 12）没有偏移，所以分包复制
            for(int nOffset = 0; nOffset < nSize; nOffset += MAX_PACKET_SIZE){
                int nLen = Math.min(MAX_PACKET_SIZE, nSize - nOffset);
                // A short or failed chunk stops the loop with ZQ_SENDERROR; chunks already sent
                // are not taken back.
                if(connection.bulkTransfer(endpoint, Arrays.copyOfRange(bytData, nOffset, nOffset + nLen), nLen, USB_TIMEOUT) != nLen){
                    return ZQ_SENDERROR;
                }
            }
            return ZQ_SUCCESS;
        }finally{
            // The interface is released before the connection closes, whether the method returns
            // normally, returns an error or throws.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

    // 拼起各段，一次发送
    private static int sendCommand(UsbManager usbManager, UsbDevice usbDevice, byte[]... bytParts){
        // Joining the parts lets a command prefix and its payload travel in one transfer, with a
        // single open and claim of the device.
        ByteArrayOutputStream bytData = new ByteArrayOutputStream();
        for(byte[] bytPart : bytParts){
            bytData.write(bytPart, 0, bytPart.length);
        }
        return printBytes(usbManager, usbDevice, bytData.toByteArray(), bytData.size());
    }

    /**
     * The bound check needs the three alignment constants to be consecutive; the tests send them
     * as 0, 1 and 2, so 3 is refused.
     */
    private static boolean isAlignment(int Alignment){
        return Alignment >= ALIGNMENT_LEFT && Alignment <= ALIGNMENT_RIGHT;
    }

    /**
     * Turns one attribute flag into the 0 or 1 on/off argument that the ESC/POS style commands
     * take.
     */
    private static byte getBit(int Attribute, int nFlag){
        return (byte)((Attribute & nFlag) != 0 ? 1 : 0);
    }

    // 每次设定全部样式；不追加换行
    public static int PRNPrintText(UsbManager usbManager, UsbDevice usbDevice, String Data, int Alignment, int Attribute, int TextSize){
        // Attribute may use only its low four bits, one per style flag. TextSize may use only the
        // bits of 0x77: a width multiplier in the high nibble and a height multiplier in the low
        // one, each 0 to 7. So 0x10 and 0x08 are refused, while TS_2WIDTH | TS_1HEIGHT goes out as
        // 0x21.
        if(Data == null || Data.length() == 0 || !isAlignment(Alignment) || (Attribute & ~0x0F) != 0 || (TextSize & ~0x77) != 0){
            return ZQ_ERRPARAM;
        }
        // Every style is written on each call, so nothing carries over: a plain call after a bold
        // one sends 0 for bold, underline, reverse and font B.
        byte[] bytStyle = {
                0x1B, 0x61, (byte)Alignment,   // ESC a 对齐
                0x1B, 0x4D, getBit(Attribute, FT_FONTB),   // ESC M 字体
                0x1B, 0x45, getBit(Attribute, FT_BOLD),   // ESC E 加粗
                0x1B, 0x2D, getBit(Attribute, FT_UNDERLINE),   // ESC - 下划线
                0x1D, 0x42, getBit(Attribute, FT_REVERSE),   // GS B 反显
                0x1D, 0x21, (byte)TextSize};   // GS ! 字号
        // Text is encoded as GBK, so "中" goes out as the two bytes D6 D0 while each ASCII
        // character stays one byte.
        return sendCommand(usbManager, usbDevice, bytStyle, Data.getBytes(Charset.forName("GBK")));
    }

    // GS k 的 m，未知返回 -1
    private static int getBarcodeType(int nSymbology){
        // Paired symbologies share one code, so EAN13 and JAN13 both send 67, and the two Code128
        // choices both send 73.
        switch(nSymbology){
            case BCS_EAN13:
            case BCS_JAN13:
                return 67;
            case BCS_EAN8:
            case BCS_JAN8:
                return 68;
            case BCS_Code39:
                return 69;
            case BCS_Code128:
            case BCS_Code128_ZQ:
                return 73;
            default:
                return -1;
        }
    }

    // 高度每 1/8 英寸 25 点；BCS_Code128 加 "{B"，BCS_Code128_ZQ 原样发送
    public static int PRNPrintBarcode(UsbManager usbManager, UsbDevice usbDevice, byte[] bytData, int nSymbology, int nHeight, int nWidth, int nAlignment, int nTextPosition){
        int nType = getBarcodeType(nSymbology);
        // Width is the module width, 2 to 6, sent with GS w. nHeight must lie within the BC_HEIGHT
        // constants and is multiplied by 25 below: 2 gives 50 dots and 6 gives 150, which still
        // fits the unsigned byte.
        if(bytData == null || bytData.length == 0 || nType < 0
                || nHeight < BC_HEIGHT_025_0625 || nHeight > BC_HEIGHT_075_1875 || nWidth < 2 || nWidth > 6
                || !isAlignment(nAlignment) || nTextPosition < BC_TEXT_NONE || nTextPosition > BC_TEXT_BELOW){
            return ZQ_ERRPARAM;
        }
        // "{B" selects Code128 set B and is counted in the length byte, so "12" is sent with n =
        // 4; BCS_Code128_ZQ leaves choosing the set to the caller's data.
        byte[] bytCodeSet = nSymbology == BCS_Code128 ? new byte[]{'{', 'B'} : new byte[0];
        byte[] bytCommand = {
                0x1B, 0x61, (byte)nAlignment,   // ESC a 对齐
                0x1D, 0x68, (byte)(nHeight * 25),   // GS h 高度
                0x1D, 0x77, (byte)nWidth,   // GS w 宽度
                0x1D, 0x48, (byte)nTextPosition,   // GS H 文字位置
                0x1D, 0x6B, (byte)nType, (byte)(bytCodeSet.length + bytData.length)};   // GS k m n
        return sendCommand(usbManager, usbDevice, bytCommand, bytCodeSet, bytData);
    }

    // GS v 0 光栅：最左点在最高位；不透明且亮度低于 128 的点打印
    public static int PRNPrintBitmap(UsbManager usbManager, UsbDevice usbDevice, Bitmap bitmap, int Type, int Alignment){
        // Type is the GS v 0 mode; the tests show IMAGE_2WIDTH as 1 and IMAGE_2HEIGHT as 2, and
        // values above IMAGE_2WIDTH2HEIGHT are refused.
        if(bitmap == null || Type < IMAGE_NORMAL || Type > IMAGE_2WIDTH2HEIGHT || !isAlignment(Alignment)){
            return ZQ_ERRPARAM;
        }
        int nWidth = bitmap.getWidth();
        int nHeight = bitmap.getHeight();
        if(((Type & IMAGE_2WIDTH) != 0 ? nWidth * 2 : nWidth) > PRINT_WIDTH){
            return ZQ_WRONGDATA;
        }
        // Each row is padded to whole bytes: a 9-dot row takes 2 bytes, and the last 7 bits stay
        // clear.
        int nRowBytes = (nWidth + 7) / 8;
        byte[] bytRaster = new byte[nRowBytes * nHeight];
        for(int y = 0; y < nHeight; y++){
            for(int x = 0; x < nWidth; x++){
                int nColor = bitmap.getPixel(x, y);
                // Weighted luminance in integers: grey 127 gives 127 and prints, while grey 128
                // gives 128 and does not.
                int nLuminance = (299 * Color.red(nColor) + 587 * Color.green(nColor) + 114 * Color.blue(nColor)) / 1000;
                // A black pixel with alpha 127 counts as transparent and is left blank.
                if(Color.alpha(nColor) >= 128 && nLuminance < 128){
                    // Pixel x goes into byte x / 8 of its row, with the leftmost dot in the top
                    // bit: x = 8 sets 0x80 in the second byte.
                    bytRaster[y * nRowBytes + x / 8] |= (byte)(0x80 >> (x % 8));
                }
            }
        }
        // GS v 0 takes the width in bytes and the height in dots, each as low byte then high byte;
        // a 9×2 image sends 2, 0, 2, 0.
        byte[] bytCommand = {
                0x1B, 0x61, (byte)Alignment,   // ESC a 对齐
                0x1D, 0x76, 0x30, (byte)Type,   // GS v 0 m
                (byte)nRowBytes, (byte)(nRowBytes >> 8), (byte)nHeight, (byte)(nHeight >> 8)};
        return sendCommand(usbManager, usbDevice, bytCommand, bytRaster);
    }

    public static int PRNPrintBMPFile(UsbManager usbManager, UsbDevice usbDevice, String strBmpFile, int Type){
        return printImageFile(usbManager, usbDevice, strBmpFile, new byte[]{'B', 'M'}, Type, ALIGNMENT_LEFT);
    }

    public static int PRNPrintPNGFile(UsbManager usbManager, UsbDevice usbDevice, String strPngFile, int Type, int Alignment){
        return printImageFile(usbManager, usbDevice, strPngFile, new byte[]{(byte)0x89, 'P', 'N', 'G'}, Type, Alignment);
    }

    // 须以格式签名开头且能解码
    private static int printImageFile(UsbManager usbManager, UsbDevice usbDevice, String strFile, byte[] bytSignature, int Type, int Alignment){
        // Only as many bytes as the signature holds are read. A shorter file throws EOFException
        // and a missing one FileNotFoundException; both give ZQ_WRONGFILE.
        byte[] bytHead = new byte[bytSignature.length];
        try{
            DataInputStream in = new DataInputStream(new FileInputStream(strFile));
            try{
                in.readFully(bytHead);
            }finally{
                in.close();
            }
        }catch(IOException e){
            return ZQ_WRONGFILE;
        }
        // A file without the signature is refused before decoding, whatever its name; content that
        // then fails to decode also yields null and ZQ_WRONGFILE.
        Bitmap bitmap = Arrays.equals(bytHead, bytSignature) ? BitmapFactory.decodeFile(strFile) : null;
        if(bitmap == null){
            return ZQ_WRONGFILE;
        }
        // The decoded image still faces PRNPrintBitmap's checks, so an over-wide picture gives
        // ZQ_WRONGDATA.
        return PRNPrintBitmap(usbManager, usbDevice, bitmap, Type, Alignment);
    }

    public static int PRNLineFeed(UsbManager usbManager, UsbDevice usbDevice, int nLine){
        // ESC d takes one byte, so 0 to 255 lines.
        if(nLine < 0 || nLine > 255){
            return ZQ_ERRPARAM;
        }
        return sendCommand(usbManager, usbDevice, new byte[]{0x1B, 0x64, (byte)nLine});   // ESC d n
    }

    public static int PRNCutPaper(UsbManager usbManager, UsbDevice usbDevice){
        // GS V with 66 feeds paper to the cutting position plus an extra amount, here 0, and then
        // cuts.
        return sendCommand(usbManager, usbDevice, new byte[]{0x1D, 0x56, 0x42, 0x00});   // GS V 66 0
    }

    public static int PRNOpenCashbox(UsbManager usbManager, UsbDevice usbDevice){
        // ESC p drives drawer pin 0 with an on time of 25 and an off time of 250, in the command's
        // own units.
        return sendCommand(usbManager, usbDevice, new byte[]{0x1B, 0x70, 0x00, 0x19, (byte)0xFA});   // ESC p 0 25 250
    }

    // DLE EOT 2：0x40 故障，0x04 开盖，0x20 缺纸
    public static int PRNStatus(UsbManager usbManager, UsbDevice usbDevice){
        // The query and its answer are two separate transfers, and each one opens and closes the
        // device.
        int nRet = sendCommand(usbManager, usbDevice, new byte[]{0x10, 0x04, 0x02});
        if(nRet != ZQ_SUCCESS){
            return nRet;
        }
        byte[] bytStatus = new byte[1];
        nRet = readBytes(usbManager, usbDevice, bytStatus, bytStatus.length);
        if(nRet != ZQ_SUCCESS){
            return nRet;
        }
        // The fault bit wins over the others: 0x44 returns STATUS_ERROR alone.
        if((bytStatus[0] & 0x40) != 0){
            return STATUS_ERROR;
        }
        // nRet still holds ZQ_SUCCESS here, so the flags are OR'd onto it; 0x24 returns ZQ_SUCCESS
        // | STATUS_COVEROPEN | STATUS_PAPEREND.
        if((bytStatus[0] & 0x04) != 0){
            nRet |= STATUS_COVEROPEN;
        }
        if((bytStatus[0] & 0x20) != 0){
            nRet |= STATUS_PAPEREND;
        }
        return nRet;
    }

    /**
     * Only the offset's low byte takes part: 0x0F with offset 0x1F0 uses 0xF0 and gives 0xFF.
     */
    public static byte getXORValue(byte bytValue, int nOffset){
        return (byte)(bytValue ^ (nOffset & 0xFF));
    }

}
