/*
 * Holds a dialog's state, call id and direction as plain strings that start empty. The setters
 * store whatever value they are given, null included.
 */
package com.drabenia.eqall.dialog;

public class Dialog2 {
    private String state = "";
    private String callId = "";
    private String direction = "";

    public String getState(){
        return state;
    }

    public String getCallId(){
        return callId;
    }

    public String getDirection(){
        return direction;
    }

    public void setState(String state){
        this.state = state;
    }

    public void setCallId(String callId){
        this.callId = callId;
    }

    public void setDirection(String direction){
        this.direction = direction;
    }

    // The id is not kept.
    public void setId(String id){

    }
}
