/*
 * Tests the fingerprint interface against a module plugged with USB IDs 9754 and 13 and serial
 * 1234567890123456; its sensor shows the raw image file named by the as60x.finger property. Each
 * test connects first and puts the forward grey ramp on the sensor. Templates of the same ramp
 * match at 1000, and the reversed ramp scores below 100. Clearing the property after each test
 * leaves no finger on the sensor.
 */
package com.brilavex.fingerJar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.brilavex.devices.FingerModuleConnection;
import com.brilavex.tool.SSUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSFingerInterfaceImpTest {
    private Context context;
    private SSFingerInterfaceImp finger;
    private UsbDevice module;

    /** Puts a finger on the sensor: a vertical ramp of grey, or the same ramp reversed. */
    static byte[] putFinger(boolean reversed) throws Exception {
        byte[] pixels = new byte[256 * 360];
        for (int i = 0; i < pixels.length; i++) {
            // Row i/256 maps to grey row*255/359 by integer division: row 0 gives 0, row 180 gives
            // 127 and row 359 gives 255.
            int grey = i / 256 * 255 / 359;
            pixels[i] = (byte) (reversed ? 255 - grey : grey);
        }
        File file = File.createTempFile("finger", ".raw");
        // The files stay until the JVM exits; only the newest is named by the property.
        file.deleteOnExit();
        Files.write(file.toPath(), pixels);
        System.setProperty("as60x.finger", file.getPath());
        return pixels;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The returned device is kept so failuresAreReported can unplug it.
        module = FingerModuleConnection.plug(9754, 13, "1234567890123456");
        finger = new SSFingerInterfaceImp(context);
        assertEquals(0, finger.SS_USBConnect());
        putFinger(false);
    }

    @After
    public void tearDown() {
        System.clearProperty("as60x.finger");
    }

    @Test
    public void getImageAndCaptureImageTakeTheFinger() {
        assertEquals(0, finger.FunPS_GetImage());
        assertEquals(0, finger.FunPS_CaptureImage());
    }

    @Test
    public void upImageWritesTheFingersBmp() throws Exception {
        // The reversed ramp differs from the one setUp placed, so matching pixels prove the file
        // came from this capture.
        byte[] pixels = putFinger(true);
        finger.FunPS_GetImage();
        assertEquals(0, finger.FunPS_UpImage());
        byte[] bmp = Files.readAllBytes(new File(context.getFilesDir(), "fp.bmp").toPath());
        // 93238 bytes is the 1078-byte header plus 256 x 360 pixels, which are stored after the
        // header unchanged.
        assertEquals(93238, bmp.length);
        assertEquals("BM", new String(bmp, 0, 2));
        assertArrayEquals(pixels, Arrays.copyOfRange(bmp, 1078, 93238));
    }

    @Test
    public void matchScoresTheSameFingerHighAndAnotherLow() throws Exception {
        finger.FunPS_GetImage();
        assertEquals(0, finger.FunPS_GenChar(1));
        assertEquals(0, finger.FunPS_GenChar(2));
        // Matching against buffer 1 scores 1000 for the same capture, and under 100 once buffer 2
        // holds the reversed finger.
        assertEquals(1000, finger.FunPS_Match(1));
        putFinger(true);
        finger.FunPS_GetImage();
        assertEquals(0, finger.FunPS_GenChar(2));
        assertTrue(finger.FunPS_Match(1) < 100);
    }

    @Test
    public void templatesGoOutAndComeBack() {
        finger.FunPS_GetImage();
        finger.FunPS_GenChar(1);
        byte[] template = new byte[512];
        assertEquals(0, finger.FunPS_UpChar(1, template));
        // DownChar returns 512, the number of bytes sent, where the other calls return 0; the
        // template then reads back from buffer 2 unchanged.
        assertEquals(512, finger.FunPS_DownChar(2, template));
        byte[] back = new byte[512];
        assertEquals(0, finger.FunPS_UpChar(2, back));
        assertArrayEquals(template, back);
        assertTrue(finger.downloadCardFinger(1, new byte[512]));
        assertEquals(0, finger.FunPS_UpChar(1, back));
        // downloadCardFinger puts the zero template into buffer 1, replacing the generated one.
        assertArrayEquals(new byte[512], back);
    }

    @Test
    public void libraryStoresLoadsAndDeletesTemplates() throws Exception {
        assertEquals(0, finger.FunPS_Empty(0));
        assertEquals(0, finger.FunPS_ValidTempleteNum(0));
        finger.FunPS_GetImage();
        finger.FunPS_GenChar(1);
        finger.FunPS_GenChar(2);
        // After RegModel, storing buffer 2 in slot 1 raises the count to 1; deleting it lowers the
        // count to 0, and loading the emptied slot returns 12.
        assertEquals(0, finger.FunPS_RegModel());
        assertEquals(0, finger.FunPS_StoreChar(2, 1));
        assertEquals(1, finger.FunPS_ValidTempleteNum(0));
        assertEquals(0, finger.FunPS_LoadChar(2, 1));
        assertEquals(0, finger.FunPS_DeleteChar(1));
        assertEquals(0, finger.FunPS_ValidTempleteNum(0));
        assertEquals(12, finger.FunPS_LoadChar(2, 1));
        putFinger(true);
        finger.FunPS_GetImage();
        finger.FunPS_GenChar(2);
        assertEquals(0, finger.FunPS_StoreChar(2, 5));
        assertEquals(0, finger.FunPS_LoadChar(1, 5));
        // Slot 5 holds the reversed template, loaded into buffer 1 against the same template in
        // buffer 2, so the match is 1000, while slot 1 stays empty.
        assertEquals(1000, finger.FunPS_Match(1));
        assertEquals(12, finger.FunPS_LoadChar(1, 1));
    }

    @Test
    public void enrolledFingerIsIdentified() throws Exception {
        finger.FunPS_Empty(0);
        assertEquals(0, finger.FunPS_Enroll());
        assertEquals(0, finger.FunPS_Identify(0));
        putFinger(true);
        // The reversed finger is not the one enrolled above, so identify returns 9.
        assertEquals(9, finger.FunPS_Identify(0));
    }

    @Test
    public void deviceNumberHoldsTheSerial() {
        byte[] number = new byte[30];
        assertEquals(0, finger.FunPS_GetDeviceNumber(number));
        // The 16-character serial sits at offset 4 of the 30-byte number buffer.
        assertEquals("1234567890123456", new String(number, 4, 16));
        assertEquals("1234567890123456", finger.FunPS_GetDevInfo());
    }

    @Test
    public void fingerTemplatesAreMadeAndCompared() throws Exception {
        String first = finger.getFingerInfo(1, new byte[512]);
        // 512 template bytes give 1024 hex characters. id2FpContrast scores the decoded first
        // template 1000 against the same finger, and under 100 after the finger is reversed.
        assertEquals(1024, first.length());
        assertEquals(0, finger.makeFingerForBuffer(1));
        assertEquals(0, finger.makeFingerForBuffer(2));
        assertEquals(1000, finger.FingerCompare(500));
        assertEquals(1000, finger.id2FpContrast(500, Util.hexStr2ByteArray(first)));
        putFinger(true);
        assertNotEquals(first, finger.getFingerInfo(1, new byte[512]));
        assertTrue(finger.id2FpContrast(500, Util.hexStr2ByteArray(first)) < 100);
    }

    @Test
    public void repliesThatNeverComeAreFailures() {
        assertEquals(0, finger.FunPS_GetImage());
        // The command and its ack go through; the reply doesn't come.
        FingerModuleConnection.hangAfter(3);
        assertEquals(-1, finger.FunPS_GetImage());
        // -1 lifts the hang, so GenChar succeeds before being hung in the same way.
        FingerModuleConnection.hangAfter(-1);
        assertEquals(0, finger.FunPS_GenChar(1));
        FingerModuleConnection.hangAfter(3);
        assertEquals(-1, finger.FunPS_GenChar(1));
        // The template goes out; its ack doesn't come.
        FingerModuleConnection.hangAfter(5);
        assertFalse(finger.downloadCardFinger(1, new byte[512]));
    }

    @Test
    public void failuresAreReported() throws Exception {
        SSFingerInterfaceImp unconnected = new SSFingerInterfaceImp(context);
        assertEquals(-1, unconnected.FunPS_GetImage());
        // An instance that never connected returns -1 from each call.
        assertEquals(-1, unconnected.FunPS_Match(1));
        assertEquals("指纹设备未连接", unconnected.FunPS_ErrorStr(-1));
        // Slot 0 is refused with -1 even on the connected module.
        assertEquals(-1, finger.FunPS_DeleteChar(0));
        // A second connect while setUp's instance holds the module returns -2, and after the
        // module is unplugged it returns -1.
        assertEquals(-2, new SSFingerInterfaceImp(context).SS_USBConnect());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(module);
        assertEquals(-1, unconnected.SS_USBConnect());
        System.clearProperty("as60x.finger");
        // With the property cleared the sensor has no finger: capture returns 2, getFingerInfo
        // returns null and makeFingerForBuffer returns -1.
        assertEquals(2, finger.FunPS_GetImage());
        assertNull(finger.getFingerInfo(1, new byte[512]));
        assertEquals(-1, finger.makeFingerForBuffer(1));
        assertEquals("传感器上无手指", finger.FunPS_ErrorStr(2));
        putFinger(true);
        // With the library emptied, identify finds nothing and returns 9.
        finger.FunPS_Empty(0);
        assertEquals(9, finger.FunPS_Identify(0));
        assertEquals("没搜索到指纹", finger.FunPS_ErrorStr(9));
    }
}
