/*
 * Adds or removes one phone number of a contact as a favorite in the core's "Favorites" friend
 * list, then applies the change to ContactManager. doInBackground does the work and returns a
 * SyncResult. Adding builds a FAVORITES-type contact under a prefixed ref key and syncs it.
 * Removing parses the existing favorite's ref key to remove the source-specific favorite, or looks
 * the favorite up by a rebuilt key. onPostExecute adds or removes it through ContactManager,
 * re-sorts the favorites into a fresh list, and hands the result to every registered ContactsView.
 */
package com.drabenia.eqall.contact;

import android.os.AsyncTask;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.views.ContactsView;

import java.util.ArrayList;
import java.util.Collections;

import org.linphone.core.Core;
import org.linphone.core.FriendList;
import org.linphone.core.tools.Log;
import org.linphone.mediastream.MediastreamerAndroidContext;

public class AndroidContactsSyncTask extends AsyncTask<Void, Void, AndroidContactsSyncTask.SyncResult>
{
	private PersonalContact contact;
	private PhoneNumber address;
	/**
	 * True asks for the number to become a favorite; false asks for it to be removed.
	 */
	private boolean favorite;
	
	/**
	 * remove tells onPostExecute what to do with contact: true removes it from favorites, false
	 * adds it. A null contact means no change.
	 */
	public class SyncResult {
		PersonalContact contact = null;
		boolean	remove;
		SyncResult() {
		}
		void setContact(PersonalContact value) {
			contact = value;
		}
	}
	
	public AndroidContactsSyncTask(PersonalContact contact, PhoneNumber address, boolean isFavorite)
	{
		this.contact = contact;
		this.address = address;
		this.favorite = isFavorite;
	}
	
	/**
	 * The provider check comes first, so a contact with both a provider ref and a personal ref
	 * gets "phonebook_".
	 */
	private String prefixFor(PersonalContact contact) {
		if (contact.hasProviderRef())
			return "phonebook_";
		if (contact.hasPersonalRef())
			return "";
		return "android_";		
	}

	@Override
	protected SyncResult doInBackground(Void... arg0)
	{
		SyncResult changes = new SyncResult();
		// This preset only matters if contact stays null, and then onPostExecute ignores remove
		// anyway.
		changes.remove = favorite;
		
		FriendList friendList = null;
		Core lc = EqallManager.getCore(MediastreamerAndroidContext.getContext());
		if (lc != null) {
			// Creates and registers the list on first use, so a new favorite always has a list to
			// join while the core exists.
			friendList = lc.getFriendListByName("Favorites");
			if (friendList == null) {
				friendList = lc.createFriendList();
				lc.addFriendList(friendList);
				friendList.setDisplayName("Favorites");
			}
		}
		if (favorite) {
			if (friendList != null) {
				PersonalContact favorite = PersonalContact.createWithType(ContactSource.FAVORITES);
				// For example, a provider contact with ref key 42 and number 555 gives
				// "phonebook_42_555".
				String refKey = String.format("%s%s_%s", prefixFor(contact), contact.getRefKey(), address.getNumber());
				favorite.setLinphoneRefKey(refKey);
				// With no friend the favorite is not put in any list, but it is still filled in
				// and synced.
				if (favorite.getFriend() != null) {
					favorite.getFriend().setRefKey(refKey);
					favorite.addToFriendList(friendList);
				}
				PhoneNumber number = new PhoneNumber(address.getNumber(), address.getDisplayName());
				number.setSelected(true);
				favorite.setSynced(contact.hasProviderRef());
				favorite.setNeedsSync(contact.hasPersonalRef());
				favorite.setPlaceholderFlag(contact.isAndroidContact());
				favorite.addOrUpdateNumber(number);
				favorite.setDisplayName(contact.getDisplayName());
				favorite.setName(contact.getFirstName(), contact.getLastName(), false);
				// Provider-backed favorites take the address display name as label; the other two
				// cases both use the number for label and alias.
				if (favorite.isSynced()) {
					favorite.setLabel(address.getDisplayName());
					favorite.setAlias(address.getNumber());				
				}
				else
				if (favorite.isNeedsSync()) {
					favorite.setLabel(address.getNumber());
					favorite.setAlias(address.getNumber());				
				}
				else
				{
					favorite.setAlias(address.getNumber());				
					favorite.setLabel(address.getNumber());				
				}
				favorite.sync();
				changes.remove = false;
				changes.setContact(favorite);
			}	
		}	
		else
		{
			if (contact.hasLinphoneRef()) {
				String linphoneRefKey = "";
				if (contact.hasFriend())
					linphoneRefKey = contact.getFriend().getRefKey();
				contact.resetSync();
				// ref keys have the form <prefix><id>_<number>
				int keyIndexFrom = linphoneRefKey.lastIndexOf("_");
				if (linphoneRefKey.startsWith("android_")) {
					String contactId = linphoneRefKey.substring("android_".length(), keyIndexFrom);
					ContactManager.getInstance().removeAndroidFavorite(contactId, address.getNumber());
				}
				else
					if (linphoneRefKey.startsWith("phonebook_")) {
						String contactId = linphoneRefKey.substring("phonebook_".length(), keyIndexFrom);
						ContactManager.getInstance().removePhonebookFavorite(contactId, address.getNumber());
					}
					else
						if (linphoneRefKey.startsWith("personal_")) {
							String refKey = linphoneRefKey.substring(0, keyIndexFrom);
							ContactManager.getInstance().removePersonalFavorite(refKey, address.getNumber());
						}		
				changes.remove = true;
				changes.setContact(contact);
			}
			else {
				// The contact is a source entry, not a favorite, so the key is rebuilt the way
				// adding built it, e.g. "android_17_555", and looked up. If no favorite matches,
				// contact stays null and onPostExecute changes nothing.
				address.setSelected(false);
				String refKey = contact.getRefKey();
				if (contact.isAndroidContact())
					refKey = "android_" + refKey;
				else
					if (contact.hasProviderRef())
						refKey = "phonebook_" + refKey;
				refKey = String.format("%s_%s", refKey, address.getNumber());
				PersonalContact contact = ContactManager.getInstance().findFavorite(refKey, false);
				if (contact != null) {
					changes.remove = true;
					changes.setContact(contact);
				}	
			}	
		}

		return changes;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(SyncResult result) {
		if (result.contact != null) {
			if (result.remove)
				ContactManager.getInstance().removeFavorite(result.contact.getLinphoneRefKey());
			else
				ContactManager.getInstance().addFavorite(result.contact);
		}
		// Copies the manager's favorites before sorting, so setFavorites receives the sorted copy.
		ArrayList<PersonalContact>	list = new ArrayList<PersonalContact>(ContactManager.getInstance().getFavoriteContacts());
		Collections.sort(list);
		ContactManager.getInstance().setFavorites(list);
		// Each view receives the SyncResult itself.
		for (ContactsView view : ContactManager.getInstance().getContactsViews()) {
			view.setListener(result);	
		}	
		Log.i("[Contacts Manager]", "Android Contacts Synchronization finished");
	}

}
