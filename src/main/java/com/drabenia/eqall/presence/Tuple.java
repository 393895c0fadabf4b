/*
 * Wraps one Status, which the constructor creates so status starts non-null.
 */
package com.drabenia.eqall.presence;

public class Tuple {
    public Status  status;

    public Tuple(){
        status  = new Status();
    }
}
