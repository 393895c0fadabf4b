/*
 * Builds a list of Dialog2 objects from a dialog-info XML document. parse sets up an Android pull
 * parser with namespace processing off, moves to the root and calls parseDialogInfo. That method
 * walks the root's direct children, sends each dialog element to parseDialog and steps over other
 * elements with skip. readElement, readText and skip each leave the parser on the end tag of the
 * element they consume, which lets every loop stop at its own parent's END_TAG. The stream is
 * closed in every outcome.
 */
package com.drabenia.eqall.dialog;

import android.util.Xml;

import com.drabenia.eqall.util2.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DialogParser {
    private static final String namespace = null;

    private Dialog2 parseDialog( XmlPullParser parser ) throws XmlPullParserException, IOException{
        parser.require( XmlPullParser.START_TAG, namespace, "dialog" );

        // Attributes are read first because they are available only while the parser sits on the
        // dialog start tag.
        String call_id = parser.getAttributeValue( null, "call-id" );
        String direction = parser.getAttributeValue( null, "direction" );
        String id = parser.getAttributeValue( null, "id" );

        String state = "";

        while( parser.next() != XmlPullParser.END_TAG ){
            if( parser.getEventType() != XmlPullParser.START_TAG ){
                continue;
            }
            String name = parser.getName().toLowerCase();
            switch( name ){
                case "state":
                    // When there are several state children, the last one wins.
                    state = readElement( parser, "state" );
                    break;
                default: skip( parser );
            }
        }

        // A dialog with a missing or empty state stays null, and parseDialogInfo adds it as is, so
        // the returned list can hold null entries.
        Dialog2 dialog = null;

        if( !StringUtils.isNullOrEmpty( state ) ){
            dialog = new Dialog2();
            dialog.setState(StringUtils.isNullOrEmpty(state)?"":state);
            // getAttributeValue returns null for an absent attribute; these checks store an empty
            // string instead.
            dialog.setCallId(StringUtils.isNullOrEmpty(call_id)?"":call_id);
            dialog.setDirection(StringUtils.isNullOrEmpty(direction)?"":direction);
            dialog.setId(StringUtils.isNullOrEmpty(id)?"":id);
        }

        return dialog;
    }

    private List<Dialog2> parseDialogInfo( XmlPullParser parser ) throws XmlPullParserException, IOException{
        List<Dialog2> dialogList = new ArrayList<Dialog2>();
        parser.require(XmlPullParser.START_TAG, namespace, "dialog-info");

        while( parser.next() != XmlPullParser.END_TAG ){
            if(parser.getEventType() != XmlPullParser.START_TAG ){
                continue;
            }
            if( parser.getName().equals( "dialog" )){
                dialogList.add(parseDialog(parser));
            } else {
                skip( parser );
            }
        }
        return dialogList;
    }

    /**
     * For <state>confirmed</state> this returns confirmed, and for <state/> an empty string. The
     * end-tag check throws if the element holds child elements.
     */
    private String readElement( XmlPullParser parser, String elementName ) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, elementName);
        String str = readText( parser );
        parser.require( XmlPullParser.END_TAG, namespace, elementName);
        return str;
    }

    private String readText(XmlPullParser parser ) throws IOException, XmlPullParserException{
        String result = "";
        // When text follows, nextTag moves on to the closing tag; otherwise next has already
        // landed there.
        if( parser.next() == XmlPullParser.TEXT ){
            result = parser.getText();
            parser.nextTag();
        }
        return result;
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

    public List<Dialog2> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in,null);
            parser.nextTag();
            return parseDialogInfo(parser);
        } finally {
            in.close();
        }
    }
}
