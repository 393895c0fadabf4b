/*
 * Waits off the main thread until the default account reports RegistrationState2.Ok, then places a
 * call to the stored number on the main thread. doInBackground polls getDefaultAccount and records
 * success. onPostExecute reads that flag and either calls placeCall or shows the "no registered
 * account" toast. placeCall opens the dialer screen if a call is already in progress. Otherwise it
 * checks the account again and dials through the call helper.
 */
package com.drabenia.eqall.call;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.drabenia.eqall.R;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.dialer.DialerActivity;
import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.util2.StringUtils;

import java.lang.ref.WeakReference;

import org.linphone.core.Core;
import org.linphone.core.tools.Log;

public class MakeCallTask extends AsyncTask<Void, Void, Void> {
    /**
     * Only a weak reference is kept, so the task does not keep the Context alive while it polls.
     */
    private WeakReference<Context> contextRef;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes the write
     * visible to the main thread.
     */
    private boolean success;
    private String number;

    public MakeCallTask(Context context, String number) {
        this.contextRef = new WeakReference<>(context);
        success = false;
        this.number = number;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isCancelled()) {
            return null;
        }

        AccountEntity defaultManagedAccount = EqallManager.getInstance(contextRef.get()).getDefaultAccount();

        // Poll until the default account is registered, giving up after 50 attempts
        int counter = 0;
        while (defaultManagedAccount == null || defaultManagedAccount.registrationState != RegistrationState2.Ok) {
            if (isCancelled()) {
                return null;
            }
            // counter goes 0..50 before this fires. Counting the first lookup there are 52 checks
            // with 50 sleeps of 400 ms, so it gives up after about 20 seconds.
            if (counter > 50) {
                success = false;
                return null;
            }

            // The first pass through the loop checks again without sleeping.
            if (counter > 0) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    Log.e("[MakeCallAsyncTask] ", "doInBackground() " + e);
                    e.printStackTrace();
                }
            }

            if (isCancelled()) {
                // After a cancel the loop exits and success is set, but a cancelled AsyncTask
                // skips onPostExecute, so no call is placed.
                break;
            }
            defaultManagedAccount = EqallManager.getInstance(contextRef.get()).getDefaultAccount();
            counter++;
        }

        success = true;
        return null;
    }

    public void placeCall(String to) {
        Core core = EqallManager.getCore(contextRef.get());
        if (core == null) return;

        // During an active call the number goes to DialerActivity as "SipUri"; REORDER_TO_FRONT
        // brings an existing instance forward instead of stacking a new one.
        if (core.getCallsNb() > 0) {
            Intent intent = new Intent(contextRef.get(), DialerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("SipUri", to);
            contextRef.get().startActivity(intent);
        } else {
            // An empty or null number places nothing.
            if (!StringUtils.isNullOrEmpty(to)) {
                AccountEntity defaultAccount = EqallManager.getInstance(contextRef.get()).getDefaultAccount();
                if (defaultAccount == null) {
                    Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.error_no_default_account), Toast.LENGTH_LONG).show();
                    return;
                }
                // Checked again because the registration can change between the background poll
                // and this main-thread call.
                if (defaultAccount.registrationState != RegistrationState2.Ok) {
                    Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.error_no_registered_account), Toast.LENGTH_LONG).show();
                    return;
                }
                EqallManager.getCallHelper(contextRef.get()).dial(to, null, false);
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (isCancelled()) {
            return;
        }
        if (success)
        {
            placeCall(this.number);
        } else {
            // Reached only when polling ran out before the account registered.
            Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.error_no_registered_account), Toast.LENGTH_LONG).show();
        }
    }
}
