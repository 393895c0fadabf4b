/*
 * Mutable holder for two strings, both null until their setters are called; the no-argument
 * constructor leaves them that way.
 */
package com.drabenia.eqall.account;

public class StringPair {
    private String first = null;
    private String second = null;

    public StringPair(){}

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
