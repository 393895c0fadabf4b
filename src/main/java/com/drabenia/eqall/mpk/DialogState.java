package com.drabenia.eqall.mpk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/*
 * DialogState is the actual state of the dialog for the remote call associated
 * with the MPK.
 */

public enum DialogState implements Serializable {
    /**
     * SerializedName pins the JSON spelling to these names, so renaming a constant does not change
     * the wire format.
     */
    @SerializedName("Trying")
    Trying,

    @SerializedName("Proceeding")
    Proceeding,
    @SerializedName("Early")
    Early,
    @SerializedName("EarlyOn")
    EarlyOn,
    @SerializedName("EarlyOff")
    EarlyOff,
    @SerializedName("Terminated")
    Terminated,
    @SerializedName("Confirmed")
    Confirmed,
    @SerializedName("None")
    None
}
