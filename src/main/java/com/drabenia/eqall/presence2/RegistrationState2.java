/*
 * Lists account registration states and maps numeric codes to them; Gson uses the SerializedName
 * texts.
 */
package com.drabenia.eqall.presence2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum RegistrationState2 implements Serializable {
    @SerializedName("None") None(0),
    @SerializedName("Progress") Progress(1),
    @SerializedName("Ok") Ok(2),
    @SerializedName("Cleared") Cleared(3),
    @SerializedName("Failed") Failed(4);

    RegistrationState2(int code){

    }

    /**
     * Codes 0 to 4 map to the constants in declaration order, so 2 gives Ok. Any other code, such
     * as 7, throws a RuntimeException naming that code.
     */
    public static RegistrationState2 fromCode(int code) throws RuntimeException{
        switch(code){
            case 0: return None;
            case 1: return Progress;
            case 2: return Ok;
            case 3: return Cleared;
            case 4: return Failed;
            default:
                throw new RuntimeException("Unhandled enum value " + code + " for eQallRegistrationState");
        }
    }
}
