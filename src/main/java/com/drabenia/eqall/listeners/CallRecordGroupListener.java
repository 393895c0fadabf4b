package com.drabenia.eqall.listeners;

import com.drabenia.eqall.chat2.ChatMessageItem;

/**
 * The listener interface for receiving callRecordGroup events.
 */
public interface CallRecordGroupListener {

	/**
	 * Fires when a group is added.
	 *
	 * @param group the group
	 */
	void onGroupAdded(ChatMessageItem group);

	/**
	 * Fires when a group is removed.
	 *
	 * @param conversation the conversation
	 */
	void onGroupRemoved(String conversation);

	/**
	 * Fires when a group is updated.
	 *
	 * @param group the group
	 */
	void onGroupUpdated(ChatMessageItem group);

	/**
	 * Fires when a group is selected.
	 *
	 * @param group the group
	 */
	void onGroupSelected(ChatMessageItem group);

}
