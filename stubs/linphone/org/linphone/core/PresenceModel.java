// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

public class PresenceModel {
    private PresenceBasicStatus basicStatus = PresenceBasicStatus.Open;

    PresenceModel() {
    }

    public void setBasicStatus(PresenceBasicStatus basicStatus) {
        this.basicStatus = basicStatus;
    }

    /** Nothing gives a model a presence contact or capabilities: null and false. */
    public String getContact() {
        return null;
    }

    public boolean hasCapability(FriendCapability capability) {
        return false;
    }
}
