package org.fenvotec.print;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 基于 Android 3.1 (API 12) 提供的 USB Host API：android.hardware.usb.
 */
public class UsbPrint implements PrintCode{

    private UsbManager mUsbManager = null;
    private Context mContext = null;

	/*
	 * Android 3.1 (API 12) 以前，本类不能使用
	 */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public UsbPrint(Context context){
        mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        // Only the application context is kept, so holding this object does not keep the calling
        // Activity alive. The receiver below is registered on this context as well.
        mContext = context.getApplicationContext();
    }

    /**
     * 注册广播并返回接收器，本类没有办法注销自己，
     * 只能上层来找时机
     */
    public BroadcastReceiver registerReceiver(){
        // Listens for the permission reply and for accessory detach. The same static receiver is
        // returned on every call, and the caller must unregister it; UsbprinterActivity does so in
        // onDestroy.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED); //"android.hardware.usb.action.USB_ACCESSORY_DETACHED"
        mContext.registerReceiver(UsbPrintHelper.mUsbPermissionBroadcastReceiver, filter);
        return UsbPrintHelper.mUsbPermissionBroadcastReceiver;
    }

    public UsbManager getUsbManager(){
        return mUsbManager;
    }

    public Context getContext(){
        return mContext;
    }

    public static boolean resetPrinterDevicesIfNecessary(Context context){
        return UsbPrintHelper.scanUsbPrinterDevicesWithReset(context);
    }

    /**
     * Asks permission for the first printer found and returns it, or null when none is attached.
     * HashMap order is unspecified, so with several printers attached which one comes back is not
     * fixed.
     */
    public UsbDevice scanOnePrintUsbDevice(){
        //返回发现的第一个打印机设备，并为其申请权限
        HashMap<String, UsbDevice> devices = UsbPrintHelper.getUsbPrinterDevices(mUsbManager);

        // The body always returns, so this loop runs at most once.
        for(Iterator<UsbDevice> iterator = devices.values().iterator(); iterator.hasNext(); ){
            UsbDevice device = iterator.next();
            //首先也是请求权限
            UsbPrintHelper.requestPermission(mContext, mUsbManager, device);
            //直接返回第一个
            return device;
        }
        return null;
    }

    /**
     * Instance form of resetPrinterDevicesIfNecessary, using the UsbManager kept here instead of
     * one looked up from a context.
     */
    public boolean scanUsbPrinterDevicesWithReset(){
        return UsbPrintHelper.scanUsbPrinterDevicesWithReset(mContext, mUsbManager);
    }
    public void scanUsbPrinterDevices(UsbPrintHelper.OnScanResultLsn lsn){
        UsbPrintHelper.scanUsbPrinterDevices(mContext, mUsbManager, lsn);
    }

    public HashMap<String, UsbDevice> scanUsbPrinterDevices(boolean request){
        return UsbPrintHelper.getUsbPrinterDevices(mContext, mUsbManager, request);
    }

    public ArrayList<String> scanUsbPrinterDevicesName(boolean request){
        return UsbPrintHelper.getUsbPrinterDevicesName(mContext, mUsbManager, request);
    }

    public int	print(UsbDevice device, byte[] bytSendData, int nSize){
        return UsbPrintHelper.printBytes(mUsbManager, device, bytSendData, nSize);
    }
    public int	read(UsbDevice device, byte[] bytReadData, int nSize){
        return UsbPrintHelper.readBytes(mUsbManager, device, bytReadData, nSize);
    }

    /**
     * 打印文字。
     * @param String Data:要打印的字符
     * @param int Alignment:对齐
     * @param int Attribute:字体属性
     * @param int TextSize:字体大小
     * @return
     *		0:成功； 其它:失败
     * */
    public int printText(UsbDevice usbDevice, String Data, int Alignment, int Attribute, int TextSize){
        return UsbPrintHelper.PRNPrintText(mUsbManager, usbDevice, Data, Alignment, Attribute, TextSize);
    }

    /**
     * 打印条形码。
     * @param byte[] Data		：要打印的数据
     * @param int Symbology	：条码类型
     *										BCS_EAN13
     *										BCS_JAN13
     *										BCS_EAN8
     *										BCS_JAN8
     *										BCS_Code39
     *										BCS_Code128
     *										BCS_Code128_ZQ
     * @param int Height		：条码高度
     *										BC_HEIGHT_025_0625
     *										BC_HEIGHT_0375_10
     *										BC_HEIGHT_05_125
     *										BC_HEIGHT_0625_1625
     *										BC_HEIGHT_075_1875
     * @param int Width		：条码宽度
     * @param int Alignment	：对齐
     *										ALIGNMENT_LEFT  
     *										ALIGNMENT_CENTER
     *										ALIGNMENT_RIGHT 
     * @param int TextPosition	：文字位置
     *										BC_TEXT_NONE
     *										BC_TEXT_ABOVE
     *										BC_TEXT_BELOW
     * @return
     *	0:成功； 其它:失败
     * */
    public int printBarcode(UsbDevice usbDevice, byte[] bytData, int nSymbology, int nHeight, int nWidth, int nAlignment, int nTextPosition){
        return UsbPrintHelper.PRNPrintBarcode(mUsbManager, usbDevice, bytData, nSymbology, nHeight, nWidth, nAlignment, nTextPosition);
    }

	/**
	 * 打印位图。
	 * @param bitmap bitmap位图对象
	 * @param Type：打印模式
	 *		IMAGE_2WIDTH
	 *		IMAGE_2HEIGHT
	 *		IMAGE_2WIDTH2HEIGHT
	 * @param Alignment：对齐
	 *		ALIGNMENT_LEFT
	 * 		ALIGNMENT_CENTER
	 * 		ALIGNMENT_RIGHT
	 * @return
	 * 		0：成功； 其它：失败
	 * */
	public int	printBitmap(UsbDevice usbDevice, Bitmap bitmap, int Type){
		// The three-argument form always prints left aligned.
		return printBitmap(usbDevice, bitmap, Type, PrintCode.ALIGNMENT_LEFT);
	}
	public int	printBitmap(UsbDevice usbDevice, Bitmap bitmap, int Type, int Alignment){
		return UsbPrintHelper.PRNPrintBitmap(mUsbManager, usbDevice, bitmap, Type, Alignment);
	}

	/**
	 * 打印位图。
	 * @param strBmpFile 文件路径
	 * @param Type：打印模式
	 *		IMAGE_2WIDTH
	 *		IMAGE_2HEIGHT
	 *		IMAGE_2WIDTH2HEIGHT
	 * @return
	 * 		0：成功； 其它：失败
	 * */
	public int	printBMPFile(UsbDevice usbDevice, String strBmpFile, int Type){
		return UsbPrintHelper.PRNPrintBMPFile(mUsbManager, usbDevice, strBmpFile, Type);
	}

	/**
	 * 打印位图。
	 * @param strPngFile 文件路径
	 * @param Type：打印模式
	 *							IMAGE_2WIDTH
	 *							IMAGE_2HEIGHT
	 *							IMAGE_2WIDTH2HEIGHT
	 * @param Alignment：对齐
	 *							ALIGNMENT_LEFT  
	 *							ALIGNMENT_CENTER
	 *							ALIGNMENT_RIGHT
	 * @return
	 * 		0：成功； 其它：失败
	 * */
	public int	printPNGFile(UsbDevice usbDevice, String strPngFile, int Type){
		// The three-argument form always prints left aligned.
		return printPNGFile(usbDevice, strPngFile, Type, ALIGNMENT_LEFT);
	}

	public int	printPNGFile(UsbDevice usbDevice, String strPngFile, int Type, int Alignment){
		return UsbPrintHelper.PRNPrintPNGFile(mUsbManager, usbDevice, strPngFile, Type, Alignment);
	}


	/**
	 * 打印机打开钱箱。
	 * @return
	 *		0：成功； 其它:失败
	 * */
	public int	openCashbox(UsbDevice usbDevice){
		return UsbPrintHelper.PRNOpenCashbox(mUsbManager, usbDevice);
	}

	/**
	 * 打印机切纸。
	 * @return
	 *		0：成功； 其它:失败
	 * */
	public int	cutPaper(UsbDevice usbDevice){
		return UsbPrintHelper.PRNCutPaper(mUsbManager, usbDevice);
	}


	/**
	 * 打印机走纸。
	 * @param nLine：走纸行数
	 * @return
	 *		0：成功； 其它:失败
	 * */
	public int	lineFeed(UsbDevice usbDevice, int nLine){
		return UsbPrintHelper.PRNLineFeed(mUsbManager, usbDevice, nLine);
	}


	/**
	 * 获取打印机状态
	 * @return
	 *	STATUS_COVEROPEN：打印机开盖
	 *	STATUS_PAPEREND：打印机缺纸
	 *	STATUS_ERROR ：打印机故障
	 * 正常 返回操作结果
	 * */
	public int	getPRNStatus(UsbDevice usbDevice){
		return UsbPrintHelper.PRNStatus(mUsbManager, usbDevice);
	}

	/**
	 * Instance wrapper over the static getXORValueS, which can be used without a UsbPrint object.
	 */
	public byte getXORValue(byte bytValue, int nOffset){
		return getXORValueS(bytValue, nOffset);
	}

	public static byte getXORValueS(byte bytValue, int nOffset){
		return UsbPrintHelper.getXORValue(bytValue, nOffset);
	}

}
