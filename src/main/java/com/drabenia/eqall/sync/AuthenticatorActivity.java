/*
 * Adds a fixed sync account to the Android account manager without showing any screen, then
 * finishes at once. The name, type and token come from string resources, and the account is
 * created with no password or user data. Automatic sync is turned on for the contacts authority.
 * The same name, type and token are returned both as the authenticator result and as the activity
 * result with RESULT_OK.
 */
package com.drabenia.eqall.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.drabenia.eqall.R;

/**
 * A bare-bones implementation of an activity that uses the AccountAuthenticatorActivity to authenticate
 * an account within the Android accounts manager.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    private static String TAG = "AuthenticatorActivity";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "AuthenticatorActivity");
        final Intent intent = new Intent();
        final String ACCOUNT_NAME = getString(R.string.sync_account_name);
        final String ACCOUNT_TYPE = getString(R.string.sync_account_type);
        final String AUTH_TOKEN = getString(R.string.sync_account_token);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT_NAME);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, AUTH_TOKEN);
        final Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(this);
        accountManager.addAccountExplicitly(account, null, null);
        // Makes the system sync contacts for this account without needing a manual request.
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        this.setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(AccountAuthenticatorActivity.RESULT_OK, intent);
        finish();
    }
}
