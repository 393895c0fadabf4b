/*
 * Pairs a Linphone Event with a URI string; both public fields start null.
 */
package com.drabenia.eqall.account.presence;

import org.linphone.core.Event;

public class EventEntry {
    public Event event;
    public String uri;
}
