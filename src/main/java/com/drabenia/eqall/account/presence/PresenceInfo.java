package com.drabenia.eqall.account.presence;

import org.linphone.core.PresenceBasicStatus;

import com.drabenia.eqall.database.AccountEntity;

/**
 * Plain holder for one presence reading; the object fields start null and priority starts at 0
 * until set.
 */
public class PresenceInfo {
    private PresenceBasicStatus basicStatus = null;
    private String contact = null;
    private String note = null;
    private int priority = 0;


    public PresenceBasicStatus getBasicStatus() {
        return basicStatus;
    }

    public int getPriority() {
        return priority;
    }

    public String getContact() {
        return contact;
    }

    public String getNote() {
        return note;
    }

    public void setBasicStatus(PresenceBasicStatus basicStatus) {
        this.basicStatus = basicStatus;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void attachAccount(AccountEntity accountEntity){

    }
}
