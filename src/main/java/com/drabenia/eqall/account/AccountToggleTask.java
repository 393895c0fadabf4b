/*
 * Persists an account's enabled flag by accountId on a background thread, then on the main thread
 * notifies every event listener registered with AccountsManager through onEntryUpdated. Only
 * accountId and enabled are written. Other changed fields on the entity are not saved, but they
 * still reach the listeners.
 */
package com.drabenia.eqall.account;

import android.os.AsyncTask;

import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.database.DatabaseHolder;
import com.drabenia.eqall.listeners.EntryChangeListener;
import com.drabenia.eqall.service.AccountsManager;

import org.linphone.core.tools.Log;

public class AccountToggleTask extends AsyncTask<Void, Void, AccountEntity> {
    private DatabaseHolder database;
    private AccountEntity account;

    public AccountToggleTask(DatabaseHolder database, AccountEntity account) {
        this.database = database;
        this.account = account;
    }

    @Override
    protected AccountEntity doInBackground(Void... voids) {
        database.getDatabase().accountDao().setEnabled(account.accountId, account.enabled);

        return account;
    }

    @Override
    protected void onPostExecute(AccountEntity account) {
        for (EntryChangeListener listener : AccountsManager.getInstance().getEventListeners()) {
            listener.onEntryUpdated(account);
        }
        Log.i("[Accounts Manager] Enable/Disable account finished");
    }
}
