/*
 * Declares the account storage operations: list all, insert, update, delete by id, and switch an
 * account's enabled flag.
 */
package com.drabenia.eqall.database;

import java.util.List;

public interface AccountDao {
    List<AccountEntity> getAll();

    long insert(AccountEntity account);

    int update(AccountEntity account);

    void deleteById(String id);

    void setEnabled(String accountId, boolean enabled);
}
