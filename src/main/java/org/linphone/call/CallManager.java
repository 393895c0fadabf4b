package org.linphone.call;

import android.content.Context;
import android.content.Intent;

/**
 * The call screens' manager: opens the in-call screen.
 */
public class CallManager {
    private final Context context;

    public CallManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the in-call screen.
     */
    public void openInCallScreen() {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
