/*
 * Binds one contact row of a RecyclerView. The constructor looks up every child view once, and the
 * adapter then fills the public fields directly or through bindPresence. Row clicks, long clicks
 * and the call, message and favorite buttons each go to the matching ContactActionListener method
 * with the holder's current adapter position, so the listener finds the contact itself at the
 * moment of the click.
 */
package com.drabenia.eqall.contact;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.R;

/**
 * Holds the views of one contact cell and forwards every click to the listener, passing getAdapterPosition() as the
 * position.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
	public final ImageView callButton, messageButton,favoriteButton;
	public final TextView nameView,organizationView,separatorText;
	public final AppCompatTextView presenceView;
	public final LinearLayout separator;
	public final RelativeLayout avatarLayout;
	public final LinearLayout controlsHolder,infoHolder;
	public final CheckBox deleteBox;

	/**
	 * May be null; then every click is dropped and a long click reports that it was not handled.
	 */
	private final ContactActionListener listener;

	public interface ContactActionListener{
		void onItemClicked(int position);
		boolean onItemLongClick(int position);
		void onCallClicked(int position);
		void onMessageClicked(int position);
		void onFavoriteClicked(int position);
	}

	/**
	 * The info area is shown only while the contact's hidden flag is set, and the presence text is
	 * the contact type's toString().
	 */
	public void bindPresence(PersonalContact personal){
		boolean hasInfo = personal.isHidden();
		presenceView.setText(personal.getContactType().toString());
		infoHolder.setVisibility(hasInfo ? View.VISIBLE : View.GONE);
		presenceView.setText(personal.getContactType().toString());
	}

	public ContactViewHolder(final View cell, ContactActionListener listener) {
		super(cell);
		deleteBox = cell.findViewById(R.id.delete);
		nameView = cell.findViewById(R.id.name);
		separator = cell.findViewById(R.id.separator);
		separatorText = cell.findViewById(R.id.separator_text);
		avatarLayout = cell.findViewById(R.id.avatar_layout);
		organizationView = cell.findViewById(R.id.contactOrganization);

		controlsHolder = cell.findViewById(R.id.controls_holder);
		callButton = cell.findViewById(R.id.make_call);
		messageButton = cell.findViewById(R.id.send_message);
		favoriteButton = cell.findViewById(R.id.mark_favorite);
		infoHolder = cell.findViewById(R.id.info_holder);
		// Starts hidden; bindPresence is the only method here that reveals it.
		infoHolder.setVisibility(View.GONE);

		presenceView = cell.findViewById(R.id.presence_status_text);


		cell.setOnClickListener(this);
		cell.setOnLongClickListener(this);
		this.listener = listener;

		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row is
					// being removed or before layout, and that value is passed on to the listener
					// unchecked.
					listener.onCallClicked(getAdapterPosition());
				}
			}
		});

		messageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMessageClicked(getAdapterPosition());
				}
			}
		});

		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFavoriteClicked(getAdapterPosition());
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onItemClicked(getAdapterPosition());
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (listener != null) {
			return listener.onItemLongClick(getAdapterPosition());
		}
		// Returning false leaves the long press unconsumed when no listener is set.
		return false;
	}
}
