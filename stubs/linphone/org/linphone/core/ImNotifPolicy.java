// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

public class ImNotifPolicy {
    private boolean sendImdnDelivered = true;
    private boolean sendImdnDisplayed = true;
    private boolean sendIsComposing = true;

    ImNotifPolicy() {
    }

    public void setSendImdnDelivered(boolean enable) {
        sendImdnDelivered = enable;
    }

    public void setSendImdnDisplayed(boolean enable) {
        sendImdnDisplayed = enable;
    }

    public void setSendIsComposing(boolean enable) {
        sendIsComposing = enable;
    }
}
