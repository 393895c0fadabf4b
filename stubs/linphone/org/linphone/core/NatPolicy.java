// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

public class NatPolicy {
    private boolean stun;
    private boolean ice;

    NatPolicy() {
    }

    public void enableStun(boolean enable) {
        stun = enable;
    }

    public void enableIce(boolean enable) {
        ice = enable;
    }
}
