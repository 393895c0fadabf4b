package com.drabenia.eqall.listeners;

import com.drabenia.eqall.provisioning2.ProvisioningConfig;

/**
 * The listener interface for receiving provisioning results.
 */
public interface ContactListener {

	/**
	 * Fires when an account was provisioned.
	 *
	 * @param url the provisioning url
	 */
	void onProvisioningCompleted(String url, ProvisioningConfig config);

	/**
	 * Fires when provisioning failed.
	 *
	 * @param url the provisioning url
	 * @param errorMessage the error message
	 */
	void onProvisioningFailed(String url, String errorMessage);

}
