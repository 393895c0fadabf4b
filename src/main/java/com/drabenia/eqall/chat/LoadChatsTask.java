/*
 * Reloads all conversations through ChatManager on a background thread, then calls
 * notifyChatsReloaded on the main thread. The manager is held weakly. If it is gone, nothing
 * reloads or notifies, though "All chats loaded" is still logged.
 */
package com.drabenia.eqall.chat;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import org.linphone.core.tools.Log;

public class LoadChatsTask extends AsyncTask<Void, Void, Void> {
    private WeakReference<ChatManager> managerRef;

    public LoadChatsTask(ChatManager manager) {
        this.managerRef = new WeakReference<>(manager);
    }

    @Override
    protected Void doInBackground(Void... params) {
        ChatManager manager = managerRef.get();
        if (manager != null) {
            manager.reloadChats();
        }
        Log.i("[ChatManager] All chats loaded");
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        ChatManager manager = managerRef.get();
        if (manager != null) {
            manager.notifyChatsReloaded();
        }
    }
}
