/*
 * Declares an empty class with no fields or methods.
 */
package com.drabenia.eqall.contact;

public class ContactsPlaceholder {
}
