/*
 * Hosts the contact list and two sub-screens stacked over it, the details and the editor, and both
 * read the contact to show from the activity's displayedContact field in onCreateView instead of
 * from their arguments. That field must therefore be set before showFragment is called, as
 * showContactDetails, showContactEditor and handleExtras do. Changes flow back through the
 * activity: the editor's save calls saveContact and then pops the stack, delete runs through
 * confirmDelete, and chat runs through openChatWith. The sub-screens are opened with
 * showFragment(..., true) while the list uses false, and finishActivity pops before it finishes.
 */
package org.linphone.contacts;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.chat.ChatManager;
import com.drabenia.eqall.contact.Contact;
import com.drabenia.eqall.contact.ContactFragment;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.contact.ContactSource;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.contact.PhoneNumber;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.util.CallerInfo;
import com.drabenia.eqall.util.TrackedValue;
import com.drabenia.eqall.util2.StringUtils;

import framework.common.util.CameraUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.linphone.contacts.views.ContactAvatar;
import org.linphone.core.Address;
import org.linphone.core.Factory;

/**
 * The contacts screen: the lists (ContactFragment), a contact's details (numbers with call, message
 * and favourite; edit and delete for personal contacts) and the editor of personal contacts. The
 * "CreateOrEdit" extra opens the editor filled with the "SipUri" number and the "DisplayName".
 */
public class ContactsActivity extends MainActivity {

    /**
     * The contact the details or the editor show; null in the editor of a new contact.
     */
    private PersonalContact displayedContact;

    public ContactsActivity() {
        activityName = "Contacts";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device contacts must be both readable and writable for this screen.
        permissions = new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        };
        // Only on a fresh start: after a recreation the fragment manager restores the fragments
        // already shown, so adding the list again would stack a second copy, and replaying the
        // extras would reopen the editor.
        if (savedInstanceState == null) {
            showFragment(new ContactFragment(), "Contacts", false);
            handleExtras(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the one that first
        // started the activity.
        setIntent(intent);
        handleExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        contactsNormalIcon.setVisibility(View.GONE);
        contactsSelectIcon.setVisibility(View.VISIBLE);
        contactsCaption.setVisibility(View.VISIBLE);
    }

    /**
     * Back and the top bar's cancel leave the details or the editor first.
     */
    @Override
    public void finishActivity() {
        // The activity itself finishes only when popBackStack reports that there was no sub-screen
        // to leave.
        if (!popBackStack()) {
            super.finishActivity();
        }
    }

    private void handleExtras(Intent intent) {
        // A missing intent, or an intent without the extra or with it set to false, leaves the
        // current screen as it is.
        if (intent != null && intent.getBooleanExtra("CreateOrEdit", false)) {
            // Cleared so the editor creates a new contact instead of editing whichever contact was
            // shown last.
            displayedContact = null;
            // Either extra may be absent; the editor then leaves the name fields blank or starts
            // with one empty number field.
            showFragment(ContactEditorFragment.newInstance(intent.getStringExtra("SipUri"), intent.getStringExtra("DisplayName")), "ContactEditor", true);
        }
    }

    public void showContactDetails(PersonalContact contact) {
        // Set before the fragment is added, because the details fragment reads it while building
        // its view.
        displayedContact = contact;
        showFragment(new ContactDetailsFragment(), "ContactDetails", true);
    }

    /**
     * A null contact opens the editor of a new personal contact.
     */
    public void showContactEditor(PersonalContact contact) {
        displayedContact = contact;
        // No arguments are passed: an existing contact fills the form from its own data, and a
        // null one gets one empty number field.
        showFragment(ContactEditorFragment.newInstance(null, null), "ContactEditor", true);
    }

    /**
     * The list is on screen again: no sub-screen title.
     */
    public void onContactListResumed() {
        hideTopBar();
    }

    /**
     * A new personal contact gets a "personal_" ref key. Saving it into the "Personal" friend list
     * makes ContactManager read that list again.
     */
    private void saveContact(PersonalContact contact, String firstName, String lastName, List<String> numbers) {
        // A null contact means the editor was creating one, so a new personal contact gets a
        // random UUID-based ref key that keeps it distinct from every other.
        if (contact == null) {
            contact = PersonalContact.createWithType(ContactSource.PERSONAL);
            contact.setPersonalRefKey("personal_" + UUID.randomUUID().toString());
        }
        contact.setName(firstName, lastName, true);
        // When setName leaves the display name empty, the first number stands in, e.g. blank first
        // and last names with numbers ["1001"] give the display name "1001". The editor's save
        // only calls in with at least one number, so get(0) does not throw.
        if (StringUtils.isNullOrEmpty(contact.getDisplayName())) {
            contact.setDisplayName(numbers.get(0));
        }
        // Numbers are cleared and then added again in the editor's field order, so fields the user
        // emptied drop out of the contact.
        contact.clearNumbers();
        for (String number : numbers) {
            contact.addOrUpdateNumber(new PhoneNumber(number, false));
        }
        contact.sync();
    }

    private void confirmDelete(final PersonalContact contact) {
        // The dialog layout must hold the delete and cancel buttons looked up below.
        final Dialog dialog = CameraUtils.createDialog(this, getString(R.string.delete_contact_dialog));
        dialog.findViewById(R.id.dialog_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On confirm the contact goes through resetSync, the dialog closes, and the
                // details screen, which still shows that contact, is popped back to the list.
                contact.resetSync();
                dialog.dismiss();
                popBackStack();
            }
        });
        dialog.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the chat with the number under the default account; nothing without a default account.
     */
    private void openChatWith(PersonalContact contact, String number) {
        AccountEntity account = EqallManager.getInstance(this).getDefaultAccount();
        if (account == null) return;
        // The peer pairs the chosen number with the contact's display name under the account's
        // default domain.
        CallerInfo peer = new CallerInfo(number, contact.getDisplayName(), account.defaultDomain);
        // The chat screen opens only when ChatManager returns a chat; a null result leaves the
        // user on the details.
        if (ChatManager.getInstance().getOrCreateChat(account, peer, new TrackedValue<>(false)) != null) {
            openChat(account.accountId, number);
        }
    }

    /**
     * A contact's name, organisation and numbers. Each number can be called, messaged and marked
     * favourite; personal contacts can be edited and deleted.
     */
    public static class ContactDetailsFragment extends Fragment {
        private PersonalContact contact;

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ContactsActivity activity = (ContactsActivity) getActivity();
            // Read once when the view is built; the contact's data below is a snapshot of that
            // moment.
            contact = activity.displayedContact;
            View view = inflater.inflate(R.layout.contact_details, container, false);

            ((TextView) view.findViewById(R.id.contact_name)).setText(contact.getDisplayName());
            // Presence colouring is asked for only when the contact has a provider ref.
            ContactAvatar.displayContactAvatar(contact, view.findViewById(R.id.avatar_layout), contact.hasProviderRef());
            TextView organization = view.findViewById(R.id.contact_organization);
            organization.setText(contact.getOrganization());
            // An empty or null organisation takes no room.
            organization.setVisibility(StringUtils.isNullOrEmpty(contact.getOrganization()) ? View.GONE : View.VISIBLE);

            LinearLayout numbers = view.findViewById(R.id.contact_numbers);
            // One row per stored number, each inflated without attaching and then added at the end
            // of the loop body.
            for (final PhoneNumber number : contact.getNumbers()) {
                View row = inflater.inflate(R.layout.contact_detail_number, numbers, false);
                ((TextView) row.findViewById(R.id.number)).setText(number.getDisplayName());
                row.findViewById(R.id.number_call).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls are placed to the number's display form, the same text the row
                        // shows.
                        activity.startCall(number.getDisplayName(), false);
                    }
                });
                row.findViewById(R.id.number_chat).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openChatWith(contact, number.getDisplayName());
                    }
                });
                final ImageView favorite = row.findViewById(R.id.number_favorite);
                showFavorite(favorite, number.isSelected());
                favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the number's flag, stores it through ContactManager and then
                        // recolours, e.g. a grey number tapped becomes selected and turns yellow,
                        // and a second tap turns it grey again.
                        boolean makeFavorite = !number.isSelected();
                        number.setSelected(makeFavorite);
                        ContactManager.getInstance().setFavorite(contact, number, makeFavorite);
                        showFavorite(favorite, makeFavorite);
                    }
                });
                numbers.addView(row);
            }

            View edit = view.findViewById(R.id.contact_edit);
            View delete = view.findViewById(R.id.contact_delete);
            // Edit and delete are offered only for contacts with a personal ref, since saveContact
            // and confirmDelete work on personal contacts.
            edit.setVisibility(contact.hasPersonalRef() ? View.VISIBLE : View.GONE);
            delete.setVisibility(contact.hasPersonalRef() ? View.VISIBLE : View.GONE);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showContactEditor(contact);
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.confirmDelete(contact);
                }
            });
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            ((ContactsActivity) getActivity()).showTopBarTitle(contact.getDisplayName());
        }

        private void showFavorite(ImageView favorite, boolean selected) {
            // Yellow for a favourite number, light grey otherwise.
            favorite.setColorFilter(ContextCompat.getColor(getContext(), selected ? R.color.favorite_yellow : R.color.light_grey_color));
        }
    }

    /**
     * First and last name and the numbers of a personal contact; "add number" gives one more
     * field. Saving needs at least one number.
     */
    public static class ContactEditorFragment extends Fragment {
        private PersonalContact contact;
        private EditText firstName, lastName;
        private LinearLayout numbers;

        /**
         * Both values may be null; they are used only when the activity has no displayed contact.
         */
        static ContactEditorFragment newInstance(String sipUri, String displayName) {
            ContactEditorFragment fragment = new ContactEditorFragment();
            Bundle arguments = new Bundle();
            arguments.putString("SipUri", sipUri);
            arguments.putString("DisplayName", displayName);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ContactsActivity activity = (ContactsActivity) getActivity();
            // A null contact here means a new one is being created.
            contact = activity.displayedContact;
            View view = inflater.inflate(R.layout.contact_editor, container, false);
            firstName = view.findViewById(R.id.contact_first_name);
            lastName = view.findViewById(R.id.contact_last_name);
            numbers = view.findViewById(R.id.contact_numbers);

            // For an existing contact the arguments are ignored: its name parts and one field per
            // stored number fill the form.
            if (contact != null) {
                Contact names = contact.getNameParts();
                firstName.setText(names.firstName);
                lastName.setText(names.lastName);
                for (PhoneNumber number : contact.getNumbers()) {
                    addNumberField(inflater, number.getNumber());
                }
            } else {
                // The name is split at the first space, e.g. "Ann Lee Smith" gives first "Ann" and
                // last "Lee Smith". Without a space, or with one at index 0, the whole string goes
                // into the first name.
                String displayName = getArguments().getString("DisplayName");
                if (displayName != null) {
                    int space = displayName.indexOf(' ');
                    firstName.setText(space > 0 ? displayName.substring(0, space) : displayName);
                    lastName.setText(space > 0 ? displayName.substring(space + 1) : "");
                }
                String sipUri = getArguments().getString("SipUri");
                Address address = sipUri != null ? Factory.instance().createAddress(sipUri) : null;
                addNumberField(inflater, address != null ? address.getUsername() : sipUri);
            }

            // Kept in a final local so the click listener below can use it to add fields later.
            final LayoutInflater fieldInflater = inflater;
            view.findViewById(R.id.contact_add_number).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNumberField(fieldInflater, null);
                }
            });
            view.findViewById(R.id.contact_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
            view.findViewById(R.id.contact_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel leaves without saving anything.
                    activity.popBackStack();
                }
            });
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            ((ContactsActivity) getActivity()).showTopBarTitle(contact != null ? contact.getDisplayName() : getString(R.string.new_contact));
        }

        private void addNumberField(LayoutInflater inflater, String number) {
            // A null number gives an empty field; fields are appended in order, and save reads
            // them in that same order.
            View field = inflater.inflate(R.layout.contact_editor_number, numbers, false);
            ((EditText) field.findViewById(R.id.number_field)).setText(number);
            numbers.addView(field);
        }

        private void save() {
            List<String> values = new ArrayList<>();
            // Reads every field in order, trims it and skips blanks, e.g. fields " 1001 ", "" and
            // "1002" give ["1001", "1002"].
            for (int i = 0; i < numbers.getChildCount(); i++) {
                String value = ((EditText) numbers.getChildAt(i).findViewById(R.id.number_field)).getText().toString().trim();
                if (!value.isEmpty()) {
                    values.add(value);
                }
            }
            // With only blank fields nothing is saved and the editor stays open, which also
            // guarantees saveContact at least one number.
            if (values.isEmpty()) return;
            ContactsActivity activity = (ContactsActivity) getActivity();
            activity.saveContact(contact, firstName.getText().toString().trim(), lastName.getText().toString().trim(), values);
            // After saving, the editor is popped, returning to whichever screen opened it.
            activity.popBackStack();
        }
    }
}
