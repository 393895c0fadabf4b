// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/** One codec of the engine's list. */
public class PayloadType {
    private final String mimeType;
    private final int clockRate;
    private final int channels;
    private boolean enabled;
    private String recvFmtp;
    private String sendFmtp;

    PayloadType(String mimeType, int clockRate, int channels, boolean enabled) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
        this.channels = channels;
        this.enabled = enabled;
    }

    boolean matches(String mimeType, int clockRate, int channels) {
        return this.mimeType.equalsIgnoreCase(mimeType) && (clockRate == -1 || clockRate == this.clockRate)
                && (channels == -1 || channels == this.channels);
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getClockRate() {
        return clockRate;
    }

    public int enable(boolean enable) {
        enabled = enable;
        return 0;
    }

    public void setRecvFmtp(String recvFmtp) {
        this.recvFmtp = recvFmtp;
    }

    public void setSendFmtp(String sendFmtp) {
        this.sendFmtp = sendFmtp;
    }
}
