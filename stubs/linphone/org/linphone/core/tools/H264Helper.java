// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core.tools;

import org.linphone.core.Core;

/** Chooses the H264 implementation; the choice is kept in the Core's Config. */
public class H264Helper {
    public static final String MODE_AUTO = "Auto";

    private H264Helper() {
    }

    public static void setH264Mode(String mode, Core core) {
        if (core != null) {
            core.getConfig().setString("video", "h264_mode", mode);
        }
    }
}
