package com.drabenia.eqall.contact;

import c.b.b.x.c_2;

import f.a.a.b.e.a_2;

/**
 * Value holder whose five fields all start as "". Both equals and hashCode use all five fields.
 */
public class Contact {

    @c_2("firstName")
    public String firstName;

    @c_2("lastName")
    public String lastName;

    @c_2("officeNumber")
    public String officeNumber;

    @c_2("mobileNumber")
    public String mobileNumber;

    @c_2("otherNumber")
    public String otherNumber;

    public Contact() {
        firstName = "";
        lastName = "";
        officeNumber = "";
        mobileNumber = "";
        otherNumber = "";
    }

    /**
     * Fields are compared without null checks, so they must stay non-null. The constructor and
     * ContactParser only ever store non-null strings.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = true;

        if (this == object) {
            result = true;
        } else if (object == null || Contact.class != object.getClass()) {
            result = false;
        } else {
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

    /**
     * Takes the same five fields that equals compares, so the two stay in step.
     */
    @Override
    public int hashCode() {
        a_2 builder = new a_2(3,17);
        builder.g(this.firstName);
        builder.g(this.lastName);
        builder.g(this.officeNumber);
        builder.g(this.mobileNumber);
        builder.g(this.otherNumber);
        int result = builder.t();
        return result;
    }
}
