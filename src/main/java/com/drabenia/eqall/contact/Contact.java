/*
 * Holds a contact's first and last name and its office, mobile and other numbers as public
 * strings. Gson annotations map each field to a JSON key, and equality and hashing use all five
 * fields.
 */
package com.drabenia.eqall.contact;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Contact {

    @SerializedName("firstName")
    public String firstName;

    @SerializedName("lastName")
    public String lastName;

    @SerializedName("officeNumber")
    public String officeNumber;

    @SerializedName("mobileNumber")
    public String mobileNumber;

    @SerializedName("otherNumber")
    public String otherNumber;

    /**
     * Every field starts as an empty string because equals calls equals on this object's fields
     * directly and needs them to be non-null.
     */
    public Contact() {
        firstName = "";
        lastName = "";
        officeNumber = "";
        mobileNumber = "";
        otherNumber = "";
    }

    @Override
    public boolean equals(Object object) {
        boolean result = true;

        if (this == object) {
            result = true;
        } else if (object == null || Contact.class != object.getClass()) {
            result = false;
        } else {
            // The exact-class test above makes this cast safe, and it also means a subclass
            // instance never equals a plain Contact.
            Contact contact = (Contact) object;
            if (!firstName.equals(contact.firstName)) {
                result = false;
            } else if (!lastName.equals(contact.lastName)) {
                result = false;
            } else if (!officeNumber.equals(contact.officeNumber)) {
                result = false;
            } else if (!mobileNumber.equals(contact.mobileNumber)) {
                result = false;
            } else if (!otherNumber.equals(contact.otherNumber)) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // The builder starts at 3 and folds in each field as total times 17 plus that field's
        // hash. It covers the same five fields equals compares, so equal contacts get equal
        // hashes.
        HashCodeBuilder builder = new HashCodeBuilder(3,17);
        builder.append(this.firstName);
        builder.append(this.lastName);
        builder.append(this.officeNumber);
        builder.append(this.mobileNumber);
        builder.append(this.otherNumber);
        return builder.toHashCode();
    }
}
