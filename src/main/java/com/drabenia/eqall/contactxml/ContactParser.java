/*
 * Reads an XML stream rooted at root_contact into a list of Contact objects, each filled from the
 * attributes of a contact element. parse sets up an Android pull parser with namespace processing
 * off and moves to the root. parseContacts then walks events to the document end, reading contact
 * tags and skipping other elements. The stream is closed whether parsing returns or throws.
 */
package com.drabenia.eqall.contactxml;

import android.util.Xml;

import com.drabenia.eqall.contact.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactParser {

    private static final String namespace = null;

    private Contact parseContact(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, namespace, "contact");

        Contact contact = new Contact();

        // An absent attribute yields null, so the field keeps the empty string the Contact
        // constructor set.
        String firstName = parser.getAttributeValue(namespace, "first_name");
        if(firstName!= null)
            contact.firstName = firstName;
        String lastName = parser.getAttributeValue(namespace, "last_name");
        if(lastName!= null)
            contact.lastName = lastName;
        String officeNumber = parser.getAttributeValue(namespace, "office_number");
        if(officeNumber!= null)
            contact.officeNumber = officeNumber;
        String mobileNumber = parser.getAttributeValue(namespace, "mobile_number");
        if(mobileNumber!= null)
            contact.mobileNumber = mobileNumber;
        String otherNumber = parser.getAttributeValue(namespace, "other_number");
        if(otherNumber!= null)
            contact.otherNumber = otherNumber;
        // The parser is left on the contact start tag, so the caller's loop next steps into its
        // children. A nested contact is read as another entry and other children are skipped.
        return contact;
    }

    private List<Contact> parseContacts(XmlPullParser parser) throws XmlPullParserException, IOException{
        List<Contact> contactList = new ArrayList<Contact>();
        parser.require(XmlPullParser.START_TAG, namespace, "root_contact");

        while(parser.next() != XmlPullParser.END_DOCUMENT){
            if(parser.getEventType() != XmlPullParser.START_TAG ){
                continue;
            }
            if( parser.getName().equals( "contact" )){
                contactList.add(parseContact(parser));
            } else {
                skip( parser );
            }
        }
        return contactList;
    }

    private void skip( XmlPullParser parser ) throws XmlPullParserException, IOException {
        if( parser.getEventType() != parser.START_TAG ){
            throw new IllegalStateException();
        }
        // depth counts open elements starting from the current one. For <a><b/></a> it goes 1, 2,
        // 1, 0 and stops on the end tag of a.
        int depth = 1;
        while( depth != 0 ){
            switch( parser.next() ){
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public List<Contact> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in,null);
            // nextTag passes over the prolog and whitespace to the root's start tag, which
            // parseContacts then requires to be root_contact.
            parser.nextTag();
            return parseContacts(parser);
        } finally {
            in.close();
        }
    }
}
