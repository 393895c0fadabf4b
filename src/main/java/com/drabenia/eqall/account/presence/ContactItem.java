package com.drabenia.eqall.account.presence;

import java.util.Objects;

/**
 * One row of the presence subscriptions list: a contact's name, its office number (the address
 * subscribed to) and whether it is subscribed.
 */
public class ContactItem {
    private final String title;
    private final String address;
    private boolean subscribed;

    public ContactItem(String title, String address, boolean subscribed) {
        this.title = title;
        this.address = address;
        this.subscribed = subscribed;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public boolean isChecked() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /** The same contact with the same number is one row. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactItem)) return false;
        ContactItem that = (ContactItem) o;
        return Objects.equals(title, that.title) && Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, address);
    }
}
