package com.drabenia.eqall.mpk;

import java.io.Serializable;
import java.util.Objects;

/**
 * MPK Classe definissant l'objet Multi Purpose Key
 */

public class MPK implements Comparable<MPK>, Serializable {

    /**
     * Stays -1 until it is assigned from outside; nothing in this class sets it.
     */
    public int index = -1;

    private String mLabel;
    private TypeMPK mType;
    private String mValue;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    private String callId;

    public DialogState getDialogState() {
        return dialogState;
    }

    public void setDialogState(DialogState dialogState) {
        this.dialogState = dialogState;
    }

    private DialogState dialogState;

    public DialogStateDirection getStateDirection() {
        return stateDirection;
    }

    public void setDirection(DialogStateDirection stateDirection) {
        this.stateDirection = stateDirection;
    }

    private DialogStateDirection stateDirection;

    /**
     * Contructor
     *
     * @param label
     *        Label de la touche MPK
     * @param type
     *        Type de la touche MPK
     * @param value
     *        Valeur de la touche MPK
     */
    public MPK(String label, TypeMPK type, String value) {
        mLabel = label;
        mType = type;
        mValue = value;
        // A new key starts with no dialog and no direction, so the getters return non-null values
        // until a setter passes null.
        dialogState = DialogState.None;
        stateDirection = DialogStateDirection.none;
    }

    // Getters

    public String getLabel() {
        return mLabel;
    }

    public TypeMPK getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Only exact MPK instances can be equal, because subclasses fail the class check. Equality
     * follows compareTo, so label, call id and dialog state are ignored.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameMPK = false;

        if (object == null) {
            return false;
        } else if (object.getClass() != MPK.class) {
            return false;
        } else {
            MPK target = (MPK) object;

            if (this.compareTo(target) == 0) {
                sameMPK = true;
            }
        }

        return sameMPK;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mValue);
    }

    /**
     * CompareTo, en l'occurence on ne compare que les valeurs et les types de MPK.
     * Le label n'est pas compare, on compare les champs value et type.
     */
    @Override
    public int compareTo(MPK otherMPK) {
        // Returns -1 for null. Keys of different types are ordered by type, keys of the same
        // type by value, and a null value on either side throws.
        int compare = -1;

        if (otherMPK == null) {
            return compare;
        }

        String tempValue = this.getValue();

        if (this.getType() != otherMPK.getType()) {
            return this.getType().compareTo(otherMPK.getType());
        }

        compare = tempValue.compareTo(otherMPK.getValue());

        return compare;
    }
}
