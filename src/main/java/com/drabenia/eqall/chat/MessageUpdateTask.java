/*
 * Resends one chat message through ChatManager off the main thread, then tells listeners the
 * message was updated. The manager and the message are weak references, checked again in
 * onPostExecute. If the task is cancelled before it starts, nothing is resent, and AsyncTask then
 * skips onPostExecute.
 */
package com.drabenia.eqall.chat;

import android.os.AsyncTask;

import com.drabenia.eqall.chat2.ChatMessageItem;

import java.lang.ref.WeakReference;

public class MessageUpdateTask extends AsyncTask<Void, Void, Void> {
    private WeakReference<ChatMessageItem> messageRef;
    private WeakReference<ChatManager> managerRef;

    public MessageUpdateTask(ChatManager manager, ChatMessageItem message) {
        messageRef = new WeakReference<>(message);
        managerRef = new WeakReference<>(manager);
    }


    @Override
    protected Void doInBackground(Void... params) {
        if (isCancelled()) {
            return null;
        }

        ChatManager manager = managerRef.get();
        ChatMessageItem message = messageRef.get();
        if (manager != null && message != null) {
            // Runs on the background thread, so the resend has finished before
            // notifyMessageUpdated runs on the main thread.
            manager.resendMessage(message);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        ChatManager manager = managerRef.get();
        ChatMessageItem message = messageRef.get();
        if (manager != null && message != null) {
            manager.notifyMessageUpdated(message);
        }
    }
}
