/*
 * Shared constants for the USB printer classes: result codes, alignment, font and size flags,
 * barcode settings, bitmap modes, printer status values and the permission intent action.
 * UsbPrint, prn5850usb and UsbprinterActivity implement the interface so they can use these names
 * without qualifying them.
 */
package org.fenvotec.print;

public interface PrintCode {

	/**
	 * Zero is the only success value and every failure code below is negative, so prn5850usb
	 * compares results against ZQ_SUCCESS and returns any other value unchanged.
	 */
	public static final int ZQ_SUCCESS          =   0;      // 成功
    public static final int ZQ_USBERROR         =   -1;     // 通过USB操作端口错误
    public static final int ZQ_NOPRNPORT	    =   -2;     // 未发现打印机端口
    public static final int ZQ_NODSPPORT	    =   -3;     // 未发现钱箱端口
    public static final int ZQ_NOCOMPORT	    =   -4;     // 未发现串口
    public static final int ZQ_SENDERROR        =   -5;     // 数据发送失败
    public static final int ZQ_ERRPARAM         =   -6;     // 参数错误
    public static final int ZQ_NOPERMISSION     =   -7;     // 无操作权限
    public static final int ZQ_WRONGFILE        =   -8;     // 错误的位图文件
    public static final int ZQ_WRONGDATA        =   -9;     // 错误的图像数据
    public static final int ZQ_READERROR        =  -10;     // 读数据失败

    /**
     * These are passed as the Alignment argument; the printBitmap and printPNGFile overloads
     * without one use ALIGNMENT_LEFT.
     */
    public static final int ALIGNMENT_LEFT      =   0;      // 左对齐
    public static final int ALIGNMENT_CENTER    =   1;      // 居中
    public static final int ALIGNMENT_RIGHT     =   2;      // 右对齐

    /**
     * Each attribute uses its own single bit, so they can be OR-ed together, e.g. FT_BOLD |
     * FT_UNDERLINE = 0x06; FT_DEFAULT sets no bit.
     */
    public static final int FT_DEFAULT          =   0x00;   // 默认字体
    public static final int FT_FONTB            =   0x01;   // FONTB字体
    public static final int FT_BOLD             =   0x02;   // 加粗
    public static final int FT_UNDERLINE        =   0x04;   // 打印下划线，默认不
    public static final int FT_REVERSE          =   0x08;   // 反显打印，默认不打印


    // 字符宽度
    public static final int TS_0WIDTH           =   0x00;
    /**
     * Widths step by 0x10 and occupy only the high four bits of a byte, from 0x00 to 0x70.
     */
    public static final int TS_1WIDTH           =   0x10;
    public static final int TS_2WIDTH           =   0x20;
    public static final int TS_3WIDTH           =   0x30;
    public static final int TS_4WIDTH           =   0x40;
    public static final int TS_5WIDTH           =   0x50;
    public static final int TS_6WIDTH           =   0x60;
    public static final int TS_7WIDTH           =   0x70;

    // 字符高度
    public static final int TS_0HEIGHT          =   0x00;
    /**
     * Heights occupy only the low four bits, so one width and one height OR-ed together give a
     * single TextSize value without overlap, e.g. TS_2WIDTH | TS_1HEIGHT = 0x21.
     */
    public static final int TS_1HEIGHT          =   0x01;
    public static final int TS_2HEIGHT          =   0x02;
    public static final int TS_3HEIGHT          =   0x03;
    public static final int TS_4HEIGHT          =   0x04;
    public static final int TS_5HEIGHT          =   0x05;
    public static final int TS_6HEIGHT          =   0x06;
    public static final int TS_7HEIGHT          =   0x07;



    /**
     * These are passed as the Symbology argument of printBarcode.
     */
    public static final int BCS_EAN13           =   0x67;   // BarcodeType，EAN13码
    public static final int BCS_JAN13           =   0x68;   // JAN13码
    public static final int BCS_EAN8            =   0x69;   // EAN8
    public static final int BCS_JAN8            =   0x6A;   // JAN8
    public static final int BCS_Code39          =   0x6B;   // BS_Code39
    public static final int BCS_Code128         =   0x6F;   // BS_Code128
    public static final int BCS_Code128_ZQ      =   0x70;   // BS_Code128


    // 条码高度
    public static final int BC_HEIGHT_025_0625  =   0x02;
    /**
     * These are passed as the Height argument of printBarcode.
     */
    public static final int BC_HEIGHT_0375_10   =   0x03;
    public static final int BC_HEIGHT_05_125    =   0x04;
    public static final int BC_HEIGHT_0625_1625 =   0x05;
    public static final int BC_HEIGHT_075_1875  =   0x06;


    /**
     * These are passed as the TextPosition argument of printBarcode.
     */
    public static final int BC_TEXT_NONE        =   0;      // 都不打印
    public static final int BC_TEXT_ABOVE       =   1;      // 条形码上面
    public static final int BC_TEXT_BELOW       =   2;      // 条形码下面

    /**
     * IMAGE_2WIDTH2HEIGHT equals IMAGE_2WIDTH | IMAGE_2HEIGHT, and IMAGE_NORMAL sets neither bit.
     */
    public static final int IMAGE_2WIDTH        =   0x01;
    public static final int IMAGE_2HEIGHT       =   0x02;
    public static final int IMAGE_2WIDTH2HEIGHT =   0x03;
    public static final int IMAGE_NORMAL        =   0x00;

    /**
     * STATUS_ERROR (0x11) has both the 0x01 and the 0x10 bits set, so only an equality test tells
     * it apart from the other two values.
     */
    public static final int STATUS_COVEROPEN    =   0x01;   // 打印机开盖
    public static final int STATUS_PAPEREND     =   0x10;   // 缺纸
    public static final int STATUS_ERROR        =   0x11;   // 故障

    /**
     * UsbPrint.registerReceiver filters for this action together with accessory detach.
     */
    public static final String ACTION_USB_PERMISSION = "com.google.android.DemoKit.action.USB_PERMISSION";

}
