package com.drabenia.eqall.navigation;

/**
 * Screens shown as fragments; the name tags the fragment and its back stack entry.
 */
public enum Screen {
    ACCOUNT_SETTINGS
}
