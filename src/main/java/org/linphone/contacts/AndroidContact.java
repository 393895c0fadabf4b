package org.linphone.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.drabenia.eqall.App;
import com.drabenia.eqall.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.linphone.core.tools.Log;

/**
 * The Android address-book side of a contact: the id of its Android contact (androidId) and of the
 * raw contact its changes are written to (rawContactId). Changes to numbers, name and organisation
 * are queued and written through the ContentResolver by applyChanges(). A contact with no Android id
 * reads and writes nothing.
 */
public class AndroidContact implements Serializable {

    protected String androidId;
    protected String rawContactId;

    private transient ArrayList<ContentProviderOperation> changes;

    public boolean isAndroidContact() {
        return androidId != null;
    }

    public String getIdentity() {
        return androidId;
    }

    /**
     * Links this contact to the Android contact with the given id; its raw contact is read again by
     * loadRawContactId().
     */
    public void setAndroidId(String contactId) {
        this.androidId = contactId;
        this.rawContactId = null;
    }

    /**
     * Reads the id of the contact's first raw contact, the one changes are written to.
     */
    public void loadRawContactId() {
        rawContactId = null;
        if (androidId == null) return;
        Cursor cursor = resolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + " = ?", new String[]{androidId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rawContactId = cursor.getString(0);
            }
            cursor.close();
        }
    }

    /**
     * True when the contact is one of the app's own raw contacts in the address book (its account
     * type is the app's), so it is there already.
     */
    public boolean hasAppRawContact() {
        if (androidId == null) return false;
        boolean found = false;
        Cursor cursor = resolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
                new String[]{androidId, context().getString(R.string.sync_account_type)}, null);
        if (cursor != null) {
            found = cursor.moveToFirst();
            cursor.close();
        }
        return found;
    }

    public Uri getAndroidPhotoUri() {
        if (androidId == null) return null;
        return Uri.withAppendedPath(contactUri(), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    public Uri getAndroidLookupUri() {
        if (androidId == null) return null;
        return ContactsContract.Contacts.getLookupUri(resolver(), contactUri());
    }

    /**
     * Queues writing a number: a new row, or the row now holding detail when one is given. Numeric
     * entries are SIP addresses, the others phone numbers.
     */
    public void queueNumberChange(String number, String detail, boolean numeric) {
        if (rawContactId == null) return;
        String mime = numeric ? SipAddress.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
        if (detail == null) {
            changes().add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, mime)
                    .withValue(Data.DATA1, number)
                    .build());
        } else {
            changes().add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                    .withSelection(numberSelection(), new String[]{rawContactId, mime, detail})
                    .withValue(Data.DATA1, number)
                    .build());
        }
    }

    /**
     * Queues removing the number row holding detail.
     */
    public void queueNumberRemoval(String detail, boolean numeric) {
        if (rawContactId == null) return;
        String mime = numeric ? SipAddress.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
        changes().add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(numberSelection(), new String[]{rawContactId, mime, detail})
                .build());
    }

    /**
     * Queues the new given and family names.
     */
    public void queueNameChange(String firstName, String lastName) {
        if (rawContactId == null) return;
        changes().add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                .withSelection(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                        new String[]{rawContactId, StructuredName.CONTENT_ITEM_TYPE})
                .withValue(StructuredName.GIVEN_NAME, firstName)
                .withValue(StructuredName.FAMILY_NAME, lastName)
                .build());
    }

    /**
     * Queues the organisation change: added when there was none, removed when there is none left,
     * else the row holding the old value is updated.
     */
    public void queueOrganizationChange(String organization, String previousOrganization) {
        if (rawContactId == null) return;
        if (previousOrganization == null || previousOrganization.isEmpty()) {
            changes().add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, organization)
                    .build());
            return;
        }
        String selection = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND " + Organization.COMPANY + " = ?";
        String[] args = new String[]{rawContactId, Organization.CONTENT_ITEM_TYPE, previousOrganization};
        if (organization == null || organization.isEmpty()) {
            changes().add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(selection, args)
                    .build());
        } else {
            changes().add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                    .withSelection(selection, args)
                    .withValue(Organization.COMPANY, organization)
                    .build());
        }
    }

    /**
     * Writes the queued changes to the address book; a failure is logged and the changes dropped.
     */
    public void applyChanges() {
        if (changes == null || changes.isEmpty()) return;
        try {
            resolver().applyBatch(ContactsContract.AUTHORITY, changes);
        } catch (Exception e) {
            Log.e("[Contact] Changes not saved: ", e);
        }
        changes.clear();
    }

    private ArrayList<ContentProviderOperation> changes() {
        if (changes == null) {
            changes = new ArrayList<>();
        }
        return changes;
    }

    private static String numberSelection() {
        return Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND " + Data.DATA1 + " = ?";
    }

    private Uri contactUri() {
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(androidId));
    }

    private static Context context() {
        return App.getInstance().getContext();
    }

    private static ContentResolver resolver() {
        return context().getContentResolver();
    }
}
