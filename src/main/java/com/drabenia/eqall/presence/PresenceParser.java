/*
 * Turns a presence XML document into a Presence with one Tuple per tuple element. parse sets up an
 * Android pull parser with namespace processing off, moves to the root and calls parsePresence,
 * which walks the root's children. Each tuple goes to parseTuple, which hands status children to
 * parseStatus and contact children to parseContact. readElement, readText and skip each leave the
 * parser on the end tag of what they consume, which lets every loop stop at its own parent's
 * END_TAG. The stream is closed in every outcome.
 */
package com.drabenia.eqall.presence;

import android.util.Xml;

import com.drabenia.eqall.util2.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PresenceParser {
    private static final String namespace = null;

    private Presence parsePresence(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require( XmlPullParser.START_TAG, namespace, "presence");

        Presence presence = new Presence();
        String entity = "";

        if( parser.getEventType() == XmlPullParser.START_TAG ){
            // entity has to be read here, while the parser is still on the presence start tag,
            // because attributes are gone after next.
            entity = parser.getAttributeValue(null, "entity");
        }

        // The first END_TAG that next returns is the presence end tag, since each branch consumes
        // its child through that child's own end tag.
        while( parser.next() != XmlPullParser.END_TAG ){
            if(parser.getEventType() != XmlPullParser.START_TAG ) continue;
            String name = parser.getName();

            if( name.equals("tuple") ){
                Tuple t = parseTuple( parser );
                presence.tuples.add( t );
            } else if( name.equals("note") ){
                // The note is read but not used.
                String note = readElement( parser, "note" );
                StringUtils.isNullOrEmpty( note );
            } else {
                skip( parser );
            }
        }

        return presence;
    }

    private String readElement( XmlPullParser parser, String elementName ) throws IOException, XmlPullParserException {
        parser.require( XmlPullParser.START_TAG, namespace, elementName );
        String str = readText( parser );
        parser.require( XmlPullParser.END_TAG, namespace, elementName );
        return str;
    }

    private String readText( XmlPullParser parser ) throws IOException, XmlPullParserException {
        String result = "";
        if( parser.next() == XmlPullParser.TEXT ){
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private Tuple parseTuple( XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require( XmlPullParser.START_TAG, namespace, "tuple");
        Tuple tuple = new Tuple();

        // Attributes such as id must be read before the loop moves the parser off the tuple start
        // tag.
        String id = parser.getAttributeValue( null, "id" );
        String note = "";
        Status status = null;

        while( parser.next() != XmlPullParser.END_TAG ){
            if( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            String name = parser.getName().toLowerCase();

            switch( name ) {
                case "timestamp":
                    // The original-case name goes to readElement, so a Timestamp tag passes the
                    // require check after matching the lower-cased case label.
                    String timestamp = readElement(parser, parser.getName());
                    // Joda parses the text as an ISO 8601 date-time. Text it cannot parse throws
                    // IllegalArgumentException and ends the whole parse.
                    DateTime t = new DateTime( timestamp );
                    break;
                case "note":
                    note = readElement( parser, parser.getName() );
                    break;
                case "contact":
                    // parseContact ends on the contact end tag for text-only or empty content, so
                    // this loop resumes with the next sibling.
                    parseContact( parser );
                    break;
                case "status":
                    status = parseStatus( parser );
                    break;
                default:
                    skip( parser );
            }
        }

        // Only the status of a tuple is kept.
        StringUtils.isNullOrEmpty( id );
        StringUtils.isNullOrEmpty( note );

        // Without a status child the tuple keeps the Status its constructor made, so tuple.status
        // is never null here.
        if( status != null ) {
            tuple.status = status;
        }

        return tuple;
    }

    private void skip( XmlPullParser parser ) throws XmlPullParserException, IOException {
        if( parser.getEventType() != parser.START_TAG ){
            throw new IllegalStateException();
        }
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

    public ContactInfo parseContact( XmlPullParser parser ) throws IOException, XmlPullParserException{
        parser.require( XmlPullParser.START_TAG, namespace, "contact");
        ContactInfo contactInfo = new ContactInfo();

        String priority = parser.getAttributeValue( null, "priority" );
        // priority is fetched first because readText moves the parser off the start tag to the
        // contact's end tag.
        String uri = readText(parser);

        StringUtils.isNullOrEmpty( priority );
        StringUtils.isNullOrEmpty( uri );

        return contactInfo;
    }

    public Status parseStatus( XmlPullParser parser ) throws IOException, XmlPullParserException{
        parser.require( XmlPullParser.START_TAG, namespace, "status");
        Status status = new Status();

        String basic = "";
        String im = "";
        String fwd = "";
        String dnd = "";
        String cw = "";
        String override = "";

        // This loop uses the same stop rule as the others and ends on the status end tag.
        while( parser.next() != XmlPullParser.END_TAG ){
            if( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            // With namespace processing off, names keep their prefix, so elements are matched by
            // the literal prefixes im: and drabenia:. The same element under another prefix is
            // skipped.
            String name = parser.getName().toLowerCase();

            switch(name) {
                case "basic":
                    basic = readElement( parser, name );
                    break;
                case "im:im":
                    im = readElement( parser, name );
                    break;
                case "drabenia:fwd":
                    fwd = readElement( parser, name );
                    break;
                case "drabenia:dnd":
                    dnd = readElement( parser, name );
                    break;
                case "drabenia:cw":
                    cw = readElement( parser, name );
                    break;
                default:
                    skip( parser );
            }
        }

        StringUtils.isNullOrEmpty( basic );

        // message takes the im:im text when that text is non-empty, and otherwise the value of
        // override.
        if( StringUtils.isNullOrEmpty( im ) ){
            status.message = override;
        }
        else{
            status.message = im;
        }

        StringUtils.isNullOrEmpty( fwd );

        StringUtils.isNullOrEmpty( dnd );

        StringUtils.isNullOrEmpty( cw );

        return status;
    }

    public Presence parse( InputStream inputStream ) throws XmlPullParserException, IOException{
        try{
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
            parser.setInput(inputStream, null);
            // nextTag skips the prolog and whitespace; parsePresence then requires the root to be
            // presence.
            parser.nextTag();
            return parsePresence( parser );
        } finally {
            inputStream.close();
        }
    }
}
