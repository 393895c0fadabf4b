/*
 * Checks three XML parsers on small literal documents: dialog-info into Dialog2 entries, presence
 * into tuples with their status message, and a phone book into Contact entries. Each test feeds
 * its text through xml() and asserts counts and fields. The tests pin down which elements are
 * skipped and whether absent data comes back as null or as an empty string.
 */
package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drabenia.eqall.contact.Contact;
import com.drabenia.eqall.contactxml.ContactParser;
import com.drabenia.eqall.dialog.Dialog2;
import com.drabenia.eqall.dialog.DialogParser;
import com.drabenia.eqall.presence.Presence;
import com.drabenia.eqall.presence.PresenceParser;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android framework classes so these tests run on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlParsersTest {
    private static InputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void dialogInfoGivesOneEntryPerDialogAndNullWithoutState() throws Exception {
        List<Dialog2> dialogs = new DialogParser().parse(xml("<dialog-info entity=\"sip:101@pbx\">"
                + "<dialog id=\"d1\" call-id=\"c1\" direction=\"recipient\"><state>early</state><remote/></dialog>"
                + "<dialog id=\"d2\" call-id=\"c2\"></dialog></dialog-info>"));
        assertEquals(2, dialogs.size());
        assertEquals("early", dialogs.get(0).getState());
        assertEquals("c1", dialogs.get(0).getCallId());
        assertEquals("recipient", dialogs.get(0).getDirection());
        // The second dialog has no state element, yet the list still holds two items: its slot
        // holds null rather than being dropped.
        assertNull(dialogs.get(1));
    }

    @Test
    public void presenceKeepsTheImStatusOfEachTuple() throws Exception {
        Presence presence = new PresenceParser().parse(xml("<presence entity=\"sip:102@pbx\">"
                + "<tuple id=\"t1\"><status><basic>open</basic><im:im>busy</im:im></status><timestamp>2026-01-02T10:00:00Z</timestamp></tuple>"
                + "<tuple id=\"t2\"><status><basic>open</basic><rpid:im>away</rpid:im></status></tuple><note>x</note></presence>"));
        assertEquals(2, presence.tuples.size());
        assertEquals("busy", presence.tuples.get(0).status.message);
        // The second tuple's message sits in rpid:im instead of im:im and is expected as an empty
        // string; the trailing note adds no tuple.
        assertEquals("", presence.tuples.get(1).status.message);
    }

    @Test
    public void phoneBookContactsReadMissingAttributesAsEmpty() throws Exception {
        List<Contact> contacts = new ContactParser().parse(xml("<root_contact>"
                + "<contact first_name=\"Ann\" last_name=\"Lee\" office_number=\"201\" mobile_number=\"0611\" other_number=\"77\"/>"
                + "<group><contact first_name=\"Hidden\"/></group>"
                + "<contact first_name=\"Bob\" office_number=\"202\"/></root_contact>"));
        // The contact inside group is not counted, so only the two top-level contacts come back.
        assertEquals(2, contacts.size());
        assertEquals("Lee", contacts.get(0).lastName);
        assertEquals("77", contacts.get(0).otherNumber);
        assertEquals("Bob", contacts.get(1).firstName);
        // Bob has no last_name or mobile_number attribute, and both read as empty strings, not
        // null.
        assertEquals("", contacts.get(1).lastName);
        assertEquals("", contacts.get(1).mobileNumber);
    }
}
