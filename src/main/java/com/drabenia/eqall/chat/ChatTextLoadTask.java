package com.drabenia.eqall.chat;

import android.os.AsyncTask;

import com.drabenia.eqall.chat2.ChatMessageItem;
import com.drabenia.eqall.chat2.Conversation;

import java.lang.ref.WeakReference;

/**
 * Deletes the message on a worker thread via deleteMessage, then reports the returned peer id and
 * refreshes its conversation on the main thread.
 */
public class ChatTextLoadTask extends AsyncTask<Void, Void, String> {
    /**
     * Weak references keep this pending task from holding the manager or message alive; each is
     * re-read before use.
     */
    private WeakReference<ChatManager> controller;
    private WeakReference<ChatMessageItem> room;
    private WeakReference<Conversation> participant;

    public ChatTextLoadTask(ChatManager controller, ChatMessageItem room) {
        this.controller = new WeakReference<>(controller);
        this.room = new WeakReference<>(room);
        // Conversation is captured now so onPostExecute can still notify it if the message item is
        // collected.
        this.participant = new WeakReference<>(room.getConversation());
    }

    @Override
    protected String doInBackground(Void... voids) {

        String peerId = null;
        ChatManager controller = this.controller.get();
        ChatMessageItem room = this.room.get();

        if (controller != null) {
            String peerId2 = controller.deleteMessage(room);
            return peerId2;
        }
        return peerId;
    }

    @Override
    protected void onPostExecute(String peerId) {
        ChatManager controller = this.controller.get();

        // Nothing is notified once the manager or conversation is collected; peerId may be null
        // here.
        if (controller != null && participant.get() != null) {
            controller.notifyPeerChanged(peerId);
            Conversation conversation = participant.get();

            controller.notifyChatUpdated(conversation);
            controller.notifyChatAdded(conversation);
        }
    }
}
