/*
 * Deletes an account by its accountId on a background thread. Then, on the main thread, it passes
 * that id and the caller's notify flag to every state listener registered with AccountsManager.
 */
package com.drabenia.eqall.account;

import android.os.AsyncTask;

import com.drabenia.eqall.database.DatabaseHolder;
import com.drabenia.eqall.listeners.StringFlagListener;
import com.drabenia.eqall.service.AccountsManager;

import org.linphone.core.tools.Log;

public class AccountRemoveByIdTask extends AsyncTask<Void, Void, String> {
    private DatabaseHolder database;
    private String accountId;
    /**
     * Forwarded unchanged to onAccountRemoved; this task does nothing else with it.
     */
    private boolean notify;

    public AccountRemoveByIdTask(DatabaseHolder database, String accountId, boolean notify) {
        this.database = database;
        this.accountId = accountId;
        this.notify = notify;
    }

    @Override
    protected String doInBackground(Void... voids) {
        database.getDatabase().accountDao().deleteById(accountId);

        return accountId;
    }

    @Override
    protected void onPostExecute(String id) {
        for (StringFlagListener listener : AccountsManager.getInstance().getStateListeners()) {
            listener.onAccountRemoved(id, notify);
        }
        Log.i("[Accounts Manager] Remove account finished");
    }
}
