/*
 * Contract for a contacts screen: it takes a contact list and a group to show, can be reset,
 * refreshed or hidden, and accepts a listener for sync results.
 */
package com.drabenia.eqall.views;

import com.drabenia.eqall.contact.AndroidContactsSyncTask;
import com.drabenia.eqall.contact.ContactsPlaceholder;
import com.drabenia.eqall.contact.PersonalContact;

import java.util.List;

public interface ContactsView {
	void setContacts(List<PersonalContact> contacts);

	void reset();

	void refresh();

	void setListener(AndroidContactsSyncTask.SyncResult listener);

	void hide();

	void setGroup(ContactsPlaceholder group);
}
