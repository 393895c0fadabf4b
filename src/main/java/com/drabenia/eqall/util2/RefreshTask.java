/*
 * TimerTask that carries an AccountRegistrar given at construction, which can be read and replaced
 * through getTarget and setTarget.
 */
package com.drabenia.eqall.util2;

import com.drabenia.eqall.account.AccountRegistrar;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
    private AccountRegistrar target;

    public RefreshTask(AccountRegistrar accountRegistrar) {
        setTarget(accountRegistrar);
    }

    @Override
    public void run() {
    }

    public AccountRegistrar getTarget() {
        return target;
    }

    public void setTarget(AccountRegistrar target) {
        this.target = target;
    }
}
