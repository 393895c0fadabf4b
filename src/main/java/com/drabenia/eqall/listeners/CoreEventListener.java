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

	/**
	 * Each callback names the registrar the event belongs to, so one listener can serve all
	 * accounts.
	 */
	void onRegistrationStateChanged(AccountRegistrar reg, RegistrationState2 state);

	void onCallStateChanged(AccountRegistrar reg,FeatureCode call, MPK mpk);

	void onCallEnded(AccountRegistrar reg);

	/**
	 * Packet counts are reported per call id; isConference marks conference calls.
	 */
	void onCallStatsUpdated(AccountRegistrar reg,String callId, int lostPackets, int rcvPackets, boolean isConference);

	void onMpkUpdated(AccountRegistrar reg, MPK mpk);

	void onPublishStateChanged(AccountRegistrar reg, String regState, PublishState state);

	void onSubscriptionStateChanged(AccountRegistrar reg, String callState, String message, SubscriptionState state);

	void onRecordingChanged(AccountRegistrar reg, boolean recording);

	void onMuteChanged(AccountRegistrar reg, boolean muted);

}
