/*
 * Carries one raw multi-purpose key slot from provisioning JSON; type stays text until
 * ProvisioningConfig resolves it to a TypeMPK.
 */
package com.drabenia.eqall.provisioning2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MpkConfig implements Serializable {
    @SerializedName("label")
    public String label;

    @SerializedName("value")
    public String value;

    @SerializedName("type")
    public String type;
}
