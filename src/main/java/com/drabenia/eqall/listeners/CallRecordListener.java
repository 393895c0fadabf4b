package com.drabenia.eqall.listeners;

import com.drabenia.eqall.chat2.Conversation;

/**
 * The listener interface for receiving chat events.
 */
public interface CallRecordListener {

	/**
	 * Fires when a chat is added.
	 *
	 * @param conversation the chat
	 */
	void onChatAdded(Conversation conversation);

	/**
	 * Fires when a chat is removed.
	 *
	 * @param conversation the chat
	 */
	void onChatRemoved(Conversation conversation);

	/**
	 * Fires when a chat is updated.
	 *
	 * @param conversation the chat
	 */
	void onChatUpdated(Conversation conversation);

	/**
	 * On chats reloaded.
	 */
	void onChatsReloaded();

	/**
	 * Fires when a chat was fetched for a peer.
	 *
	 * @param conversation the chat
	 */
	void onChatFetched(Conversation conversation);

	/**
	 * Fires when a chat has received a message.
	 *
	 * @param conversation the chat
	 */
	void onChatMessageReceived(Conversation conversation);

}
