/*
 * Shows a list of PersonalContact rows with alphabetical section headers and fast-scroll sections,
 * which setContacts builds from the first letter of each display name. A starred contact that has
 * a provider ref goes into a presence section instead, and that section gets a key only when such
 * a contact is the first row. The adapter also tracks a single hidden contact through
 * selectedPosition, which an avatar tap toggles, and hands each ContactViewHolder the listener
 * given to the constructor.
 */
package com.drabenia.eqall.contact;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import androidx.core.content.ContextCompat;

import com.drabenia.eqall.R;
import com.drabenia.eqall.settings.AppSettings;
import com.drabenia.eqall.util2.StringUtils;

import common.ui.util.SelectableAdapter;
import common.ui.util.SnackBarHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.linphone.contacts.views.ContactAvatar;

public class ContactsAdapter extends SelectableAdapter<ContactViewHolder> implements SectionIndexer {
	private List<PersonalContact> contacts;
	private final Context context;
	private Map<String,Integer> sectionPositions = new LinkedHashMap<>();
	private String[] sectionTitles;
	private final ContactViewHolder.ContactActionListener listener;
	private ArrayList<String> sectionKeys;
	private int selectedPosition;
	private boolean headersHidden;

	public ContactsAdapter(Context context, final List<PersonalContact> contacts, ContactViewHolder.ContactActionListener listener, SnackBarHelper selectionHelper) {
		super(selectionHelper);
		this.context = context;
		setContacts(contacts);
		this.listener = listener;

		// This overrides the value setContacts just computed. The last hidden contact's index is
		// kept only when the first contact has a provider ref; otherwise selectedPosition stays
		// -1.
		selectedPosition = -1;
		if (contacts.size() > 0){
			if (contacts.get(0).hasProviderRef()) {
				for (PersonalContact contact:contacts) {
					if (contact.isHidden()){
						selectedPosition = contacts.indexOf(contact);
					}
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return contacts.size();
	}

	@Override
	public long getItemId(final int i) {
		// Ids are positions, so they change whenever the list is replaced.
		return i;
	}

	@Override
	public void onBindViewHolder(ContactViewHolder holder, final int position) {
		final PersonalContact contact = (PersonalContact) getItem(position);

		holder.nameView.setText(contact.getDisplayName());
		if (contact.hasProviderRef()) {
			holder.bindPresence(contact);
			// Keeps at most one contact hidden. The previously hidden row is cleared and redrawn,
			// then this row becomes the selected one only if it was not hidden before. Tapping the
			// selected row again clears it and sets selectedPosition back to -1.
			holder.avatarLayout.setOnClickListener(view -> {
				boolean wasHidden = contact.isHidden();
				contact.setHidden(!wasHidden);
				if (selectedPosition != -1) {
					((PersonalContact) this.getItem(selectedPosition)).setHidden(false);
					notifyItemChanged(selectedPosition);
				}
				notifyItemChanged(position);
				if (!wasHidden) {
					selectedPosition = position;
				} else {
					selectedPosition = -1;
				}
			});
		} else {
			// A recycled row may still hold the listener of a provider contact bound before.
			holder.avatarLayout.setOnClickListener(null);
		}

		String sect;
		if (!headersHidden) {
			if (contact.isStarred() && contact.hasProviderRef()) {
				holder.separatorText.setText(context.getString(R.string.contacts_presence_section));
			} else {
				sect = contact.getDisplayName();
				if (sect != null && !sect.isEmpty()) {
					holder.separatorText.setText(String.valueOf(sect.charAt(0)));
				}
			}
		}
		// A header shows only on the first row of its section. With rows Anna, Alex and Bob the
		// sections are A at 0 and B at 2. Row 1 maps to section 0, whose start 0 is not 1, so its
		// header is hidden.
		holder.separator.setVisibility(headersHidden ? View.GONE:
				(getPositionForSection(getSectionForPosition(position)) == position) ?
						View.VISIBLE:View.GONE);

		ContactAvatar.displayContactAvatar(contact,holder.avatarLayout, contact.hasProviderRef());

		// Rows with a non-empty linphone ref key are favorites. They show their label and call
		// controls, and they never show the delete box.
		boolean favorite = !(StringUtils.isNullOrEmpty(contact.getLinphoneRefKey()));
		if (favorite) {
			holder.organizationView.setText(contact.getLabel());
			holder.organizationView.setVisibility(View.VISIBLE);
			holder.controlsHolder.setVisibility(View.VISIBLE);
			holder.favoriteButton.setColorFilter(ContextCompat.getColor(context, R.color.favorite_yellow),PorterDuff.Mode.SRC_IN);
		} else {
			holder.controlsHolder.setVisibility(View.GONE);
			boolean show = AppSettings.getInstance().isOrganizationShown();
			sect = contact.getOrganization();
			if (sect == null || sect.isEmpty() || !show) {
				// Do not display the organization if the contact has none or if the setting is off
				holder.organizationView.setVisibility(View.GONE);
			} else {
				holder.organizationView.setText(sect);
				holder.organizationView.setVisibility(View.VISIBLE);
			}
		}
		// The delete box is INVISIBLE rather than GONE, so the row keeps its space.
		holder.deleteBox.setVisibility((favorite || !isEditionEnabled() ? View.INVISIBLE : View.VISIBLE));
		holder.deleteBox.setChecked(isSelected(position));
	}

	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_cell, parent, false);
		return new ContactViewHolder(view, listener);
	}

	/**
	 * Takes effect on the next bind; nothing here asks for a redraw.
	 */
	public void setHeadersHidden(boolean headersHidden) {
		this.headersHidden = headersHidden;
	}

	public void setContacts(List<PersonalContact> contacts) {
		this.contacts = contacts;

		this.sectionPositions = new LinkedHashMap<>();

		String last_letter_name = null, letter;
		for (int i = 0, n = contacts.size(); i < n; ++i){
			PersonalContact person = this.contacts.get(i);
			String name = person.getDisplayName();
			if (name != null && !name.isEmpty()) {
				letter = name.substring(0, 1).toUpperCase(Locale.getDefault());
				// SectionIndexer will use this hashmap with key
				// = section header ("A") and value = section's starting
				// position in ListView
				if (person.isStarred() && person.hasProviderRef()){
					if (i == 0){
						// The presence key is stored only for a starred provider contact at
						// position 0. Such contacts at other positions add no key, so
						// getSectionForPosition gives -1 for them and getPositionForSection maps
						// that to 0.
						sectionPositions.put("presence",i);
					}
				} else if (!letter.equals(last_letter_name)) {
					sectionPositions.put(letter, i);
					last_letter_name = letter;
				}
			}
		}

		// sectionKeys and sectionTitles are used by the SectionIndexer methods
		sectionKeys = new ArrayList<>(sectionPositions.keySet());
		sectionTitles = new String[sectionKeys.size()];
		sectionKeys.toArray(sectionTitles);
		// The hidden row is looked up in the new list, so a stale position is never un-hidden.
		selectedPosition = -1;
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).isHidden()) selectedPosition = i;
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(final int i) {
		// Only indexes past the end are caught; they give null.
		if (i >= getItemCount()) {
			return null;
		}
		return contacts.get(i);
	}

	@Override
	public int getPositionForSection(final int sectionIndex) {
		// Out-of-range indexes, including the -1 that getSectionForPosition can return, fall back
		// to position 0.
		if (sectionIndex >= sectionTitles.length || sectionIndex < 0) {
			return 0;
		}
		Integer i = sectionPositions.get(sectionTitles[sectionIndex]);
		if(i == null){ // shouldn't happen, but just in case
			return 0;
		}else {
			return i;
		}
	}

	@Override
	public int getSectionForPosition(final int position) {
		if (position >= contacts.size() || position < 0) {
			return 0;
		}

		PersonalContact person = contacts.get(position);
		String name = person.getDisplayName();

		if (person.isStarred() && person.hasProviderRef()){
			return sectionKeys.indexOf("presence");
		}

		if (name != null && !name.isEmpty()) {
			String letter = name.substring(0, 1).toUpperCase(Locale.getDefault());

			return sectionKeys.indexOf(letter);
		}
		// Rows with no display name go to the first section.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sectionTitles;
	}
}
