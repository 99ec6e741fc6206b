/*
 * Tests the module-level calls on both module kinds, each plugged alone: IDs 9754/13 connect as
 * "hxf" and 29535/4867 as "tcf". Capture, quality, template and comparison results must agree
 * across both, and fingerprint power must follow the model string. Teardown clears the image
 * property, deletes the power node and resets SSUtil.fiveType, so no test sees another's state.
 */
package com.brilavex.fingerJar;

import static com.brilavex.fingerJar.SSFingerInterfaceImpTest.putFinger;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.com.aratek.fp.FingerprintScanner;

import com.brilavex.devices.FingerModuleConnection;
import com.brilavex.tool.SSUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SSFingerSdkTest {
    private static final String NODE = "/dev/sspm";
    private final Context context = RuntimeEnvironment.getApplication();

    private UsbDevice plugged;

    /** Plugs in only this module and connects to it. */
    private SSFingerInterfaceImp connect(int vid, int pid) throws Exception {
        // Unplugging the previous module first leaves one device attached, so fingerType reflects
        // the module just plugged.
        if (plugged != null) {
            shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(plugged);
        }
        plugged = FingerModuleConnection.plug(vid, pid, "0000000000000001");
        SSFingerInterfaceImp finger = new SSFingerInterfaceImp(context);
        assertEquals(0, finger.SS_USBConnect());
        assertEquals(vid == 9754 ? "hxf" : "tcf", SSUtil.fingerType);
        return finger;
    }

    private static String node() throws Exception {
        return new String(Files.readAllBytes(Paths.get(NODE)));
    }

    @After
    public void tearDown() {
        System.clearProperty("as60x.finger");
        new File(NODE).delete();
        SSUtil.fiveType = "";
    }

    @Test
    public void eachModuleCapturesMakesTemplatesAndCompares() throws Exception {
        for (int[] ids : new int[][] { { 9754, 13 }, { 29535, 4867 } }) {
            SSFingerInterfaceImp finger = connect(ids[0], ids[1]);
            byte[] pixels = putFinger(false);
            // collectImg is checked only on the hxf module.
            if (ids[0] == 9754) {
                Bitmap image = finger.collectImg();
                assertEquals(256, image.getWidth());
                assertEquals(360, image.getHeight());
            }
            byte[] bmp = finger.getFingerByteData();
            assertArrayEquals(pixels, Arrays.copyOfRange(bmp, 1078, 93238));
            // Both modules must report quality 57 for the forward ramp.
            assertEquals(57, finger.getFingerQuality(SSUtil.bmQuality));
            String first = finger.getFingerInfoQuick(1, bmp);
            assertEquals(1024, first.length());
            // The same BMP yields the same template in buffer 2, while buffer 3 yields "".
            assertEquals(first, finger.getFingerInfoQuick(2, bmp));
            assertEquals("", finger.getFingerInfoQuick(3, bmp));
            // On fingerComparison's 0..100 scale, identical templates give 100 and the reversed
            // ramp stays under 10.
            assertEquals(100, finger.fingerComparison(first, first));
            putFinger(true);
            String other = finger.getFingerInfoQuick(1, finger.getFingerByteData());
            assertTrue(finger.fingerComparison(first, other) < 10);
        }
    }

    @Test
    public void powerFollowsTheModel() throws Exception {
        FingerModuleConnection.plug(9754, 13, "0000000000000001");
        putFinger(false);
        for (String model : new String[] { "500CH", "JF106" }) {
            ShadowBuild.setModel(model);
            SSFingerInterfaceImp finger = new SSFingerInterfaceImp(context);
            // Unlike ReadCardFromSerialport's fingerprint switches for JF106, this interface
            // writes "3" and "1" for both models, and capture fails with -1 once power is off.
            assertEquals(0, finger.f_powerOn());
            assertEquals(model, "3", node());
            assertEquals(model, 0, finger.FunPS_GetImage());
            assertEquals(0, finger.f_poweroff());
            assertEquals(model, "1", node());
            assertEquals(model, -1, finger.FunPS_GetImage());
        }
        // AX-700D powers FingerprintScanner instead of writing the node, so power shows in its
        // powered field, which is read by reflection.
        ShadowBuild.setModel("AX-700D");
        SSFingerInterfaceImp scanner = new SSFingerInterfaceImp(context);
        assertEquals(0, scanner.f_powerOn());
        assertTrue(ReflectionHelpers.getField(FingerprintScanner.getInstance(), "powered"));
        assertEquals(0, scanner.f_poweroff());
        assertFalse(ReflectionHelpers.getField(FingerprintScanner.getInstance(), "powered"));
    }

    @Test
    public void failuresAreReported() throws Exception {
        for (int[] ids : new int[][] { { 9754, 13 }, { 29535, 4867 } }) {
            SSFingerInterfaceImp finger = connect(ids[0], ids[1]);
            System.clearProperty("as60x.finger");
            assertNull(finger.getFingerByteData());
            // With no finger the BMP is null, and scoring that null gives -1.
            assertEquals(-1, finger.getFingerQuality(finger.getFingerByteData()));
            assertEquals("", finger.getFingerInfoQuick(1, new byte[93238]));
            String template = SSUtil.toHexStringNoSpace(new byte[512], 512);
            // An empty first template gives -11 and the one-byte second template "00" gives -2,
            // the same step codes SsFinger.fingerComparison returns.
            assertEquals(-11, finger.fingerComparison("", template));
            assertEquals(-2, finger.fingerComparison(template, "00"));
        }
        // With an unknown fingerType every call fails: null, "", -1 and -1.
        SSUtil.fingerType = "xyz";
        SSFingerInterfaceImp unknown = new SSFingerInterfaceImp(context);
        assertNull(unknown.getFingerByteData());
        assertEquals("", unknown.getFingerInfoQuick(1, new byte[93238]));
        assertEquals(-1, unknown.fingerComparison("00", "00"));
        assertEquals(-1, unknown.getFingerQuality(new byte[10]));
    }
}
