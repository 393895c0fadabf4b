package com.drabenia.eqall.listeners;

import com.drabenia.eqall.account.AccountRegistrar;

public interface AccountFlagsListener {
    /**
     * Reports whether the account is online, whether its registration has settled, and whether
     * its presence status is kept.
     */
    void onAccountFlagsChanged(AccountRegistrar registrar, boolean online, boolean settled, boolean keepStatus);

}
