/*
 * Waits briefly on a worker thread, then on the main thread asks the activity to open the
 * conversation by its account id and remote contact label, or calls onChatNotCreated when no
 * conversation was given.
 */
package com.drabenia.eqall.chat;

import android.os.AsyncTask;

import com.drabenia.eqall.chat2.Conversation;

import java.lang.ref.WeakReference;

import org.linphone.core.tools.Log;

public class ChatOpenTask extends AsyncTask<Void, Void, Void> {
    private Conversation room;
    /**
     * Held weakly; once the activity has been collected, onPostExecute does nothing.
     */
    private WeakReference<ChatActivity> activityRef;

    public ChatOpenTask(Conversation room, ChatActivity activity) {
        this.room = room;
        this.activityRef = new WeakReference<>(activity);
    }
    @Override
    protected Void doInBackground(Void... voids) {
        // Short delay before the activity is told about the created chat
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupted sleep is only logged, and onPostExecute still runs.
            Log.e("[ChatCreatedAsyncTask] ", e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(activityRef.get() != null) {
            if(room != null) {
                activityRef.get().openChat(room.getAccount().accountId,room.getRemoteContact().getLabel());
            } else {
                activityRef.get().onChatNotCreated();
            }
        }
    }
}
