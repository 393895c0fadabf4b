/*
 * Carries a presence status message, which starts as an empty string.
 */
package com.drabenia.eqall.presence;

public class Status {
    public String  message;

    public Status(){
        this.message = "";
    }
}
