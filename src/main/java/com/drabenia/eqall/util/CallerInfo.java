/*
 * Holds a caller's display name and number, set once in the constructor and read only through
 * getters.
 */
package com.drabenia.eqall.util;

public class CallerInfo {

    private String displayName;
    private String number;

    public CallerInfo(String displayName, String label, String number) {

        if(label != null) {
            label.isEmpty();
        }
        this.displayName = displayName;
        this.number = number;
    }

    /**
     *
     * @return display name or null
     */
    public String getDisplayName() { return  displayName; }

    public String getNumber() { return  number; }
}
