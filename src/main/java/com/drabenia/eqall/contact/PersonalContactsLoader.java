/*
 * Loads personal contacts in the background from the core's "Personal" friend list, creating that
 * list if it is absent, and marks which of their numbers appear in the "Favorites" list. Each
 * friend whose ref key starts with "personal" becomes a PersonalContact: the one attached as user
 * data is reused, or a new one is built from the friend's vCard. Contacts that have numbers are
 * returned sorted, together with rebuilt favorite entries. onPostExecute replaces the manager's
 * favorites and personal contacts, clears the loading flag, then resets every ContactsView and
 * clears its listener.
 */
package com.drabenia.eqall.contact;

import android.content.Context;
import android.os.AsyncTask;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.views.ContactsView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.linphone.core.Core;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.tools.Log;

public class PersonalContactsLoader extends AsyncTask<Void, Void,PersonalContactsLoader.PersonalLoadResult>
{
	private Context context;
	public class PersonalLoadResult {
		/**
		 * Both lists are filled in doInBackground and read only in onPostExecute; on cancellation
		 * they hold whatever was gathered so far.
		 */
		final List<PersonalContact> contacts = new ArrayList<PersonalContact>();
		final List<PersonalContact> favorites = new ArrayList<PersonalContact>();
		PersonalLoadResult() {
		}
	}

	public PersonalContactsLoader(Context ctx)
	{
		context = ctx;
	}

	@Override
	protected void onPreExecute() {
		Log.i("[Contacts Manager]", "Personal Contact Synchronization started");
	}

	@Override
	protected PersonalLoadResult doInBackground(Void... arg0) {
		
		Log.i("[Contacts Manager] Personal Contact background load started");

		PersonalLoadResult result = new PersonalLoadResult();

		
		// Keyed by personal ref key, so a later friend with the same key replaces an earlier one.
		final Map<String, PersonalContact> contacts = new HashMap<String, PersonalContact>();
		FriendList friendList = null;
		Core lc = EqallManager.getCore(context);
		if (lc != null) {
			friendList = lc.getFriendListByName("Personal");
			if (friendList == null) {
				friendList = lc.createFriendList();
				lc.addFriendList(friendList);
				friendList.setDisplayName("Personal");
			}
			for (Friend friend : friendList.getFriends()) {
				if (isCancelled()) {
					Log.w("[Contacts Manager]", "Personal Task cancelled");
					return result;
				}

				if (friend.getRefKey().startsWith("personal")) {				
					PersonalContact contact = (PersonalContact) friend.getUserData();
					if (contact != null) {
						// A user-data contact without a personal ref key is left out.
						if (contact.getPersonalRefKey() != null) {
							contact.setFriend(friend);
							contacts.put(contact.getPersonalRefKey(), contact);
						}
					}
					else {
						contact = new PersonalContact();
						contact.setAccountType(ContactSource.PERSONAL);
						contact.setFriend(friend);
						contact.setPersonalRefKey(friend.getRefKey());
						contact.loadFromVcard();
						// A freshly built contact with no numbers has its friend deleted and is
						// given a new random key, but it is never added to the map.
						if (contact.getPersonalRefKey().startsWith("personal") &&  contact.getNumbers().isEmpty()) {
							contact.deleteFriend();
							contact.setPersonalRefKey(String.format("personal_%s", UUID.randomUUID().toString(), friend.getName()));
						}
						else
							contacts.put(contact.getPersonalRefKey(), contact);						
					}
				}
			}
		}
		
		FriendList favorites = lc != null ? lc.getFriendListByName("Favorites") : null;
		if (favorites != null) {
			Log.i("[Contacts Manager] Personal", "Loaded %d favorite contacts", favorites.getFriends().length);
		}
		Collection<PersonalContact> allContacts = contacts.values();
		Log.i("[Contacts Manager] Found " + result.contacts.size() + " friends in the configuration file");
		for (PersonalContact contact : allContacts) {
			if (isCancelled()) {
				Log.w("[Contacts Manager] PersonalTask cancelled");
				return result;
			}
			// Contacts without numbers are neither returned nor checked against favorites.
			if (contact.getNumbers().isEmpty())
				continue;
			result.contacts.add(contact);
			if (favorites != null) {
				Friend friend = contact.getFriend();
				for (PhoneNumber phone : contact.getNumbers()) {
					// Favorite keys append the number to the friend's ref key, e.g. "personal_ab"
					// and 555 give "personal_ab_555".
					String friendKey = String.format("%s_%s", friend.getRefKey(), phone.getNumber());
					Friend favorite = favorites.findFriendByRefKey(friendKey);
					boolean present = (favorite != null);
					// Marks the number selected exactly when a matching favorite friend exists.
					phone.setSelected(present);
					if (present) {
						PersonalContact personalFav = (PersonalContact) favorite.getUserData();
						if (personalFav != null) 
						{
							if (personalFav.getLinphoneRefKey() != null) 
								personalFav.setFriend(favorite);
						}	
						else {
							personalFav = new PersonalContact();
							personalFav.setAccountType(ContactSource.FAVORITES);
							personalFav.setLinphoneRefKey(favorite.getRefKey());
							personalFav.setFriend(favorite);
						}	
						// Favorites found through personal contacts are marked as needing sync
						// rather than synced, not as placeholders, and they take the number as
						// both label and alias.
						personalFav.setSynced(false);
						personalFav.setNeedsSync(true);
						personalFav.setPlaceholderFlag(false);
						personalFav.setDisplayName(contact.getDisplayName());
						personalFav.setLabel(phone.getNumber());
						personalFav.setAlias(phone.getNumber());
						result.favorites.add(personalFav);						
					}
				}
			}
		}

		// Only the map is cleared; the contact objects stay referenced from result.contacts.
		contacts.clear();
		
		Collections.sort(result.contacts);

		return result;
	}

	@Override
	protected void onPostExecute(PersonalContactsLoader.PersonalLoadResult result) {
		Log.i("[Contacts Manager] " + result.contacts.size() + " personal contacts found");
		ContactManager mgr = ContactManager.getInstance();
		if (mgr != null) {
			// Clears before re-adding, so the favorites match only this load's results.
			mgr.clearFavorites();
			for (PersonalContact favorite : result.favorites)
				mgr.addFavorite(favorite);
			mgr.setPersonalLoadRunning(false);
			mgr.setPersonalContacts(result.contacts);
			// Every view is reset before any listener is cleared.
			for (ContactsView view : mgr.getContactsViews()) {
				view.reset();
			}
			for (ContactsView view : mgr.getContactsViews()) {
				view.setListener(null);	
			}	
			Log.i("[Contacts Manager] Personal Contact Synchronization finished");
		}
		else 
			Log.w("[AsyncPersonalContactsLoader] ", "[Contacts Manager] cannot get contactsManager Personal Contact Synchronization failed");
	}
}
