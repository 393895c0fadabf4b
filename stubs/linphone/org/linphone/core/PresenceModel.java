// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import java.util.EnumSet;
import java.util.Set;

public class PresenceModel {
    private PresenceBasicStatus basicStatus = PresenceBasicStatus.Open;
    private String contact;
    private final Set<FriendCapability> capabilities = EnumSet.noneOf(FriendCapability.class);

    PresenceModel() {
    }

    public void setBasicStatus(PresenceBasicStatus basicStatus) {
        this.basicStatus = basicStatus;
    }

    public String getContact() {
        return contact;
    }

    public boolean hasCapability(FriendCapability capability) {
        return capabilities.contains(capability);
    }
}
