package com.drabenia.eqall.presence2;

import c.b.b.x.c_2;

import java.io.Serializable;

public enum RegistrationState2 implements Serializable {
    @c_2("None") None(0),
    @c_2("Progress") Progress(1),
    @c_2("Ok") Ok(2),
    @c_2("Cleared") Cleared(3),
    @c_2("Failed") Failed(4);

    RegistrationState2(int code){

    }

    /**
     * Codes 0 to 4 map to the constants in declaration order. Any other code throws instead of
     * returning null.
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
