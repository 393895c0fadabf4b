/*
 * Represents one address-book entry and mirrors it into a linphone Friend, keeping names,
 * organization, a list of PhoneNumber entries and up to three ref keys. sync() chooses a path by
 * which key is set. Android-backed entries re-read their data rows through loadContactNumbers()
 * and readCursorRow(). The other paths copy the name and numbers into the Friend inside an
 * edit()/done() pair and place it in a FriendList: "Personal", "Favorites", the one named by
 * friendListName, or the core's default list. loadFromVcard() and loadFromVcardLegacy() go the
 * other way and rebuild the fields from the Friend, whose user data points back to this object.
 * Setters called with notify hand the change to the inherited queue methods before the field is
 * assigned.
 */
package com.drabenia.eqall.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.drabenia.eqall.App;
import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;

import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.util2.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.linphone.contacts.AndroidContact;
import org.linphone.core.Address;
import org.linphone.core.Core;
import org.linphone.core.Friend;
import org.linphone.core.FriendCapability;
import org.linphone.core.FriendList;
import org.linphone.core.PresenceModel;
import org.linphone.core.SubscribePolicy;
import org.linphone.core.Vcard;
import org.linphone.core.tools.Log;
import org.linphone.mediastream.MediastreamerAndroidContext;

/**
 * Ordering and equality both come from compareTo(), so two instances with the same name, identity
 * and numbers are equal even if other fields differ.
 */
public class PersonalContact extends AndroidContact implements Serializable, Comparable<PersonalContact>, Cloneable {

    /**
     * Which of the three keys is non-null picks the branch taken by sync(), and getRefKey() ranks
     * them in a different order.
     */
    private String providerRefKey;
    private String linphoneRefKey;
    private String personalRefKey;

    private String label;
    private String alias;
    private String displayName;
    private String firstName;
    private String lastName;
    private String organization;
    private boolean starred;

    /**
     * Transient, so after deserialization both URIs and the friend are null until they are set
     * again.
     */
    private transient Uri photoUri;
    private transient Uri lookupUri;

    /**
     * Whenever a friend is attached here, its user data is set to this contact; setFriend() also
     * clears that link on a friend being replaced.
     */
    private transient Friend friend;
    private boolean pendingDelete;
    /**
     * Reassigned to a fresh ArrayList by several loaders and never set to null; most access goes
     * through synchronized methods.
     */
    private List<PhoneNumber> numbers;

    private String friendListName;

    /**
     * These flags are only stored and returned here; nothing in this class acts on them.
     */
    private boolean synced, needsSync, hidden;
    private PresenceStatus contactType;

    /**
     * Every field starts empty or false and the number list starts empty. No friend is created, so
     * hasFriend() is false until a sync, setFriend() or createWithType().
     */
    public PersonalContact() {
        this.displayName = null;
        this.firstName = null;
        this.lastName = null;
        this.organization = null;
        this.androidId = null;
        this.rawContactId = null;
        this.photoUri = null;
        this.linphoneRefKey = null;
        this.providerRefKey = null;
        this.personalRefKey = null;
        this.numbers = new ArrayList<>();
        this.lookupUri = null;
        this.pendingDelete = false;
        this.friendListName = null;
        this.synced = false;
        this.needsSync = false;
        this.hidden = false;
        this.contactType = PresenceStatus.Unknown;
        setAccountType(ContactSource.ANDROID);
    }

    /**
     * An empty or null name falls back to the number, so createPersonal(null, "100") gives display
     * name "100", label "100" and one number "100". No friend is created and no ref key is set.
     */
    public static PersonalContact createPersonal(String name, String number) {
        PersonalContact contact = new PersonalContact();
        contact.setAccountType(ContactSource.PERSONAL);
        if (StringUtils.isNullOrEmpty(name)) name = number;
        contact.setDisplayName(name);
        contact.addNumber(new PhoneNumber(number, false));
        contact.setLabel(number);
        return contact;
    }

    /**
     * The friend is made at once when a core is available. Otherwise it stays null and the later
     * sync paths create one.
     */
    public static PersonalContact createWithType(ContactSource contactSource) {
        PersonalContact personalContact = new PersonalContact();
        personalContact.setAccountType(contactSource);
        personalContact.createFriend();
        return personalContact;
    }

    /**
     * The new friend neither subscribes nor accepts incoming subscriptions. It gets no ref key and
     * joins no list here; the sync methods do that.
     */
    private void createFriend() {
        Core lc = EqallManager.getCore(MediastreamerAndroidContext.getContext());
        if (lc != null) {
            Friend linphoneFriend = lc.createFriend();
            linphoneFriend.enableSubscribes(false);
            linphoneFriend.setIncSubscribePolicy(SubscribePolicy.SPDeny);
            this.friend = linphoneFriend;
            linphoneFriend.setUserData(this);
        }
    }

    /**
     * Adds the entry unless a stored entry that is not numeric matches it by one of the three
     * rules below. Numeric stored entries never block an insert, and a null argument is ignored.
     */
    private synchronized void addNumber(PhoneNumber newNumber) {
        if (newNumber == null) return;
        boolean isNew = true;
        String name = newNumber.getDisplayName();
        for (PhoneNumber number : numbers) {
            // Example: if a stored non-numeric entry has number "555", a new entry whose display
            // name is "555" is dropped by the third rule.
            if (!number.isNumeric()) {
                // skip entries that duplicate an already stored number
                if ((!newNumber.isNumeric() && name != null && name.equals(number.getDisplayName())) ||
                        newNumber.isNumeric() && newNumber.getNumber().equals(number.getDisplayName()) ||
                        (name != null && name.equals(number.getNumber()))) {
                    isNew = false;
                    break;
                }
            }
        }
        if (isNew)
            numbers.add(newNumber);
    }

    /**
     * Keyed by the linphone ref key on creation. A reused friend has its old addresses and phone
     * numbers removed first, so the friend ends up holding exactly the current numbers, all as
     * phone numbers rather than addresses.
     */
    private synchronized void syncFavoriteList() {
        Core lc = EqallManager.getCore(MediastreamerAndroidContext.getContext());
        if (lc == null) return;
        boolean needsFullSave = false;

        // needsFullSave marks a friend created just now, which has nothing to remove.
        if (!hasFriend()) {
            this.friend = lc.createFriend();
            needsFullSave = true;
            this.friend.enableSubscribes(false);
            this.friend.setIncSubscribePolicy(SubscribePolicy.SPDeny);
            this.friend.setRefKey(getLinphoneRefKey());
            this.friend.setUserData(this);
        }
        if (hasFriend()) {
            friend.edit();
            friend.setName(this.displayName);
            if (!needsFullSave) {
                for (Address addr : friend.getAddresses()) {
                    friend.removeAddress(addr);
                }
                for (String number : friend.getPhoneNumbers()) {
                    friend.removePhoneNumber(number);
                }
            }
            for (PhoneNumber p : getNumbers()) {
                friend.addPhoneNumber(p.getNumber());
            }
            friend.done();
        }

        // The "Favorites" list is created and registered with the core on first use.
        FriendList favoriteList = lc.getFriendListByName("Favorites");
        if (favoriteList == null) {
            favoriteList = lc.createFriendList();
            lc.addFriendList(favoriteList);
            favoriteList.setDisplayName("Favorites");

        }

        // The lookup by ref key keeps the same friend from being added to the list twice.
        if (favoriteList.findFriendByRefKey(friend.getRefKey()) == null)
            favoriteList.addFriend(friend);
    }

    /**
     * Keyed by getRefKey(). With a personal ref key the friend goes into the "Personal" list;
     * otherwise, for an Android contact, it goes into the core's default list. Numbers are then
     * rewritten, as in the other sync methods.
     */
    private synchronized void syncPersonalList() {
        Core lc = EqallManager.getCore(MediastreamerAndroidContext.getContext());
        if (lc == null) return;
        boolean needsFullSave = false;

        if (!hasFriend()) {
            this.friend = lc.createFriend();
            needsFullSave = true;
            this.friend.enableSubscribes(false);
            this.friend.setIncSubscribePolicy(SubscribePolicy.SPDeny);
            this.friend.setRefKey(getRefKey());
            this.friend.setUserData(this);
        }
        if (hasFriend()) {
            // The key is refreshed so that a reused friend carries the current getRefKey() value
            // before it is placed in a list.
            friend.setRefKey(getRefKey());
            if (hasPersonalRef()) {
                FriendList pList = lc.getFriendListByName("Personal");
                if (pList == null) {
                    pList = lc.createFriendList();
                    lc.addFriendList(pList);
                    pList.setDisplayName("Personal");
                }
                // Presence in the list is tested by the personal ref key rather than the friend's
                // own key.
                if (pList.findFriendByRefKey(getPersonalRefKey()) == null)
                    pList.addFriend(friend);
            } else if (isAndroidContact()) {
                // No presence check is made before adding to the default list.
                lc.getDefaultFriendList().addFriend(friend);
            }
            friend.edit();
            friend.setRefKey(getRefKey());
            friend.setName(displayName);
            if (!needsFullSave) {
                for (Address addr : friend.getAddresses()) {
                    friend.removeAddress(addr);
                }
                for (String number : friend.getPhoneNumbers()) {
                    friend.removePhoneNumber(number);
                }
            }
            for (PhoneNumber p : getNumbers()) {
                // Numeric entries become SIP addresses through interpretUrl(), and one it cannot
                // parse is dropped. Other entries stay as plain phone numbers, unlike the
                // favorites and custom paths, which add every entry as a phone number.
                if (p.isNumeric()) {
                    Address addr = lc.interpretUrl(p.getNumber());
                    if (addr != null)
                        friend.addAddress(addr);
                } else
                    friend.addPhoneNumber(p.getNumber());
            }
            friend.done();
        }
        if (needsFullSave) {
            if (hasPersonalRef()) {
                FriendList pList = lc.getFriendListByName("Personal");
                if (pList == null) {
                    pList = lc.createFriendList();
                    lc.addFriendList(pList);
                    pList.setDisplayName("Personal");
                }
                pList.addFriend(friend);
            } else if (isAndroidContact()) {
                lc.getDefaultFriendList().addFriend(friend);
            }
        }
        // Only personal contacts notify the manager after a sync.
        if (hasPersonalRef()) {
            ContactManager.getInstance().onPersonalContactsUpdated();
        }

    }

    /**
     * Same steps as syncFavoriteList(), but keyed by the provider ref key and filed in the list
     * named by friendListName, which is created and registered if the core has none by that name.
     */
    private synchronized void syncCustomList() {
        Core lc = EqallManager.getCore(MediastreamerAndroidContext.getContext());
        if (lc == null) return;
        boolean needsFullSave = false;

        if (!hasFriend()) {
            this.friend = lc.createFriend();
            needsFullSave = true;
            this.friend.enableSubscribes(false);
            this.friend.setIncSubscribePolicy(SubscribePolicy.SPDeny);
            this.friend.setRefKey(getProviderRefKey());
            this.friend.setUserData(this);
        }
        if (hasFriend()) {
            friend.edit();
            friend.setName(this.displayName);
            if (!needsFullSave) {
                for (Address addr : friend.getAddresses()) {
                    friend.removeAddress(addr);
                }
                for (String number : friend.getPhoneNumbers()) {
                    friend.removePhoneNumber(number);
                }
            }
            for (PhoneNumber p : getNumbers()) {
                friend.addPhoneNumber(p.getNumber());
            }
            friend.done();
        }

        FriendList eqallList = lc.getFriendListByName(friendListName);
        if (eqallList == null) {
            eqallList = lc.createFriendList();
            lc.addFriendList(eqallList);
            eqallList.setDisplayName(friendListName);

        }

        if (eqallList.findFriendByRefKey(friend.getRefKey()) == null)
            eqallList.addFriend(friend);

    }

    /**
     * Appends the ContactsContract caller-is-sync-adapter query flag; every call in this file
     * passes true.
     */
    private static Uri withSyncAdapter(Uri uri, boolean callerIsSyncAdapter) {
        if (callerIsSyncAdapter) {
            return uri.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
        } else
            return uri;
    }

    public boolean isStarred() {
        return starred;
    }

    /**
     * Non-empty stored names win; otherwise the display name is split on single spaces. "Ann Lee
     * Smith" gives first "Ann" and last "Lee", dropping "Smith", and a one-word name gives an
     * empty last name. The three numbers come from the getters, which return "" when no entry
     * carries the flag.
     */
    public Contact getNameParts() {
        Contact contact = new Contact();
        contact.firstName = !StringUtils.isNullOrEmpty(getFirstName()) ? getFirstName() :
                (getDisplayName() != null ? getDisplayName().split(" ", 0).length > 0 ? getDisplayName().split(" ", 0)[0] : "" : "");
        contact.lastName = !StringUtils.isNullOrEmpty(getLastName()) ? getLastName() :
                (getDisplayName() != null ? getDisplayName().split(" ", 0).length > 1 ? getDisplayName().split(" ", 0)[1] : "" : "");

        contact.officeNumber = getOfficeNumber();
        contact.mobileNumber = getMobileNumber();
        contact.otherNumber = getOtherNumber();
        return contact;
    }

    /**
     * Requires a non-null number text. The inherited queue receives the value before any "sip:"
     * prefix is added. The local list changes only when a friend exists. A numeric "alice@host"
     * becomes "sip:alice@host", and the passed PhoneNumber itself is modified.
     */
    public synchronized void addOrUpdateNumber(PhoneNumber number) {
        if (number != null && number.getNumber() != null) {
            if (isAndroidContact() || hasPersonalRef())
                queueNumberChange(number.getNumber(), number.getDetail(),number.isNumeric());
            if (hasFriend()) {
                if (number.isNumeric() && !number.getNumber().startsWith("sip:")) {
                    number.setNumber("sip:" + number.getNumber());
                }
                // With a detail, the first stored entry whose number equals the detail and whose
                // numeric flag matches gets the new text, and nothing is added if none matches.
                // Without a detail, the entry is appended directly, bypassing addNumber()'s
                // duplicate rules.
                if (number.getDetail() != null) {
                    if (number.isNumeric() && !number.getDetail().startsWith("sip:")) {
                        number.setDetail("sip:" + number.getDetail());
                    }
                    for (PhoneNumber n : numbers)
                        if (number.getDetail() != null &&
                                number.getDetail().equals(n.getNumber()) && number.isNumeric() == n.isNumeric()) {
                            n.setNumber(number.getNumber());
                            break;
                        }
                }
                else
                    numbers.add(number);
            }

        }
    }

    /**
     * Builds one raw contact under ContactManager's account and, for each number, three data rows:
     * phone, structured name and the app's own MIME row. Two numbers give 1 + 2 × 3 = 7
     * operations. Nothing happens with an empty list or when hasAppRawContact() is true.
     */
    public synchronized void exportToContacts() {

        if (getNumbers().size() > 0) {
            if (hasAppRawContact()) return;

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            String typeLabel = ContactManager.getInstance().getTypeLabel();

            // This insert must stay at index 0, because every later operation back-references that
            // index for its RAW_CONTACT_ID.
            ops.add(ContentProviderOperation.newInsert(
                    withSyncAdapter(ContactsContract.RawContacts.CONTENT_URI, true))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactManager.getInstance().getAccountName())
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
                            ContactManager.getInstance().getAccountType())
                    .withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
                            ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                    .build());

            for(PhoneNumber n: getNumbers()) {
                ops.add(ContentProviderOperation.newInsert(
                        withSyncAdapter(ContactsContract.Data.CONTENT_URI, true))
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, n.getNumber())
                        .build());

                // Add name
                ops.add(ContentProviderOperation.newInsert(
                        withSyncAdapter(ContactsContract.Data.CONTENT_URI, true))
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, getDisplayName())
                        .build());

                // Add eqall-addr
                ops.add(ContentProviderOperation.newInsert(
                        withSyncAdapter(ContactsContract.Data.CONTENT_URI, true))
                        .withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactManager.getInstance().getAddressMimeType())
                        .withValue(ContactsContract.Data.DATA1, n.getNumber())
                        .withValue(ContactsContract.Data.DATA2, typeLabel)
                        .withValue(ContactsContract.Data.DATA3,
                                ContactManager.getInstance().getActionLabel() + " (" + n.getNumber() + ")")
                        .withValue(ContactsContract.Data.DATA10, getIdentity())
                        .build());
            }

            // Any failure is logged and swallowed, so the caller cannot tell whether the rows were
            // written.
            try {
                App.getInstance().getContext().getContentResolver()
                        .applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                Log.e("[PersonalContact] " , e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the local list is emptied; nothing is queued and the friend keeps its numbers.
     */
    public synchronized void clearNumbers() {
        numbers.clear();
    }

    /**
     * Mirrors addOrUpdateNumber(): the detail names the entry to drop and gets the same "sip:"
     * prefix so it matches the stored form. The local list changes only when a friend exists;
     * queueNumberRemoval() runs either way.
     */
    public synchronized void removeNumber(PhoneNumber number) {
        if (number != null && number.getDetail() != null) {
            queueNumberRemoval(number.getDetail(),number.isNumeric());
            if (hasFriend()) {
                if (number.isNumeric() && !number.getDetail().startsWith("sip:")) {
                    number.setDetail("sip:" + number.getDetail());
                }
                PhoneNumber numberToRemove = null;
                for(PhoneNumber n : numbers) {
                    if (number.getDetail() != null &&
                            number.getDetail().equals(n.getNumber()) && number.isNumeric() == n.isNumeric()) {
                        numberToRemove = n;
                        break;
                    }
                }
                // No matching entry leaves the list unchanged, though the removal was already
                // queued.
                if (numberToRemove != null) {
                    numbers.remove(numberToRemove);
                }
            }
        }
    }

    /**
     * Ordering keys, in turn: trimmed lower-case display name (null as empty), then getIdentity() (null as
     * empty), then the number lists, then organization. Lists of different size order by size
     * alone. If both lists are empty the result is 0 and organization is never consulted, so two
     * contacts named "Ann" with no numbers compare equal whatever their organizations.
     */
    @Override
    public int compareTo(PersonalContact personalContact) {

        String thisName = getDisplayName() != null ? getDisplayName() : "";
        String otherName = personalContact.getDisplayName() != null ?
                personalContact.getDisplayName() : "";

        // Case and surrounding spaces are ignored, so " Ann " and "ann" tie and fall through to
        // the identity.
        thisName = thisName.trim().toLowerCase();
        otherName = otherName.trim().toLowerCase();
        if (thisName.equals(otherName)) {
            String thisAddr = getIdentity() != null ? getIdentity() : "";
            String otherAddr = personalContact.getIdentity() != null ? personalContact.getIdentity() : "";
            if (thisAddr.equals(otherAddr)) {
                List<PhoneNumber> thisNumbers = getNumbers();
                List<PhoneNumber> otherNumbers = personalContact.getNumbers();
                if (thisNumbers.size()!=otherNumbers.size() || thisNumbers.size()==0) {
                    return Integer.compare(thisNumbers.size(), otherNumbers.size());
                }
                else {
                    // When the two lists hold the same elements in any order, the numbers count as
                    // equal. Otherwise they are compared pairwise in list order. Example: [a, b]
                    // against [b, a] skips straight to the organization.
                    if (!thisNumbers.containsAll(otherNumbers) || !otherNumbers.containsAll(thisNumbers))
                    {
                        for (int i=0;i<thisNumbers.size();i++) {
                            int c = thisNumbers.get(i).compareTo(otherNumbers.get(i));
                            if (c!=0)
                                return c;
                        }
                    }
                    String org1 = getOrganization()!=null ? getOrganization() : "";
                    String org2 = personalContact.getOrganization()!=null ? personalContact.getOrganization() : "";
                    return org1.compareTo(org2);
                }
            }
            return thisAddr.compareTo(otherAddr);
        }
        return thisName.compareTo(otherName);
    }

    /**
     * Only the first matching source is synced, in this precedence: personal ref, then isAndroidContact(), then
     * provider ref, then linphone ref. A contact with none of them is left untouched.
     */
    public void sync() {

        if (this.hasPersonalRef()) {
            syncPersonalList();
        } else if (isAndroidContact()) {
            // The Android branch only refreshes local state from the provider; no friend or friend
            // list is touched.
            loadRawContactId();
            setPhotoUri(getAndroidPhotoUri());
            setLookupUri(getAndroidLookupUri());
            loadContactNumbers(App.getInstance().getContext());
        } else if (hasProviderRef()) {
            syncCustomList();
        } else if (hasLinphoneRef()) {
            syncFavoriteList();
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setLinphoneRefKey(String linphoneRefKey) {
        this.linphoneRefKey = linphoneRefKey;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Both names empty, or both equal to the current ones, is ignored. With notify, queueNameChange()
     * sees the new values before the fields change. The display name is "first last" when both are
     * non-empty, otherwise the non-empty one; when both are null or empty it is kept.
     */
    public void setName(String firstName, String lastName, boolean notify) {
        // Only the exact pair ("", "") returns here. ("", null) passes and sets the fields while
        // keeping the display name.
        if (firstName != null && firstName.isEmpty() && lastName != null && lastName.isEmpty())
            return;
        // Two nulls are not treated as unchanged: (null, null) clears both stored names but leaves
        // the display name as it was.
        if (firstName != null && firstName.equals(this.firstName)
                && lastName != null && lastName.equals(this.lastName))
            return;
        if (notify) {
            queueNameChange(firstName, lastName);
        }

        this.firstName = firstName;
        this.lastName = lastName;
        // Example: ("Ann", "Lee") gives "Ann Lee", ("Ann", "") gives "Ann" and (null, "Lee") gives
        // "Lee".
        if (firstName != null && lastName != null && firstName.length() > 0 && this.lastName.length() > 0) {
            this.displayName = this.firstName + " " + this.lastName;
        } else if (this.firstName != null && this.firstName.length() > 0)
            this.displayName = this.firstName;
        else if (this.lastName != null && this.lastName.length() > 0)
            this.displayName = this.lastName;
    }

    /**
     * The old friend's back-link is cleared only when a different friend or null replaces it, then
     * the new friend is linked to this contact.
     */
    public void setFriend(Friend f) {
        Friend oldFriend = this.friend;
        if (oldFriend != null) {
            if (f == null || (f != oldFriend))
                this.friend.setUserData(null);
        }
        this.friend = f;
        if (f != null)
            f.setUserData(this);
    }

    /**
     * Runs syncPersonalList() only when isAndroidContact() is true. That method files the friend
     * in the default list unless a personal ref key is also set.
     */
    public void syncIfPersonal() {
        if (isAndroidContact()) {
            syncPersonalList();
        }
    }

    /**
     * Does nothing when either the list or the friend is null, and makes no duplicate check.
     */
    public void addToFriendList(FriendList list) {
        if (list != null)
        if (this.friend != null)
            list.addFriend(this.friend);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    /**
     * deleteFriend() removes the friend from the core but leaves the field set, so hasFriend()
     * stays true afterwards. Contacts without a personal ref key stop there.
     */
    public void resetSync() {
        if (hasFriend()) {
            deleteFriend();
        }

        if (!hasPersonalRef()) {
            return;
        }

        syncByType();
    }

    /**
     * Null and empty count as the same value. With notify, queueOrganizationChange() receives the new
     * value then the old one before assignment.
     */
    public void setOrganization(String organization, boolean notify) {
        if ((organization == null || organization.isEmpty())
                && (this.organization == null || this.organization.isEmpty())) {
            return;
        }
        // A null new value with a non-empty old one passes both checks. For example, old "Acme"
        // and new null queues (null, "Acme") and clears the field.
        if (organization != null && organization.equals(this.organization)) {
            return;
        }
        if (notify) {
            super.queueOrganizationChange(organization, this.organization);
        }
        this.organization = organization;
    }

    /**
     * Android contacts push their queued changes through applyChanges(); every other contact asks
     * ContactManager to reset it as a personal contact.
     */
    protected void syncByType() {
        if (isAndroidContact()) {
            applyChanges();
        } else {
            ContactManager.getInstance().resetContact(getRefKey(),ContactSource.PERSONAL);
        }
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    /**
     * Builds "<refKey>_<first number>", for example "abc_sip:100", and registers it with the
     * manager without storing it here. With no numbers nothing is registered, and a null ref key
     * yields the prefix "null".
     */
    public void updateRefKey() {
        String newRef = getRefKey();
        if (numbers.size() > 0) {
            newRef = String.format("%s_%s", newRef, numbers.get(0).getNumber());
            ContactManager.getInstance().registerRefKey(newRef);
        }
    }

    public void setPersonalRefKey(String personalRefKey) {
        this.personalRefKey = personalRefKey;
    }

    /**
     * Needs both a friend and a core, and returns quietly if either is missing.
     */
    public void deleteFriend() {
        if (friend == null) return;


        Core core = EqallManager.getCore(MediastreamerAndroidContext.getContext());
        if (core == null) return;

        Log.i("[Contact] Deleting friend ", friend.getName(), " for contactName ", this);

        friend.remove();
    }

    public void setSynced(boolean sync) {
        this.synced = sync;
    }

    /**
     * Returns the contact field of the presence model the friend holds for this address; null when
     * there is no friend or no model.
     */
    public String getPresenceContact(String address) {

        if (friend != null) {
            if (friend.getPresenceModelForUriOrTel(address) != null)
                return friend.getPresenceModelForUriOrTel(address).getContact();
            else return null;

        } else return null;
    }

    public void setProviderRefKey(String pKey) {
        this.providerRefKey = pKey;
    }

    /**
     * The precedence differs from sync(): isAndroidContact() and the provider and linphone keys win over the
     * personal key. Null when none is set.
     */
    public String getRefKey() {
        if (isAndroidContact()) return getIdentity();
        if (hasProviderRef()) return getProviderRefKey();
        if (hasLinphoneRef()) return getLinphoneRefKey();
        if (personalRefKey != null) return personalRefKey;
        return null;
    }

    /**
     * An equal URI is skipped; null always overwrites.
     */
    public void setLookupUri(Uri uri) {
        if (uri != null && uri.equals(this.lookupUri)) {
            return;
        }
        this.lookupUri = uri;
    }

    public String getLabel() {
        return label;
    }

    public void setContactType(PresenceStatus contactType) {
        this.contactType = contactType;
    }

    public String getLinphoneRefKey() {
        return linphoneRefKey;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public String getAlias() {
        return alias;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFriendListName(String name) {
        this.friendListName = name;
    }

    public Friend getFriend() {
        return friend;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The cursor must include every column read below, because a missing column gives index -1.
     * Each row may replace the display name and then adds at most one number, the organization or
     * the name, chosen by its MIME type. Rows of any other type only affect the display name.
     */
    public void readCursorRow(Cursor cur) {
        String contactName, data, mime, data2, data3, data4,typeLabel;
        contactName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        mime = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE));
        data = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        data2 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA2));
        data3 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3));
        data4 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA4));
        typeLabel = ContactManager.getInstance().getTypeLabel();

        if (this.getDisplayName() == null
                || !this.getDisplayName().equals(contactName)) {
            this.setDisplayName(contactName);
        }


        // Phone rows are skipped only when both NUMBER and NORMALIZED_NUMBER (DATA4) are null;
        // either one alone is passed on.
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
            if (data == null && data4 == null) {
                Log.e("[Personal Contact] Phone number data are both null !");
                return;
            }
            addNumber(new PhoneNumber(data, data4));
        } else if (ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(mime) ||
                App.getInstance().getContext().getString(R.string.eqall_address_mime_type).equals(mime)) {
            if (data == null) return;
            addNumber(new PhoneNumber(data,false));
        } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
            if (data == null )
                return;
            setOrganization(data, false);
        } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
            if (data2 == null && data3 == null) return;
            setName(data2, data3, false);
        }
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Clears the numbers and takes the display name from the friend. Names and organization come
     * from the vCard when there is one; otherwise they come from splitting the display name.
     * Without a vCard and with an empty name it returns early, leaving the number list empty.
     */
    public synchronized void loadFromVcard() {

            if (hasFriend()) {
                numbers = new ArrayList<>();
                this.displayName = this.friend.getName();
                Vcard vcard = this.friend.getVcard();
                if (vcard != null) {
                    lastName = vcard.getFamilyName();
                    firstName = vcard.getGivenName();
                    organization = vcard.getOrganization();
                }
                else if (!StringUtils.isNullOrEmpty(displayName)) {
                    // "Ann Marie Lee" gives first "Ann" and last "Marie Lee". A single word sets
                    // only the first name and keeps the old last name.
                    String[] names = displayName.split(" ");
                    if (names.length > 1) {
                        firstName = names[0];
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i < names.length; i++) {
                            if (i != 1)
                                sb.append(" ");
                            sb.append(names[i]);
                        }
                        lastName = sb.toString();
                    }
                    else {
                        firstName = names[0];
                    }
                } else {
                    return;
                }

                photoUri = null;
                lookupUri = null;

                Core core = EqallManager.getCore(MediastreamerAndroidContext.getContext());
                // Without a core or vcard support, the single number comes from the friend's
                // address user name, when it has an address.
                if (core == null || !core.vcardSupported()) {
                    Address addr = friend.getAddress();
                    if (addr != null)
                        addNumber(new PhoneNumber(addr.getUsername(), false));
                } else {
                    for (String vcardPhone : this.friend.getPhoneNumbers()) {
                        if (vcardPhone != null) {
                            addNumber(new PhoneNumber(vcardPhone, false));
                        }
                    }
                }

            }


    }

    /**
     * Assumes the friend has a vCard, since getVcard() is dereferenced directly. Only phone
     * numbers tagged "%%mobile%%", "%%other%%" or "%%office%%" are kept, with the tag removed:
     * "%%mobile%%555" becomes "555". Each tag uses its own flag pattern, the same ones
     * applyNameParts() uses.
     */
    public synchronized void loadFromVcardLegacy() {
        if (hasFriend()) {
            numbers = new ArrayList<>();
            this.displayName = this.friend.getName();

            this.lastName = this.friend.getVcard().getFamilyName();
            this.firstName = this.friend.getVcard().getGivenName();
            photoUri = null;
            lookupUri = null;
            organization = friend.getVcard().getOrganization();

            Core core = EqallManager.getCore(MediastreamerAndroidContext.getContext());
            if (core != null && core.vcardSupported()) {
                for (String vcardPhone : this.friend.getPhoneNumbers()) {
                    if (vcardPhone != null) {
                        if (vcardPhone.startsWith("%%mobile%%")) {
                            addNumber(new PhoneNumber(vcardPhone.substring(10), false, true, false));
                        }
                        if (vcardPhone.startsWith("%%other%%")) {
                            addNumber(new PhoneNumber(vcardPhone.substring(9), false, false, true));
                        }
                        if (vcardPhone.startsWith("%%office%%")) {
                            addNumber(new PhoneNumber(vcardPhone.substring(10), true, false, false));
                        }
                    }
                }
            }

        }
    }

    /**
     * Reads the Data rows whose CONTACT_ID equals the inherited androidId. If the query fails for
     * lack of permission, the existing numbers are kept. A cursor with zero rows leaves an empty
     * list.
     */
    private synchronized void loadContactNumbers(Context context) {
        Cursor cur;

        try {
            ContentResolver cr = context.getContentResolver();
            // The selection is built by string concatenation with androidId and limited to rows in
            // the default directory.
            cur = cr.query(ContactsContract.Data.CONTENT_URI,ContactQuery.PROJECTION,
                    ContactsContract.Data.IN_DEFAULT_DIRECTORY + " == 1 AND " +
                            ContactsContract.Data.CONTACT_ID + " == " + androidId ,
                    null, null);
        } catch (SecurityException se) {
            cur = null;
            Log.e("[Contact] Security exception: ", se);
        }

        if (cur != null) {
            // The list is replaced only after a cursor was obtained. Rows also pass through
            // readCursorRow(), so the name and organization may change as well.
            numbers = new ArrayList<>();
            while (cur.moveToNext()) {
                readCursorRow(cur);
            }
            cur.close();
        }


    }

    /**
     * The display name is always first and last joined by one space, so ("Ann", "Lee") gives "Ann
     * Lee". The organization becomes "". Numbers are rebuilt in the order mobile, other, office,
     * skipping empty ones.
     */
    public void applyNameParts(Contact contact) {
        this.lastName = contact.lastName;
        this.firstName = contact.firstName;
        this.displayName = contact.firstName+" "+contact.lastName;
        photoUri = null;
        lookupUri = null;
        organization = "";

        numbers = new ArrayList<>();
        if(!StringUtils.isNullOrEmpty(contact.mobileNumber)) {
            addNumber(new PhoneNumber(contact.mobileNumber, false, true, false));
        }
        if(!StringUtils.isNullOrEmpty(contact.otherNumber)) {
            addNumber(new PhoneNumber(contact.otherNumber, false, false, true));
        }
        if(!StringUtils.isNullOrEmpty(contact.officeNumber)) {
            addNumber(new PhoneNumber(contact.officeNumber, true, false, false));
        }
    }

    @Override
    public boolean equals(Object o) {
        // The exact class is required, so subclasses never compare equal. The result follows
        // compareTo(), so two contacts with the same name and identity and no numbers are equal
        // whatever their organizations.
        if (o == null || o.getClass() != PersonalContact.class) {
            return false;
        }
        PersonalContact personalContactToCompareWith = (PersonalContact) o;
        if (this.compareTo(personalContactToCompareWith) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the display name of the first entry with the mobile flag, or "" when there is none;
     * the office and other getters below work the same way.
     */
    public String getMobileNumber() {
        for(PhoneNumber n: getNumbers()) {
            if (n.isMobile()) {
                return n.getDisplayName();
            }
        }
        return "";
    }

    public synchronized void touch() {}
    /**
     * Returns the internal list itself, so changes made through it affect this contact directly.
     */
    public synchronized List<PhoneNumber> getNumbers() {
        return numbers;
    }

    public String getOfficeNumber() {
        for(PhoneNumber n: getNumbers()) {
            if (n.isOffice()) {
                return n.getDisplayName();
            }
        }
        return "";
    }

    public String getOrganization() {
        return organization;
    }

    public String getOtherNumber() {
        for(PhoneNumber n: getNumbers()) {
            if (n.isOther()) {
                return n.getDisplayName();
            }
        }
        return "";
    }

    public String getPersonalRefKey() {
        return personalRefKey;
    }

    public String getProviderRefKey() {
        return providerRefKey;
    }

    public Uri getLookupUri() {
        return lookupUri;
    }

    public PresenceStatus getContactType() {
        return contactType;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public String getFriendListName() {
        return friendListName;
    }

    /**
     * Prefix match: a stored "sip:100" matches "sip:1001". The argument must be non-null.
     */
    public boolean matchesNumber(String number) {
        for (PhoneNumber n : getNumbers()) {
            String n2 = n.getNumber();
            if (n2 != null && number.startsWith(n2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changing the id also refreshes the photo and lookup URIs derived from it.
     */
    @Override
    public void setAndroidId(String contactId) {
        super.setAndroidId(contactId);
        setPhotoUri(getAndroidPhotoUri());
        setLookupUri(getAndroidLookupUri());
    }

    /**
     * Tries the presence model stored for the proxy first. Failing that, it looks for a number
     * whose presence contact equals the proxy and uses that number's model. It returns false with
     * no friend, no proxy or no match.
     */
    public boolean hasCapability(String proxy, FriendCapability capability) {
        if (friend == null || proxy == null) return false;
        PresenceModel model = friend.getPresenceModelForUriOrTel(proxy);
        if (model != null) return model.hasCapability(capability);
        else {
            for(PhoneNumber n: getNumbers()) {
                String number = n.getNumber();
                if (number != null) {
                    String address = getPresenceContact(number);
                    if (address!=null && address.equals(proxy)) {
                        model = friend.getPresenceModelForUriOrTel(number);
                        if (model != null) {
                            return model.hasCapability(capability);
                        }
                    }
                }
            }
            return false;
        }
    }

    private void setPhotoUri(Uri uri) {
        if (uri != null && uri.equals(this.photoUri)) {
            return;
        }
        this.photoUri = uri;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setPlaceholder(String placeholder) {
    }

    public void setPlaceholderFlag(boolean placeholder) {
    }

    public void setAccountType(ContactSource accountType) {
    }

    /**
     * A key counts as set whenever it is non-null, so an empty string still selects its branch in
     * sync() and getRefKey().
     */
    public boolean hasLinphoneRef() {
        return linphoneRefKey != null;
    }

    public boolean isPendingDelete() {
        return pendingDelete;
    }

    public boolean hasFriend() {
        return friend != null;
    }

    public boolean hasPersonalRef() {
        return personalRefKey != null;
    }

    public boolean isNeedsSync() {
        return needsSync;
    }

    public boolean hasProviderRef() {
        return providerRefKey != null;
    }

    public boolean isSynced() {
        return synced;
    }
}
