// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.mediastream;

import android.os.Build;

public class Version {
    private Version() {
    }

    public static boolean isVideoCapable() {
        return true;
    }

    public static boolean sdkAboveOrEqual(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
