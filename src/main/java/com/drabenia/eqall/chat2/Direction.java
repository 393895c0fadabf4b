/*
 * Direction of a message with a numeric code: 0 incoming, 1 outgoing.
 */
package com.drabenia.eqall.chat2;

public enum Direction {
    Incoming(0),
    Outgoing(1);

    private int code;

    Direction(int c) {
        this.code = c;
    }

    public int getCode() {
        return code;
    }
}
