/*
 * Wraps UsbPrint as an API for a single printer. Every PRN_ call first runs MY_SearchUSB, which
 * takes the first printer UsbPrint reports, asks for permission and stores it in mDevice. The call
 * then forwards to UsbPrint with that device, and a failed search returns ZQ_NOPRNPORT before
 * anything is sent. The static hasReseted flag is shared by all instances.
 */
package selreto;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import org.fenvotec.print.PrintCode;
import org.fenvotec.print.UsbPrint;

import java.util.Arrays;

public class prn5850usb implements PrintCode {

	private UsbPrint mUsbPrint = null;
	/**
	 * This field is replaced on every search and is null after a search that finds no printer.
	 */
	private UsbDevice mDevice = null;

	private String TAG = "ZQ5850UsbSDK";

	private static final String SDK_Version = "V2.1";
	private static boolean hasReseted = false;

	public prn5850usb(Context context){
		mUsbPrint = new UsbPrint(context);
		// Once any instance's reset scan returns true, later instances skip it; a false result
		// leaves the flag clear, so the next constructor tries again.
		if(!hasReseted){
			hasReseted = mUsbPrint.scanUsbPrinterDevicesWithReset();
		}
	}

	public static boolean resetPrinterDevicesIfNecessary(Context context){
		// The flag takes this call's result, so a false result here clears a success recorded
		// earlier.
		return hasReseted = UsbPrint.resetPrinterDevicesIfNecessary(context);
	}
	public UsbPrint getUsbPrint(){
		return mUsbPrint;
	}

	public int PRN_PrintBitmap(Bitmap image, int Type){
		return PRN_PrintBitmap(image, Type, ALIGNMENT_LEFT);
	}

	public int PRN_PrintPNGFile(String strPngFile, int Type){
		return PRN_PrintPNGFile(strPngFile, Type, ALIGNMENT_LEFT);
	}

	/**
	 * 获取打印机状态
	 * @return
	 *	STATUS_COVEROPEN：打印机开盖
	 *	STATUS_PAPEREND：打印机缺纸
	 *	STATUS_ERROR ：打印机故障
	 * */
	public int PRN_Status(){
		int nRet = ZQ_SUCCESS;

		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		nRet = mUsbPrint.getPRNStatus(mDevice);
		return nRet;
	}

	public String SDK_Version(){
		return SDK_Version;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected int	MY_SearchUSB(){
		// Searching on every call means that a printer attached after construction is picked up,
		// and an empty scan makes the caller return ZQ_NOPRNPORT.
		mDevice = mUsbPrint.scanOnePrintUsbDevice();
		if(mDevice == null){
			return ZQ_NOPRNPORT;
		}
		return ZQ_SUCCESS;
	}

	protected int	MY_SendUSB(UsbDevice device, byte[] bytSendData, int nSize){
		int nRet = ZQ_SUCCESS;

		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		// The search only gates this call; the bytes go to the device argument, which can be a
		// different device from mDevice.
		nRet = mUsbPrint.print(device, bytSendData, nSize);
		return nRet;
	}

	protected int	MY_ReadUSB(UsbDevice device, byte[] bytReadData, int nSize) {
		int nRet = ZQ_SUCCESS;

		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		nRet = mUsbPrint.read(device, bytReadData, nSize);
		return nRet;
	}



	public int PRN_PrintText(String Data, int Alignment, int Attribute, int TextSize){
		int nRet = ZQ_SUCCESS;
		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		nRet = mUsbPrint.printText(mDevice, Data, Alignment, Attribute, TextSize);
		return nRet;
	}

	public int PRN_LineFeed(int nLine){
		int nRet = ZQ_SUCCESS;
		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		nRet = mUsbPrint.lineFeed(mDevice, nLine);
		return nRet;
	}

	public int PRN_CutPaper(){
		int nRet = ZQ_SUCCESS;
		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		nRet = mUsbPrint.cutPaper(mDevice);
		return nRet;
	}

	public int PRN_OpenCashbox(){

		int nRet = ZQ_SUCCESS;
		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		nRet = mUsbPrint.openCashbox(mDevice);
		return nRet;
	}

	public int PRN_PrintBarcode(byte[] Data,
			int DataSize,
			int Symbology,
			int Height,
			int Width,
			int Alignment,
			int TextPosition){
		int nRet = ZQ_SUCCESS;
		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		// Data is trimmed only when DataSize is shorter than the array, e.g. a 13-byte array with
		// DataSize 12 sends 12 bytes. A negative DataSize, or one equal to or longer than the
		// array, leaves the whole array, and null passes through.
		if(Data != null && DataSize >= 0 && DataSize < Data.length){
			Data = Arrays.copyOf(Data, DataSize);
		}
		nRet = mUsbPrint.printBarcode(mDevice, Data, Symbology, Height, Width, Alignment, TextPosition);
		return nRet;	
	}

	public int	PRN_PrintBitmap(Bitmap image, int Type, int Alignment){
		int nRet = ZQ_SUCCESS;
		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		nRet = mUsbPrint.printBitmap(mDevice, image, Type, Alignment);
		return nRet;
	}

	public int	PRN_PrintBMPFile(String strBmpFile, int Type){
		int nRet = ZQ_SUCCESS;
		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		nRet = mUsbPrint.printBMPFile(mDevice, strBmpFile, Type);
		return nRet;
	}

	public int	PRN_PrintPNGFile(String strPngFile, int Type, int Alignment){

		int nRet = ZQ_SUCCESS;
		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		nRet = mUsbPrint.printPNGFile(mDevice, strPngFile, Type, Alignment);
		return nRet;
	}

	public int	PRN_SendData(byte[] by, int nLen){
		int nRet = ZQ_SUCCESS;
		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		// Sends nLen raw bytes with no formatting and returns UsbPrint's result.
		nRet = mUsbPrint.print(mDevice, by, nLen);
		return nRet;
	}

	public int	PRN_ReadData(byte[] by, int nReadLen){
		int nRet = ZQ_SUCCESS;
		nRet = MY_SearchUSB();
		if(nRet != ZQ_SUCCESS){
			return nRet;
		}
		nRet = mUsbPrint.read(mDevice, by, nReadLen);
		return nRet;
	}

	protected byte GetXORValue(byte bytValue, int nOffset){
		return mUsbPrint.getXORValue(bytValue, nOffset);
	}

}
