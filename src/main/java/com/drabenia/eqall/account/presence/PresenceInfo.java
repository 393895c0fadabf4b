/*
 * Carries one presence reading: a basic status, an IM status string, a contact priority string and
 * an expiry count, each with its own getter and setter.
 */
package com.drabenia.eqall.account.presence;

import org.linphone.core.PresenceBasicStatus;

import com.drabenia.eqall.database.AccountEntity;

/**
 * Plain holder for one presence reading; the object fields start null and expires starts at 0
 * until set.
 */
public class PresenceInfo {
    private PresenceBasicStatus basicStatus = null;
    private String imStatus = null;
    private String contactPriority = null;
    /**
     * Expiry is stored as given, with no range check, so zero or negative values pass through
     * unchanged.
     */
    private int expires = 0;


    public PresenceBasicStatus getBasicStatus() {
        return basicStatus;
    }

    public int getExpires() {
        return expires;
    }

    public String getImStatus() {
        return imStatus;
    }

    public String getContactPriority() {
        return contactPriority;
    }

    public void setBasicStatus(PresenceBasicStatus basicStatus) {
        this.basicStatus = basicStatus;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public void setImStatus(String imStatus) {
        this.imStatus = imStatus;
    }

    public void setContactPriority(String contactPriority) {
        this.contactPriority = contactPriority;
    }

    public void attachAccount(AccountEntity accountEntity){

    }
}
