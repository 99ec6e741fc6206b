/*
 * Opens a serial device as an input and an output file stream, sets its speed and raw mode with
 * the stty program, and exchanges commands by writing a buffer and polling for the reply until a
 * deadline. The same buffer carries the command out and the reply back, so it must be long enough
 * for both. The static power switches work without any open port: each writes one code to a fixed
 * node and returns 0, or -1 on an IOException.
 */
package com.brilavex.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A serial line opened raw at a given baud, and the 700B board's power switches, which write
 * their codes to the board's power node.
 */
public class Serialport {
	private static final String POWER_PATH = "/dev/sspm";
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public Serialport(File device, int baud, int flags)
			throws SecurityException, IOException {
		// A missing device skips this check and fails in FileInputStream with a
		// FileNotFoundException instead.
		if (device.exists() && (!device.canRead() || !device.canWrite())) {
			throw new SecurityException("no access to " + device);
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
		// Both streams are closed before either exception leaves, so a failed setup holds no open
		// descriptors.
		try {
			Process stty = new ProcessBuilder("stty", "-F", device.getPath(),
					String.valueOf(baud), "raw", "-echo").start();
			if (stty.waitFor() != 0) {
				closeCom();
				throw new IOException("stty failed on " + device);
			}
		} catch (InterruptedException e) {
			closeCom();
			throw new IOException(e);
		}
	}

	/**
	 * Writes buf[0..sendLen), then reads the reply into buf from 0 until recvLen bytes came or
	 * wtime ms passed. Returns the count read.
	 */
	public int oneCommand(byte[] buf, int sendLen, int recvLen, int wtime) {
		int got = 0;
		try {
			mFileOutputStream.write(buf, 0, sendLen);
			// The deadline starts after the write, so wtime only bounds the wait for the reply.
			// For example, 100 ms becomes 100,000,000 ns, computed as a long so it cannot overflow
			// an int.
			long end = System.nanoTime() + wtime * 1000000L;
			while (got < recvLen && System.nanoTime() < end) {
				int n = mFileInputStream.available();
				if (n > 0) {
					// Reading no more than what is available and what is still missing keeps the
					// read from blocking and from going past recvLen.
					got += mFileInputStream.read(buf, got, Math.min(n, recvLen - got));
				} else {
					Thread.sleep(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return got;
	}

	public int oneCommand100X1(byte[] buf, int sendLen, int recvLen, int wtime) {
		return oneCommand(buf, sendLen, recvLen, wtime);
	}

	public int closeCom() {
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int PowerOn() {
		return power("2");
	}

	public static int PowerOff() {
		return power("0");
	}

	public static int FPPowerOn() {
		return power("3");
	}

	public static int FPPowerOff() {
		return power("1");
	}

	public static int USBPowerOn() {
		return power("5");
	}

	public static int USBPowerOff() {
		return power("4");
	}

	private static int power(String code) {
		try {
			FileWriter writer = new FileWriter(POWER_PATH);
			writer.write(code);
			writer.close();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
