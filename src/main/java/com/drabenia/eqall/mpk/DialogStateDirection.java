/*
 * Gives the direction of the dialog held by an MPK, which starts at none; Gson reads and writes
 * the lowercase names shown.
 */
package com.drabenia.eqall.mpk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum DialogStateDirection implements Serializable {
    @SerializedName("initiator")
    initiator,
    @SerializedName("recipient")
    recipient,
    @SerializedName("none")
    none
}
