package com.drabenia.eqall.listeners;

import com.drabenia.eqall.provisioning2.ProvisioningConfig;

/**
 * The listener interface for receiving provisioning results.
 */
public interface ContactListener {

	/**
	 * Fires when an account was provisioned.
	 *
	 * @param contact the provisioning url
	 */
	void onProvisioningCompleted(String contact, ProvisioningConfig provisioning_config);

	/**
	 * Fires when provisioning failed.
	 *
	 * @param oldContact the provisioning url
	 * @param newContact the error message
	 */
	void onProvisioningFailed(String oldContact, String newContact);

}
