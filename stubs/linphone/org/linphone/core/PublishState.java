// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

public enum PublishState {
    Progress, Ok, Error, Cleared
}
