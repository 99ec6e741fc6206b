/*
 * Drives an ID-card reader module over a serial port. The constructor maps the device model to
 * SSUtil.fiveType, which then selects the serial device in openCom and the power route in powerOn
 * and powerOff. Most commands go through oneCommand: it builds an AA AA AA 96 frame with an XOR
 * check byte in the shared static pbuffer, exchanges it through Serialport, validates the reply
 * and copies it whole into the caller's buffer, usually the shared sendToCom. A session runs
 * readIDCardOpen, then searchIDCard, selectIDCard, readIDCard and readID2NewAddress to fill
 * mIDCardData, and ends with readIDCardClose. oneCommand100X1 is a second framing with a five-byte
 * header and a CRC16-CCITT check.
 */
package com.brilavex.common.impl;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.brilavex.common.CardBoard;
import com.brilavex.common.IReadIDCard;
import com.brilavex.crc.CRC16CCITT;
import com.brilavex.gpio.GPIOControl;
import com.brilavex.instances.serviceEnum;
import com.brilavex.serialport.Serialport;
import com.brilavex.tool.SSUtil;
import com.brilavex.values.readIDCardStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class ReadCardFromSerialport implements IReadIDCard {
	private final static String TAG = ReadCardFromSerialport.class
			.getSimpleName();
	/**
	 * Null while the port is closed; oneCommand then returns the closed-port status, and openCom
	 * only opens a port when this is null.
	 */
	private Serialport mCom = null;

	private CardBoard mCardBoard;
	/**
	 * Kept when SSUtil.fiveType matches none of the models tested in openCom.
	 */
	private String mPath = "/dev/ttyMT2"; // 默认串口
	private int mBaurd = 115200; // 默认波特率
	/**
	 * Static, so every instance shares it: each oneCommand or oneCommand100X1 call writes its
	 * request here and receives the reply into the same array before copying it out.
	 */
	private static byte[] pbuffer = new byte[1024 * 10];
	/**
	 * Static reply buffer passed as data by most commands; each call overwrites it, so status
	 * bytes 7..9 must be read before the next command.
	 */
	static byte[] sendToCom = new byte[1024 * 4];
	public boolean comOpenFlag = false;
	// The card's data: 2310 bytes from readIDCard, then the new address from readID2NewAddress.
	public byte[] mIDCardData = new byte[2310 + 73];

	public ReadCardFromSerialport() {

		Log.i(TAG, "ReadCardFromSerialport");
		// Must run before openCom or powerOn, because both pick their device path or power call
		// from SSUtil.fiveType.
		setFiveTypeFromModel();
		mCardBoard = new CardBoard();

	}

	/**
	 * Maps Build.MODEL onto the static SSUtil.fiveType; a model matched by no branch leaves
	 * fiveType unchanged, and the last branch uses contains, so any model name holding that text
	 * qualifies.
	 */
	private void setFiveTypeFromModel() {
		try {
			String mDevModel = Build.MODEL;
			Log.w(TAG, "mDevModel:  " + mDevModel);

			if (mDevModel.equalsIgnoreCase("500C")) {
				SSUtil.fiveType = "500C";
			} else if (mDevModel.equalsIgnoreCase("500CH")) {
				SSUtil.fiveType = "500CH";
			} else if (mDevModel.equalsIgnoreCase("500CT")) {
				SSUtil.fiveType = "500CT";

			} else if (mDevModel.equalsIgnoreCase("JF106")) {
				SSUtil.fiveType = "700B";
			}

			else if (mDevModel.contains("700E")) {
				SSUtil.fiveType = "700E";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getmBaurd() {
		return mBaurd;
	}

	/**
	 * Takes effect only before the port opens, since openCom reads it only while mCom is null.
	 */
	public void setmBaurd(int mBaurd) {
		this.mBaurd = mBaurd;
	}

	/**
	 * Returns 1 when the port is open, including when it already was, -2 on SecurityException and
	 * -3 on IOException; a repeat call reuses the open port and does not power the reader again.
	 */
	public int openCom() {

		if (mCom == null) {
			if (SSUtil.fiveType.equalsIgnoreCase("500C")) {
				mPath = "/dev/ttyMT0";
			} else if (SSUtil.fiveType.equalsIgnoreCase("500CH")) {
				mPath = "/dev/ttyMT2";
			} else if (SSUtil.fiveType.equalsIgnoreCase("500CT")) {
				mPath = "/dev/ttyHSL1";
			} else if (SSUtil.fiveType.equalsIgnoreCase("700B")) {
				mPath = "/dev/ttyS0";
			} else if (SSUtil.fiveType.equalsIgnoreCase("700E")) {
				mPath = "/dev/ttyS1";
			}

			// An empty path or a baud of -1 throws InvalidParameterException instead of returning
			// a code.
			if ((mPath.length() == 0) || (mBaurd == -1)) {
				throw new InvalidParameterException();
			}
			try {

				Log.w(TAG, "打开读卡串口" + mPath + "波特率" + mBaurd);
				mCom = new Serialport(new File(mPath), mBaurd, 0);

			} catch (SecurityException e) {
				Log.w(TAG, "串口打开异常SecurityException");
				return -2;
			} catch (IOException e) {
				Log.w(TAG, "串口打开异常IOException");
				return -3;
			}
			// Power is applied only after the port opens, so a failed open leaves the reader
			// unpowered.
			powerOn();
			comOpenFlag = true;
		}
		return 1;
	}

	public int closeCom() {

		try{
		if (mCom != null) {
			int r = mCom.closeCom();
			Log.i(TAG, "关闭串口结果=" + r);
			// Cleared so a later openCom opens the port afresh and oneCommand reports it closed
			// meanwhile.
			mCom = null;
		}	
		}catch(Exception e)
			{
			e.printStackTrace();
			Log.e(TAG, "关闭串口发生异常");
			}
		return 1;
	}

	/**
	 * Sends CMD 0xFF17 to the master MCU (nType 1); on status 00 00 90 the five bytes from offset
	 * 10 are logged as text, and null is returned in every case.
	 */
	private byte[] getBoardSoftVersion() {
		Log.i(TAG, "getBoardSoftVersion()");
		String dstStr = null;

		byte dst[] = new byte[5];
		// Zeroing first means a failed exchange, which leaves sendToCom untouched, cannot pass the
		// status check with stale bytes.
		Arrays.fill(sendToCom, 0, 100, (byte) 0);

		oneCommand(0xFF17, sendToCom, 0, 0x10, 1, 100);

		if ((sendToCom[7] == 0) && (sendToCom[8] == 0)
				&& (sendToCom[9] == (byte) 0x90)) {
			Log.i(TAG, "收到单片机应答");

			System.arraycopy(sendToCom, 10, dst, 0, 5);

			dstStr = new String(dst);
			Log.i(TAG, "dstStr = " + dstStr);
		}

		Log.i(TAG, "单片机版本号:" + dstStr);
		return null;
	}

	/**
	 * Sends CMD 0xFF21 to the master MCU and returns the 8 bytes at offset 10 when status bytes
	 * 7..9 read 00 00 90, otherwise null.
	 */
	public byte[] getId2CardId() {
		Log.w(TAG, "getId2CardId()");
		String dstStr = null;
		byte dst[] = new byte[8];
		Arrays.fill(sendToCom, 0, 100, (byte) 0);

		oneCommand(0xFF21, sendToCom, 0, 0x14, 1, 100);

		if ((sendToCom[7] == 0) && (sendToCom[8] == 0)
				&& (sendToCom[9] == (byte) 0x90)) {
			Log.w(TAG, "收到应答--->getId2CardId");

			System.arraycopy(sendToCom, 10, dst, 0, 8);

			Log.w(TAG, SSUtil.toHexStringWithSpace(sendToCom, 50));

			Log.w(TAG, SSUtil.toHexStringWithSpace(dst, dst.length));

			return dst;
		}

		Log.w(TAG, "单片机版本号:" + dstStr);
		return null;
	}

	public byte[] getBoardHardwareVersion() {

		return null;
	}

	public String getSAMSN() {
		Log.i(TAG, "getSAMSN()");
		String mSAMSerialNo = null;
		byte[] temp = new byte[256];
		short[] PNO = new short[16];
		short head1 = 0;
		short head2 = 0;
		long data1 = 0;
		long data2 = 0;
		long data3 = 0;

		// Expects 27 bytes (0x1B): a length field of 0x0014 covers three status bytes, a 16-byte
		// serial block at offsets 10..25 and the check byte.
		readIDCardStatus back = this.oneCommand(0x12FF, temp, 0, 0x1B,
				0, 200);

		if ((readIDCardStatus.brilavex_validateCRC_OK == back)
				&& (temp[5] == (byte) 0x00) && (temp[6] == (byte) 0x14)
				&& (temp[7] == (byte) 0x00) && (temp[8] == (byte) 0x00)
				&& (temp[9] == (byte) 0x90)) {

			// Java bytes are signed, so negatives get 256 added: 0xF0 reads as -16 and becomes
			// 240.
			for (int j = 0; j < 16; j++) {
				if (temp[10 + j] < 0) {
					PNO[j] = (short) (256 + temp[10 + j]);
				} else {
					PNO[j] = temp[10 + j];
				}

			}

			// The block is little-endian: two 16-bit heads, then three 32-bit numbers.
			// PNO[0]=0x05, PNO[1]=0 gives head1=5, printed "05"; PNO[4..7]=10 00 00 00 gives
			// data1=16, printed "00000016".
			head1 = (short) (PNO[1] * 256 + PNO[0]);
			head2 = (short) (PNO[3] * 256 + PNO[2]);
			data1 = (long) PNO[4] + (long) PNO[5] * 256
					+ (long) PNO[6] * 256 * 256 + (long) PNO[7] * 256 * 256
					* 256;
			data2 = (long) PNO[8] + (long) PNO[9] * 256
					+ (long) PNO[10] * 256 * 256 + (long) PNO[11] * 256 * 256
					* 256;
			data3 = (long) PNO[12] + (long) PNO[13] * 256
					+ (long) PNO[14] * 256 * 256 + (long) PNO[15] * 256 * 256
					* 256;
			Log.i(TAG,
					String.format("%02d.%02d-%08d-%010d-%010d", head1, head2,
							data1, data2, data3));
			mSAMSerialNo = String.format("%02d.%02d-%08d-%010d-%010d", head1,
					head2, data1, data2, data3);
			Log.i(TAG,
					String.format("%1$08d%2$010d", data1, data2));
		}
		// Null when the command or the status check fails, which readIDCardOpen treats as error 5.
		if (mSAMSerialNo != null) {
			Log.i(TAG, "SAM模块号:" + mSAMSerialNo);
		}
		return mSAMSerialNo;
	}

	public boolean getSAMStatus() {

		Arrays.fill(sendToCom, 0, 100, (byte) 0);
		// Expects 11 bytes (0x0B): 7 header bytes, then a length of 4 covering three status bytes
		// and the check byte, so a ready SAM answers with no payload.
		readIDCardStatus back = this.oneCommand(0x11FF, sendToCom, 0, 0x0B, 0,
				100);

		if ((readIDCardStatus.brilavex_validateCRC_OK == back)
				&& (sendToCom[7] == (byte) 0x00)
				&& (sendToCom[8] == (byte) 0x00)
				&& (sendToCom[9] == (byte) 0x90)) {
			return true;
		}
		return false;

	}

	@Override
	public boolean searchIDCard() {

		return searchCard();
	}

	private boolean searchCard() {
		readIDCardStatus back = this.oneCommand(0x2001, sendToCom, 0,
				0x0F, 0, 200);

		// Unlike the other commands, success here is status 00 00 9F; any other reply, or a closed
		// port, gives false.
		if ((readIDCardStatus.brilavex_validateCRC_OK == back)
				&& (sendToCom[7] == (byte) 0x00)
				&& (sendToCom[8] == (byte) 0x00)
				&& (sendToCom[9] == (byte) 0x9F)) {
			return true;
		}
		return false;

	}

	@Override
	public boolean selectIDCard() {

		return selectCard();

	}

	private boolean selectCard() {

		Arrays.fill(sendToCom, 0, 256, (byte) 0);
		readIDCardStatus back = this.oneCommand(0x2002, sendToCom, 0,
				0x13, 0, 200);

		if ((readIDCardStatus.brilavex_validateCRC_OK == back)
				&& (sendToCom[7] == (byte) 0x00)
				&& (sendToCom[8] == (byte) 0x00)
				&& (sendToCom[9] == (byte) 0x90)) {
			// A successful select wipes the previous card's data, so selectIDCard must precede
			// readIDCard and readID2NewAddress for each card.
			Arrays.fill(mIDCardData, (byte) 0);
			return true;

		}

		return false;

	}

	@Override
	public boolean readID2NewAddress() {

		return this.readNewAddress();

	}

	private boolean readNewAddress() {

		int _len = 0;
		Arrays.fill(sendToCom, (byte) 0);
		// Expects 81 bytes (0x51): 7 header bytes plus a length of 74.
		readIDCardStatus back = this.oneCommand(0x3003, sendToCom, 0,
				0x51, 0, 150);

		if ((readIDCardStatus.brilavex_validateCRC_OK == back)
				&& (sendToCom[7] == (byte) 0x00)
				&& (sendToCom[8] == (byte) 0x00)
				&& (sendToCom[9] == (byte) 0x90)) {

			// _len is the reply length minus the check byte, and the copy starts at offset 7, so
			// the three status bytes are included; a length of 74 gives 73 bytes, exactly filling
			// mIDCardData from 2310 to its end.
			_len = (sendToCom[5] & 0x000000FF) << 8
					| ((sendToCom[6] & 0x000000FF));

			_len = _len - 1;

			Log.i(TAG, "_len=" + _len);

			// Keeps the copy inside both arrays; a shorter reply copies fewer bytes and leaves the
			// rest zero from selectCard.
			if (_len < 0 || 7 + _len > sendToCom.length
					|| 2310 + _len > mIDCardData.length) {
				return false;
			}

			System.arraycopy(sendToCom, 7, mIDCardData, 2310, _len);

			return true;

		} else {

			return false;
		}

	}

	private boolean readCard() {

		Arrays.fill(sendToCom, (byte) 0);
		// Expects 0x911 = 2321 bytes within 1500 ms: 7 header bytes plus a length field of 0x90A =
		// 2314.
		readIDCardStatus back = this.oneCommand(0x3010, sendToCom, 0,
				0x911, 0, 1500);

		if ((readIDCardStatus.brilavex_validateCRC_OK == back)
				&& (sendToCom[7] == (byte) 0x00)
				&& (sendToCom[8] == (byte) 0x00)
				&& (sendToCom[9] == (byte) 0x90)) {

			// The length counts three status bytes and the check byte besides the payload, so 4 is
			// subtracted: 2314 - 4 = 2310 bytes copied from offset 10 into the start of
			// mIDCardData.
			int _len = ((sendToCom[5] & 0xFF) << 8 | (sendToCom[6] & 0xFF)) - 4;
			if (_len < 0 || 10 + _len > sendToCom.length
					|| _len > mIDCardData.length) {
				return false;
			}
			System.arraycopy(sendToCom, 10, mIDCardData, 0, _len);
			return true;
		}

		return false;

	}

	/**
	 * Two models use a driver call; the others write "2" to a per-model control file. powerOff
	 * writes "0" to the same files, f_powerOn "3" and f_poweroff "1". If fiveType matches no
	 * branch the path stays empty, FileWriter throws and the exception is only printed.
	 */
	public void powerOn() {
		Log.i(TAG, "powerOn all");
		try {

			String path = "";
			FileWriter localFileWriterOn;
			if (SSUtil.fiveType.equalsIgnoreCase("700B")) {
				Serialport.PowerOn();
			} else if (SSUtil.fiveType.equalsIgnoreCase("700E")) {
				GPIOControl.poweron();
			} else {
				if (SSUtil.fiveType.equalsIgnoreCase("500C")) {
					path = "/proc/id_switch";
				} else if (SSUtil.fiveType.equalsIgnoreCase("500CH")) {
					path = "/dev/sspm";
				} else if (SSUtil.fiveType.equalsIgnoreCase("500CT")) {
					path = "/sys/devices/platform/finger2rfid/sspm";
				}
				localFileWriterOn = new FileWriter(new File(path));
				localFileWriterOn.write("2");
				localFileWriterOn.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void powerOff() {

		FileWriter localFileWriterOn;
		String path = "";
		try {

			if (SSUtil.fiveType.equalsIgnoreCase("700B")) {
				Serialport.PowerOff();
			} else if (SSUtil.fiveType.equalsIgnoreCase("700E")) {
				GPIOControl.poweroff();
			} else {

				if (SSUtil.fiveType.equalsIgnoreCase("500C")) {
					path = "/proc/id_switch";
				} else if (SSUtil.fiveType.equalsIgnoreCase("500CH")) {
					path = "/dev/sspm";
				} else if (SSUtil.fiveType.equalsIgnoreCase("500CT")) {
					path = "/sys/devices/platform/finger2rfid/sspm";
				}
				localFileWriterOn = new FileWriter(new File(path));
				localFileWriterOn.write("0");
				localFileWriterOn.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike powerOn there is no driver-call branch; only the control-file models are handled.
	 */
	public void f_powerOn() {

		FileWriter localFileWriterOn;
		try {
			String path = "";

			if (SSUtil.fiveType.equalsIgnoreCase("500C")) {
				path = "/proc/id_switch";
			} else if (SSUtil.fiveType.equalsIgnoreCase("500CH")) {
				path = "/dev/sspm";
			} else if (SSUtil.fiveType.equalsIgnoreCase("500CT")) {
				path = "/sys/devices/platform/finger2rfid/sspm";
			}

			localFileWriterOn = new FileWriter(new File(path));

			localFileWriterOn.write("3");
			localFileWriterOn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void f_poweroff() {

		FileWriter localFileWriterOn;
		try {
			String path = "";
			if (SSUtil.fiveType.equalsIgnoreCase("500C")) {
				path = "/proc/id_switch";
			} else if (SSUtil.fiveType.equalsIgnoreCase("500CH")) {
				path = "/dev/sspm";
			} else if (SSUtil.fiveType.equalsIgnoreCase("500CT")) {
				path = "/sys/devices/platform/finger2rfid/sspm";
			}
			localFileWriterOn = new FileWriter(new File(path));
			localFileWriterOn.write("1");
			localFileWriterOn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void f_usbOn() {
		int back = Serialport.USBPowerOn();
		Log.w(TAG, "usb poweron= " + back);
	}

	public void f_usbOff() {
		int back = Serialport.USBPowerOff();
		Log.w(TAG, "usb poweroff= " + back);

	}

	/**
	 * Returns 1 on success, 2 if the port cannot open, 4 if the SAM never reports ready and 5 if
	 * its serial number cannot be read. mCardBoard is cleared first, so a failed open leaves no
	 * old number in it.
	 */
	@Override
	public int readIDCardOpen() {

		mCardBoard.clearInfo();
		Log.e(TAG, "打开串口--------》" + openCom());
		if (1 != this.openCom()) {
			return 2;
		}
		powerOn();
		// The SAM is polled only after power is applied.
		if (!initSAM()) {
			return 4;
		}
		String _samsn = this.getSAMSN();
		Log.e(TAG, "sam sn--------------------" + _samsn);
		if (_samsn == null) {
			return 5;
		}
		mCardBoard.setSAMSN(_samsn);

		return 1;
	}

	/**
	 * Same as readIDCardOpen without the SAM checks, so mCardBoard keeps what it held.
	 */
	public int readIDCardOpenNew() {

		if (1 != this.openCom()) {
			return 2;
		}

		powerOn();

		return 1;
	}

	/**
	 * 初始化SAM模块，上电消息发送后连续获取15次SAM状态，都无法成功，表示初始化错误
	 * 
	 * @return 初始化是否成功
	 */
	private boolean initSAM() {

		// 读卡器上电以后，最多读取SAM状态15次，如果15次都不成功，表示读卡器上电出现异常
		for (int i = 0; i < 15; i++) {
			// Each try waits up to 100 ms for a reply plus the 100 ms sleep, so a silent reader
			// fails after about 3 s at most.
			if (getSAMStatus()) {
				return true;
			}
			SystemClock.sleep(100);
		}

		return false;
	}

	public boolean localMode() {
		byte[] temp = new byte[256];
		// nType 1 addresses the master MCU; success needs a valid frame and status 00 00 90.
		readIDCardStatus back = this.oneCommand(0xFF13, temp, 0,
				0x13, 1, 200);
		if (((readIDCardStatus.brilavex_validateCRC_OK == back)
				&& (temp[7] == (byte) 0x00) && (temp[8] == (byte) 0x00) && (temp[9] == (byte) 0x90))) {
			Log.i(TAG, "设置主机模式成功");
			return true;
		}
		return false;
	}

	@Override
	public boolean readIDCard() {

		return readCard();

	}

	/**
	 * After power-off the SAM should stop answering. The loop stops at the first silent poll,
	 * within 10 tries of up to 100 ms each, then one more poll picks 1 (silent) or 2 (still
	 * answering). The port is closed in both cases.
	 */
	@Override
	public int readIDCardClose() {

		powerOff();

		// 最多等待10次，直到SAM模块不再应答
		for (int i = 0; i < 10; i++) {
			if (this.getSAMStatus()) {
				continue;
			} else {
				break;
			}

		}

		if (!this.getSAMStatus()) {
			Log.i(TAG, "掉电成功");
			this.closeCom();
			return 1;
		} else {
			Log.i(TAG, "掉电失败");
			this.closeCom();
			return 2;
		}

	}

	/**
	 * Collapses oneCommand's status to 1 for a valid reply and 0 for anything else, so the reason
	 * for a failure is lost.
	 */
	@Override
	public int Command(int CMD, byte[] data, int sendLen, int recvLen,
			int nType, int wtime) {

		if (readIDCardStatus.brilavex_validateCRC_OK == oneCommand(CMD, data,
				sendLen, recvLen, nType, wtime)) {
			return 1;
		}

		return 0;
	}

	/**
	 * Sends AA AA AA 96, a type byte, a big-endian length of sendLen + 3 (CMD, data and check
	 * byte), CMD high then low, the data and an XOR check byte: sendLen + 10 bytes. With sendLen 0
	 * the length reads 00 03 and the check byte sits at index 9.
	 */
	public readIDCardStatus oneCommand(int CMD, byte[] data, int sendLen,
			int recvLen, int nType, int wtime) {

		if (mCom == null) {
			Log.i(TAG, "mCom == null 串口已经关闭");
			return readIDCardStatus.readIDCard_Serialport_closeed;
		}
		int i = 0;
		int rlenInfact = 0;
		int memsetLen = (sendLen > recvLen) ? sendLen : recvLen;

		// Clearing past the frame end matters because the XOR below accumulates into pbuffer[9 +
		// sendLen], which must start at zero.
		Arrays.fill(pbuffer, 0, memsetLen + 100, (byte) 0);
		pbuffer[0] = (byte) 0xAA;
		pbuffer[1] = (byte) 0xAA;
		pbuffer[2] = (byte) 0xAA;
		pbuffer[3] = (byte) 0x96;
		switch (nType) {
		case 0: // 读卡
			pbuffer[4] = 0x69;
			break;
		case 1:
			pbuffer[4] = 0x0A; // communicate with master mcu
			break;
		case 2:
			pbuffer[4] = 0x00; // communicate with slave mcu
			break;
		default:
			pbuffer[4] = (byte) 0xAA;
			break;
		}
		pbuffer[5] = (byte) ((sendLen + 3) / 256);
		pbuffer[6] = (byte) ((sendLen + 3) % 256);
		pbuffer[7] = (byte) ((CMD >> 8) & 0xFF);
		pbuffer[8] = (byte) (CMD & 0xFF);

		if (data != null) {
			System.arraycopy(data, 0, pbuffer, 9, sendLen);
		}

		// 异或校验位
		for (i = 0; i < sendLen + 4; i++) {
			pbuffer[9 + sendLen] ^= pbuffer[5 + i];
		}

		Log.i(TAG,
				"oneCommand实际发送的数据"
						+ SSUtil.toHexStringWithSpace(pbuffer, sendLen + 10));
		Log.i(TAG, "oneCommand发送数据长度=" + (sendLen + 10));

		// Serialport writes the reply back into pbuffer; rlenInfact is its byte count, and 0 or
		// less means nothing arrived.
		rlenInfact = mCom.oneCommand(pbuffer, sendLen + 10, recvLen, wtime);
		Log.i(TAG, "实际收到的字节数=" + rlenInfact);
		Log.i(TAG,
				"oneCommand实际接收到的数据"
						+ SSUtil.toHexStringWithSpace(pbuffer, rlenInfact));
		if (rlenInfact > 0) {

			readIDCardStatus back = recvDataCheck(pbuffer, rlenInfact);

			if (readIDCardStatus.brilavex_validateCRC_OK == back) {
				// The reply is copied whole, header included, so callers read status at
				// data[7..9]; a reply longer than data leaves data unchanged and returns the
				// data-length error.
				if (rlenInfact > data.length) {
					return readIDCardStatus.brilavex_datalenth_Err;
				}
				Arrays.fill(data, (byte) 0);
				System.arraycopy(pbuffer, 0, data, 0, rlenInfact);
			}

			return back;
		} else {
			return readIDCardStatus.brilavex_data_null;
		}

	}

	/**
	 * Checks the header, the type byte, that the received count equals 7 plus the length field,
	 * then XORs indices 5 through rlenInfact - 2 against the last byte. An 11-byte reply needs
	 * length 4; bytes 5..9 are XORed and compared with byte 10.
	 */
	private readIDCardStatus recvDataCheck(byte[] recvBuff, int rlenInfact) {
		int nLength = 0;
		byte byParity = 0;
		// 前四个字节为AA AA AA 96
		if ((recvBuff[0] != (byte) 0xAA) || (recvBuff[1] != (byte) 0xAA)
				|| (recvBuff[2] != (byte) 0xAA) || (recvBuff[3] != (byte) 0x96)) {
			recvBuff = null;
			return readIDCardStatus.brilavex_protocolheader_Err;
		}

		// 通讯类型为69或0A
		if (recvBuff[4] != 0x69 && recvBuff[4] != 0x0A) {
			recvBuff = null;
			return readIDCardStatus.brilavex_protocolheader_Err;
		}

		nLength = ((recvBuff[5] & 0xFF) << 8 | (recvBuff[6] & 0xFF));
		if (rlenInfact != (7 + nLength)) {
			return readIDCardStatus.brilavex_datalenth_Err;
		}

		byParity = 0;
		for (int i = 0; i < rlenInfact - 6; i++) {
			byParity ^= recvBuff[5 + i];
		}
		if (recvBuff[rlenInfact - 1] == byParity) {
			return readIDCardStatus.brilavex_validateCRC_OK;
		}
		return readIDCardStatus.brilavex_validateCRC_Err;
	}

	@Override
	public CardBoard getCardBoardInfo() {

		return mCardBoard;
	}

	@Override
	public int Command100X1(int CMD, int address, byte[] data, int sendLen,
			int recvLen, int backInfact, int wtime) {

		// Like Command, maps the result of oneCommand100X1 to 1 or 0.
		if (serviceEnum.brilavex_validateCRC_OK == oneCommand100X1(CMD,
				address, data, sendLen, recvLen, backInfact, wtime)) {
			return 1;
		}

		return 0;
	}

	/**
	 * Frame: "BrilaVex", address 0, 4-byte big-endian length, CMD, data and CRC16-CCITT over the
	 * length, CMD and data. For sendLen 0 the length is 00 00 00 04 and the frame is 14 bytes.
	 */
	public serviceEnum oneCommand100X1(int CMD, int address, byte[] data,
			int sendLen, int recvLen, int backInfact, int wtime) {

		// Tracks the frame end so the CRC lands right after the data.
		int curentWriteBufLen = 0;
		int memsetLen = (sendLen > recvLen) ? sendLen : recvLen;

		SSUtil.memset(pbuffer, 0, memsetLen + 100);

		// 头
		pbuffer[0] = 0x53; // S
		pbuffer[1] = 0x44; // D
		pbuffer[2] = 0x73; // s
		pbuffer[3] = 0x45; // E
		pbuffer[4] = 0x73; // s
		pbuffer[5] = 0x00; // address
		curentWriteBufLen = 6;

		// len
		pbuffer[6] = (byte) ((sendLen + 2 + 2) / 256 / 256 / 256);
		pbuffer[7] = (byte) ((sendLen + 2 + 2) / 256 / 256 % 256);
		pbuffer[8] = (byte) ((sendLen + 2 + 2) / 256 % 256);
		pbuffer[9] = (byte) ((sendLen + 2 + 2) % 256);
		curentWriteBufLen += 4;

		// cmd
		pbuffer[10] = (byte) ((CMD >> 8) & 0xFF);
		pbuffer[11] = (byte) (CMD & 0xFF);
		curentWriteBufLen += 2;

		// data
		if (sendLen > 0) {
			System.arraycopy(data, 0, pbuffer, 12, sendLen);
			curentWriteBufLen += sendLen;
		}

		// crc
		byte[] crc16buffer = new byte[4 + 2 + sendLen];
		System.arraycopy(pbuffer, 6, crc16buffer, 0, 4 + 2 + sendLen);
		byte[] bytecrc16 = CRC16CCITT.calcCRC(crc16buffer);

		System.arraycopy(bytecrc16, 0, pbuffer, curentWriteBufLen, 2);
		curentWriteBufLen += 2;

		int rlenInfact = mCom.oneCommand100X1(pbuffer, curentWriteBufLen,
				recvLen, wtime);

		Log.w(TAG, "实际收到的字节数=" + rlenInfact);

		if (rlenInfact > 0) {

			String temp = "";

			serviceEnum back = recvDataCheck100X1(pbuffer, rlenInfact);

			if (serviceEnum.brilavex_validateCRC_OK == back) {
				// Byte 12, the first after the reply's CMD, is the status; anything but 0x90 gives
				// the state-code error even when the CRC matches.
				if ((pbuffer[12] & 0xff) != 0x90) {
					back = serviceEnum.brilavex_stateCode_Err;
					Log.w(TAG, String.format("CMD %X 返回值校验码不正确", CMD));
					return back;
				}
				if (rlenInfact > data.length) {
					return serviceEnum.brilavex_datalenth_Err;
				}
				backInfact = rlenInfact;

				Arrays.fill(data, (byte) 0);
				System.arraycopy(pbuffer, 0, data, 0, rlenInfact);
			} else {
				backInfact = 0;
			}

			return back;
		} else {
			return serviceEnum.brilavex_data_null;
		}
	}

	/**
	 * Checks the header and a big-endian length of at least 2 equal to the received count minus
	 * 10, then a CRC16-CCITT over bytes 6 up to the last two, compared with those two. Length 5
	 * means a 15-byte frame, CRC over bytes 6..12, stored at 13 and 14.
	 */
	private serviceEnum recvDataCheck100X1(byte[] recvBuff, int rlenInfact) {

		long nLen = 0;
		byte[] bytecrc16 = null;

		// 前五个字节为SDsEs
		if ((recvBuff[0] != 0x53) || (recvBuff[1] != 0x44)
				|| (recvBuff[2] != 0x73) || (recvBuff[3] != 0x45)
				|| (recvBuff[4] != 0x73)) {
			recvBuff = null;
			return serviceEnum.brilavex_protocolheader_Err;
		}

		nLen = (recvBuff[6] & 0xff) * 256 * 256 * 256
				+ (recvBuff[7] & 0xff) * 256 * 256 + (recvBuff[8] & 0xff)
				* 256 + (recvBuff[9] & 0xff);
		if (nLen < 2 || rlenInfact != (6 + 4 + nLen)
				|| rlenInfact > recvBuff.length) {
			Log.w(TAG, "接收到数据长度不正确 " + rlenInfact);
			recvBuff = null;
			return serviceEnum.brilavex_datalenth_Err;
		}

		byte[] crc16buffer = new byte[(int) (4 + nLen - 2)];
		System.arraycopy(recvBuff, 6, crc16buffer, 0, (int) (4 + nLen - 2));
		bytecrc16 = CRC16CCITT.calcCRC(crc16buffer);

		if (bytecrc16[0] == recvBuff[(int) (10 + nLen - 2)]
				&& bytecrc16[1] == recvBuff[(int) (10 + nLen - 1)]) {
			Log.w(TAG, "返回校验正确 " + rlenInfact);
			return serviceEnum.brilavex_validateCRC_OK;
		} else {
			Log.w(TAG, "返回校验错误" + rlenInfact);
			return serviceEnum.brilavex_validateCRC_Err;
		}
	}

}
