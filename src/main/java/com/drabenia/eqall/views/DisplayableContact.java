/*
 * Minimal display form of a contact: a name string plus a text value.
 */
package com.drabenia.eqall.views;

public interface DisplayableContact {
	String getDisplayedName();
	CharSequence getText();

}
