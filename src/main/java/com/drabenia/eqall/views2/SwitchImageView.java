/*
 * Image toggle that tracks an on/off SMS flag and is tinted green when on and grey when off. It
 * starts off and grey and flips on each click through its own click listener. setSMSTurnOn sets
 * the flag directly, and every change re-applies the tint.
 */
package com.drabenia.eqall.views2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.drabenia.eqall.R;

public class SwitchImageView extends AppCompatImageView implements View.OnClickListener{

    private boolean smsEnabled = false;

    public SwitchImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyTint();
        // Registers itself as the click listener, so a caller that sets a different listener stops
        // the toggling.
        setOnClickListener(this);
    }
    private void applyTint() {
        ColorStateList csl = smsEnabled ? ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.green_color)):ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.grey_color));
        ImageViewCompat.setImageTintList(
                this,
                csl
        );
    }
    public boolean isSmsEnabled(){
        return smsEnabled;
    }

    @Override
    public void onClick(View v) {
        smsEnabled = !smsEnabled;
        applyTint();
    }
    public void setSMSTurnOn(boolean onoff){
        smsEnabled = onoff;
        applyTint();
    }
}
