// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/** Bit flags; a room holds several at once. */
public enum ChatRoomCapabilities {
    Basic(1), OneToOne(32), Encrypted(64);

    private final int value;

    ChatRoomCapabilities(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
