// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/** A friend's vCard: the full name is the friend's name; the other fields hold what was given (nothing here sets them). */
public class Vcard {
    String fullName;
    private String familyName;
    private String givenName;
    private String organization;

    Vcard() {
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getOrganization() {
        return organization;
    }
}
