/*
 * Drives one fingerprint module through static AS60xIO calls, each of which passes on the device
 * handle that init stored. A capture keeps its pixels for the quality score and wraps them behind
 * a 1078-byte header into a BMP. The pixel part of such a BMP goes back to the module to generate
 * a 512-byte template, which is returned as hex. Two hex templates are loaded into buffers 1 and 2
 * to be matched. close releases interface 0 of the connection that init was given.
 */
package com.brilavex.fingerJar;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.brilavex.tool.SSUtil;
import com.hisign.AS60xSDK.AS60xIO;

/**
 * Driver of the "tcf" fingerprint module (VID 29535, PID 4867), worked through AS60xIO on its
 * own device.
 */
public class SsFinger {
    private static final String TAG = "SsFinger";
    private UsbDeviceConnection mConnection;
    private UsbDevice mDevice;
    // The pixels of the last image this module captured, or null.
    private byte[] mImage = null;
    private int[] mLen = new int[1];
    /**
     * HS_Match fills this array; only element 0 is used, as the raw score.
     */
    private int[] mScore = new int[2];

    /**
     * Returns 0, or -1 when the module is not attached.
     */
    public int init(UsbDeviceConnection connection, Context context) {
        mConnection = connection;
        mDevice = AS60xIO.FCV_OpenDevice(context, 29535, 4867);
        return mDevice == null ? -1 : 0;
    }

    /**
     * Tries up to tries captures while no finger is on the sensor, then uploads the image.
     * Returns the 256x360 BMP, or null.
     */
    public byte[] getFingerByteData(int tries, int address) {
        // Starting at 2 makes the loop repeat while captures keep returning 2 and stop at any
        // other result; with tries 0 nothing is captured and the method returns null.
        int nRet = 2;
        for (int i = 0; i < tries && nRet == 2; i++) {
            nRet = AS60xIO.HS_GetImage(mDevice, address);
        }
        byte[] pixels = new byte[256 * 360];
        if (nRet != 0 || AS60xIO.HS_UpImage(mDevice, address, pixels, mLen) != 0) {
            return null;
        }
        // Only a successful upload replaces mImage, so a failed capture leaves the earlier image
        // for getFingerQuality.
        mImage = pixels;
        // The BMP is 1078 + 92160 = 93238 bytes: the header first, then the pixels unchanged.
        byte[] bmp = new byte[1078 + 256 * 360];
        System.arraycopy(SSUtil.makeBmpHead(), 0, bmp, 0, 1078);
        System.arraycopy(pixels, 0, bmp, 1078, 256 * 360);
        return bmp;
    }

    /**
     * The template of the BMP imgByte, generated into buffer whichBuffer after a capture, as hex
     * without spaces; "" on any failure.
     */
    public String getFingerInfoQuick(int whichBuffer, byte[] imgByte) {
        byte[] pixels = new byte[256 * 360];
        // imgByte must hold at least 93238 bytes; a shorter array makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(imgByte, 1078, pixels, 0, 256 * 360);
        byte[] template = new byte[512];
        // A fresh capture comes before template generation. FCV_GenCharWithQA succeeds with 1
        // while the HS_ calls succeed with 0, and the short-circuit stops at the first step that
        // fails.
        if (AS60xIO.HS_GetImage(mDevice, 0) != 0
                || AS60xIO.FCV_GenCharWithQA(mDevice, 0, whichBuffer, pixels, new byte[2]) != 1
                || AS60xIO.HS_UpChar(mDevice, 0, whichBuffer, template, mLen) != 0) {
            return "";
        }
        return SSUtil.toHexStringNoSpace(template, 512);
    }

    /**
     * The match score of two hex templates scaled to 0..100; -11 or -2 when the first or the
     * second won't load, -3 when the match fails.
     */
    public int fingerComparison(String finger1, String finger2) {
        if (AS60xIO.HS_DownChar(mDevice, 0, 1, Util.hexStr2ByteArray(finger1), 512) != 0) {
            return -11;
        }
        if (AS60xIO.HS_DownChar(mDevice, 0, 2, Util.hexStr2ByteArray(finger2), 512) != 0) {
            return -2;
        }
        if (AS60xIO.HS_Match(mDevice, 0, mScore) != 0) {
            return -3;
        }
        // The raw score is scaled by a tenth and truncated: 1000 gives 100, and 99 gives 9.
        return (int) (mScore[0] * 0.1);
    }

    /**
     * The quality of the last captured image, or -1 where there is none.
     */
    public int getFingerQuality() {
        byte[] nScore = new byte[2];
        if (mImage == null || AS60xIO.FCV_GetQualityScore(mImage, nScore) != 1) {
            return -1;
        }
        return nScore[0] & 0xFF;
    }

    public String getDeviceInfo() {
        return mDevice == null ? "" : "VID=" + mDevice.getVendorId() + " PID="
                + mDevice.getProductId() + " " + mDevice.getDeviceName();
    }

    public void close() {
        // A null connection means close already ran or init was never called; in that case only
        // the log line is written.
        if (mConnection != null) {
            if (mDevice != null) {
                mConnection.releaseInterface(mDevice.getInterface(0));
            }
            mConnection.close();
            mConnection = null;
        }
        Log.w(TAG, "closed");
    }
}
