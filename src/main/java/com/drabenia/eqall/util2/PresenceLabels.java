/*
 * Holds a fixed sequence of eight presence label strings.
 */
package com.drabenia.eqall.util2;

import java.util.ArrayList;
import java.util.List;

public class PresenceLabels {
    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass. The reference is final,
     * but the list itself can still be modified.
     */
    public static final List<String> presenceLabels = new ArrayList<String>() {{
        add("Online");
        add("Busy");
        add("Away");
        add("DND");
        add("Meeting");
        add("Vacation");
        add("Lunch");
        add("Offline");
    }};
}
