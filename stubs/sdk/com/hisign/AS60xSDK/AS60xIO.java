/*
 * Stand-in for the fingerprint vendor's SDK (AS60xIO) together with its module, for running the
 * library off the device. Only the members the library calls are here. Each attached module keeps
 * its captured image and char buffers 1 and 2; the finger on the sensor is the raw 256x360 8-bit
 * image file named by the system property "as60x.finger" (no file: no finger). A template samples
 * every 180th pixel; scores and quality are computed from the pixels.
 */
package com.hisign.AS60xSDK;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

public class AS60xIO {
    private static final int IMAGE_SIZE = 256 * 360;
    private static final int CHAR_SIZE = 512;
    // Per device name: [0] the captured image, [1] and [2] the char buffers.
    private static final HashMap<String, byte[][]> modules = new HashMap<String, byte[][]>();

    public static UsbDevice FCV_OpenDevice(Context context, int vid, int pid) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                return device;
            }
        }
        return null;
    }

    private static synchronized byte[][] module(UsbDevice dev) {
        byte[][] module = modules.get(dev.getDeviceName());
        if (module == null) {
            module = new byte[3][];
            modules.put(dev.getDeviceName(), module);
        }
        return module;
    }

    /** 0 when the finger's image is taken, 2 with no finger, -1 with no device. */
    public static int HS_GetImage(UsbDevice dev, int addr) {
        if (dev == null) {
            return -1;
        }
        String path = System.getProperty("as60x.finger");
        try {
            if (path == null || !Files.isRegularFile(Paths.get(path))) {
                return 2;
            }
            module(dev)[0] = Arrays.copyOf(Files.readAllBytes(Paths.get(path)), IMAGE_SIZE);
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }

    public static int HS_UpImage(UsbDevice dev, int addr, byte[] image, int[] len) {
        if (dev == null) {
            return -1;
        }
        byte[] captured = module(dev)[0];
        if (captured == null) {
            return 15;
        }
        System.arraycopy(captured, 0, image, 0, IMAGE_SIZE);
        len[0] = IMAGE_SIZE;
        return 0;
    }

    /** Template byte i is the pixel at i * 180, a sample of the image. Returns 1 on success, 0 otherwise. */
    public static int FCV_GenCharWithQA(UsbDevice dev, int addr, int buffer, byte[] image, byte[] qa) {
        if (dev == null || buffer < 1 || buffer > 2 || image == null || image.length < IMAGE_SIZE) {
            return 0;
        }
        int span = IMAGE_SIZE / CHAR_SIZE;
        byte[] template = new byte[CHAR_SIZE];
        for (int i = 0; i < CHAR_SIZE; i++) {
            template[i] = image[i * span];
        }
        module(dev)[buffer] = template;
        return 1;
    }

    public static int HS_UpChar(UsbDevice dev, int addr, int buffer, byte[] out, int[] len) {
        if (dev == null) {
            return -1;
        }
        if (buffer < 1 || buffer > 2 || module(dev)[buffer] == null) {
            return 13;
        }
        System.arraycopy(module(dev)[buffer], 0, out, 0, CHAR_SIZE);
        len[0] = CHAR_SIZE;
        return 0;
    }

    public static int HS_DownChar(UsbDevice dev, int addr, int buffer, byte[] data, int len) {
        if (dev == null) {
            return -1;
        }
        if (buffer < 1 || buffer > 2 || len != CHAR_SIZE || data.length < len) {
            return 1;
        }
        module(dev)[buffer] = Arrays.copyOf(data, CHAR_SIZE);
        return 0;
    }

    /** score[0] is 1000 less ten times the mean difference of the two buffers, at least 0. */
    public static int HS_Match(UsbDevice dev, int addr, int[] score) {
        if (dev == null) {
            return -1;
        }
        byte[] a = module(dev)[1];
        byte[] b = module(dev)[2];
        if (a == null || b == null) {
            return 1;
        }
        int sum = 0;
        for (int i = 0; i < CHAR_SIZE; i++) {
            sum += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
        }
        score[0] = Math.max(0, 1000 - sum * 10 / CHAR_SIZE);
        return 0;
    }

    /** score[0] is the spread (standard deviation) of grey values, scaled to 0..100. */
    public static int FCV_GetQualityScore(byte[] image, byte[] score) {
        if (image == null || image.length == 0) {
            return 0;
        }
        double sum = 0, squares = 0;
        for (byte pixel : image) {
            sum += pixel & 0xFF;
            squares += (pixel & 0xFF) * (pixel & 0xFF);
        }
        double mean = sum / image.length;
        double spread = Math.sqrt(squares / image.length - mean * mean);
        score[0] = (byte) Math.min(100, (int) (spread * 100 / 128));
        return 1;
    }
}
