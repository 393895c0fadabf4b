/*
 * Updates a chat message's stored state on a worker thread through the manager's
 * updateMessageState, then passes the resulting item to notifyMessageUpdated on the main thread.
 * The manager and message are held only weakly, so no update happens once either has been
 * collected.
 */
package com.drabenia.eqall.chat;

import android.os.AsyncTask;

import com.drabenia.eqall.chat2.ChatMessageItem;

import java.lang.ref.WeakReference;

import org.linphone.core.ChatMessage;
import org.linphone.core.tools.Log;

public class ChatMessageUpdateTask extends AsyncTask<Void, Void, ChatMessageItem> {
    private WeakReference<ChatManager> controllerRef;
    private WeakReference<ChatMessage> messageRef;
    private ChatMessage.State state;

    public ChatMessageUpdateTask(ChatManager controller, ChatMessage message, ChatMessage.State state) {
        this.controllerRef = new WeakReference<>(controller);
        this.messageRef = new WeakReference<>(message);
        this.state = state;
    }

    @Override
    protected ChatMessageItem doInBackground(Void... voids) {

        ChatMessageItem item = null;
        ChatManager controller = this.controllerRef.get();

        if (controller != null) {

            ChatMessage message = messageRef.get();
            if (message != null) {
                // A null return here, like a collected manager or message, leaves the task's
                // result null.
                item = controller.updateMessageState(message, state);
            }

        }
        return item;
    }

    @Override
    protected void onPostExecute(ChatMessageItem item) {

        ChatManager controller = this.controllerRef.get();
        if (controller != null && item != null) {
            controller.notifyMessageUpdated(item);
        } else {
            // Reached both when the manager has been collected and when no item came back, so this
            // log covers either case.
            Log.e("Message not found");
        }
    }
}
