/*
 * Mutable holder that carries a single linphone Event reference.
 */
package com.drabenia.eqall.account;

import org.linphone.core.Event;

class AccountEventHolder {
    public Event event;
}
