package com.drabenia.eqall.chat;

import android.os.AsyncTask;

import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.util.CallerInfo;
import com.drabenia.eqall.util.TrackedValue;
import com.drabenia.eqall.chat2.ChatMessageItem;
import com.drabenia.eqall.chat2.Conversation;

import java.lang.ref.WeakReference;

/**
 * Finds or creates the chat for the remote id on a worker thread, sends the text into it, then
 * notifies listeners on the main thread.
 */
public class ChatRoomCreateTask extends AsyncTask<Void, Void, ChatMessageItem> {

    private CallerInfo request;
    private WeakReference<AccountEntity> accountRef;
    private WeakReference<ChatManager> controllerRef;
    private String text;
    private boolean isSms;

    public ChatRoomCreateTask(AccountEntity account, String remoteId, String remoteName, ChatManager controller, String text, boolean isSms) {
        this.accountRef = new WeakReference<>(account);
        // defaultDomain is read here, while the account is strongly held, so account must not be
        // null.
        this.request = new CallerInfo(remoteId, remoteName, account.defaultDomain);
        this.controllerRef = new WeakReference<>(controller);
        this.text = text;
        this.isSms = isSms;
    }

    @Override
    protected ChatMessageItem doInBackground(Void... voids) {

        ChatMessageItem output = null;
        ChatManager controller = this.controllerRef.get();

        if (controller != null) {

            // A fresh tracker starting at FALSE on every run; its value after the lookup is not
            // read here.
            TrackedValue isNew = new TrackedValue<>(Boolean.FALSE);

            Conversation chat = controller.getOrCreateChat(accountRef.get(), request, isNew);
            // No conversation means nothing is sent and the result stays null.
            if (chat != null) {
                output = controller.sendMessage(chat, text, isSms);
            }

        }
        return output;
    }

    @Override
    protected void onPostExecute(ChatMessageItem item) {

        ChatManager controller = this.controllerRef.get();
        // A null item (manager collected or no chat) skips every notification.
        if (controller != null && item != null) {
            controller.notifyMessageAdded(item);

            Conversation conversation = item.getConversation();

            controller.notifyChatUpdated(conversation);
            controller.notifyChatAdded(conversation);
        }
    }
}
