/*
 * Keeps process-wide static state (fiveType, fingerType and a 256x360 image buffer) alongside hex,
 * fill and BMP header helpers. The tests set or clear fiveType and fingerType directly, so a value
 * left by one caller is seen by the next.
 */
package com.brilavex.tool;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Device model and module type, the last captured image, and byte helpers.
 */
public class SSUtil {
	private static final String TAG = "SSUtil";
	public static String fiveType = "";
	public static String fingerType = "";
	public static byte[] bmQuality = new byte[256 * 360];

	public static String toHexStringWithSpace(byte[] b, int len) {
		return toHexString(b, len, " ");
	}

	public static String toHexStringNoSpace(byte[] b, int len) {
		return toHexString(b, len, "");
	}

	private static String toHexString(byte[] b, int len, String separator) {
		StringBuilder sb = new StringBuilder();
		// A len past the end of the array is clamped, and a negative len gives "": {0x0A, 0xFF}
		// with len 5 gives "0A FF", or "0AFF" with no separator.
		for (int i = 0; i < Math.min(len, b.length); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	public static void memset(byte[] buf, int value, int len) {
		Arrays.fill(buf, 0, len, (byte) value);
	}

	/**
	 * The file header, info header and grey palette of a 256x360 8-bit BMP: 1078 bytes.
	 */
	public static byte[] makeBmpHead() {
		ByteBuffer head = ByteBuffer.allocate(1078).order(ByteOrder.LITTLE_ENDIAN);
		// The pixel data offset of 1078 is the 14-byte file header plus the 40-byte info header
		// plus the 1024-byte palette; a positive height means rows are stored bottom-up.
		head.put((byte) 'B').put((byte) 'M').putInt(1078 + 256 * 360).putInt(0).putInt(1078);
		head.putInt(40).putInt(256).putInt(360).putShort((short) 1).putShort((short) 8);
		head.putInt(0).putInt(256 * 360).putInt(19686).putInt(19686).putInt(256).putInt(0);
		for (int i = 0; i < 256; i++) {
			head.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
		}
		return head.array();
	}

	public static void writeLog(String msg) {
		Log.i(TAG, msg);
	}
}
