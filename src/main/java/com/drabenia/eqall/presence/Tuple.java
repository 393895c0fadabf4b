package com.drabenia.eqall.presence;

import f.b.a.b_2;

/**
 * status starts as an empty Status, so it is non-null until reassigned.
 */
public class Tuple {
    public Status  status;

    public Tuple(){
        b_2 timestamp = new b_2();
        status  = new Status();
    }
}
