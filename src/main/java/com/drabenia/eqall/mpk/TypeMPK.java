/*
 * Lists the kinds of multi-purpose key, each tied by SerializedName to its JSON string;
 * ProvisioningConfig resolves a key's kind by exact constant name and then by its dial prefix.
 */
package com.drabenia.eqall.mpk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum TypeMPK implements Serializable {
    @SerializedName("Blf")
    Blf,
    @SerializedName("SpeedDial")
    SpeedDial,
    @SerializedName("Acd")
    Acd,
    @SerializedName("Schedule")
    Schedule,
    @SerializedName("SharedVoiceMail")
    SharedVoiceMail,
    @SerializedName("LineInfo")
    LineInfo,
    @SerializedName("Callback")
    Callback,
    @SerializedName("MWI")
    MWI,
    @SerializedName("None")
    None
}
