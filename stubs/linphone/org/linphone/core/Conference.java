// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/** Conferences are not simulated: Core.getConference() is always null. */
public class Conference {
    private Conference() {
    }
}
