/*
 * Finds or creates the conversation for a remote id and name under an account on a worker thread,
 * then passes it to notifyChatFetched on the main thread. The request is built once at
 * construction from the id, name and the account's default domain.
 */
package com.drabenia.eqall.chat;

import android.os.AsyncTask;

import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.util.CallerInfo;
import com.drabenia.eqall.util.TrackedValue;
import com.drabenia.eqall.chat2.Conversation;

import java.lang.ref.WeakReference;

public class ChatRoomFetchTask extends AsyncTask<Void, Void, Conversation> {

    private CallerInfo request;
    private WeakReference<AccountEntity> accountRef;
    private WeakReference<ChatManager> controllerRef;

    public ChatRoomFetchTask(AccountEntity account, String remoteId, String remoteName, ChatManager controller, boolean flag) {
        this.accountRef = new WeakReference<>(account);
        // defaultDomain is read at construction, while the account is strongly held; account must
        // not be null.
        this.request = new CallerInfo(remoteId, remoteName, account.defaultDomain);
        this.controllerRef = new WeakReference<>(controller);
    }

    @Override
    protected Conversation doInBackground(Void... voids) {

        Conversation output = null;
        ChatManager controller = this.controllerRef.get();

        if (controller != null) {

            TrackedValue isNew = new TrackedValue<>(Boolean.FALSE);

            // The account may have been collected since construction, in which case null is passed
            // on as is.
            output = controller.getOrCreateChat(accountRef.get(), request, isNew);
        }
        return output;
    }

    @Override
    protected void onPostExecute(Conversation item) {

        ChatManager controller = this.controllerRef.get();
        // Nothing is notified if the manager has been collected or no conversation came back.
        if (controller != null && item != null) {
            controller.notifyChatFetched(item);
        }
    }
}
