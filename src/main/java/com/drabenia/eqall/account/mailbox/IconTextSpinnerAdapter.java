/*
 * Supplies spinner views for FeatureCode items: the collapsed view is a red-tinted envelope icon
 * enlarged to 32dp, while each dropdown row pairs that same icon with the item's label. Both views
 * reuse a passed-in convertView and inflate a layout only when none is given. Because a recycled
 * view may arrive, each call sets the image and tint again.
 */
package com.drabenia.eqall.account.mailbox;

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
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.drabenia.eqall.R;

public class IconTextSpinnerAdapter extends ArrayAdapter<FeatureCode> {

    /**
     * Holds the icon of whichever collapsed view getView built last; each getView call overwrites
     * it.
     */
    private AppCompatImageView iconView;

    public IconTextSpinnerAdapter(@NonNull Context context, int resource) {
        super(context, resource);

    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The label is read below without a null check, so an item must exist at this position.
        FeatureCode featureCode = getItem(position);

        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.image_text_spinner_item, parent, false);
        }

        AppCompatImageView icon = convertView.findViewById(R.id.icon_image_view);
        AppCompatTextView textView = convertView.findViewById(R.id.name_text_view);

        icon.setImageResource(R.drawable.ic_envelope);
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.drabenia_red)));

        // These padding values are passed as raw pixels, not dp, so the spacing varies with screen
        // density.
        convertView.setPadding(8, 24, 12, 24);
        textView.setText(featureCode.getLabel());
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.image_spinner_item, parent, false);
        }

        iconView = convertView.findViewById(R.id.icon_image_view);
        iconView.setImageResource(R.drawable.ic_envelope);

        // Converts 32dp to pixels for the current screen density. For example, a density of 2.0
        // gives 64 pixels, and the int cast drops any fraction.
        int dimensionPixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getContext().getResources().getDisplayMetrics());
        iconView.getLayoutParams().height = dimensionPixelSize;
        iconView.getLayoutParams().width = dimensionPixelSize;

        ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.drabenia_red)));
        return convertView;
    }
}
