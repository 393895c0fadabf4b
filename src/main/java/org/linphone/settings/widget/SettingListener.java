package org.linphone.settings.widget;

/**
 * Listener of the settings widgets. Each widget reports its own kind of change; a screen overrides
 * only the callbacks it needs.
 */
public abstract class SettingListener {
    /** The row was clicked (HeaderSetting), or the switch was toggled by the user (SwitchSetting). */
    public void onClicked() {}

    /** The user turned a SwitchSetting on or off. */
    public void onBoolValueChanged(boolean newValue) {}

    /** The user committed the text of a TextSetting. */
    public void onTextValueChanged(String newValue) {}

    /** The user picked an item of a ListSetting. */
    public void onListValueChanged(int position, String entry, String value) {}
}
