package com.drabenia.eqall.listeners;

public interface StringFlagListener {
	/**
	 * Reports a named boolean flag together with its new value.
	 */
	void onStringFlagChanged(String flag, boolean value);
}
