package com.drabenia.eqall.listeners;

import com.drabenia.eqall.provisioning2.ProvisioningConfig;

/**
 * The listener interface for receiving contact events.
 */
public interface ContactListener {

	/**
	 * Fires when a contact is added.
	 *
	 * @param contact the contact
	 */
	void onContactAdded(String contact, ProvisioningConfig provisioning_config);

	/**
	 * Fires when a contact is updated.
	 *
	 * @param oldContact the old contact
	 * @param newContact the new contact
	 */
	void onContactUpdated(String oldContact, String newContact);

}
