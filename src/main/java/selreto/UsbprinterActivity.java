/*
 * Activity that owns one prn5850usb and forwards each PRN_ call to it unchanged. It registers
 * UsbPrint's receiver when it is created and unregisters it when it is destroyed. onCreate also
 * runs a search, so if a printer is attached, permission for it is requested as soon as the
 * Activity starts.
 */
package selreto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.fenvotec.print.PrintCode;

public class UsbprinterActivity extends Activity implements PrintCode {

	private prn5850usb prn = null;

	/**
	 * Kept so that onDestroy unregisters the same receiver object that was registered.
	 */
	private BroadcastReceiver mUsbReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prn = new prn5850usb(this);
		// The receiver is registered before the search below so that the permission broadcast that
		// the search can trigger has a listener.
		mUsbReceiver = prn.getUsbPrint().registerReceiver();
		
		prn.MY_SearchUSB();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// UsbPrint cannot unregister its own receiver, so it is released here when the Activity
		// ends, on the application context that UsbPrint registered it on.
		prn.getUsbPrint().getContext().unregisterReceiver(mUsbReceiver);
	}


	public int PRN_PrintText(String Data, int Alignment, int Attribute, int TextSize){
		return prn.PRN_PrintText(Data, Alignment, Attribute, TextSize);
	}

	public int PRN_LineFeed(int nLine){
		return prn.PRN_LineFeed(nLine);
	}

	public int PRN_CutPaper(){
		return prn.PRN_CutPaper();
	}

	public int PRN_OpenCashbox(){
		return prn.PRN_OpenCashbox();
	}

	public int PRN_PrintBarcode(byte[] Data,
			int DataSize,
			int Symbology,
			int Height,
			int Width,
			int Alignment,
			int TextPosition){
		return prn.PRN_PrintBarcode(Data, DataSize, Symbology, Height, Width, Alignment, TextPosition);
	}


	public int PRN_PrintBitmap(Bitmap image, int Type){
		// Defaults to left alignment.
		return PRN_PrintBitmap(image, Type, ALIGNMENT_LEFT);
	}
	public int PRN_PrintBitmap(Bitmap image, int Type, int Alignment){
		return prn.PRN_PrintBitmap(image, Type, Alignment);
	}

	public int PRN_PrintBMPFile(String strBmpFile, int Type){
		return prn.PRN_PrintBMPFile(strBmpFile, Type);
	}

	public int PRN_PrintPNGFile(String strPngFile, int Type){
		// Defaults to left alignment.
		return PRN_PrintPNGFile(strPngFile, Type, ALIGNMENT_LEFT);
	}
	public int PRN_PrintPNGFile(String strPngFile, int Type, int Alignment){
		return prn.PRN_PrintPNGFile(strPngFile, Type, Alignment);
	}

	public int PRN_SendData(byte[] by, int nLen){
		return prn.PRN_SendData(by, nLen);
	}

	public int PRN_ReadData(byte[] by, int nReadLen){
		return prn.PRN_ReadData(by, nReadLen);
	}

	/**
	 * Returns ZQ_NOPRNPORT when no printer is found; otherwise it returns the status value from
	 * UsbPrint.
	 */
	public int PRN_Status(){
		return prn.PRN_Status();
	}

	public String SDK_Version(){
		return prn.SDK_Version();
	}

}
