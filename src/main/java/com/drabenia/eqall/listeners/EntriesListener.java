package com.drabenia.eqall.listeners;

import com.drabenia.eqall.database.AccountEntity;

import java.util.List;

/**
 * The listener interface for receiving account list events.
 */
public interface EntriesListener {

    /**
     * On entries changed.
     * @param accounts the accounts
     */
    void onEntriesChanged(List<AccountEntity> accounts);

}
