/*
 * Callback that receives an AccountEntity after it has been updated.
 */
package com.drabenia.eqall.listeners;

import com.drabenia.eqall.database.AccountEntity;

public interface EntryChangeListener {

    void onEntryUpdated(AccountEntity accountEntity);

}
