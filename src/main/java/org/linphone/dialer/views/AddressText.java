package org.linphone.dialer.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The field holding the number or address being dialed.
 */
public class AddressText extends AppCompatEditText {
    private AddressChangedListener addressListener;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAddressListener(AddressChangedListener listener) {
        addressListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called while the view is being built, before any listener is set.
        if (addressListener != null) {
            addressListener.onAddressChanged();
        }
    }

    /**
     * Told each time the address changes.
     */
    public interface AddressChangedListener {
        void onAddressChanged();
    }
}
