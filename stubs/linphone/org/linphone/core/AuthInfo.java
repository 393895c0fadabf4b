// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/** Credentials for one user; the simulated registrar accepts any non-empty password. */
public class AuthInfo {
    final String username;
    final String userid;
    final String password;
    final String ha1;
    final String realm;
    final String domain;

    AuthInfo(String username, String userid, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }

    /** Empty realm or domain on either side matches anything. */
    boolean matches(String realm, String username, String domain) {
        return username != null && username.equals(this.username)
                && (isEmpty(realm) || isEmpty(this.realm) || realm.equals(this.realm))
                && (isEmpty(domain) || isEmpty(this.domain) || domain.equalsIgnoreCase(this.domain));
    }

    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
