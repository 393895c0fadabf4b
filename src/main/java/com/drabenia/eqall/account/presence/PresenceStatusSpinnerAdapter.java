/*
 * Adapts a list of PresenceStatus values to a spinner. Each dropdown row shows the status name
 * beside an icon tinted by CommonHelper.presenceColor, and the collapsed view shows only a tinted
 * icon. getCount reports one fewer item than the stored list holds, so the spinner never offers
 * the last status added to the adapter.
 */
package com.drabenia.eqall.account.presence;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ImageViewCompat;

import com.drabenia.eqall.R;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.util2.CommonHelper;

public class PresenceStatusSpinnerAdapter extends ArrayAdapter<PresenceStatus> {

    /**
     * Package-visible field holding the icon of the most recent collapsed view; getView reassigns
     * it on each call.
     */
    AppCompatImageView statusIcon;
    public PresenceStatusSpinnerAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        // For example, five added statuses let the spinner offer only positions 0 to 3.
        return super.getCount() - 1; // The last status is not shown
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        PresenceStatus selectedStatus = getItem(position);

        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.presence_spinner_item, parent, false);
        }

        AppCompatTextView textView = convertView.findViewById(R.id.presence_status_name);
        AppCompatImageView icon = convertView.findViewById(R.id.presence_status_icon);
        ImageViewCompat.setImageTintList(icon, CommonHelper.presenceColor(selectedStatus, getContext().getApplicationContext()));
        convertView.setPadding(8, 24, 12, 24);
        // The row text comes from the enum's toString, so renaming a constant or overriding
        // toString changes what users see.
        textView.setText(selectedStatus.toString());
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         PresenceStatus status = getItem(position);

         if(convertView == null){
             convertView = LayoutInflater.from(getContext()).inflate(R.layout.presence_account_status, parent, false);
         }


         statusIcon = convertView.findViewById(R.id.presence_status_icon);


        // Only DND swaps in a drawable and resizes the icon to 32dp. Other statuses keep whatever
        // image and size the inflated or recycled view already has.
        if(status == PresenceStatus.DND){
             statusIcon.setImageResource(R.drawable.ic_dnd);
             int dimensionPixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getContext().getResources().getDisplayMetrics());
             statusIcon.getLayoutParams().height = dimensionPixelSize;
             statusIcon.getLayoutParams().width = dimensionPixelSize;
        }

        // Tint is set for every status, including DND, and after any drawable swap.
        ColorStateList colorStateList = CommonHelper.presenceColor(status, getContext().getApplicationContext());
        ImageViewCompat.setImageTintList(statusIcon, colorStateList);

        return convertView;
    }
}
