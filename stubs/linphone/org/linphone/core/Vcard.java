// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/** A friend's vCard: the full name is the friend's name. */
public class Vcard {
    String fullName;

    Vcard() {
    }

    /** Nothing gives the vCard a family name, a given name or an organization, so these are null. */
    public String getFamilyName() {
        return null;
    }

    public String getGivenName() {
        return null;
    }

    public String getOrganization() {
        return null;
    }
}
