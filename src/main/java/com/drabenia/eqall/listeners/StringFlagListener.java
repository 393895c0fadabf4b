package com.drabenia.eqall.listeners;

public interface StringFlagListener {
	/**
	 * Reports the id of a deleted account together with the flag its deletion was given.
	 */
	void onAccountRemoved(String accountId, boolean onlyDelete);
}
