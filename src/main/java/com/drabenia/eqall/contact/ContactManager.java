package com.drabenia.eqall.contact;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.drabenia.eqall.App;
import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.account.presence.PresenceCallback;
import com.drabenia.eqall.contactxml.ContactParser;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.util2.CommonHelper;
import com.drabenia.eqall.views.ContactsView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.linphone.core.Address;
import org.linphone.core.Core;
import org.linphone.core.FriendList;
import org.linphone.core.FriendListListener;
import org.linphone.core.tools.Log;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Owns the contact lists: the Android address book, the personal contacts (friend list
 * "Personal"), the default account's phone book (friend list named by the account's unitId) and the
 * favourites (friend list "Favorites"). The loaders and tasks fill the lists; every registered
 * ContactsView is told when one changes. The lists handed out are replaced, never changed in place.
 */
public class ContactManager implements FriendListListener {

    private final Context context;
    private final List<ContactsView> contactsViews = new ArrayList<>();
    private List<PersonalContact> androidContacts = new ArrayList<>();
    private List<PersonalContact> personalContacts = new ArrayList<>();
    private List<PersonalContact> phoneBookContacts = new ArrayList<>();
    private List<PersonalContact> favorites = new ArrayList<>();
    private boolean androidSyncEnabled, androidSyncing, phoneBookSyncing, personalLoadRunning, accountRegistrationRunning;
    private RequestQueue requestQueue;

    /**
     * Presence NOTIFYs of the default account set the presence of the phone-book contacts with that
     * extension.
     */
    private final PresenceCallback presenceListener = new PresenceCallback() {
        @Override
        public void onPresenceChanged(AccountRegistrar registrar, PresenceStatus status, String subscribeAddress) {
            for (PersonalContact contact : findContacts(subscribeAddress)) {
                contact.setContactType(status);
            }
            for (ContactsView view : getContactsViews()) {
                view.refresh();
            }
        }
    };

    public ContactManager(Context context) {
        this.context = context;
        androidSyncEnabled = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null before the App is initialized.
     */
    public static ContactManager getInstance() {
        App app = App.getInstance();
        return app != null ? app.getContactManager() : null;
    }

    /*
     * Views
     */

    public void addContactsView(ContactsView view) {
        if (!contactsViews.contains(view)) {
            contactsViews.add(view);
        }
    }

    public void removeContactsView(ContactsView view) {
        contactsViews.remove(view);
    }

    /**
     * A copy, so a view may register or leave while being notified.
     */
    public List<ContactsView> getContactsViews() {
        return new ArrayList<>(contactsViews);
    }

    /*
     * Lists
     */

    public List<PersonalContact> getAndroidContacts() {
        return androidContacts;
    }

    public List<PersonalContact> getPersonalContacts() {
        return personalContacts;
    }

    public void setPersonalContacts(List<PersonalContact> contacts) {
        this.personalContacts = contacts;
    }

    public List<PersonalContact> getPhoneBookContacts() {
        return phoneBookContacts;
    }

    /**
     * The default account's phone book.
     */
    public void setContacts(List<PersonalContact> contacts) {
        this.phoneBookContacts = contacts;
    }

    public List<PersonalContact> getFavoriteContacts() {
        return favorites;
    }

    public void setFavorites(List<PersonalContact> favorites) {
        this.favorites = favorites;
    }

    public void clearFavorites() {
        favorites = new ArrayList<>();
    }

    /**
     * A favourite is known by its linphone ref key: one with the same key is replaced.
     */
    public void addFavorite(PersonalContact favorite) {
        List<PersonalContact> list = new ArrayList<>();
        for (PersonalContact contact : favorites) {
            if (contact.getLinphoneRefKey() == null || !contact.getLinphoneRefKey().equals(favorite.getLinphoneRefKey())) {
                list.add(contact);
            }
        }
        list.add(favorite);
        favorites = list;
    }

    /**
     * The favourite also leaves the "Favorites" friend list, so it does not come back on the next
     * load.
     */
    public void removeFavorite(String linphoneRefKey) {
        List<PersonalContact> list = new ArrayList<>();
        for (PersonalContact contact : favorites) {
            if (linphoneRefKey != null && linphoneRefKey.equals(contact.getLinphoneRefKey())) {
                contact.deleteFriend();
            } else {
                list.add(contact);
            }
        }
        favorites = list;
    }

    /**
     * The favourite with the given linphone ref key, taken out of the favourites when remove is
     * set; null when there is none.
     */
    public PersonalContact findFavorite(String refKey, boolean remove) {
        for (PersonalContact contact : favorites) {
            if (refKey.equals(contact.getLinphoneRefKey())) {
                if (remove) {
                    List<PersonalContact> list = new ArrayList<>(favorites);
                    list.remove(contact);
                    favorites = list;
                }
                return contact;
            }
        }
        return null;
    }

    /*
     * The number of a contact that stops being a favourite is unmarked in its own list.
     */

    public void removeAndroidFavorite(String contactId, String number) {
        for (PersonalContact contact : androidContacts) {
            if (contactId.equals(contact.getIdentity())) {
                unselectNumber(contact, number);
            }
        }
    }

    public void removePhonebookFavorite(String providerRefKey, String number) {
        for (PersonalContact contact : phoneBookContacts) {
            if (providerRefKey.equals(contact.getProviderRefKey())) {
                unselectNumber(contact, number);
            }
        }
    }

    public void removePersonalFavorite(String personalRefKey, String number) {
        for (PersonalContact contact : personalContacts) {
            if (personalRefKey.equals(contact.getPersonalRefKey())) {
                unselectNumber(contact, number);
            }
        }
    }

    private static void unselectNumber(PersonalContact contact, String number) {
        for (PhoneNumber phoneNumber : contact.getNumbers()) {
            if (number.equals(phoneNumber.getNumber())) {
                phoneNumber.setSelected(false);
            }
        }
    }

    /*
     * Search: the contacts whose name or one of whose numbers holds the text, case ignored.
     */

    public List<PersonalContact> searchAndroidContacts(String text) {
        return search(androidContacts, text);
    }

    public List<PersonalContact> searchPersonalContacts(String text) {
        return search(personalContacts, text);
    }

    public List<PersonalContact> searchPhoneBookContacts(String text) {
        return search(phoneBookContacts, text);
    }

    public List<PersonalContact> searchFavoriteContacts(String text) {
        return search(favorites, text);
    }

    private static List<PersonalContact> search(List<PersonalContact> contacts, String text) {
        String query = text.toLowerCase(Locale.getDefault());
        List<PersonalContact> result = new ArrayList<>();
        for (PersonalContact contact : contacts) {
            boolean found = contact.getDisplayName() != null && contact.getDisplayName().toLowerCase(Locale.getDefault()).contains(query);
            for (PhoneNumber number : contact.getNumbers()) {
                if (number.getDisplayName() != null && number.getDisplayName().toLowerCase(Locale.getDefault()).contains(query)) {
                    found = true;
                }
            }
            if (found) {
                result.add(contact);
            }
        }
        return result;
    }

    /*
     * Lookups
     */

    /**
     * The contact one of whose numbers is the address's user name: personal contacts first, then
     * the phone book, then the address book.
     */
    public PersonalContact findContactFromAddress(Address address) {
        if (address == null) return null;
        return findByNumber(address.getUsername(), personalContacts, phoneBookContacts, androidContacts);
    }

    /**
     * The contact with that number for a chat of an account: the phone book searched is the default
     * account's, or the presence entries of the account with that unitId; then personal and
     * address-book contacts.
     */
    public PersonalContact findContact(String username, String unitId, boolean isDefaultAccount) {
        List<PersonalContact> phoneBook = isDefaultAccount ? phoneBookContacts : new ArrayList<PersonalContact>();
        if (!isDefaultAccount && AccountsManager.getAccounts() != null) {
            for (AccountEntity account : AccountsManager.getAccounts()) {
                if (unitId != null && unitId.equals(account.unitId) && account.presenceEntries != null) {
                    phoneBook = account.presenceEntries;
                }
            }
        }
        return findByNumber(username, phoneBook, personalContacts, androidContacts);
    }

    /**
     * The phone-book contacts whose office number is the given extension.
     */
    public List<PersonalContact> findContacts(String extension) {
        List<PersonalContact> result = new ArrayList<>();
        for (PersonalContact contact : phoneBookContacts) {
            for (PhoneNumber number : contact.getNumbers()) {
                if (number.isOffice() && number.getDisplayName().equals(extension)) {
                    result.add(contact);
                    break;
                }
            }
        }
        return result;
    }

    @SafeVarargs
    private static PersonalContact findByNumber(String username, List<PersonalContact>... lists) {
        if (username == null) return null;
        for (List<PersonalContact> contacts : lists) {
            for (PersonalContact contact : contacts) {
                for (PhoneNumber number : contact.getNumbers()) {
                    if (username.equals(userPart(number.getDisplayName()))) {
                        return contact;
                    }
                }
            }
        }
        return null;
    }

    /**
     * "sip:100@host" gives "100"; a plain number is kept.
     */
    private static String userPart(String number) {
        if (number == null) return null;
        if (number.startsWith("sip:")) {
            number = number.substring(4);
        }
        int at = number.indexOf('@');
        return at >= 0 ? number.substring(0, at) : number;
    }

    /**
     * The number (or address) of an address-book data row, e.g. a contacts app's "call" link.
     */
    public String getNumberFromUri(ContentResolver resolver, Uri uri) {
        String number = null;
        Cursor cursor = resolver.query(uri, new String[]{ContactsContract.Data.DATA1}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                number = cursor.getString(0);
            }
            cursor.close();
        }
        return number;
    }

    /*
     * Loading
     */

    /**
     * Called per account when the accounts load and when its server asks for a sync (initialLoad
     * set: the personal and address-book lists are loaded too, unless a load runs), and when the
     * default account changes. The account's phone book is fetched: the default (active) account's
     * fills the list, another's only becomes its presence entries. No account empties the list.
     */
    public void refreshContacts(AccountEntity account, boolean isActive, boolean initialLoad) {
        if (initialLoad) {
            if (!personalLoadRunning) {
                fetchPersonalContacts();
            }
            if (!androidSyncing) {
                fetchAndroidContacts();
            }
        }
        if (account == null) {
            setContacts(new ArrayList<PersonalContact>());
            notifyPhoneBookChanged();
            return;
        }
        if (isActive) {
            AccountRegistrar registrar = EqallManager.getInstance(context).findRegistratorByAccount(account);
            if (registrar != null) {
                registrar.removePresenceListener(presenceListener);
                registrar.addPresenceListener(presenceListener);
            }
        }
        fetchPhoneBookContacts(account, isActive, isActive);
    }

    public void fetchPersonalContacts() {
        setPersonalLoadRunning(true);
        new PersonalContactsLoader(context).execute();
    }

    /**
     * GETs the account's phone book (<provisioningUri>/phonebook) and reconciles it with the
     * account's friend list. A full sync makes it the phone-book list; otherwise it only becomes the
     * account's presence entries. showProgress marks the phone book as syncing until it is done.
     */
    public void fetchPhoneBookContacts(final AccountEntity account, final boolean fullSync, boolean showProgress) {
        if (showProgress) {
            setSyncing(true);
        }
        StringRequest request = new StringRequest(Request.Method.GET, account.provisioningUri + "/phonebook", response -> {
            List<Contact> contacts;
            try {
                contacts = new ContactParser().parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
            } catch (XmlPullParserException | IOException e) {
                Log.e("[Contacts Manager] Phone book not readable: ", e);
                phoneBookNotFetched(fullSync);
                return;
            }
            new PhoneBookLoader(context, contacts, account, fullSync).execute();
        }, error -> {
            Log.e("[Contacts Manager] Phone book not fetched: ", error);
            phoneBookNotFetched(fullSync);
        });
        getRequestQueue().add(request);
    }

    /**
     * Ends the sync state; the views keep the list they had.
     */
    private void phoneBookNotFetched(boolean fullSync) {
        setSyncing(false);
        if (fullSync) {
            notifyPhoneBookChanged();
        }
    }

    private void notifyPhoneBookChanged() {
        for (ContactsView view : getContactsViews()) {
            view.setContacts(phoneBookContacts);
        }
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Reads the address book (when the contacts permission is granted); the views get hide() when
     * it is done.
     */
    public void fetchAndroidContacts() {
        if (!androidSyncEnabled) {
            for (ContactsView view : getContactsViews()) {
                view.hide();
            }
            return;
        }
        androidSyncing = true;
        new AndroidContactsLoader().execute();
    }

    /**
     * One contact per Android contact that has a number, read by PersonalContact.sync().
     */
    private class AndroidContactsLoader extends AsyncTask<Void, Void, List<PersonalContact>> {
        @Override
        protected List<PersonalContact> doInBackground(Void... params) {
            List<PersonalContact> contacts = new ArrayList<>();
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    PersonalContact contact = new PersonalContact();
                    contact.setAndroidId(cursor.getString(0));
                    contact.sync();
                    if (!contact.getNumbers().isEmpty()) {
                        contacts.add(contact);
                    }
                }
                cursor.close();
            }
            Collections.sort(contacts);
            return contacts;
        }

        @Override
        protected void onPostExecute(List<PersonalContact> contacts) {
            androidContacts = contacts;
            androidSyncing = false;
            for (ContactsView view : getContactsViews()) {
                view.hide();
            }
            Log.i("[Contacts Manager] " + contacts.size() + " Android contacts found");
        }
    }

    /*
     * Contacts permission granted (MainActivity)
     */

    public void enableAccess() {
        androidSyncEnabled = true;
    }

    public void reload() {
        fetchPersonalContacts();
        fetchAndroidContacts();
    }

    /**
     * Writes the personal contacts into the address book under the app's sync account.
     */
    public void startSync() {
        if (accountRegistrationRunning) return;
        setAccountRegistrationRunning(true);
        new AccountRegistrationTask(context, personalContacts).execute();
    }

    /*
     * Changes
     */

    public void setFavorite(PersonalContact contact, PhoneNumber number, boolean favorite) {
        new AndroidContactsSyncTask(contact, number, favorite).execute();
    }

    /**
     * Deletes the given Android contacts from the address book.
     */
    public void deleteContacts(ArrayList<String> identities) {
        if (identities.isEmpty()) return;
        for (String identity : identities) {
            context.getContentResolver().delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, identity), null, null);
        }
        List<PersonalContact> kept = new ArrayList<>();
        for (PersonalContact contact : androidContacts) {
            if (!identities.contains(contact.getIdentity())) {
                kept.add(contact);
            }
        }
        androidContacts = kept;
        for (ContactsView view : getContactsViews()) {
            view.hide();
        }
    }

    /**
     * A contact whose friend was dropped leaves its list.
     */
    public void resetContact(String refKey, ContactSource source) {
        if (source == ContactSource.PERSONAL) {
            List<PersonalContact> kept = new ArrayList<>();
            for (PersonalContact contact : personalContacts) {
                if (refKey == null || !refKey.equals(contact.getRefKey())) {
                    kept.add(contact);
                }
            }
            personalContacts = kept;
            for (ContactsView view : getContactsViews()) {
                view.reset();
            }
        }
    }

    /**
     * A personal contact was saved into the "Personal" list: the list is read again.
     */
    public void onPersonalContactsUpdated() {
        fetchPersonalContacts();
    }

    public void registerRefKey(String refKey) {
        // Nothing reads the registered keys.
    }

    /**
     * Takes the named friend list out of the engine.
     */
    public void removeFriendList(String name) {
        Core core = EqallManager.getCore(context);
        if (core == null) return;
        FriendList list = core.getFriendListByName(name);
        if (list != null) {
            core.removeFriendList(list);
        }
    }

    /**
     * The extensions the default account subscribes to: their phone-book contacts are starred.
     */
    public void savePresenceSubscriptions(HashSet<String> extensions) {
        CommonHelper.markSelectedContacts(phoneBookContacts, extensions);
    }

    /**
     * The phone book is sorted again (starred first) and shown.
     */
    public void saveChanges() {
        List<PersonalContact> contacts = new ArrayList<>(phoneBookContacts);
        Collections.sort(contacts, new ContactComparator());
        setContacts(contacts);
        notifyPhoneBookChanged();
    }

    /*
     * State
     */

    public boolean isAndroidSyncEnabled() {
        return androidSyncEnabled;
    }

    public boolean isAndroidSyncing() {
        return androidSyncing;
    }

    public boolean isPhoneBookSyncing() {
        return phoneBookSyncing;
    }

    public void setSyncing(boolean syncing) {
        this.phoneBookSyncing = syncing;
    }

    public void setPersonalLoadRunning(boolean running) {
        this.personalLoadRunning = running;
    }

    public void setAccountRegistrationRunning(boolean running) {
        this.accountRegistrationRunning = running;
    }

    /*
     * What the app's rows in the address book carry
     */

    public String getAccountName() {
        return context.getString(R.string.sync_account_name);
    }

    public String getAccountType() {
        return context.getString(R.string.sync_account_type);
    }

    public String getAddressMimeType() {
        return context.getString(R.string.eqall_address_mime_type);
    }

    public String getTypeLabel() {
        return context.getString(R.string.app_name);
    }

    public String getActionLabel() {
        return context.getString(R.string.contact_action_label);
    }
}
