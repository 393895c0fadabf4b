/*
 * Wraps a value and records whether it was set after construction. The constructor leaves changed
 * false. Any setValue call, even with an equal value, sets it true, and nothing here sets it back.
 */
package com.drabenia.eqall.util;

public final class TrackedValue<T> {
    private T value;
    private boolean changed;

    public TrackedValue(T v) {
        value = v;
        changed = false;
    }

    public T getValue() { return value; }

    public boolean isChanged() {
        return changed;
    }

    public void setValue(T v) {
        value = v;
        changed = true;
    }

}
