/*
 * Switches the reader power line by writing "1" or "0" to a GPIO value file, returning 0 on
 * success, or -1 after printing any exception.
 */
package com.brilavex.gpio;

import java.io.FileWriter;

/**
 * The 700E's reader power line.
 */
public class GPIOControl {
	private static final String VALUE_PATH = "/sys/class/gpio/gpio68/value";

	public static int poweron() {
		return write("1");
	}

	public static int poweroff() {
		return write("0");
	}

	private static int write(String value) {
		try {
			FileWriter writer = new FileWriter(VALUE_PATH);
			writer.write(value);
			writer.close();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
