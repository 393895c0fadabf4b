/*
 * Types its key into the linked AddressText: the label up to its first line break is inserted at
 * the cursor, or at the end when the field has no selection. Until setAddressWidget is called,
 * taps do nothing.
 */
package org.linphone.dialer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.drabenia.eqall.views.AddressWidgetHolder;

/**
 * A dial key. Its label is "<character>\n<letters>"; a tap types the character at the cursor of the
 * AddressText it was given.
 */
public class Digit extends AppCompatButton implements AddressWidgetHolder, View.OnClickListener {
    private AddressText addressWidget;

    public Digit(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The button acts as its own click listener.
        setOnClickListener(this);
    }

    @Override
    public void setAddressWidget(AddressText widget) {
        addressWidget = widget;
    }

    @Override
    public void onClick(View v) {
        if (addressWidget == null) {
            return;
        }
        String label = getText().toString();
        int end = label.indexOf('\n');
        // A label without a line break is inserted whole; "5\nJKL" inserts "5".
        String key = end >= 0 ? label.substring(0, end) : label;
        int start = addressWidget.getSelectionStart();
        // A selection start of -1 means no cursor, so the key is appended.
        if (start == -1) {
            start = addressWidget.length();
        }
        addressWidget.getEditableText().insert(start, key);
    }
}
