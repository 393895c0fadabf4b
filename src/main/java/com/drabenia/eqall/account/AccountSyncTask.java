/*
 * Loads all stored accounts on a background thread and, on the main thread, hands the whole list
 * to every accounts listener registered with AccountsManager. SyncResult only wraps that list so
 * the background step can return it to onPostExecute.
 */
package com.drabenia.eqall.account;

import android.os.AsyncTask;

import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.database.DatabaseHolder;
import com.drabenia.eqall.listeners.EntriesListener;
import com.drabenia.eqall.service.AccountsManager;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.tools.Log;

public class AccountSyncTask extends AsyncTask<Void, Void, AccountSyncTask.SyncResult> {
    class SyncResult {
        final List<AccountEntity> accounts;

        SyncResult() {
            // Starts empty, so listeners get an empty list rather than null when the database
            // holds no accounts.
            accounts = new ArrayList<AccountEntity>();
        }
    }
    private DatabaseHolder database;

    public AccountSyncTask(DatabaseHolder database) {
        this.database = database;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected SyncResult doInBackground(Void... voids) {
        SyncResult result = new SyncResult();

        result.accounts.addAll(database.getDatabase().accountDao().getAll());

        return result;
    }

    @Override
    protected void onPostExecute(SyncResult result) {
        for (EntriesListener listener : AccountsManager.getInstance().getAccountsListeners()) {
            listener.onEntriesChanged(result.accounts);
        }
        Log.i("[Accounts Manager] Synchronization finished");
    }
}
