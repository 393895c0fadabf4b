/*
 * Lists the columns a contacts Data query returns: name, MIME type and number, plus generic DATA2
 * to DATA4, whose meaning depends on each row's MIME type.
 */
package com.drabenia.eqall.contact;

import android.provider.ContactsContract;

/**
 * The Data columns one address-book row is read with (PersonalContact.readCursorRow).
 */
public class ContactQuery {
    public static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.DATA4
    };
}
