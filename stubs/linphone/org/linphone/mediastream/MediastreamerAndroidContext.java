// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.mediastream;

import android.content.Context;

/** Holds the Context the Core was created with. */
public class MediastreamerAndroidContext {
    private static Context context;

    private MediastreamerAndroidContext() {
    }

    public static synchronized void setContext(Object context) {
        MediastreamerAndroidContext.context = (Context) context;
    }

    public static synchronized Context getContext() {
        return context;
    }
}
