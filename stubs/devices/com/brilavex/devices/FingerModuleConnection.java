/*
 * Stand-in for the USB fingerprint module, for tests and the example: a Robolectric shadow of
 * UsbDeviceConnection that is the module behind the connection. It reads the 31-byte USBC block,
 * then the data phase (an EF01 command packet, or the 512 template bytes after a DownChar), and
 * answers IN transfers with what the last command queued, then the 13-byte USBS ack. Image,
 * templates and matching go through the AS60xIO stand-in; the library of stored templates is its
 * own. plug() attaches a module to Robolectric's UsbManager. A closed connection's transfers fail,
 * and an interface claimed by another open connection can't be claimed. hangAfter(n) makes the
 * module hang after n more transfers, so that every later one fails; hangAfter(-1) or the next
 * plug() ends that.
 */
package com.brilavex.devices;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.hisign.AS60xSDK.AS60xIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class FingerModuleConnection {
    private static final int MATCH_THRESHOLD = 500;
    private static final TreeMap<Integer, byte[]> library = new TreeMap<Integer, byte[]>();
    private static int plugged = 0;
    // Per device name and interface id, the connection that claimed it.
    private static final HashMap<String, UsbDeviceConnection> claims = new HashMap<String, UsbDeviceConnection>();
    private static int transfersLeft = -1;
    @RealObject
    private UsbDeviceConnection realConnection;
    private boolean dataPhase = false;
    private boolean ackDue = false;
    private byte[] queued = null;
    private int queuedPos = 0;
    private int downCharBuffer = 0;
    private boolean closed = false;

    /** Attaches a module with these ids and serial, with permission, and returns it. */
    public static UsbDevice plug(int vid, int pid, final String serial) {
        transfersLeft = -1;
        UsbInterface intf = new UsbInterface(0, 0, "fingerprint", 8, 6, 80);
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++plugged), vid, pid, 0, 0, 0,
                "module", "fingerprint", "1.0", new UsbConfiguration[] {config}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static void hangAfter(int transfers) {
        transfersLeft = transfers;
    }

    /**
     * The force argument is ignored here, unlike Android, where true lets the claim disconnect a
     * kernel driver bound to the interface. Claims are kept only in this shadow's static map, so
     * they conflict only between connections shadowed in the same process.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        UsbDeviceConnection owner = claims.putIfAbsent(device().getDeviceName() + "/" + intf.getId(), realConnection);
        return owner == null || owner == realConnection;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return claims.remove(device().getDeviceName() + "/" + intf.getId(), realConnection);
    }

    @Implementation
    protected void close() {
        closed = true;
        claims.values().remove(realConnection);
    }

    /**
     * The timeout argument is ignored. A closed or hung connection, or an IN transfer with nothing
     * due, returns -1 at once. On Android, bulkTransfer to a device that does not answer waits up
     * to timeout milliseconds before failing, and a timeout of 0 waits without limit.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (closed || transfersLeft == 0) {
            return -1;
        }
        if (transfersLeft > 0) {
            transfersLeft--;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (dataPhase) {
                dataPhase = false;
                ackDue = true;
                byte[] data = Arrays.copyOf(buffer, length);
                if (downCharBuffer != 0) {
                    AS60xIO.HS_DownChar(device(), 0, downCharBuffer, data, length);
                    downCharBuffer = 0;
                } else {
                    command(data);
                }
            } else {
                dataPhase = length == 31 && new String(buffer, 0, 4, StandardCharsets.US_ASCII).equals("USBC");
            }
            return length;
        }
        if (dataPhase) {
            dataPhase = false;
            ackDue = true;
            if (queued != null && queuedPos < queued.length) {
                int n = Math.min(length, queued.length - queuedPos);
                System.arraycopy(queued, queuedPos, buffer, 0, n);
                queuedPos += n;
                return n;
            }
        } else if (ackDue) {
            ackDue = false;
            byte[] ack = Arrays.copyOf("USBS".getBytes(StandardCharsets.US_ASCII), 13);
            System.arraycopy(ack, 0, buffer, 0, Math.min(13, length));
            return Math.min(13, length);
        }
        return -1;
    }

    private UsbDevice device() {
        return ReflectionHelpers.getField(realConnection, "mDevice");
    }

    private void queue(byte[] data) {
        queued = data;
        queuedPos = 0;
    }

    private void command(byte[] packet) {
        UsbDevice dev = device();
        int buffer = packet.length > 10 ? packet[10] : 0;
        int page = packet.length > 12 ? (packet[11] & 0xFF) << 8 | (packet[12] & 0xFF) : 0;
        int[] score = new int[2];
        int[] len = new int[1];
        byte[] data = new byte[512];
        int code;
        int result = 0;
        queue(null);
        switch (packet[9]) {
            case 0x01:
            case 0x37:
                code = AS60xIO.HS_GetImage(dev, 0);
                break;
            case 0x0A:
                byte[] image = new byte[256 * 360];
                if (AS60xIO.HS_UpImage(dev, 0, image, len) == 0) {
                    queue(image);
                }
                return;
            case 0x02:
                code = genChar(dev, buffer);
                break;
            case 0x03:
                code = AS60xIO.HS_Match(dev, 0, score) != 0 ? 1 : score[0] < MATCH_THRESHOLD ? 8 : 0;
                result = score[0];
                break;
            case 0x05:
                code = AS60xIO.HS_Match(dev, 0, score) != 0 || score[0] < MATCH_THRESHOLD ? 10 : 0;
                if (code == 0) {
                    byte[] other = new byte[512];
                    AS60xIO.HS_UpChar(dev, 0, 1, data, len);
                    AS60xIO.HS_UpChar(dev, 0, 2, other, len);
                    for (int i = 0; i < 512; i++) {
                        data[i] = (byte) (((data[i] & 0xFF) + (other[i] & 0xFF)) / 2);
                    }
                    AS60xIO.HS_DownChar(dev, 0, 1, data, 512);
                    AS60xIO.HS_DownChar(dev, 0, 2, data, 512);
                }
                break;
            case 0x06:
                code = AS60xIO.HS_UpChar(dev, 0, buffer, data, len) == 0 ? 0 : 12;
                if (code == 0) {
                    library.put(page, data);
                }
                break;
            case 0x07:
                code = library.containsKey(page) ? AS60xIO.HS_DownChar(dev, 0, buffer, library.get(page), 512) : 12;
                break;
            case 0x08:
                if (AS60xIO.HS_UpChar(dev, 0, buffer, data, len) == 0) {
                    queue(data);
                }
                return;
            case 0x09:
                downCharBuffer = buffer;
                return;
            case 0x0C:
                int from = (packet[10] & 0xFF) << 8 | (packet[11] & 0xFF);
                library.subMap(from, from + ((packet[12] & 0xFF) << 8 | (packet[13] & 0xFF))).clear();
                code = 0;
                break;
            case 0x0D:
                library.clear();
                code = 0;
                break;
            case 0x1D:
                code = 0;
                result = library.size();
                break;
            case 0x10:
                code = AS60xIO.HS_GetImage(dev, 0);
                code = code != 0 ? code : genChar(dev, 1);
                if (code == 0) {
                    while (library.containsKey(result)) {
                        result++;
                    }
                    AS60xIO.HS_UpChar(dev, 0, 1, data, len);
                    library.put(result, data);
                }
                break;
            case 0x11:
                code = AS60xIO.HS_GetImage(dev, 0);
                code = code != 0 ? code : genChar(dev, 1);
                if (code == 0) {
                    code = 9;
                    for (Integer stored : library.keySet()) {
                        AS60xIO.HS_DownChar(dev, 0, 2, library.get(stored), 512);
                        AS60xIO.HS_Match(dev, 0, score);
                        if (score[0] >= MATCH_THRESHOLD) {
                            code = 0;
                            result = stored;
                            break;
                        }
                    }
                }
                break;
            case 0x33:
                byte[] number = new byte[30];
                byte[] serial = dev.getSerialNumber().getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(serial, 0, number, 4, Math.min(16, serial.length));
                queue(number);
                return;
            default:
                code = 1;
        }
        queue(reply(code, result, packet[9] == 0x03 || packet[9] == 0x10 || packet[9] == 0x11 || packet[9] == 0x1D));
    }

    private static int genChar(UsbDevice dev, int buffer) {
        byte[] image = new byte[256 * 360];
        if (AS60xIO.HS_UpImage(dev, 0, image, new int[1]) != 0) {
            return 21;
        }
        return AS60xIO.FCV_GenCharWithQA(dev, 0, buffer, image, new byte[2]) == 1 ? 0 : 6;
    }

    /** An EF01 reply packet with the code, and a 2-byte result where there is one, in a 64-byte block. */
    private static byte[] reply(int code, int result, boolean withResult) {
        byte[] packet = new byte[64];
        int length = withResult ? 5 : 3;
        byte[] head = {(byte) 0xEF, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07, 0,
                (byte) length, (byte) code, (byte) (result >> 8), (byte) result};
        System.arraycopy(head, 0, packet, 0, 7 + length);
        int sum = 0;
        for (int i = 6; i < 7 + length; i++) {
            sum += packet[i] & 0xFF;
        }
        packet[7 + length] = (byte) (sum >> 8);
        packet[8 + length] = (byte) sum;
        return packet;
    }
}
