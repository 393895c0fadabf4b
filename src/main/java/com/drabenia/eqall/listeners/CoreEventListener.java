/*
 * Callback contract through which per-account events from the SIP core reach the app: registration
 * state, feature codes with their MPK, activation, voicemail counts, MPK updates, linphone publish
 * and subscription states, call forwarding and do-not-disturb. Every method takes the
 * AccountRegistrar the event belongs to as its first argument, so one implementation can serve all
 * accounts.
 */
package com.drabenia.eqall.listeners;

import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.account.mailbox.FeatureCode;
import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.presence2.RegistrationState2;

import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;

/**
 * The listener interface for receiving coreEvent events.
 */
public interface CoreEventListener {

	void onRegistrationStateChanged(AccountRegistrar reg, RegistrationState2 state);

	void onFeatureCodeChanged(AccountRegistrar reg,FeatureCode featureCode, MPK mpk);

	void onAccountActivated(AccountRegistrar reg);

	/**
	 * Voicemail counts are reported per mailbox; messagesWaiting is its Messages-Waiting flag.
	 */
	void onVoicemailChanged(AccountRegistrar reg,String resource, int totalMessages, int newMessages, boolean messagesWaiting);

	void onMpkUpdated(AccountRegistrar reg, MPK mpk);

	void onPublishStateChanged(AccountRegistrar reg, String username, PublishState state);

	void onSubscriptionStateChanged(AccountRegistrar reg, String username, String eventPackage, SubscriptionState state);

	void onCallForwardingChanged(AccountRegistrar reg, boolean forwarding);

	void onDndChanged(AccountRegistrar reg, boolean dnd);

}
