// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/** Listener kept by a FriendList; the stand-in fires no friend-list callbacks. */
public interface FriendListListener {
}
