/*
 * Carries no fields; PresenceParser.parseContact returns a new instance of it.
 */
package com.drabenia.eqall.presence;

public class ContactInfo {
}
