/*
 * Listener that is told which registrar and subscribed address a presence status change came from.
 */
package com.drabenia.eqall.account.presence;

import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.presence2.PresenceStatus;

public interface PresenceCallback {
    void onPresenceChanged(AccountRegistrar registrar, PresenceStatus status, String subscribeAddress);
}
