/*
 * Writes one account to the database on a background thread, then on the main thread hands it to
 * every entry listener registered with AccountsManager. Listeners receive the same entity object
 * that was passed in.
 */
package com.drabenia.eqall.account;

import android.os.AsyncTask;

import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.database.DatabaseHolder;
import com.drabenia.eqall.listeners.EntryListener;
import com.drabenia.eqall.service.AccountsManager;

import org.linphone.core.tools.Log;

public class AccountAddTask extends AsyncTask<Void, Void, AccountEntity> {
    private DatabaseHolder database;
    private AccountEntity account;

    public AccountAddTask(DatabaseHolder database, AccountEntity account) {
        this.database = database;
        this.account = account;
    }

    @Override
    protected AccountEntity doInBackground(Void... voids) {
        // The id returned by the DAO insert is stored on the passed entity, so listeners see the
        // stored id.
        account.id = database.getDatabase().accountDao().insert(account);

        return account;
    }

    @Override
    protected void onPostExecute(AccountEntity account) {
        for (EntryListener listener : AccountsManager.getInstance().getChangeListeners()) {
            listener.onEntryChanged(account);
        }
        Log.i("[Accounts Manager] Add account finished");
    }
}
