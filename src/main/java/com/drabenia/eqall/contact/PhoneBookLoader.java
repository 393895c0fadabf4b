/*
 * Synchronizes one account's phonebook entries with the linphone friend list named after the
 * account's unitId, off the main thread. doInBackground first calls reconcileFriends, which sorts
 * the given contacts and the existing friends into new entries, stale friends and unmatched
 * extensions. It then keeps or removes each friend, creates or updates a friend for each new entry
 * under a generated ref key, and collects matching favorites into a SyncResult. onPostExecute
 * applies that result to the account, ContactManager and the open contact views, then clears the
 * manager's syncing flag.
 */
package com.drabenia.eqall.contact;

import android.content.Context;
import android.os.AsyncTask;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.util2.StringUtils;

import shared.contact.presence.convert.ContactConverter;

import com.drabenia.eqall.views.ContactsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.linphone.core.Core;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.tools.Log;

public class PhoneBookLoader extends AsyncTask<Void, Void, PhoneBookLoader.SyncResult> {
    private Context context;
    /**
     * contacts is a new list holding the passed-in elements, so later adds or removes on the
     * caller's list do not reach the background pass.
     */
    private final List<Contact> contacts, newEntries;
    private final List<PersonalContact> staleContacts;
    private final List<String> unmatchedExtensions;
    /**
     * fullSync decides in onPostExecute between refreshing only the account's presence entries and
     * replacing the manager's contacts; reconcileFriends sets the other flags.
     */
    private boolean fullSync, hasNewEntries, hasStaleContacts, changed;
    private final AccountEntity account;

    public AccountEntity getAccount(){
        return account;
    }

    public boolean isFullSync() {
        return fullSync;
    }


    public PhoneBookLoader(Context context, List<Contact> contacts, AccountEntity account, boolean fullSync){
        this.context = context;
        this.contacts = new ArrayList<>();
        this.contacts.addAll(contacts);
        this.account = account;
        this.fullSync = fullSync;
        staleContacts = new ArrayList<>();
        unmatchedExtensions = new ArrayList<>();
        newEntries = new ArrayList<>();
        hasNewEntries = false;
        hasStaleContacts = false;
        changed = false;
    }

    /**
     * Runs three passes. Friends whose name parts match no given contact go to staleContacts. Given
     * contacts that match no friend go to newEntries. Configured extensions that match no office
     * number go to unmatchedExtensions. Only the first two passes set changed.
     */
    private boolean reconcileFriends(Friend[] friends){
        // Friends without a vCard are removed from their list and skipped before any matching.
        for (Friend friend: friends) {
            if (friend.getVcard() == null){
                friend.remove();
                continue;
            }
            // A friend with no attached PersonalContact gets a temporary one built from its vCard.
            // It is used for the name comparison and, when it matches nothing, kept in
            // staleContacts.
            PersonalContact contact = (PersonalContact)friend.getUserData();
            if (contact == null){
                contact = new PersonalContact();
                contact.setAccountType(ContactSource.QxPHONEBOOK);
                contact.setFriendListName(account.unitId);
                contact.setFriend(friend);
                contact.setProviderRefKey(friend.getRefKey());
                contact.loadFromVcardLegacy();
            }
            boolean found = false;
            // This is a linear search, so each pass costs friends times contacts comparisons.
            for (Contact probable: contacts) {
                if (contact.getNameParts().equals(probable)){
                    found = true;
                    break;
                }
            }
            if (!found){
                this.staleContacts.add(contact);
                this.changed = true;
                this.hasStaleContacts = true;
            }
        }

        for (Contact probable: contacts) {
            boolean found = false;
            for (Friend friend: friends) {
                if (friend.getVcard() == null){
                    friend.remove();
                    continue;
                }
                PersonalContact contact = (PersonalContact)friend.getUserData();
                if (contact == null){
                    contact = new PersonalContact();
                    contact.setAccountType(ContactSource.QxPHONEBOOK);
                    contact.setFriendListName(account.unitId);
                    contact.setFriend(friend);
                    contact.setProviderRefKey(friend.getRefKey());
                    contact.loadFromVcardLegacy();
                }
                if (contact.getNameParts().equals(probable)){
                    found = true;
                    break;
                }
            }
            if (!found){
                this.newEntries.add(probable);
                this.changed = true;
                this.hasNewEntries = true;
            }
        }

        // This pass only fills unmatchedExtensions; onPostExecute later removes those entries from
        // the account's configured extensions.
        for (String configuredExtension: this.getAccount().configuredExtension) {
            boolean found = false;
            for (Contact contact:contacts) {
                // A contact with an empty office number matches no extension.
                if (contact.officeNumber.isEmpty()){
                    continue;
                }
                if (contact.officeNumber.equals(configuredExtension)){
                    found = true;
                    break;
                }
            }
            if (!found){
                unmatchedExtensions.add(configuredExtension);
            }
        }
        // changed is a field, so a second call would keep a true left by the first.
        return changed;
    }

    @Override
    protected SyncResult doInBackground(Void... voids) {
        SyncResult result = new SyncResult();

        PersonalContact contact;
        // Without an account, or with an empty unitId, no work is done and the result holds no
        // contacts or favorites.
        if (account != null && !StringUtils.isNullOrEmpty(account.unitId)) {
            Map<String, PersonalContact> contactsByKey = new HashMap<>();

            // If no Core is available, contactsByKey stays empty and an empty result is still
            // sorted and returned.
            Core core = EqallManager.getCore(context);
            if (core != null) {
                FriendList friendList = core.getFriendListByName(account.unitId);
                // A missing list is created and given the unitId as its display name, so the next
                // lookup by that name can find it.
                if (friendList == null){
                    friendList = core.createFriendList();
                    core.addFriendList(friendList);
                    friendList.setDisplayName(account.unitId);
                }
                Friend[] friends = friendList.getFriends();
                // Favorites come from the list named Favorites. When that list is absent, no
                // numbers are marked selected and no favorites are returned.
                FriendList favoriteList = core.getFriendListByName("Favorites");
                if (favoriteList != null){
                    Log.i("Loaded", favoriteList.getFriends().length, "favorite contacts");
                }

                // Must run before the loops below, which read staleContacts, hasStaleContacts,
                // newEntries and hasNewEntries.
                reconcileFriends(friends);

                // Each friend is either kept in contactsByKey or removed from the list. Only
                // friends with more than one number, or with one number and a ref key containing
                // _id2_, are kept, and a kept friend whose name parts match a stale contact is
                // removed as well.
                for(Friend friend: friends){
                    // A cancelled task returns the partial result, and onPostExecute is not called
                    // for it.
                    if (isCancelled()){
                        android.util.Log.i("PhoneBookLoader","[Contacts Manager] Task cancelled");
                        return result;
                    }
                    if (friend.getVcard() == null){
                        //invalid vcard removing this friend
                        friend.remove();
                        continue;
                    }
                    contact = (PersonalContact) friend.getUserData();
                    if (contact != null){
                        if (contact.getProviderRefKey() != null){
                            contact.setFriend(friend);
                            // keep contacts with several numbers, or with a single number keyed by "_id2_"
                            if ((contact.getProviderRefKey().contains("_id2_") && contact.getNumbers().size() == 1)
                                    || contact.getNumbers().size() > 1) {
                                // A kept friend is still removed when its name parts match a
                                // contact in staleContacts.
                                boolean removed = false;
                                if (hasStaleContacts){
                                    for (PersonalContact thisContact: staleContacts){
                                        if (contact.getNameParts().equals(thisContact.getNameParts())){
                                            friend.remove();
                                            removed =  true;
                                            break;
                                        }
                                    }
                                }

                                if (!removed){
                                    // contactsByKey is keyed by provider ref key, so a later friend with the
                                    // same key replaces an earlier one.
                                    contactsByKey.put(contact.getProviderRefKey(), contact);
                                }
                            }else{
                                friend.remove();
                            }
                        }
                        // A friend with attached data but no provider ref key is neither kept nor
                        // removed.
                        continue;
                    }
                    // A friend seen for the first time gets a PersonalContact loaded from its
                    // vCard and goes through the same keep rules.
                    contact = new PersonalContact();
                    contact.setAccountType(ContactSource.QxPHONEBOOK);
                    contact.setFriendListName(account.unitId);
                    contact.setFriend(friend);
                    contact.setProviderRefKey(friend.getRefKey());
                    contact.loadFromVcardLegacy();
                    if ((contact.getProviderRefKey().contains("_id2_") && contact.getNumbers().size() == 1)
                            || contact.getNumbers().size() > 1) {
                        boolean removed = false;
                        if (hasStaleContacts){
                            for (PersonalContact phoneBookEntry: staleContacts){
                                if (contact.getNameParts().equals(phoneBookEntry.getNameParts())){
                                    friend.remove();
                                    removed =  true;
                                    break;
                                }
                            }
                        }
                        if (!removed){
                            contactsByKey.put(contact.getProviderRefKey(), contact);
                        }
                    }else{
                        friend.remove();
                    }
                }

                String key;
                StringBuilder keyString =new StringBuilder();
                if(hasNewEntries){
                    for(Contact entry: newEntries){
                        if (isCancelled()) return result;
                        //generate reference key
                        keyString.delete(0,keyString.length());
                        keyString.append(account.unitId);
                        String addition = "";
                        int howMany = 0; //howMany counts the number of nonempty numbers attached to this contact
                        if (entry.officeNumber != null && !entry.officeNumber.trim().isEmpty()) {howMany++;}
                        if (entry.mobileNumber != null && !entry.mobileNumber.trim().isEmpty()) {howMany++;}
                        if (entry.otherNumber != null && !entry.otherNumber.trim().isEmpty()) {
                            howMany++;
                            // This is reached only when office and mobile are both empty, so other
                            // is the single number, and the check below leaves this value in
                            // place.
                            if (howMany == 1){
                                addition="_id2_"+entry.otherNumber;
                            }
                        }
                        if (howMany == 1){
                            if (entry.officeNumber != null && !entry.officeNumber.trim().isEmpty()) {
                                addition = "_id2_" + entry.officeNumber;
                            } else if (entry.mobileNumber != null && !entry.mobileNumber.trim().isEmpty()) {
                                addition = "_id2_" + entry.mobileNumber ;
                            }
                        }
                        keyString.append(addition);
                        keyString.append("_");
                        keyString.append(entry.firstName);
                        if (!StringUtils.isNullOrEmpty(entry.lastName)){
                            keyString.append("_");
                            keyString.append(entry.lastName);
                        }
                        key = keyString.toString();
                        // The generated key ties this entry to a friend kept above under the same
                        // ref key, so a known entry updates that contact instead of creating a
                        // second friend.
                        contact = contactsByKey.get(key);
                        // A new contact is stored under the key at once, but it is added to the
                        // friend list only after its name parts are set.
                        boolean creatingContact = contact == null;
                        if(creatingContact){
                            contact = PersonalContact.createWithType(ContactSource.QxPHONEBOOK);
                            contact.setFriendListName(account.unitId);
                            contact.setProviderRefKey(key);
                            Friend f = contact.getFriend();
                            if (f != null){
                                f.setRefKey(key);
                            }
                            contactsByKey.put(key,contact);
                        }
                        contact.applyNameParts(entry);
                        if (creatingContact){
                            contact.addToFriendList(friendList);
                        }
                        contact.sync();
                        if (favoriteList != null){
                            for(PhoneNumber number:contact.getNumbers()){

                                // A number counts as a favorite when the Favorites list holds a
                                // friend whose ref key is phonebook_, then the contact friend's
                                // ref key, then _, then the number's getNumber() value.
                                Friend f = favoriteList.findFriendByRefKey(String.format("phonebook_%s_%s",contact.getFriend().getRefKey(),number.getNumber()));
                                number.setSelected(f != null);
                                if (number.isSelected()){
                                    PersonalContact favorite = (PersonalContact) f.getUserData();
                                    // A favorite friend without attached data gets a new FAVORITES
                                    // contact carrying its ref key. An existing contact is bound
                                    // to the friend again only when it already has a linphone ref
                                    // key.
                                    if (favorite==null){
                                        favorite = new PersonalContact();
                                        favorite.setAccountType(ContactSource.FAVORITES);
                                        favorite.setLinphoneRefKey(f.getRefKey(
                                        ));
                                        favorite.setFriend(f);

                                    }else{
                                        if (favorite.getLinphoneRefKey() != null)
                                            favorite.setFriend(f);
                                    }
                                    // Display name, label and alias are overwritten from the
                                    // phonebook contact and the matched number on every sync.
                                    favorite.setSynced(true);
                                    favorite.setDisplayName(contact.getDisplayName());
                                    favorite.setLabel(number.getDisplayName());
                                    favorite.setAlias(number.getNumber());
                                    result.favorites.add(favorite);
                                }
                            }
                        }
                    }
                }
            }

            // Contacts with no numbers are left out of the result. For the rest, only the first
            // office number decides presence. If that number's display name is a configured
            // extension, the contact is starred and keeps its type; otherwise it is unstarred with
            // type Unknown. Contacts without an office number keep their starred flag and type.
            for (PersonalContact newContact: contactsByKey.values()){
                if (isCancelled()) {
                    Log.w("[Contacts Manager] Task cancelled");
                    return result;
                }
                if (newContact.getNumbers().isEmpty()) continue;
                for (PhoneNumber number : newContact.getNumbers())
                {
                    if (number.isOffice()){
                        newContact.setStarred(false);
                        PresenceStatus oldType = newContact.getContactType();
                        newContact.setContactType(PresenceStatus.Unknown);
                        for (String displayName: account.configuredExtension) {
                            if (number.getDisplayName().equals(displayName)){
                                newContact.setStarred(true);
                                newContact.setContactType(oldType);
                                break;
                            }
                        }
                        break;
                    }
                }
                result.contacts.add(newContact);
            }

            contactsByKey.clear();
            // Sorting runs last, so the result order comes from ContactComparator and not from
            // HashMap iteration.
            Collections.sort(result.contacts, new ContactComparator());
        }

        android.util.Log.i("PhoneBookLoader","Phonebook Background synchronization finished");
        return result;
    }

    /**
     * Runs on the main thread and is not called for a cancelled task; onCancelled clears the
     * syncing flag then.
     */
    @Override
    protected void onPostExecute(SyncResult result) {
        // Returns early; for a null account doInBackground produced an empty result.
        if(account== null){
            Log.i("[Contacts Manager]"," Account is null contacts not fetched");
            return;
        }
        android.util.Log.i("[Contacts Manager]",result.contacts.size()+" items found");

        // Extensions that matched no office number are dropped from the account's configured list,
        // and the remaining list is saved as presence subscriptions.
        if(unmatchedExtensions.size() > 0){
            Iterator<String> stringIterator = this.getAccount().configuredExtension.iterator();

            //remove the unmatchedExtensions from configured extension
            while (stringIterator.hasNext()){
                String extension = stringIterator.next();
                for(String unmatched: unmatchedExtensions){
                    if (extension.equals(unmatched)) {
                        stringIterator.remove();
                        break;
                    }
                }
                ContactManager.getInstance().savePresenceSubscriptions(getAccount().configuredExtension);
            }
        }

        // A partial sync only refreshes the account's presence entries with converted entries; the
        // manager's contacts, favorites and views are left alone.
        if (!fullSync){
            account.presenceEntries = new ArrayList<>();
            for(PersonalContact inList:result.contacts){
                account.presenceEntries.add(ContactConverter.convert(inList));
            }
        }else{
            // A full sync stores the result list itself as the account's presence entries and
            // hands it to the manager and to each contact view. It also removes the friend list
            // named after the unitId through the manager and adds the favorites found.
            account.presenceEntries = result.contacts;
            ContactManager.getInstance().setContacts(result.contacts);
            ContactManager.getInstance().removeFriendList(account.unitId);

            for(PersonalContact favorite: result.favorites){
                ContactManager.getInstance().addFavorite(favorite);
            }

            for (ContactsView view: ContactManager.getInstance().getContactsViews()){
                view.setContacts(result.contacts);
            }
            // Views get their contacts in one loop and have their group cleared in a second loop.
            for (ContactsView view: ContactManager.getInstance().getContactsViews()){
                view.setGroup(null);
            }
        }
        ContactManager.getInstance().setSyncing(false);
        android.util.Log.i("[Contact Manager]","Phonebook Synchronization finished");
    }

    @Override
    protected void onCancelled() {
        ContactManager.getInstance().setSyncing(false);
    }

    @Override
    protected void onPreExecute() {
        android.util.Log.i("PhoneBookLoader", "Synchronization started");
    }

    /**
     * Filled only by doInBackground and read by onPostExecute. favorites gets one entry per
     * selected number, so a contact with two favorite numbers adds two entries.
     */
    public class SyncResult{
        final List<PersonalContact> contacts = new ArrayList<>(),
                favorites = new ArrayList<>();

        SyncResult() {}
    }

}
