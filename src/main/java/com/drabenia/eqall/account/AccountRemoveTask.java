/*
 * Saves an account entity through the DAO's update on a background thread, then on the main thread
 * hands the same entity to every event listener registered with AccountsManager via
 * onEntryUpdated. The DAO call is an update, so the row stays in the database with whatever fields
 * the caller set.
 */
package com.drabenia.eqall.account;

import android.os.AsyncTask;

import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.database.DatabaseHolder;
import com.drabenia.eqall.listeners.EntryChangeListener;
import com.drabenia.eqall.service.AccountsManager;

import org.linphone.core.tools.Log;

public class AccountRemoveTask extends AsyncTask<Void, Void, AccountEntity> {
    private DatabaseHolder database;
    private AccountEntity account;

    public AccountRemoveTask(DatabaseHolder database, AccountEntity account) {
        this.database = database;
        this.account = account;
    }

    @Override
    protected AccountEntity doInBackground(Void... voids) {
        database.getDatabase().accountDao().update(account);

        return account;
    }

    @Override
    protected void onPostExecute(AccountEntity account) {
        for (EntryChangeListener listener : AccountsManager.getInstance().getEventListeners()) {
            listener.onEntryUpdated(account);
        }
        Log.i("[Accounts Manager] Remove account finished");
    }
}
