// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/** A contact: name, SIP addresses, phone numbers and a vCard; kept in memory. */
public class Friend {
    private final List<Address> addresses = new ArrayList<>();
    private final List<String> phoneNumbers = new ArrayList<>();
    private final Vcard vcard = new Vcard();
    final List<FriendList> lists = new ArrayList<>();
    private String refKey;
    private Object userData;
    private boolean subscribesEnabled = true;
    private SubscribePolicy incSubscribePolicy = SubscribePolicy.SPAccept;

    Friend() {
    }

    public String getName() {
        return vcard.fullName;
    }

    public void setName(String name) {
        vcard.fullName = name;
    }

    public Vcard getVcard() {
        return vcard;
    }

    public Address getAddress() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public Address[] getAddresses() {
        return addresses.toArray(new Address[0]);
    }

    public void addAddress(Address address) {
        addresses.add(address.clone());
    }

    public void removeAddress(Address address) {
        addresses.remove(address);
    }

    public String[] getPhoneNumbers() {
        return phoneNumbers.toArray(new String[0]);
    }

    public void addPhoneNumber(String phoneNumber) {
        phoneNumbers.add(phoneNumber);
    }

    public void removePhoneNumber(String phoneNumber) {
        phoneNumbers.remove(phoneNumber);
    }

    public String getRefKey() {
        return refKey;
    }

    public void setRefKey(String refKey) {
        this.refKey = refKey;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void enableSubscribes(boolean enable) {
        subscribesEnabled = enable;
    }

    public void setIncSubscribePolicy(SubscribePolicy policy) {
        incSubscribePolicy = policy;
    }

    public void edit() {
    }

    public int done() {
        return 0;
    }

    /** Takes the friend out of every list that holds it. */
    public void remove() {
        for (FriendList list : new ArrayList<>(lists)) {
            list.removeFriend(this);
        }
    }

    /**
     * Presence would come from the friend's own presence subscriptions, and the app turns those off
     * (PersonalContact calls enableSubscribes(false) on each friend).
     */
    public PresenceModel getPresenceModelForUriOrTel(String uriOrTel) {
        return null;
    }
}
