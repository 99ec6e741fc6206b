/*
 * Stand-in for the 700D's fingerprint scanner SDK, for running the library off the device: it
 * keeps the scanner's power state.
 */
package cn.com.aratek.fp;

import cn.com.aratek.dev.AraError;

public class FingerprintScanner {
    private static final FingerprintScanner instance = new FingerprintScanner();
    private boolean powered = false;

    public static FingerprintScanner getInstance() {
        return instance;
    }

    public boolean powerOn(AraError error) {
        powered = true;
        return true;
    }

    public boolean powerOff(AraError error) {
        powered = false;
        return true;
    }
}
