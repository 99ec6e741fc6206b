/*
 * Computes a CRC-16 over a byte array and returns it as two bytes, high byte first; "123456789"
 * gives 29 B1 and an empty array gives FF FF.
 */
package com.brilavex.crc;

/**
 * CRC-16/CCITT: polynomial 0x1021, initial 0xFFFF, high byte first.
 */
public class CRC16CCITT {

	public static byte[] calcCRC(byte[] bytes) {
		int crc = 0xFFFF;
		for (byte b : bytes) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
			}
		}
		// Bits above 15 of the int only ever shift further left, so masking the low 16 bits here
		// is enough.
		return new byte[] { (byte) ((crc >> 8) & 0xFF), (byte) (crc & 0xFF) };
	}
}
