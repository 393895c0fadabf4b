/*
 * Renders SideMenuItem entries in a list. For each position it inflates the given row layout, or
 * reuses a recycled row, and sets the entry's icon and text on it.
 */
package ui.common.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabenia.eqall.R;

import java.util.List;

/**
 * Shows the side menu entries, one row each with the entry's icon and text.
 */
public class SideMenuAdapter extends ArrayAdapter<SideMenuItem> {
    private final int rowLayout;

    public SideMenuAdapter(Context context, int rowLayout, List<SideMenuItem> items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is only refilled, not inflated again. The row layout needs views
        // with ids item_icon and item_name for the casts below.
        View view = convertView;
        if (view == null) {
            // Passing the parent with attachToRoot false gives the row the list's layout params
            // without adding it to the list here.
            view = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        }
        SideMenuItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.item_icon)).setImageResource(item.getIcon());
        ((TextView) view.findViewById(R.id.item_name)).setText(item.toString());
        return view;
    }
}
