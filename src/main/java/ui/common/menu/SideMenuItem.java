package ui.common.menu;

/**
 * An entry of the side menu: its text and icon. toString gives the text, which the menu compares
 * with its string resources to know which entry was tapped.
 */
public class SideMenuItem {
    private final String name;
    private final int icon;

    public SideMenuItem(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return name;
    }
}
