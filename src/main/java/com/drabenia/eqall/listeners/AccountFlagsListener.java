package com.drabenia.eqall.listeners;

import com.drabenia.eqall.account.AccountRegistrar;

public interface AccountFlagsListener {
    /**
     * Reports the enabled and registered flags, and whether the state changed.
     */
    void onAccountFlagsChanged(AccountRegistrar handler, boolean enabled, boolean registered, boolean state_changed);

}
