/*
 * Drives a USB fingerprint module from Android. The constructor records the device model in
 * SSUtil.fiveType. f_powerOn switches the sensor on and calls SS_USBConnect, which picks one of
 * two known vendor/product pairs, sets SSUtil.fingerType to "hxf" or "tcf", claims the first
 * interface, and opens either an AS60xIO handle (hsUsb) or an SsFinger helper (tcf). The FunPS_
 * commands decode a hex packet, send it with FunUSB_SendCmd and read the answer with
 * FunUSB_RecvAck; every bulk transfer there is preceded by a 31-byte block from PreTransfer giving
 * its length, direction and offset. Replies land in the shared Receiveytes, fpimgbuf and caller
 * arrays without locking, so calls need to run one at a time, and higher-level calls such as
 * fingerComparison, getFingerByteData and getFingerQuality branch on SSUtil.fingerType to AS60xIO
 * or SsFinger instead.
 */
package com.brilavex.fingerJar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import cn.com.aratek.dev.AraError;
import cn.com.aratek.fp.FingerprintScanner;

import com.hisign.AS60xSDK.AS60xIO;
import com.brilavex.serialport.Serialport;
import com.brilavex.tool.SSUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("NewApi")
public class SSFingerInterfaceImp {

    private static final String TAG = "USBCon";
    /**
     * Used for the USB service, the permission broadcast, the SsFinger init, the Files object and
     * the AS60xIO open call, so it must be set before initFilter and SS_USBConnect run.
     */
    private Context mContext;


    //针对USB驱动程序移植
    // 用来保存找到的指纹设备
    private UsbDevice mUsbDevice;
    /**
     * Handle returned by AS60xIO.FCV_OpenDevice in findIntfAndEptNew for the "hxf" device and
     * passed to the AS60xIO calls in fingerComparison, collectImg, getFingerByteData and
     * getFingerInfoQuick; the "tcf" path returns before setting it.
     */
    private UsbDevice hsUsb;
    // USB管理器
    private UsbManager manager;
    // USB接口，一个设备提供了一个接口，有些设备有多个可以使用的接口
    private UsbInterface mInterface;
    // USB提供了一个数据端口，有些设备提供了多个端口
    private UsbEndpoint epIn, epOut;
    // 用来保存枚举到的usb设备的VID和PID
    ArrayList<String> USBDeviceList = new ArrayList<String>();
    /**
     * Connection whose interface was claimed in findIntfAndEptNew; PreTransfer, FunUSB_SendCmd,
     * FunUSB_RecvAck and FunPS_DownChar all transfer through it with epIn and epOut, and
     * f_poweroff releases and closes it.
     */
    private UsbDeviceConnection mDeviceConnection;
    private byte[] CharacteristicBuffs = new byte[512];
    /**
     * Direction values written into byte 12 of the PreTransfer block; a 0 there also selects the
     * outgoing variant of byte 15, and USB_IN selects the other one.
     */
    private int USB_OUT = 0;
    private int USB_IN = 128;
    /**
     * Largest chunk FunUSB_RecvAck requests in one bulk read: 64 * 256 = 16384 bytes, which fits
     * its 46080-byte temporary buffer.
     */
    private int USB_BUFF_LEN = (64 * 256);
    /**
     * Number of bytes read from epIn as the acknowledgement after each command, each template
     * download and each receive chunk.
     */
    private int USB_ACKLEN = 13;
    /**
     * Holds the decoded command packet that FunUSB_SendCmd sends; the command strings in this
     * class are at most 32 hex digits, 16 bytes.
     */
    public byte[] Sendbytes = new byte[64];
    /**
     * 64-byte reply buffer shared by the command methods: byte 9 is read as the confirmation code,
     * bytes 7 and 8 as a length field whose value plus 9 is the reply size, and bytes 10 and 11 as
     * a 16-bit number in FunPS_Match and FunPS_ValidTempleteNum.
     */
    public byte[] Receiveytes = new byte[64];

    /**
     * The 1078-byte BMP header and one 256x360 8-bit image, 93238 bytes.
     */
    public byte[] fpimgbuf = new byte[1078 + 256 * 360];
    /**
     * Created in SS_USBConnect and used by FunPS_UpImage to write fp.bmp, so SS_USBConnect has to
     * run before an image upload.
     */
    private static Files ioFile;

    /**
     * Action of the broadcast that carries the user's answer to the USB permission request made in
     * findIntfAndEptNew.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.brilavex.USB_PERMISSION";
    private IntentFilter filter = new IntentFilter();
    /**
     * One-element out parameter filled by AS60xIO.HS_UpImage and HS_UpChar.
     */
    int[] CharLen = new int[1];

    /**
     * Out parameter of AS60xIO.HS_Match; fingerComparison scales Score[0] by 0.1 to get its
     * result.
     */
    int[] Score = new int[2];
    /**
     * Receives the 512-byte template from AS60xIO.HS_UpChar in getFingerInfoQuick before it is
     * hex-encoded.
     */
    byte[] tmpCharBuffer = new byte[512];
    /**
     * Whole BMP assembled by collectImg and getFingerByteData: 1078 header bytes followed by 256 *
     * 360 = 92160 pixels, 93238 in all. getFingerByteData returns this array itself, so the next
     * capture overwrites what a caller still holds.
     */
    byte[] fpImg = new byte[93238];
    byte[] head = new byte[1078];
    /**
     * Quality output of AS60xIO.FCV_GenCharWithQA in getFingerInfoQuick.
     */
    byte[] qualityResult = new byte[2];
    /**
     * Built in initFilter and handed to UsbManager.requestPermission in findIntfAndEptNew.
     */
    PendingIntent mPermissionIntent;
    /**
     * Created only when findIntfAndEptNew connects to the "tcf" device; the "tcf" branches of the
     * capture, comparison and quality methods call it, so they need that connect first, and
     * f_poweroff sets it back to null.
     */
    private SsFinger tcf = null;
    /**
     * 1132 bytes built in the constructor; FunPS_UpImage copies only the first BMP_HEAD_LEN of
     * them in front of the pixels.
     */
    private byte[] BMPHEADBUF;
    /**
     * 1078 = 14-byte file header + 40-byte info header + 256 palette entries of 4 bytes each.
     */
    private int BMP_HEAD_LEN;

    /**
     * Builds the grayscale BMP header buffer, then stores the context before initFilter, because
     * the PendingIntent built there needs mContext, and finally sets SSUtil.fiveType from the
     * device model. No USB work happens here; that waits for f_powerOn or SS_USBConnect.
     */
    public SSFingerInterfaceImp(Context context) {
        byte[] bs = new byte[1132];
        // BMP文件头和信息头：256x360，8位灰度
        byte[] bmpHead = {
                66, 77, 54, 108, 1, 0, 0, 0, 0, 0, 54, 4, 0, 0,
                40, 0, 0, 0, 0, 1, 0, 0, 104, 1, 0, 0, 1, 0, 8, 0,
                0, 0, 0, 0, 0, 104, 1, 0, -26, 76, 0, 0, -26, 76, 0, 0,
                0, 1, 0, 0, 0, 0, 0, 0};
        // The 54 fixed header bytes fill offsets 0 to 53; the palette starts right after them at
        // 54.
        System.arraycopy(bmpHead, 0, bs, 0, bmpHead.length);
        // 256级灰度调色板
        for (int i = 0; i < 256; i++) {
            // Entry i takes bytes 54 + 4i to 57 + 4i, with blue, green and red all set to i and
            // the fourth byte left 0; for i = 255 that is 1074 to 1077, so the palette ends
            // exactly at 1078.
            bs[54 + i * 4] = (byte) i;
            bs[55 + i * 4] = (byte) i;
            bs[56 + i * 4] = (byte) i;
        }
        // These 54 bytes go to offsets 1078 to 1131, past BMP_HEAD_LEN, so the header copy in
        // FunPS_UpImage does not include them.
        byte[] tail = {
                -8, -9, -10, -12, -14, -10, -10, -8, -9, -9, -10, -10, -9, -8, -7, -7, -8, -9,
                -9, -9, -9, -10, -10, -10, -9, -9, -14, -17, -15, -18, -39, -72, -74, -58, -48, -37,
                -44, -51, -44, -29, -22, -22, -21, -19, -18, -19, -17, -15, -17, -17, -16, -15, -15, -21};
        System.arraycopy(tail, 0, bs, 1078, tail.length);
        BMPHEADBUF = bs;
        BMP_HEAD_LEN = 1078;
        this.mContext = context;
        initFilter();
        setFiveTypeFromModel();
    }

    /**
     * Maps Build.MODEL onto SSUtil.fiveType, which f_powerOn and f_poweroff read to choose how to
     * switch the sensor. The first four tests compare the whole model ignoring case, the last only
     * checks, case-sensitively, that the model contains a substring; a model matching none leaves
     * fiveType as it was, and exceptions are only printed.
     */
    private void setFiveTypeFromModel() {
        try {

            String mDevModel = Build.MODEL;
            Log.w(TAG, "mDevModel:  " + mDevModel);
            if (mDevModel.equalsIgnoreCase("500C")) {// 500C
                SSUtil.fiveType = "500C";
            } else if (mDevModel.equalsIgnoreCase("500CH")) {// 500CH
                SSUtil.fiveType = "500CH";
            } else if (mDevModel.equalsIgnoreCase("500CT")) {// 500CT
                SSUtil.fiveType = "500CT";
            } else if (mDevModel.equalsIgnoreCase("JF106")) {// 700B
                SSUtil.fiveType = "700B";

            } else if (mDevModel.contains("700D")) {// 700d
                SSUtil.fiveType = "700D";

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scans the attached USB devices, records each vendor and product id as decimal strings in
     * USBDeviceList, and keeps the last device matching either known pair, setting
     * SSUtil.fingerType to match. Returns -1 when no UsbManager is available, otherwise the code
     * from findIntfAndEptNew: 0 or the SsFinger init result once connected, -1 to -4 on failure.
     */
    public int SS_USBConnect() {
        ioFile = new Files(mContext);
        manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return -1;
        }
        Log.w(TAG, "usb设备：" + manager.toString());
        // 获取到设备列表HashMap
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        Log.e(TAG, "usb设备：" + deviceList.size());

        // 遍历所有设备
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        // Order follows the HashMap, so with both devices attached the one seen last decides
        // mUsbDevice and fingerType. USBDeviceList gains two entries per device, and nothing in
        // this class clears it between calls.
        while (deviceIterator.hasNext()) {
            Log.w(TAG, "deviceIterator.hasNext()");
            UsbDevice device = deviceIterator.next();
            USBDeviceList.add(String.valueOf(device.getVendorId()));
            USBDeviceList.add(String.valueOf(device.getProductId()));

            Log.w(TAG, "VID=" + device.getVendorId() + " PID="
                    + device.getProductId());

            if (device.getVendorId() == 9754 && device.getProductId() == 13) {

                mUsbDevice = device;// 保存找到的设备
                SSUtil.fingerType = "hxf";
                Log.w(TAG, "找到设备");
            } else if (device.getVendorId() == 29535
                    && device.getProductId() == 4867) {
                mUsbDevice = device;
                Log.w(TAG, "找到tcfinger设备");
                SSUtil.fingerType = "tcf";
            }

        }
        Log.w(TAG, "创建一个ArrayAdapter");

        return findIntfAndEptNew();
    }

    public int SS_USBRelease() {

        return 0;
    }

    /**
     * 直接获取对应UsbInterface中的读写端点
     */
    private void getEndpoint(UsbDeviceConnection connection, UsbInterface intf) {
        // Endpoints are picked by index, not by direction: index 1 becomes the bulk-out endpoint
        // and index 0 the bulk-in one, so the device has to list them in that order. A missing
        // endpoint leaves the field's earlier value in place.
        if (intf.getEndpoint(1) != null) {
            epOut = intf.getEndpoint(1);
        } else {
            Log.w(TAG, "intf.getEndpoint(1) = null");
        }

        if (intf.getEndpoint(0) != null) {
            epIn = intf.getEndpoint(0);
        } else {
            Log.w(TAG, "intf.getEndpoint(0) = null");
        }
    }

    private void findIntfAndEpt() {
        Log.w(TAG, "[++++  findIntfAndEpt]");
        if (mUsbDevice == null) {
            Log.w(TAG, "[findIntfAndEpt] 没有找到设备");
            return;
        }

        manager.requestPermission(mUsbDevice, mPermissionIntent);

        Log.d(TAG, "InterfaceCount=" + mUsbDevice.getInterfaceCount());
        int i = 0;
        if (i < mUsbDevice.getInterfaceCount()) {
            UsbInterface intf = mUsbDevice.getInterface(i);
            Log.d(TAG, i + " " + intf);
            // HID设备只有一个接口
            mInterface = intf;
        }

        if (mInterface != null) {
            UsbDeviceConnection connection = null;
            if (manager.hasPermission(mUsbDevice)) {
                connection = manager.openDevice(mUsbDevice);
                if (connection == null) {
                    return;
                }

                if (connection.claimInterface(mInterface, true)) {
                    Log.w(TAG, "找到接口");
                    mDeviceConnection = connection;
                    getEndpoint(mDeviceConnection, mInterface);

                    if (mDeviceConnection == null) {
                        Log.w(TAG, "mDeviceConnection ==null");
                    } else {
                        Log.w(TAG, "mDeviceConnection !=null");
                    }

                } else {
                    connection.close();
                }
            } else {
                Log.w(TAG, "没有权限");
            }
        } else {
            Log.w(TAG, "没有找到接口");
        }
        Log.w(TAG, "[----  findIntfAndEpt]");
    }

    //-1：指纹设备未连接
    //-2：打开失败
    //-3：没权限
    //-4：没找到接口
    private int findIntfAndEptNew() {
        Log.w(TAG, "[++++  findIntfAndEpt]");
        if (mUsbDevice == null) {
            Log.w(TAG, "[findIntfAndEpt] 没有找到设备");
            return -1;
        }

        // requestPermission only starts the system dialog and the answer arrives later as a
        // broadcast, so hasPermission below can still be false on the first call, which gives -3;
        // a later call after the user agrees gets through.
        manager.requestPermission(mUsbDevice, mPermissionIntent);

        Log.d(TAG, "InterfaceCount=" + mUsbDevice.getInterfaceCount());
        int i = 0;
        // Only interface 0 is looked at, since this is an if and not a loop; a device with no
        // interfaces leaves mInterface unchanged.
        if (i < mUsbDevice.getInterfaceCount()) {
            UsbInterface intf = mUsbDevice.getInterface(i);
            Log.d(TAG, i + " " + intf);
            // HID设备只有一个接口
            mInterface = intf;
        }

        if (mInterface != null) {
            UsbDeviceConnection connection = null;
            if (manager.hasPermission(mUsbDevice)) {
                connection = manager.openDevice(mUsbDevice);
                if (connection == null) {
                    //open失败
                    return -2;
                }

                // claimInterface with force true detaches any kernel driver from the interface; if
                // the claim fails the connection is closed and -2 is returned.
                if (connection.claimInterface(mInterface, true)) {
                    Log.w(TAG, "找到接口");
                    mDeviceConnection = connection;
                    getEndpoint(mDeviceConnection, mInterface);

                    if (mDeviceConnection == null) {
                        Log.w(TAG, "mDeviceConnection ==null");
                    } else {
                        Log.w(TAG, "mDeviceConnection !=null");
                    }

                    // For the "tcf" device the claimed connection goes to a new SsFinger and its
                    // init result is returned directly, so hsUsb is not opened on this path.
                    if (SSUtil.fingerType.equalsIgnoreCase("tcf")) {// tcfinger

                        tcf = new SsFinger();// 创建对象
                        int value = tcf.init(connection, mContext);
                        return value;
                    }

                } else {
                    connection.close();
                    return -2;
                }

                // For the other device AS60xIO opens its own handle by vendor and product id, and
                // 0 is returned even if openDevice yields null.
                hsUsb = openDevice();
                Log.w(TAG, "[----  findIntfAndEpt]");
                return 0;

            } else {
                //没有权限
                Log.w(TAG, "没有权限");
                return -3;
            }
        } else {
            //没找到接口
            Log.w(TAG, "没有找到接口");
            return -4;
        }
    }

    /**
     * Sends the 31-byte block that precedes each bulk data transfer. Bytes 8 to 11 hold nlen and
     * bytes 16 to 19 hold npos, both little-endian; byte 12 holds dir, and byte 15 takes one of
     * two values depending on whether dir is 0. The result of the 50 ms transfer is returned, and
     * the callers in this class carry on without checking it.
     */
    public int PreTransfer(int nlen, byte dir, int npos) {
        byte[] sbuf = new byte[31];
        sbuf[0] = 0x55;
        sbuf[1] = 0x53;
        sbuf[2] = 0x42;
        sbuf[3] = 0x43;
        sbuf[4] = (byte) 0x80;
        sbuf[5] = (byte) 0xdb;
        sbuf[6] = 0x3a;
        sbuf[7] = 0x10;
        // Example: nlen 512 (0x200) gives bytes 8 to 11 as 00 02 00 00.
        sbuf[8] = (byte) (nlen & 0x00ff);
        sbuf[9] = (byte) ((nlen >> 8) & 0x00ff);
        sbuf[10] = (byte) ((nlen >> 16) & 0x00ff);
        sbuf[11] = (byte) ((nlen >> 24) & 0x00ff);
        sbuf[12] = dir;
        sbuf[13] = 0;
        sbuf[14] = 10;
        if (dir == 0) {
            sbuf[15] = (byte) 0x86;
        } else {
            sbuf[15] = (byte) 0x85;
        }

        // npos is the running destination offset that FunUSB_RecvAck passes for each chunk; the
        // command and download paths pass 0.
        sbuf[16] = (byte) (npos & 0x00ff);
        sbuf[17] = (byte) ((npos >> 8) & 0x00ff);
        sbuf[18] = (byte) ((npos >> 16) & 0x00ff);
        sbuf[19] = (byte) ((npos >> 24) & 0x00ff);
        int ret = mDeviceConnection.bulkTransfer(epOut, sbuf, sbuf.length, 50);
        Log.w(TAG, "PreTransfer ret=" + ret);

        return ret;
    }

    //发送功能请求
    private int FunUSB_SendCmd(String strSend) {

        // Decodes strSend into Sendbytes, announces its length with PreTransfer, sends it within
        // 50 ms and waits up to 1000 ms for the 13-byte ack. The result is the bulk send's return
        // value when an ack arrived, 0 when none did, and -1 without a connection; callers treat
        // only values above 0 as success.
        byte[] AckData = new byte[32];
        int nRet = 0;

        if (mDeviceConnection == null) {
            Log.w(TAG, "没有连接USB设备");
            nRet = -1;
        } else {
            // The return of HexString2Bytes is used as the packet length for both PreTransfer and
            // the bulk send.
            int ret = Util.HexString2Bytes(strSend, Sendbytes);
            Log.w(TAG, "FunUSB_SendCmd发送！  " + Util.toHexStringWithSpace(Sendbytes, ret));

            PreTransfer(ret, (byte) USB_OUT, 0);
            ret = mDeviceConnection.bulkTransfer(epOut, Sendbytes, ret, 50);
            Log.w(TAG, "已经发送!" + ret);

            // Only the length of the ack read is checked; its contents are not inspected.
            int n = mDeviceConnection.bulkTransfer(epIn, AckData, USB_ACKLEN, 1000);
            Log.w(TAG, "接收ACK ret=" + n);
            if (n > 0)
                nRet = ret;
        }

        Log.w(TAG, "FunUSB_SendCmd ret=" + nRet);
        return nRet;
    }

    /**
     * Reads nrlen bytes into rbuf starting at rpos, in chunks of at most USB_BUFF_LEN. Each chunk
     * is announced with PreTransfer (direction USB_IN, current offset), read into tempbuf with a
     * 500 ms timeout, followed by a 13-byte ack read, and then copied to rbuf. Returns the offset
     * reached, rpos plus the bytes received, and stops early at the first data read that returns 0
     * or less.
     */
    private int FunUSB_RecvAck(int nrlen, byte rbuf[], int rpos) {
        byte[] AckData = new byte[32];
        byte[] tempbuf = new byte[256 * 180];
        int n, ret, ackRet;

        ret = rpos;
        // Example: an image read of 92160 bytes at rpos 1078 takes five 16384-byte chunks and one
        // of 10240 and returns 93238. A short chunk does not end the loop; the next request simply
        // starts at the new offset.
        while (nrlen > 0) {
            if (nrlen > USB_BUFF_LEN) {
                n = USB_BUFF_LEN;
            } else {
                n = nrlen;
            }

            PreTransfer(n, (byte) USB_IN, ret);
            n = mDeviceConnection.bulkTransfer(epIn, tempbuf, n, 500);
            Log.w(TAG, "接收返回值  :" + ret + '+' + String.valueOf(n));

            // This ack read uses a 50 ms timeout, and its result is only logged; it never stops
            // the loop.
            ackRet = mDeviceConnection.bulkTransfer(epIn, AckData, USB_ACKLEN, 50);
            Log.w(TAG, "接收ACK ret=" + ackRet);
            if (n > 0) {
                Util.memcpy(rbuf, ret, tempbuf, 0, n);

            } else {
                Log.w(TAG, "接收数据错误，已经接收:" + String.valueOf(ret));
                break;
            }
            nrlen -= n;
            ret += n;
        }

        Log.w(TAG, "FunUSB_RecvAck ret=" + ret);
        return ret;
    }

    //录入图像
    public int FunPS_GetImage() {
        // Sends a fixed command and reads a 64-byte reply. The module's confirmation code from
        // byte 9 is returned only when all 64 bytes arrived and the length field plus 9 is at
        // least 12; anything else, including a failed send, gives -1. Example: length bytes 00 03
        // give 3 + 9 = 12, so byte 9 is returned.
        int nRet = 0, nResult = 0;
        int nrlen;
        String strCmd = "EF01FFFFFFFF010003010005";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            if (nRet == 64) {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG,"FunPS_GetImage  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            }
            if (nRet == 64 && nrlen >= 12) {
                nResult = Receiveytes[9];
            }
        }
        return nResult;
    }

    //录入图像
    public int FunPS_CaptureImage() {
        // Same exchange and result rules as FunPS_GetImage with a different fixed command;
        // id2FpContrast uses this one to take the live image.
        int nRet = 0, nResult = 0;
        int nrlen;
        String strCmd = "EF01FFFFFFFF01000337003B";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;

            if (nRet == 64) {

                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG,"FunPS_GetImage2  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            }
            if (nRet == 64 && nrlen >= 12) {
                nResult = Receiveytes[9];
            }
        }
        return nResult;
    }

    /**
     * Requests the module's image and builds a BMP in fpimgbuf: the 1078 header bytes from
     * BMPHEADBUF go first, then 256 * 360 pixel bytes are read straight in after them, with no
     * reply packet read beforehand. On success the buffer up to the returned offset is written to
     * fp.bmp through ioFile and 0 is returned; a short read gives -2 and a failed send -1.
     */
    public int FunPS_UpImage() {
        int nRet = 0, nResult = 0;
        int nrlen;
        String strCmd = "EF01FFFFFFFF0100030A000E";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            {
                nRet = 0;

                Util.memcpy(fpimgbuf, nRet, BMPHEADBUF, 0, BMP_HEAD_LEN);
                nRet = BMP_HEAD_LEN;
                nrlen = 256 * 360;
                nRet = FunUSB_RecvAck(nrlen, fpimgbuf, nRet);
                // The offset from FunUSB_RecvAck includes the 1078 header bytes, so a complete
                // read returns 93238.
                if (nRet >= (256 * 360)) {
                    try {
                        // A write failure is only printed; the result is still 0.
                        ioFile.WriteByteToFile("fp.bmp", fpimgbuf, 0, nRet,

                                false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    nResult = 0;
                } else
                    nResult = -2;

            }
        }
        return nResult;

    }

    /**
     * Builds a template in buffer 1 for nbuf 1, or in buffer 2 for any other value. Before each of
     * up to three reads it waits 500 ms, and it stops at the first 12-byte reply (a length field
     * of 3) or at the first read that is not a full 64 bytes. The confirmation code is then taken
     * from byte 9 of the last read if that was a full 64 bytes; otherwise the result is -1.
     */
    public int FunPS_GenChar(int nbuf) {
        int nRet = 0, nResult = 0;
        int nrlen = 0;
        String strCmd;

        if (1 == nbuf) {
            strCmd = "EF01FFFFFFFF01000402010008";
        } else {
            strCmd = "EF01FFFFFFFF01000402020009";
        }
        nResult = -1;

        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = 0;
            int i = 0;
            while ((nrlen != 12) && (i < 3)) {
                i++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                nRet = FunUSB_RecvAck(64, Receiveytes, 0);

                if (nRet == 64) {
                    nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                } else {
                    break;
                }
            }
            // Recomputed from whatever Receiveytes holds, which after a short read can be bytes of
            // an earlier reply; it only feeds the log line.
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            Log.w(TAG,"FunPS_GenChar返回　  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            if (nRet == 64) {
                nResult = Receiveytes[9];
            }

        }
        return nResult;
    }

    /**
     * Sends the fixed match command and returns bytes 10 and 11 of a full 64-byte reply as an
     * unsigned big-endian score; the confirmation code in byte 9 is not checked. Returns -1 if the
     * send fails or fewer than 64 bytes arrive.
     */
    public int FunPS_Match(int nbuf) {
        int nRet = 0;
        int nrlen = 0;
        String strCmd;
        int iScore;

        iScore = -1;

        strCmd = "EF01FFFFFFFF010003030007";

        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            if (nRet != 64) {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            } else {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG, "FunPS_Match返回　 " + Util.toHexStringWithSpace(Receiveytes, nrlen));
                // Example: bytes 10 and 11 of 0x01 and 0x2C give 1 * 256 + 44 = 300; the & 0xFF
                // keeps bytes above 127 from turning negative.
                iScore = (Receiveytes[10] & 0xFF) * 256
                        + (Receiveytes[11] & 0xFF);
                Log.w(TAG, "FunPS_Match返回比对结果2　 " + iScore);
            }
        }
        return iScore;
    }

    public int FunPS_Search(int nbuf) {
        return nbuf;
    }

    /**
     * Same exchange and result rules as FunPS_GetImage, with its own fixed command.
     */
    public int FunPS_RegModel() {
        int nRet = 0, nResult = 0;
        int nrlen;
        String strCmd = "EF01FFFFFFFF010003050009";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            if (nRet == 64) {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG,"FunPS_RegModel  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            }
            if (nRet == 64 && nrlen >= 12) {
                nResult = Receiveytes[9];
            }
        }
        return nResult;
    }

    /**
     * Sends a store command for buffer nbuf and page nPageID, then returns byte 9 of a full reply,
     * or -1, as FunPS_GetImage does. Example: nbuf 1 and page 5 give the fields 01 and 0005 and
     * the checksum 0x0D + 1 + 0 + 5 = 0x13, written as 0013; 0x0D is 01 + 00 + 06 + 06 from the
     * fixed part.
     */
    public int FunPS_StoreChar(int nbuf, int nPageID) {
        int nRet = 0, nResult = 0;
        int nrlen;
        // Buffer nbuf and page nPageID, then the sum of the bytes from the package flag 01 on.
        String strCmd = String.format("EF01FFFFFFFF01000606%02X%04X%04X", nbuf, nPageID,
                0x0D + nbuf + (nPageID >> 8) + (nPageID & 0xFF));

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            if (nRet == 64) {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG,"FunPS_RegModel  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            }
            if (nRet == 64 && nrlen >= 12) {
                nResult = Receiveytes[9];
            }
        }
        return nResult;
    }

    public int FunPS_LoadChar(int nbuf, int nPageID) {
        int nRet = 0, nResult = 0;
        int nrlen;
        // The checksum base 0x0E is 01 + 00 + 06 + 07; for example nbuf 2 and page 0x0102 give
        // 0x0E + 2 + 1 + 2 = 0x13.
        String strCmd = String.format("EF01FFFFFFFF01000607%02X%04X%04X", nbuf, nPageID,
                0x0E + nbuf + (nPageID >> 8) + (nPageID & 0xFF));

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            if (nRet == 64) {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG,"FunPS_RegModel  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            }
            if (nRet == 64 && nrlen >= 12) {
                nResult = Receiveytes[9];
            }
        }
        return nResult;
    }

    //从模块的CharBuffer中传指纹模板给上位机
    public int FunPS_UpChar(int nbuf, byte[] CharacteristicBuffs) {
        // Sends the upload command for buffer 1 when nbuf is 1 and for buffer 2 otherwise, then
        // reads up to 512 bytes straight into the caller's array from offset 0, with no separate
        // reply packet. Returns 0 when all 512 bytes arrived, -2 on a short read and -1 if the
        // send fails.
        int nRet = 0, nResult = 0;
        int nrlen = 512;
        String strCmd;

        if (1 == nbuf) {
            strCmd = "EF01FFFFFFFF0100040801000E";
        } else {
            strCmd = "EF01FFFFFFFF0100040802000F";
        }
        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            // Zeroing first means a short read leaves zeros, not old template bytes, after the
            // part that was received.
            if (CharacteristicBuffs != null) {
                Arrays.fill(CharacteristicBuffs, (byte) 0);
            }
            nRet = FunUSB_RecvAck(nrlen, CharacteristicBuffs, 0);
            if (nRet >= 512) {
                nResult = 0;

                Log.w(TAG, "FunPS_UpChar返回　 " + Util.toHexStringWithSpace(CharacteristicBuffs,
                        nrlen));
            } else {
                nResult = -2;
            }
        }
        return nResult;
    }

    /**
     * Sends the same command as FunPS_GetDevInfo and reads up to 30 bytes into the caller's zeroed
     * array; 20 or more received counts as success (0), fewer gives -2, and a failed send -1.
     */
    public int FunPS_GetDeviceNumber(byte[] DeviceNumberBuffs) {
        int nRet = 0, nResult = 0;
        int nrlen = 30;
        String strCmd = "EF01FFFFFFFF010003330037";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {

            if (DeviceNumberBuffs != null) {
                Arrays.fill(DeviceNumberBuffs, (byte) 0);
            }
            nRet = FunUSB_RecvAck(nrlen, DeviceNumberBuffs, 0);
            if (nRet >= 20) {
                nResult = 0;
                Log.w(TAG, "FunPS_UpChar返回　 " + Util.toHexStringWithSpace(DeviceNumberBuffs,
                        nrlen));
            } else {
                nResult = -2;
            }
        }
        return nResult;
    }

    //从上位机下载指纹模板到模块的CharBuffer
    public int FunPS_DownChar(int nbuf, byte[] CharBuf) {
        // Sends the download command for buffer 1 when nbuf is 1 and buffer 2 otherwise, announces
        // a 512-byte transfer, writes all of CharBuf in one 50 ms bulk transfer and waits up to
        // 1000 ms for the ack. Returns that write's byte count when an ack arrives, -2 when none
        // does, and the FunUSB_SendCmd result, which is then not above 0, when the command fails;
        // callers take only values above 0 as success.
        int ret;
        int nRet = 0;
        String strCmd;
        byte[] AckData = new byte[32];

        if (1 == nbuf) {
            strCmd = "EF01FFFFFFFF0100040901000F";
        } else {
            strCmd = "EF01FFFFFFFF01000409020010";
        }

        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            // The announced length is 512 whatever CharBuf.length is, so templates passed in are
            // expected to be 512 bytes.
            PreTransfer(512, ((byte) USB_OUT), 0);
            Log.w(TAG,"FunPS_DownChar已经发送    " + Util.toHexStringWithSpace(CharBuf, CharBuf.length));

            ret = mDeviceConnection.bulkTransfer(epOut, CharBuf, CharBuf.length,
                    50);
            Log.w(TAG, "FunPS_DownChar已经发送!" + ret);

            int n = mDeviceConnection.bulkTransfer(epIn, AckData, USB_ACKLEN, 1000);
            Log.w(TAG, "FunPS_DownChar接收ACK ret=" + ret);
            Log.w(TAG, "FunPS_DownChar接收ACK n=" + n);
            if (n > 0)
                nRet = ret;
            else
                nRet = -2;

        }

        return nRet;
    }

    public int FunPS_DownImage(int nbuf) {
        int nRet = 0;
        return nRet;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @SuppressLint("NewApi")
    public int FunPS_DeleteChar(int nbuf) {
        // Any nbuf below 1 is rejected before the device is touched; every other value sends the
        // same fixed delete command and returns byte 9 of a full reply, or -1.
        if (nbuf < 1) {
            return -1;
        }

        int nRet = 0, nResult = 0;
        int nrlen;
        String strCmd = "EF01FFFFFFFF0100070C000100010016";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            if (nRet == 64) {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG,"FunPS_Empty  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            }
            if (nRet == 64 && nrlen >= 12) {
                nResult = Receiveytes[9];
            }
        }
        return nResult;
    }

    //清空指纹库
    public int FunPS_Empty(int nbuf) {
        // Sends the fixed clear command and returns byte 9 of a full reply, or -1, following the
        // rules of FunPS_GetImage.
        int nRet = 0, nResult = 0;
        int nrlen;
        String strCmd = "EF01FFFFFFFF0100030D0011";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            if (nRet == 64) {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG,"FunPS_Empty  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            }
            if (nRet == 64 && nrlen >= 12) {
                nResult = Receiveytes[9];
            }
        }
        return nResult;
    }

    public int FunPS_WriteReg(int nbuf) {
        int nRet = 0;
        return nRet;
    }

    public int FunPS_ReadSysPara(int nbuf) {
        int nRet = 0;
        return nRet;
    }

    //录入图片
    public int FunPS_Enroll() {
        // Same exchange and result rules as FunPS_GetImage, with its own fixed command.
        int nRet = 0, nResult = 0;
        int nrlen;
        String strCmd = "EF01FFFFFFFF010003100014";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            if (nRet == 64) {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG,"FunPS_Enroll  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            }
            if (nRet == 64 && nrlen >= 12) {
                nResult = Receiveytes[9];
            }
        }
        return nResult;
    }

    /**
     * Same exchange and result rules as FunPS_GetImage, with its own fixed command.
     */
    public int FunPS_Identify(int nbuf) {
        int nRet = 0, nResult = 0;
        int nrlen;
        String strCmd = "EF01FFFFFFFF010003110015";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            if (nRet == 64) {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG,"FunPS_Empty  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            }
            if (nRet == 64 && nrlen >= 12) {
                nResult = Receiveytes[9];
            }
        }

        return nResult;
    }

    public int FunPS_SetPwd(int nbuf) {
        int nRet = 0;
        return nRet;

    }

    public int FunPS_VfyPwd(int nbuf) {
        int nRet = 0;
        return nRet;

    }

    public int FunPS_GetRamdomCode() {
        int nRet = 0;
        return nRet;

    }

    public int FunPS_SetChipAddr(int nbuf) {
        int nRet = 0;
        return nRet;

    }

    public int FunPS_ReadINFpage(int nbuf) {
        int nRet = 0;
        return nRet;

    }

    public int FunPS_PortControl(int nbuf) {
        int nRet = 0;
        return nRet;
    }

    public int FunPS_WriteNotepad(int nbuf) {
        int nRet = 0;
        return nRet;

    }

    public int FunPS_ReadNotepad(int nbuf) {
        int nRet = 0;
        return nRet;

    }

    public int FunPS_HighSpeedSerarch(int nbuf) {
        return nbuf;
    }

    public int FunPS_BurnCode(int nbuf) {
        int nRet = 0;
        return nRet;
    }

    //生成二值图
    public int FunPS_GenBinImage(int nbuf) {
        int nRet = 0;
        return nRet;
    }

    //读取有效模板个数
    public int FunPS_ValidTempleteNum(int nbuf) {
        // Reads a full reply and returns the count in bytes 10 and 11 as an unsigned big-endian
        // number, so 00 0A gives 10. The confirmation code is stored in nResult but is not
        // returned, so -1 means only that the send failed, the reply was short or its length field
        // was under 12.
        int nRet = 0, nResult = 0;
        int nrlen;
        int nValidNum = -1;
        String strCmd = "EF01FFFFFFFF0100031D0021";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(64, Receiveytes, 0);
            nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
            if (nRet == 64) {
                nrlen = Receiveytes[7] * 256 + Receiveytes[8] + 9;
                Log.w(TAG,"FunPS_Empty  " + Util.toHexStringWithSpace(Receiveytes, nrlen));
            }
            if (nRet == 64 && nrlen >= 12) {
                nResult = Receiveytes[9];
                nValidNum = (Receiveytes[10] & 0xFF) * 256
                        + (Receiveytes[11]
                        & 0xFF);
                Log.w(TAG, "有效模板个数　 " + nValidNum);
            }
        }

        return nValidNum;

    }

    public int FunPS_UserGPIOCommand(int nbuf) {
        int nRet = 0;
        return nRet;

    }

    //读取索引表
    public int FunPS_ReadIndexTable(int nbuf) {
        int nRet = 0;
        return nRet;
    }

    //获取指纹设备序列号
    //返回：序列号
    public String FunPS_GetDevInfo() {
        // Reads 25 bytes straight into pTemplet with the same command as FunPS_GetDeviceNumber and
        // turns bytes 4 to 19 into a string; a failed send or a short read gives an empty string.
        String strDevNum = "";
        int nRet = 0;
        int nrlen = 0;
        int nResult = 0;
        byte[] ProductSN = new byte[16];
        byte pTemplet[] = new byte[25];
        int iTempletLength = 25;
        int i = 0;
        String strCmd = "EF01FFFFFFFF010003330037";

        nResult = -1;
        nRet = FunUSB_SendCmd(strCmd);
        if (nRet > 0) {
            nRet = FunUSB_RecvAck(iTempletLength, pTemplet, 0);
            if (nRet >= iTempletLength) {
                Log.w(TAG, "FunPS_GetDevInfo  " + Util.toHexStringWithSpace(pTemplet, iTempletLength));
                System.arraycopy(pTemplet, 4, ProductSN, 0, 16);
                strDevNum = "";
                for (i = 0; i < ProductSN.length; i++) {
                    // Each byte is reduced modulo 48, the value of the char '0', and appended as a
                    // decimal number: 50 gives 2 and 100 gives 4, while a negative byte keeps its
                    // sign, so -1 gives -1.
                    strDevNum += ProductSN[i] % '0';
                }
            } else {
                Log.w(TAG, "FunPS_GetDevInfo  " + Util.toHexStringWithSpace(pTemplet, iTempletLength));
                strDevNum = "";
            }
        }
        Log.w(TAG, "指纹设备序列号:　 " + strDevNum);
        return strDevNum;

    }

    public int FunPS_Scanning(int bufferId, int nPageID) {
        return nPageID;
    }

    public int FunPS_CompareFinger1to1(int nPageID) {
        return nPageID;
    }

    public int FunPS_CompareFinger1toN() {
        return 1;
    }

    /**
     * Codes 0 to 31 and 240 to 246 are module confirmation codes. -1 and -2 are the local results
     * the methods above return for no connected device and for a short read or a missing ack.
     */
    public String FunPS_ErrorStr(int nCode) {
        String sMsg = "";
        switch (nCode) {
            case 0:
                sMsg = "操作成功";
                break;
            case 1:
                sMsg = "数据收包错误";
                break;
            case 2:
                sMsg = "传感器上无手指";
                break;
            case 3:
                sMsg = "录入指纹不成功";
                break;
            case 4:
                sMsg = "指纹太干、太淡，生不成特征";
                break;
            case 5:
                sMsg = "指纹太湿、太糊，生不成特征";
                break;
            case 6:
                sMsg = "指纹图像太乱生不成特征";
                break;
            case 7:
                sMsg = "指纹太小或特征点太少生不成特征";
                break;
            case 8:
                sMsg = "指纹不匹配";
                break;
            case 9:
                sMsg = "没搜索到指纹";
                break;
            case 10:
                sMsg = "特征合并失败";
                break;
            case 11:
                sMsg = "访问指纹库地址序号超出范围";
                break;
            case 12:
                sMsg = "指纹库读模板出错或无效";
                break;
            case 13:
                sMsg = "上传特征失败";
                break;
            case 14:
                sMsg = "模块不能接收后续数据包";
                break;
            case 15:
                sMsg = "上传图像失败";
                break;
            case 16:
                sMsg = "删除模板失败";
                break;
            case 17:
                sMsg = "清空指纹库失败";
                break;
            case 18:
                sMsg = "不能进入低功耗状态";
                break;
            case 19:
                sMsg = "口令不正确";
                break;
            case 20:
                sMsg = "系统复位失败";
                break;
            case 21:
                sMsg = "缓冲区内没有有效原始图像不能生成图像";
                break;
            case 22:
                sMsg = "在线升级失败";
                break;
            case 23:
                sMsg = "残留指纹或两次采集之间手指没有移动过";
                break;
            case 24:
                sMsg = "写Flash出错";
                break;
            case 25:
                sMsg = "未定义错误";
                break;
            case 26:
                sMsg = "无效寄存器号";
                break;
            case 27:
                sMsg = "寄存器设定内容错误号";
                break;
            case 28:
                sMsg = "记事本页码指定错误";
                break;
            case 29:
                sMsg = "端口操作失败";
                break;
            case 30:
                sMsg = "自动注册enroll失败";
                break;
            case 31:
                sMsg = "指纹库满";
                break;
            case 240:
                sMsg = "有后续数据包，0xf0应答";
                break;
            case 241:
                sMsg = "有后续数据包，0xf1应答";
                break;
            case 242:
                sMsg = "烧写Flash校验和错误";
                break;
            case 243:
                sMsg = "烧写Flash包标识错误";
                break;
            case 244:
                sMsg = "烧写Flash包长度错误";
                break;
            case 245:
                sMsg = "烧写Flash代码长度错误";
                break;
            case 246:
                sMsg = "烧写Flash失败";
                break;
            case -1:
                sMsg = "指纹设备未连接";
                break;
            case -2:
                sMsg = "通讯错误";
                break;
            // Unlisted codes get the generic message with the number appended, so -3 gives that
            // text followed by -3.
            default:
                sMsg = "其他错误" + nCode;
                break;
        }
        return sMsg;
    }

    /**
     * Captures an image, and only if that returns 0, generates a template from it into buffer
     * nbuf, uploads the 512-byte template and returns it as hex without spaces. Any failure
     * returns null.
     */
    public String getFingerInfo(int nbuf, byte[] CharacteristicBuffs) {
        int nRet = -1, nResult = -1;
        int nrlen = 512;
        String strCmd;
        nRet = FunPS_GetImage();
        if (nRet == 0) {
            if (FunPS_GenChar(nbuf) != 0) {
                return null;
            }
            if (1 == nbuf) {
                strCmd = "EF01FFFFFFFF0100040801000E";
            } else {
                strCmd = "EF01FFFFFFFF0100040802000F";
            }

            // Repeats the upload command of FunPS_UpChar inline; the 512 bytes then go straight
            // into the caller's array.
            nRet = FunUSB_SendCmd(strCmd);
            Log.w(TAG, "取特征值：+nRet" + nRet);
            if (nRet > 0) {
                if (CharacteristicBuffs != null) {
                    Arrays.fill(CharacteristicBuffs, (byte) 0);
                }

                nRet = FunUSB_RecvAck(nrlen, CharacteristicBuffs, 0);
                if (nRet >= 512) {
                    nResult = 0;

                    Log.w(TAG, "FunPS_UpChar返回　 " + Util.toHexStringNoSpace(CharacteristicBuffs, nrlen));
                    // The hex string is built from the first 512 bytes of CharacteristicBuffs; a
                    // short read, a failed send or a failed capture all end in null.
                    return Util.toHexStringNoSpace(CharacteristicBuffs, nrlen);
                } else {
                    nResult = -2;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Compares two hex-encoded templates. For "hxf" both are decoded and downloaded with AS60xIO
     * into buffers 1 and 2 on hsUsb, 512 bytes each, and matched; the result is Score[0] * 0.1
     * truncated, so 856 gives 85. It returns -11 if the first download fails, -2 if the second
     * does, -3 if matching fails, and -1 for an unknown fingerType or any exception; for "tcf"
     * SsFinger does the comparison.
     */
    public int fingerComparison(String finger1, String finger2) {
        int nRet = -100;
        try {
            if (SSUtil.fingerType.equalsIgnoreCase("hxf")) {

                byte[] b1 = Util.hexStr2ByteArray(finger1);

                nRet = AS60xIO.HS_DownChar(hsUsb, 0, 1, b1, 512);

                if (nRet == 0) {
                    b1 = Util.hexStr2ByteArray(finger2);
                    nRet = AS60xIO.HS_DownChar(hsUsb, 0, 2, b1, 512);
                    if (nRet == 0) {
                        nRet = AS60xIO.HS_Match(hsUsb, 0, Score);
                        if (nRet == 0) {
                            return (int) (Score[0] * 0.1);
                        }
                        return -3;
                    } else {
                        return -2;
                    }
                } else {
                    return -11;
                }
            } else if (SSUtil.fingerType.equalsIgnoreCase("tcf")) {// tcf
                return tcf.fingerComparison(finger1, finger2);
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Fills the filter with USB and media actions and builds mPermissionIntent, the
     * ACTION_USB_PERMISSION broadcast that findIntfAndEptNew hands to requestPermission. It runs
     * from the constructor after mContext is set, because PendingIntent.getBroadcast needs the
     * context.
     */
    private void initFilter() {
        filter.addAction(Intent.ACTION_UMS_CONNECTED);
        filter.addAction(Intent.ACTION_UMS_DISCONNECTED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction("permission");
        filter.addAction("device");
        filter.addAction("accessory");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);

        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                ACTION_USB_PERMISSION), 0);

    }


    /**
     * Captures through AS60xIO and returns the image as a Bitmap, or null if capture or upload
     * does not return 0. The pixels are read into fpimgbuf from offset 0 and then copied twice:
     * behind the header from SSUtil.makeBmpHead into fpImg, which is decoded, and raw into
     * SSUtil.bmQuality.
     */
    public Bitmap collectImg() {
        int nRet = -100;

        nRet = AS60xIO.HS_GetImage(hsUsb, 0);
        if (nRet == 0) {
            nRet = AS60xIO.HS_UpImage(mUsbDevice, 0, fpimgbuf, CharLen);
            if (nRet == 0) {
                // The first BMP_HEAD_LEN bytes of SSUtil.makeBmpHead's header go in front; the
                // pixels follow from offset 1078.
                System.arraycopy(SSUtil.makeBmpHead(), 0, fpImg, 0, BMP_HEAD_LEN);

                System.arraycopy(fpimgbuf, 0, fpImg, BMP_HEAD_LEN, 256 * 360);
                System.arraycopy(fpimgbuf, 0, SSUtil.bmQuality, 0, 256 * 360);
                Bitmap bm = BitmapFactory.decodeByteArray(fpImg, 0,
                        fpImg.length);

                return bm;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * For "hxf" runs the same capture as collectImg but returns the raw 93238-byte BMP in fpImg
     * instead of decoding it, or null on failure. For "tcf" SsFinger captures with the arguments
     * 99 and 0; any other fingerType gives null.
     */
    public byte[] getFingerByteData() {

        if (SSUtil.fingerType.equalsIgnoreCase("hxf")) {
            int nRet = -100;

            nRet = AS60xIO.HS_GetImage(hsUsb, 0);
            if (nRet == 0) {
                nRet = AS60xIO.HS_UpImage(mUsbDevice, 0, fpimgbuf, CharLen);
                if (nRet == 0) {
                    System.arraycopy(SSUtil.makeBmpHead(), 0, fpImg, 0, BMP_HEAD_LEN);
                    System.arraycopy(fpimgbuf, 0, fpImg, BMP_HEAD_LEN, 256 * 360);
                    System.arraycopy(fpimgbuf, 0, SSUtil.bmQuality, 0, 256 * 360);
                    return fpImg;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else if (SSUtil.fingerType.equalsIgnoreCase("tcf")) {// tcf
            Log.e(TAG, "tc 采集");
            return tcf.getFingerByteData(99, 0);
        }
        return null;
    }


    //将图片直接生成指纹特征:0:成功，-1:失败
    public int makeFingerForBuffer(int whichBuffer) {
        // Captures with FunPS_GetImage, then generates a template into buffer 1 when whichBuffer
        // is 1 and into buffer 2 for any other value. Returns 0 only when both steps return code 0
        // and -1 otherwise, so the module's own code does not reach the caller.
        int ret = FunPS_GetImage();
        String sMsg = FunPS_ErrorStr(ret);
        if (ret != 0) {
            return -1;
        }

        if (whichBuffer == 1) {
            ret = FunPS_GenChar(1);
            sMsg = FunPS_ErrorStr(ret);
            if (ret != 0) {
                return -1;
            }
        } else {
            ret = FunPS_GenChar(2);
            sMsg = FunPS_ErrorStr(ret);
            if (ret != 0) {
                return -1;
            }
        }
        return 0;
    }


    /**
     * Returns the raw score from FunPS_Match, or -1 after a failed exchange.
     */
    public int FingerCompare(int iFpCompareThreshold) {
        int iScore = -1;
        String sMsg = "";
        iScore = FunPS_Match(1);
        sMsg = FunPS_ErrorStr(iScore);
        return iScore;
    }


    /**
     * Switches the sensor on according to SSUtil.fiveType and then connects over USB. One model
     * label uses Serialport.FPPowerOn, another powers on through FingerprintScanner and returns
     * without calling SS_USBConnect, and the rest write "3" to a per-model power file. The
     * SS_USBConnect result is not passed on: -1 comes back only when FingerprintScanner's powerOn
     * reports failure, and exceptions are only printed.
     */
    public int f_powerOn() {

        try {

            String path = "";
            if (SSUtil.fiveType.equalsIgnoreCase("700B")) {
                Serialport.FPPowerOn();

            } else if (SSUtil.fiveType.equalsIgnoreCase("700D")) {
                FingerprintScanner mScanner = FingerprintScanner.getInstance();
                AraError errorState = new AraError();    // 错误信息，在接口返回为FALSE时有效
                boolean result = mScanner.powerOn(errorState);
                if (!result) {
                    return -1;
                }
                return 0;

            } else {
                if (SSUtil.fiveType.equalsIgnoreCase("500C")) {// 500C
                    path = "/proc/id_switch";

                } else if (SSUtil.fiveType.equalsIgnoreCase("500CH")) {// 500CH
                    path = "/dev/sspm";

                } else if (SSUtil.fiveType.equalsIgnoreCase("500CT")) {// 500CT
                    path = "/sys/devices/platform/finger2rfid/sspm";
                }
                // Writing "3" switches power on here, while f_poweroff writes "1" to the same
                // file.
                FileWriter localFileWriterOn = new FileWriter(new File(path));
                localFileWriterOn.write("3");
                localFileWriterOn.close();

            }
            // SS_USBConnect sets SSUtil.fingerType and opens the connection that the FunPS_
            // commands and the AS60xIO calls need.
            SS_USBConnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Mirror of f_powerOn: closes SsFinger and the USB connection, then cuts power through
     * Serialport, FingerprintScanner or by writing "1" to the same per-model file, with the
     * interface released before power goes off. tcf is set to null at the end unless an exception
     * or a FingerprintScanner failure leaves first; only that failure returns -1, and every other
     * path returns 0.
     */
    public int f_poweroff() {
        try {

            Log.e(TAG, "f_poweroff off");
            String path = "";
            if (SSUtil.fiveType.equalsIgnoreCase("700B")) {

                // SsFinger is closed before the interface it was given in findIntfAndEptNew is
                // released.
                if (tcf != null) {
                    Log.e(TAG, "off ---------------------------------->" + tcf.getDeviceInfo());
                    tcf.close();
                } else {
                    Log.e(TAG, "tcf==null");
                }
                Log.e(TAG, "tcf off");
                if (mDeviceConnection != null) {
                    Log.w(TAG, "USB releaseInterface");
                    mDeviceConnection.releaseInterface(mInterface);
                    mDeviceConnection.close();
                }
                Serialport.FPPowerOff();
            } else if (SSUtil.fiveType.equalsIgnoreCase("700D")) {

                FingerprintScanner mScanner = FingerprintScanner.getInstance();
                AraError errorState = new AraError();    // 错误信息，在接口返回为FALSE时有效
                boolean result = mScanner.powerOff(errorState);

                if (!result) {
                    return -1;
                }

            } else {

                if (mDeviceConnection != null) {
                    Log.w(TAG, "USB releaseInterface");
                    mDeviceConnection.releaseInterface(mInterface);
                    mDeviceConnection.close();
                }
                if (SSUtil.fiveType.equalsIgnoreCase("500C")) {// 500C
                    path = "/proc/id_switch";

                } else if (SSUtil.fiveType.equalsIgnoreCase("500CH")) {// 500CH
                    Log.w(TAG, "500CH下电");
                    path = "/dev/sspm";

                } else if (SSUtil.fiveType.equalsIgnoreCase("500CT")) {// 500CT
                    path = "/sys/devices/platform/finger2rfid/sspm";
                }
                FileWriter localFileWriterOn = new FileWriter(new File(path));
                localFileWriterOn.write("1");
                localFileWriterOn.close();
            }
            tcf = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * For "hxf" takes the pixel part of imgByte, offsets 1078 to 93237, so imgByte needs at least
     * 93238 bytes; it triggers a capture, passes those pixels to FCV_GenCharWithQA for
     * whichBuffer, uploads 512 bytes and returns them as hex. A failure at any step, or a
     * whichBuffer other than 1 or 2, gives an empty string rather than null, and each step's time
     * goes to SSUtil.writeLog.
     */
    public String getFingerInfoQuick(int whichBuffer, byte[] imgByte) {            //新采集模板接口
        int ret = -1;
        int nRet = -100;

        if (SSUtil.fingerType.equalsIgnoreCase("hxf")) {

            byte[] sendData = new byte[256 * 360];
            System.arraycopy(imgByte, BMP_HEAD_LEN, sendData, 0, 256 * 360);
            long cmd1B = System.currentTimeMillis();
            // HS_GetImage reports success as 0, while FCV_GenCharWithQA below reports it as 1.
            ret = nRet = AS60xIO.HS_GetImage(hsUsb, 0);
            if (ret != 0) {
                return "";
            }
            long cmd1E = System.currentTimeMillis();
            SSUtil.writeLog("getImage测试时间：" + (cmd1E - cmd1B));

            long cmd2B = System.currentTimeMillis();
            nRet = AS60xIO.FCV_GenCharWithQA(hsUsb, 0, whichBuffer, sendData, qualityResult);
            if (nRet != 1) {
                return "";
            }
            long cmd2E = System.currentTimeMillis();
            SSUtil.writeLog("HS_GenChar测试时间：" + (cmd2E - cmd2B));

            long cmd3B = System.currentTimeMillis();
            if (whichBuffer == 1) {
                ret = nRet = AS60xIO.HS_UpChar(hsUsb, 0, 1, tmpCharBuffer, CharLen);
            } else if (whichBuffer == 2) {

                ret = nRet = AS60xIO.HS_UpChar(hsUsb, 0, 2, tmpCharBuffer, CharLen);

            } else {
                return "";
            }
            long cmd3E = System.currentTimeMillis();
            SSUtil.writeLog("HS_UpChar测试时间：" + (cmd3E - cmd3B));

            if (ret == 0) {
                return SSUtil.toHexStringNoSpace(tmpCharBuffer, 512);
            } else {
                return "";
            }

        } else if (SSUtil.fingerType.equalsIgnoreCase("tcf")) {// tcf

            Log.e(TAG, "new 采集特征值");

            // For "tcf" the buffer number and image bytes go to SsFinger unchanged.
            return tcf.getFingerInfoQuick(whichBuffer, imgByte);

        }

        return "";

    }

    /**
     * True when FunPS_DownChar sent the template and an ack came back, that is a result above 0.
     */
    public boolean downloadCardFinger(int nbuf, byte[] fpChar) {
        int nRet = 0;
        nRet = FunPS_DownChar(nbuf, fpChar);
        String sMsg = FunPS_ErrorStr(nRet);

        if (nRet > 0) {
            Log.w(TAG, "DownloadCardFingerTZ " + Util.toHexStringWithSpace(fpChar, fpChar.length));
            return true;
        } else {
            return false;
        }

    }

    /**
     * Captures with FunPS_CaptureImage, generates a template into buffer 1, then gets two scores
     * from idFpCompare and returns the larger. Returns -1 if the capture code is not 0 or both
     * scores are -1, and -2 if template generation fails. Example: scores -1 and 80 give 80.
     */
    public int id2FpContrast(int iFpCompareThreshold, byte[] fpChar) {
        int ret = FunPS_CaptureImage();
        String sMsg = FunPS_ErrorStr(ret);
        if (ret == 0) {
            // 根据原始图像生成指纹特征
            ret = FunPS_GenChar(1);
            sMsg = FunPS_ErrorStr(ret);
            if (ret != 0) {
                return -2;
            }

            int iScore = -1, Score1 = -1, Score2 = -1;

            Score1 = idFpCompare(1, fpChar);
            Score2 = idFpCompare(2, fpChar);
            // Ties go to Score2; -1 comes out only when both scores are -1.
            iScore = Score2 >= Score1 ? Score2 : Score1;
            if (iScore == -1) {
                return -1;
            }

            if (iScore > iFpCompareThreshold) {
                return iScore;
            }
            return iScore;
        } else {
            return -1;
        }

    }

    /**
     * Downloads fpChar to the module's buffer 2 when fpPos is 1 or 2 and returns the FunPS_Match
     * score; any other fpPos, or a failed download, returns -1.
     */
    private int idFpCompare(int fpPos, byte[] fpChar) {
        int iScore = -1;
        String sMsg = "";
        Boolean nRet = false;

        if (fpPos == 1) {
            nRet = DownloadCardFingerTZ(1, 2, fpChar);
        } else if (fpPos == 2) {
            nRet = DownloadCardFingerTZ(2, 2, fpChar);
        }

        if (!nRet) {
            Log.w(TAG, "OnBtnCompareFinger1to1 nRettt is:" + nRet);
            return iScore;
        }
        //比对得分
        iScore = FunPS_Match(1);
        sMsg = FunPS_ErrorStr(iScore);
        Log.w(TAG, "BRILAVEX_FP_Match iScore is:" + iScore);
        return iScore;
    }

    /**
     * Sends fpChar to buffer nbuf and returns true only when FunPS_DownChar returned a value above
     * 0.
     */
    private boolean DownloadCardFingerTZ(int fpPos, int nbuf, byte[] fpChar) {
        int nRet = 0;
        nRet = FunPS_DownChar(nbuf, fpChar);
        String sMsg = FunPS_ErrorStr(nRet);

        if (nRet > 0) {


            Log.w(TAG, "DownloadCardFingerTZ " + Util.toHexStringWithSpace(fpChar, fpChar.length));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the device through AS60xIO by the same vendor 9754 and product 13 that SS_USBConnect
     * marks as "hxf"; the handle may be null, and the caller stores it in hsUsb.
     */
    private UsbDevice openDevice() {
        int VendorId = 9754;
        int ProductId = 13;
        UsbDevice usbDevice = null;

        usbDevice = AS60xIO.FCV_OpenDevice(mContext, VendorId, ProductId);

        return usbDevice;

    }


    // 获取图片质量
    public int getFingerQuality(byte[] fingerInfo) {
        // For "hxf" AS60xIO.FCV_GetQualityScore rates the given image bytes and reports success as
        // 1; the score in nScore[0] is turned into hex text and parsed back as a base-16 number.
        // Returns -1 on failure or an unknown fingerType; for "tcf" SsFinger supplies the value,
        // and fingerInfo is not passed to it.
        if (SSUtil.fingerType.equalsIgnoreCase("hxf")) {
            byte[] nScore = new byte[2];
            // 读取指纹图片质量分
            int value = AS60xIO.FCV_GetQualityScore(fingerInfo, nScore);
            if (value == 1) {
                String result = Util.toHexStringNoSpace(nScore[0]);
                Log.w(TAG, "------>" + result);
                return Integer.parseInt(result, 16);
            }
            return -1;
        } else if (SSUtil.fingerType.equalsIgnoreCase("tcf")) {// tcf
            return tcf.getFingerQuality();
        }
        return -1;
    }


}
