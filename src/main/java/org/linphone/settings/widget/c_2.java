package org.linphone.settings.widget;

/**
 * Listener of the settings widgets. Each widget reports its own kind of change; a screen overrides
 * only the callbacks it needs.
 */
public abstract class c_2 {
    /** The row was clicked (HeaderSetting), or the switch was toggled by the user (SwitchSetting). */
    public void c() {}

    /** The user turned a SwitchSetting on or off. */
    public void e(boolean newValue) {}

    /** The user committed the text of a TextSetting. */
    public void d(String newValue) {}

    /** The user picked an item of a ListSetting. */
    public void b(int position, String entry, String value) {}
}
