/*
 * Callback that receives an AccountEntity whenever that account changes.
 */
package com.drabenia.eqall.listeners;

import com.drabenia.eqall.database.AccountEntity;

public interface EntryListener {

    void onEntryChanged(AccountEntity account);

}
