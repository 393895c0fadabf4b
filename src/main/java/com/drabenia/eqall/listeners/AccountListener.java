package com.drabenia.eqall.listeners;

import com.drabenia.eqall.account.AccountRegistrar;

/**
 * The listener interface for receiving account events.
 */
public interface AccountListener {

    /**
     * Receives the registrar whose account changed.
     */
    void onAccountChanged(AccountRegistrar account);

}
