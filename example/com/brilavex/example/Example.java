/*
 * An example of the library as an app on the terminal runs it: Robolectric is its Android host,
 * and the reader and fingerprint modules are the stand-ins of stubs/devices. It prints what it
 * did and asserts nothing. Run it with the command the README gives.
 */
package com.brilavex.example;

import android.content.Context;

import com.brilavex.common.impl.ReadCardFromSerialport;
import com.brilavex.devices.FingerModuleConnection;
import com.brilavex.devices.ReaderModule;
import com.brilavex.fingerJar.SSFingerInterfaceImp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The model string is set before the reader is built, as the tests do; for 500CH the
        // reader talks on /dev/ttyMT2, the port the module below is built on.
        ShadowBuild.setModel("500CH");

        // A card on the reader: three lengths, then its text in UTF-16LE.
        ReaderModule module = new ReaderModule("/dev/ttyMT2", "/dev/sspm");
        // The tests expect these 16 bytes to read back from getSAMSN as
        // 05.01-00000001-0000000002-0000000003.
        module.samSerial = new byte[] {5, 0, 1, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0};
        // The card image is 2310 bytes, the size the tests give a card; the nine UTF-16LE
        // characters take 18 bytes, at offsets 6 to 23.
        byte[] card = new byte[2310];
        byte[] text = "ZHANG SAN".getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(text, 0, card, 6, text.length);
        module.card = card;

        ReadCardFromSerialport reader = new ReadCardFromSerialport();
        System.out.println("reader open: " + reader.readIDCardOpen());
        System.out.println("SAM serial: " + reader.getCardBoardInfo().getSAMSN());
        // String concatenation runs these calls left to right, so the card is searched, then
        // selected, then read. The tests show that a select after a read zeroes mIDCardData, so
        // this order matters.
        System.out.println("search: " + reader.searchIDCard() + ", select: " + reader.selectIDCard()
                + ", read: " + reader.readIDCard());
        // Offsets 6 to 24 cover exactly the 18 text bytes written above.
        System.out.println("card text: " + new String(Arrays.copyOfRange(reader.mIDCardData, 6, 24),
                StandardCharsets.UTF_16LE));
        System.out.println("reader close: " + reader.readIDCardClose());
        module.close();

        // A finger on the sensor of an hxf module: a raw 256x360 image.
        Context context = RuntimeEnvironment.getApplication();
        FingerModuleConnection.plug(9754, 13, "1234567890123456");
        byte[] pixels = new byte[256 * 360];
        for (int i = 0; i < pixels.length; i++) {
            // Each row of 256 pixels gets one grey level, rising from 0 in row 0 to 255 in row 359
            // by integer division.
            pixels[i] = (byte) (i / 256 * 255 / 359);
        }
        File image = File.createTempFile("finger", ".raw");
        Files.write(image.toPath(), pixels);
        System.setProperty("as60x.finger", image.getPath());

        SSFingerInterfaceImp finger = new SSFingerInterfaceImp(context);
        System.out.println("fingerprint connect: " + finger.SS_USBConnect());
        System.out.println("capture: " + finger.FunPS_GetImage());
        // Both templates come from the same capture, so the tests expect FingerCompare to score
        // them 1000.
        System.out.println("template in buffer 1: " + finger.makeFingerForBuffer(1)
                + ", in buffer 2: " + finger.makeFingerForBuffer(2));
        System.out.println("match score: " + finger.FingerCompare(500));
        System.out.println("fingerprint power off: " + finger.f_poweroff());
        image.delete();
        new File("/dev/sspm").delete();
    }
}
