package com.drabenia.eqall.views2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

public class UserSelectionActionSpinner extends AppCompatSpinner {

    /**
     * Set on a tap and never cleared here; callers reset it with setUserActionOnSpinner so later
     * programmatic selections are not taken as user actions.
     */
    private boolean userAction = false;
    public UserSelectionActionSpinner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public boolean isUserAction() {
        return userAction;
    }

    @Override
    public boolean performClick() {
        // assure user action
        userAction = true;
        return super.performClick();
    }
    @Override public void setSelection(int position, boolean animate) {
        // Compared before the super call, which changes the selected position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
    public void setUserActionOnSpinner(boolean state){
        userAction = state;
    }
    @Override
    public void setSelection(int position) {
        // Same check as above; reselecting the current item still notifies the listener.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }

    }

}
