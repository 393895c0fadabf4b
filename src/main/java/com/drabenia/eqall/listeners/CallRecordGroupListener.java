package com.drabenia.eqall.listeners;

import com.drabenia.eqall.chat2.ChatMessageItem;

/**
 * The listener interface for receiving chat message events.
 */
public interface CallRecordGroupListener {

	/**
	 * Fires when a message is added.
	 *
	 * @param item the message
	 */
	void onMessageItemAdded(ChatMessageItem item);

	/**
	 * Fires when a message was deleted.
	 *
	 * @param uuid the deleted message's id
	 */
	void onMessageItemDeleted(String uuid);

	/**
	 * Fires when a message is updated.
	 *
	 * @param item the message
	 */
	void onMessageItemUpdated(ChatMessageItem item);

	/**
	 * Fires when a message is removed.
	 *
	 * @param item the message
	 */
	void onMessageItemRemoved(ChatMessageItem item);

}
