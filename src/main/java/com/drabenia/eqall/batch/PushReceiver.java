/*
 * Hands every broadcast it receives straight to PushService as queued background work and does
 * nothing else.
 */
package com.drabenia.eqall.batch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushService.enqueuePushWork(context,intent);
    }
}
