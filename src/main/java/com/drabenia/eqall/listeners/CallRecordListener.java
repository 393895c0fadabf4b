package com.drabenia.eqall.listeners;

import com.drabenia.eqall.chat2.Conversation;

/**
 * The listener interface for receiving callRecord events.
 */
public interface CallRecordListener {

	/**
	 * Fires when a record is added.
	 *
	 * @param conversation the call record
	 */
	void onRecordAdded(Conversation conversation);

	/**
	 * Fires when a record is removed.
	 *
	 * @param conversation the call record
	 */
	void onRecordRemoved(Conversation conversation);

	/**
	 * Fires when a record is updated.
	 *
	 * @param conversation the record
	 */
	void onRecordUpdated(Conversation conversation);

	/**
	 * On call records cleared.
	 */
	void onRecordsCleared();

	/**
	 * Fires when a CallLog is selected.
	 *
	 * @param conversation the call record
	 */
	void onRecordSelected(Conversation conversation);

	/**
	 * Fires when a CallLog is deselected.
	 *
	 * @param conversation the call record
	 */
	void onRecordDeselected(Conversation conversation);

}
