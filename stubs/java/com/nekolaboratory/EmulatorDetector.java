// Replacement for the EmulatorDetector library, which no registry here serves: a small working
// check that tells an emulator from a device by the build properties that emulators report.
package com.nekolaboratory;

import android.content.Context;
import android.os.Build;

public class EmulatorDetector {
    private static final String[] kHardware = {"goldfish", "ranchu", "vbox86", "nox", "ttvm_x86"};

    public static boolean isEmulator(Context context) {
        for (String hardware : kHardware) {
            if (hardware.equals(Build.HARDWARE)) return true;
        }
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.startsWith("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
