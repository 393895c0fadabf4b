// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

public class CallParams {
    private boolean video;
    private MediaEncryption mediaEncryption;

    CallParams(boolean video, MediaEncryption mediaEncryption) {
        this.video = video;
        this.mediaEncryption = mediaEncryption;
    }

    CallParams copy() {
        return new CallParams(video, mediaEncryption);
    }

    public boolean videoEnabled() {
        return video;
    }

    public void enableVideo(boolean enabled) {
        video = enabled;
    }

    public void setMediaEncryption(MediaEncryption mediaEncryption) {
        this.mediaEncryption = mediaEncryption;
    }
}
