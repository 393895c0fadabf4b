/*
 * Holds the views of one call-log row and forwards taps on the whole row to an ItemActionListener.
 * The constructor looks up each child view once by id, then registers the holder as both the click
 * and the long-click listener of the row view. Each tap reports getAdapterPosition() to
 * onItemClicked or onItemLongClick.
 */
package com.drabenia.eqall.history;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.R;

/**
 * The Class CallLogViewHolder.
 */
public class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Each child view is looked up once in the constructor; a view id missing from the row layout
     * leaves its field null.
     */
    public final TextView uriText;
    public final TextView numberText;
    public final TextView durationText;
    public final TextView dateText;
    public final TextView timeText;
    public final ImageView detailButton;
    public final CheckBox deleteCheck;
    public final ImageView directionIcon;
    public final ImageView durationIcon;
    public final RelativeLayout avatarLayout;
    public final LinearLayout separator;
    public final TextView separatorText;

    /**
     * May be null; both click handlers check it before forwarding.
     */
    private final ItemActionListener listener;

    /**
     * Receives row clicks; the holder passes getAdapterPosition() as the position for both kinds of click.
     */
    public interface ItemActionListener {
        void onItemClicked(int position);

        boolean onItemLongClick(int position);

    }

    public CallLogViewHolder(View itemView, ItemActionListener listener) {
        super(itemView);
        uriText = (itemView.findViewById(R.id.sip_uri));
        numberText = (itemView.findViewById(R.id.sip_number));
        durationText= (itemView.findViewById(R.id.call_duration_text));
        dateText = (itemView.findViewById(R.id.call_date_text));
        timeText = (itemView.findViewById(R.id.call_time_text));
        detailButton = (itemView.findViewById(R.id.detail));
        deleteCheck = (itemView.findViewById(R.id.delete));
        directionIcon = (itemView.findViewById(R.id.call_direction_icon));
        durationIcon= (itemView.findViewById(R.id.call_duration_icon));
        avatarLayout= (itemView.findViewById(R.id.avatar_layout));
        separator = (itemView.findViewById(R.id.separator));
        separatorText= (itemView.findViewById(R.id.separator_text));

        this.listener = listener;
        // Registering on itemView makes a tap anywhere on the row count, not only on one child.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // The position is passed unchecked and can be RecyclerView.NO_POSITION (-1) while the
            // item is being removed or the adapter has a pending change.
            listener.onItemClicked(getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (listener != null) {
            // The listener's result tells Android whether the long click was consumed; true stops
            // the plain click from following.
            return listener.onItemLongClick(getAdapterPosition());
        }
        // With no listener the long click is reported as unhandled, so normal click handling
        // continues.
        return false;
    }

}
