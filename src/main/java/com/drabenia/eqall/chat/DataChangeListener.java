/*
 * Single callback the chat list adapter fires after publishing filter results.
 */
package com.drabenia.eqall.chat;

public interface DataChangeListener {
    void onDataChanged();
}
