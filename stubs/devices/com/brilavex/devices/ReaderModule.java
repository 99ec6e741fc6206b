/*
 * Stand-in for the serial ID-card reader module, for tests and the example. It makes a pty pair
 * with socat, links one end at the device path the reader opens, and answers each frame on the
 * other end from a thread: AA AA AA 96 frames with their status bytes and XOR byte, SDsEs frames
 * with status 0x90 and the CRC16CCITT. While its power node holds "0" it stays silent.
 */
package com.brilavex.devices;

import com.brilavex.crc.CRC16CCITT;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ReaderModule {
    // The card on the reader (null: none): its 2310 bytes, its 70-byte new address, its 8-byte id.
    public volatile byte[] card = null;
    public volatile byte[] newAddress = new byte[70];
    public volatile byte[] cardId = new byte[8];
    public volatile byte[] samSerial = new byte[16];
    // Index of a byte of the next reply to invert, for replies that fail their checks; -1: none.
    public volatile int corrupt = -1;
    private final File powerNode;
    private final Process socat;
    private final File end;

    public ReaderModule(String devicePath, String powerNodePath) throws IOException, InterruptedException {
        powerNode = new File(powerNodePath);
        end = File.createTempFile("reader", ".pty");
        end.delete();
        new File(devicePath).delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + devicePath,
                "pty,raw,echo=0,link=" + end).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 200 && !(new File(devicePath).exists() && end.exists()); i++) {
            Thread.sleep(10);
        }
        final DataInputStream in = new DataInputStream(new FileInputStream(end));
        final FileOutputStream out = new FileOutputStream(end);
        Thread thread = new Thread(() -> serve(in, out));
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws InterruptedException {
        socat.destroy();
        if (!socat.waitFor(5, TimeUnit.SECONDS)) {
            socat.destroyForcibly().waitFor();
        }
    }

    private void serve(DataInputStream in, FileOutputStream out) {
        try {
            while (true) {
                int first = in.read();
                if (first != 0xAA && first != 0x53) {
                    if (first < 0) {
                        return;
                    }
                    continue;
                }
                byte[] head = new byte[first == 0xAA ? 7 : 10];
                head[0] = (byte) first;
                in.readFully(head, 1, head.length - 1);
                long len = 0;
                for (int i = first == 0xAA ? 5 : 6; i < head.length; i++) {
                    len = len * 256 + (head[i] & 0xFF);
                }
                byte[] frame = Arrays.copyOf(head, head.length + (int) len);
                in.readFully(frame, head.length, (int) len);
                byte[] reply = first == 0xAA ? answer(frame) : answer100X1(frame);
                if (corrupt >= 0) {
                    reply[corrupt] ^= (byte) 0xFF;
                    corrupt = -1;
                }
                if (!(powerNode.exists() && new String(Files.readAllBytes(powerNode.toPath()),
                        StandardCharsets.US_ASCII).trim().equals("0"))) {
                    out.write(reply);
                }
            }
        } catch (IOException e) {
            // the pty closed
        }
    }

    private byte[] answer(byte[] frame) {
        int cmd = (frame[7] & 0xFF) << 8 | (frame[8] & 0xFF);
        byte[] card = this.card;
        int status = 0x90;
        byte[] payload = new byte[0];
        switch (cmd) {
            case 0x12FF:
                payload = samSerial;
                break;
            case 0x2001:
                status = card != null ? 0x9F : 0x80;
                payload = new byte[card != null ? 4 : 0];
                break;
            case 0x2002:
                status = card != null ? 0x90 : 0x81;
                payload = new byte[card != null ? 8 : 0];
                break;
            case 0x3010:
                status = card != null ? 0x90 : 0x41;
                payload = card != null ? card : payload;
                break;
            case 0x3003:
                status = card != null ? 0x90 : 0x41;
                payload = card != null ? newAddress : payload;
                break;
            case 0xFF17:
                payload = "V1.00".getBytes(StandardCharsets.US_ASCII);
                break;
            case 0xFF21:
                status = card != null ? 0x90 : 0x80;
                payload = card != null ? cardId : payload;
                break;
            case 0x11FF:
            case 0xFF13:
                break;
            default:
                status = 0x21;
        }
        int len = 3 + payload.length + 1;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(frame, 0, 5);
        reply.write(new byte[] {(byte) (len >> 8), (byte) len, 0, 0, (byte) status}, 0, 5);
        reply.write(payload, 0, payload.length);
        byte[] bytes = Arrays.copyOf(reply.toByteArray(), 7 + len);
        for (int i = 5; i < bytes.length - 1; i++) {
            bytes[bytes.length - 1] ^= bytes[i];
        }
        return bytes;
    }

    private byte[] answer100X1(byte[] frame) {
        int dataLen = frame.length - 14;
        int len = 2 + 1 + dataLen + 2;
        byte[] reply = new byte[10 + len];
        System.arraycopy(frame, 0, reply, 0, 6);
        reply[8] = (byte) (len >> 8);
        reply[9] = (byte) len;
        System.arraycopy(frame, 10, reply, 10, 2);
        reply[12] = (byte) 0x90;
        System.arraycopy(frame, 12, reply, 13, dataLen);
        byte[] crc = CRC16CCITT.calcCRC(Arrays.copyOfRange(reply, 6, reply.length - 2));
        System.arraycopy(crc, 0, reply, reply.length - 2, 2);
        return reply;
    }
}
