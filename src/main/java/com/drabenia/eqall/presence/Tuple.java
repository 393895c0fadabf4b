package com.drabenia.eqall.presence;

import org.joda.time.DateTime;

/**
 * status starts as an empty Status, so it is non-null until reassigned.
 */
public class Tuple {
    public Status  status;

    public Tuple(){
        DateTime timestamp = new DateTime();
        status  = new Status();
    }
}
