package com.drabenia.eqall.account.mailbox;

import java.io.Serializable;
import java.util.Objects;

/**
 * A feature code the user can dial (voicemail "*0", a shared mailbox...), shown with its label.
 * Two codes with the same label and code are equal, so a set drops or finds one by value.
 */
public class FeatureCode implements Serializable {
    private final String label;
    private final String code;

    public FeatureCode(String label, String code) {
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeatureCode)) return false;
        FeatureCode that = (FeatureCode) o;
        return Objects.equals(label, that.label) && Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, code);
    }
}
