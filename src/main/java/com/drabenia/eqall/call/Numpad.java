/*
 * Keypad container built from R.layout.numpad. It hands an address widget to every nested view
 * that implements AddressWidgetHolder. Its keys get touches only after setClickable(true), because
 * keysClickable starts false. setClickable is overridden to switch key touches instead of the
 * view's own clickable state.
 */
package com.drabenia.eqall.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.drabenia.eqall.R;
import com.drabenia.eqall.views.AddressWidgetHolder;

import java.util.ArrayList;
import java.util.Collection;

import org.linphone.dialer.views.AddressText;

public class Numpad extends ConstraintLayout implements AddressWidgetHolder {
    private boolean keysClickable;

    public Numpad(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Numpad);
        typedArray.getInt(R.styleable.Numpad_numpad_mode, 1);

        typedArray.recycle();

        // Inflating into this attaches the keys as children, so setAddressWidget can find them
        // later.
        LayoutInflater.from(context).inflate(R.layout.numpad, this);

        this.setLongClickable(true);
    }

    /**
     * Searches depth-first. A ViewGroup is only descended into and never matched itself, so a
     * holder that is a ViewGroup is skipped. This also means calling it on this Numpad never
     * returns the Numpad and cannot recurse into itself. For example, a key inside a row layout is
     * found through the recursion.
     */
    private <T> Collection<T> findChildrenOfClass(ViewGroup view, Class<T> cls) {
        Collection<T> foundViews = new ArrayList<T>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ViewGroup) {
                foundViews.addAll(findChildrenOfClass((ViewGroup) child, cls));
            } else if (cls.isInstance(child)) {
                foundViews.add(cls.cast(child));
            }
        }
        return foundViews;
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While keysClickable is false, every touch is intercepted here and the keys receive none.
        // Children get touches only after setClickable(true).
        return !keysClickable;
    }

    @Override
    public void setAddressWidget(AddressText address) {
        for (AddressWidgetHolder child : findChildrenOfClass(this, AddressWidgetHolder.class)) {
            child.setAddressWidget(address);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        // Does not call super, so View's own clickable flag is left unchanged.
        this.keysClickable = clickable;
    }
}
