package org.linphone.call;

import android.content.Context;
import android.content.Intent;

/**
 * The call screens' manager: opens the in-call screen.
 */
public class m {
    private final Context context;

    public m(Context context) {
        this.context = context;
    }

    /**
     * Opens the in-call screen.
     */
    public void I() {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
