/*
 * Shows a contact list with four tabs, one for each ContactSource (personal, favorites,
 * QxPHONEBOOK and Android), and keeps the tab styling, empty-list texts and progress bars in step
 * with the tab that is current. Clicking a tab stores the new listType, restyles the tabs through
 * updateTabs and rebuilds the list through loadContacts. loadContacts reads from the
 * ContactManager singleton, and a non-empty search query makes it run a search instead. Between
 * onResume and onPause the fragment is registered with ContactManager as a ContactsView. The
 * manager's callbacks (hide, reset, setContacts, setGroup, setListener and refresh) update the
 * current adapter, and most of them act only when their own source is the current tab. Row taps
 * start calls, chats, favorite changes or the details screen, and multi-selection and deletion go
 * through a SnackBarHelper that is re-bound to every new adapter.
 */
package com.drabenia.eqall.contact;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.chat.ChatManager;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.views.ContactsView;
import com.drabenia.eqall.util.CallerInfo;
import com.drabenia.eqall.util.TrackedValue;
import common.ui.util.SnackBarHelper;

import java.util.ArrayList;
import java.util.List;

import org.linphone.call.views.LinphoneLinearLayoutManager;
import org.linphone.contacts.ContactsActivity;

/**
 * Implements ContactActionListener for row actions, AdapterView.OnItemClickListener for plain item
 * clicks, and SnackBarHelper.SnackBarListener so the selection bar can hand back the contacts
 * chosen for deletion.
 */
public class ContactFragment extends Fragment implements AdapterView.OnItemClickListener,  ContactsView, ContactViewHolder.ContactActionListener, SnackBarHelper.SnackBarListener {

    private static final String TAG= "ContactFragment";
    private LinearLayoutManager layoutManager;
    /**
     * The current tab, PERSONAL by default; loading, filtering, pull-to-refresh and the manager
     * callbacks all decide what to do by reading this value.
     */
    private ContactSource listType = ContactSource.PERSONAL;
    /**
     * First visible row, saved when the details screen opens and restored by refreshList after the
     * list is rebuilt.
     */
    private int scrollPosition;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refresher;
    /**
     * Replaced by a new instance on each loadContacts or filterContacts call and null until the
     * first one; the callbacks check for null before touching it.
     */
    private ContactsAdapter contactsAdapter;
    /**
     * Created once in onCreateView and pointed at each new adapter, so selection state lives in
     * the adapter rather than here.
     */
    private SnackBarHelper selectionHelper;
    private SearchView searchField;
    private TextView noPersonalContactText;
    /**
     * Each source has its own empty-list text (noContactText belongs to the Android tab), and the
     * update code shows at most the one for the current tab.
     */
    private TextView noPhonebookContactText;
    private TextView noContactText;
    private TextView noFavoriteNumberText;
    /**
     * contactsFetchProgress tracks Android contact sync, while phoneBookFetchProgress tracks the
     * phonebook fetch.
     */
    private ProgressBar contactsFetchProgress;
    private ProgressBar phoneBookFetchProgress;
    private TextView androidContactsTab;
    private TextView personalContactsTab;
    private TextView phoneBookTab;
    private TextView favoriteContactsTab;
    private ImageView newContactButton;
    /**
     * Underline views under the tabs; only the one under the current tab is VISIBLE.
     */
    private View androidContactsSelect;
    private View personalContactsSelect;
    private View phoneBookSelect;
    private View favoriteContactsSelect;
    /**
     * Captured in onCreateView and used later to build adapters and resolve colors.
     */
    private Context context;

    /**
     * The current tab is disabled and bold and the other three are enabled and normal; for
     * example, FAVORITES disables only favoriteContactsTab. Each branch hides the other sources'
     * empty texts and leaves its own for updateEmptyMessages. The new-contact button is enabled
     * only on the personal tab. A null listType returns after only hiding the Android progress
     * bar.
     */
    private void updateTabs() {
        // The progress bar is hidden first, so only the Android branch below can show it again,
        // and only while a sync is running.
        contactsFetchProgress.setVisibility(View.GONE);
        ContactSource contactSource = getListType();
        if (contactSource == null) return;
        switch(contactSource) {
            case PERSONAL:
                setTabState(androidContactsTab, true);
                setTabState(phoneBookTab, true);
                setTabState(favoriteContactsTab, true);
                setTabState(personalContactsTab, false);
                androidContactsSelect.setVisibility(View.INVISIBLE);
                personalContactsSelect.setVisibility(View.VISIBLE);
                phoneBookSelect.setVisibility(View.INVISIBLE);
                favoriteContactsSelect.setVisibility(View.INVISIBLE);
                noFavoriteNumberText.setVisibility(View.GONE);
                noContactText.setVisibility(View.GONE);
                noPhonebookContactText.setVisibility(View.GONE);
                newContactButton.setEnabled(true);
                break;
            case FAVORITES:
                setTabState(androidContactsTab, true);
                setTabState(phoneBookTab, true);
                setTabState(favoriteContactsTab, false);
                setTabState(personalContactsTab, true);
                androidContactsSelect.setVisibility(View.INVISIBLE);
                personalContactsSelect.setVisibility(View.INVISIBLE);
                phoneBookSelect.setVisibility(View.INVISIBLE);
                favoriteContactsSelect.setVisibility(View.VISIBLE);
                noPhonebookContactText.setVisibility(View.GONE);
                noContactText.setVisibility(View.GONE);
                noPersonalContactText.setVisibility(View.GONE);
                newContactButton.setEnabled(false);
                break;
            case QxPHONEBOOK:
                setTabState(androidContactsTab, true);
                setTabState(phoneBookTab, false);
                setTabState(favoriteContactsTab, true);
                setTabState(personalContactsTab, true);
                androidContactsSelect.setVisibility(View.INVISIBLE);
                personalContactsSelect.setVisibility(View.INVISIBLE);
                phoneBookSelect.setVisibility(View.VISIBLE);
                favoriteContactsSelect.setVisibility(View.INVISIBLE);
                noFavoriteNumberText.setVisibility(View.GONE);
                noContactText.setVisibility(View.GONE);
                noPersonalContactText.setVisibility(View.GONE);
                newContactButton.setEnabled(false);
                break;
            default:
                setTabState(androidContactsTab, false);
                newContactButton.setEnabled(false);
                setTabState(androidContactsTab, false);
                setTabState(phoneBookTab, true);
                setTabState(favoriteContactsTab, true);
                setTabState(personalContactsTab, true);
                androidContactsSelect.setVisibility(View.VISIBLE);
                personalContactsSelect.setVisibility(View.INVISIBLE);
                phoneBookSelect.setVisibility(View.INVISIBLE);
                favoriteContactsSelect.setVisibility(View.INVISIBLE);
                noPhonebookContactText.setVisibility(View.GONE);
                noPersonalContactText.setVisibility(View.GONE);
                noFavoriteNumberText.setVisibility(View.GONE);
                // Progress shows only when Android sync is both enabled and running; the empty
                // text switches to the fetching message and stays that way until hide() sets it
                // back to no_contact.
                if (ContactManager.getInstance().isAndroidSyncEnabled() && ContactManager.getInstance().isAndroidSyncing()) {
                    contactsFetchProgress.setVisibility(View.VISIBLE);
                    noContactText.setText(R.string.fetching_android_contacts);
                    phoneBookFetchProgress.setVisibility(View.GONE);
                }
                break;
        }
        // The icon tint follows the enabled state chosen above: dark grey when enabled, light grey
        // otherwise.
        newContactButton.setColorFilter(ContextCompat.getColor(context, newContactButton.isEnabled() ? R.color.dark_grey_color : R.color.light_grey_color), android.graphics.PorterDuff.Mode.SRC_IN);
    }


    /**
     * Disabling the tab of the current source makes it unclickable while it is shown, and the bold
     * typeface marks it as selected.
     */
    private void setTabState(TextView tab, boolean enabled) {

        tab.setEnabled(enabled);
        tab.setTypeface(null, enabled ? Typeface.NORMAL : Typeface.BOLD);
    }

    /**
     * With an empty query, the source's full list is used, and any text makes it run that source's
     * search; any source other than ANDROID, FAVORITES or QxPHONEBOOK reads the personal contacts.
     * A new adapter is then built and bound to the list.
     */
    private void loadContacts(ContactSource contactSource)
    {
        List<PersonalContact> contacts;
        // searchField is set in onCreateView, so this method must not run before the view exists.
        String text = searchField.getQuery().toString();
        if (text.equals("")) {
            switch(contactSource) {
                case ANDROID:
                    contacts = ContactManager.getInstance().getAndroidContacts();
                    break;
                case FAVORITES:
                    contacts = ContactManager.getInstance().getFavoriteContacts();
                    break;
                case QxPHONEBOOK:
                    contacts = ContactManager.getInstance().getPhoneBookContacts();
                    break;
                default:
                    contacts = ContactManager.getInstance().getPersonalContacts();
                    break;
            }
        } else {
            switch(contactSource) {
                case ANDROID:
                    contacts = ContactManager.getInstance().searchAndroidContacts(text);
                    break;
                case FAVORITES:
                    contacts = ContactManager.getInstance().searchFavoriteContacts(text);
                    break;
                case QxPHONEBOOK:
                    contacts = ContactManager.getInstance().searchPhoneBookContacts(text);
                    break;
                default:
                    contacts = ContactManager.getInstance().searchPersonalContacts(text);
                    break;
            }
        }
        // Read from the old adapter before it is replaced, so a selection session that was active
        // carries over to the new list.
        boolean reselectMode = contactsAdapter != null && contactsAdapter.isEditionEnabled();
        contactsAdapter = new ContactsAdapter(context, contacts, this, selectionHelper);
        // The helper has to point at the new adapter before edition mode is entered, so that the
        // mode applies to the rows now shown.
        selectionHelper.setAdapter(contactsAdapter);
        if (reselectMode) {
            selectionHelper.enterEditionMode();
        }
        recyclerView.setAdapter(contactsAdapter);
        contactsAdapter.notifyDataSetChanged();
        if (reselectMode) {
            selectionHelper.enterEditionMode();
        }
        // Runs after the new adapter is set, so the empty text reflects the new item count.
        updateEmptyMessages();
    }


    /**
     * Shows the current source's empty text only when the adapter has no items and hides the other
     * three; for example, QxPHONEBOOK with 0 items shows noPhonebookContactText alone.
     * contactsAdapter must already be set.
     */
    private void updateEmptyMessages() {
        switch(listType) {
            case PERSONAL:
                noPersonalContactText.setVisibility(contactsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                noPhonebookContactText.setVisibility(View.GONE);
                noFavoriteNumberText.setVisibility(View.GONE);
                noContactText.setVisibility(View.GONE);
                break;
            case FAVORITES:
                noPersonalContactText.setVisibility(View.GONE);
                noPhonebookContactText.setVisibility(View.GONE);
                noFavoriteNumberText.setVisibility(contactsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                noContactText.setVisibility(View.GONE);
                break;
            case QxPHONEBOOK:
                noPersonalContactText.setVisibility(View.GONE);
                noPhonebookContactText.setVisibility(contactsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                noFavoriteNumberText.setVisibility(View.GONE);
                noContactText.setVisibility(View.GONE);
                break;
            default:
                noPersonalContactText.setVisibility(View.GONE);
                noPhonebookContactText.setVisibility(View.GONE);
                noFavoriteNumberText.setVisibility(View.GONE);
                noContactText.setVisibility(contactsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                break;
            }
    }

    /**
     * Does nothing without a default account. Otherwise it builds the peer from the contact's
     * label, display name and the account's default domain, and asks ChatManager for an existing
     * or new chat, passing an async flag that starts false.
     */
    private void startChat(PersonalContact contact) {

        AccountEntity account = EqallManager.getInstance(getContext()).getDefaultAccount();
        if (account == null) return;

        CallerInfo from = new CallerInfo(contact.getLabel(), contact.getDisplayName(), account.defaultDomain);
        TrackedValue<Boolean> isAsync = new TrackedValue<>(false);
        // The chat screen opens only if getOrCreateChat returned a chat.
        if (ChatManager.getInstance().getOrCreateChat(account, from, isAsync) != null) {
            // getActivity() returns null once the fragment is detached, so the chat screen is
            // skipped in that case.
            MainActivity mainActivity = ((ContactsActivity)getActivity());
            if (mainActivity != null) mainActivity.openChat(account.accountId, contact.getLabel());
        }
    }

    /**
     * A non-empty query goes through filterContacts, which hides section headers, and an empty one
     * reloads the full list; the saved scroll position is then applied to whichever list was
     * built.
     */
    private void refreshList() {
        if (searchField != null && searchField.getQuery().toString().length() > 0 ) {
            filterContacts(searchField.getQuery().toString());
        } else {
            loadContacts(getListType());
        }
        recyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * Acts only on the favorites tab, and it reuses the current adapter through setContacts
     * instead of creating a new one. A null list is treated like an empty one, showing
     * noFavoriteNumberText, and the other three empty texts are always hidden.
     */
    private void updateFavorites() {
        if (getListType() == ContactSource.FAVORITES) {
            List<PersonalContact> contacts = ContactManager.getInstance().getFavoriteContacts();
            if (contacts != null) {
                contactsAdapter.setContacts(contacts);
                contactsAdapter.notifyDataSetChanged();
                if (contactsAdapter.getItemCount() > 0) {
                    noFavoriteNumberText.setVisibility(View.GONE);
                } else {
                    noFavoriteNumberText.setVisibility(View.VISIBLE);
                }
            } else {
                noFavoriteNumberText.setVisibility(View.VISIBLE);
            }
            noPhonebookContactText.setVisibility(View.GONE);
            noContactText.setVisibility(View.GONE);
            noPersonalContactText.setVisibility(View.GONE);
        }
    }

    /**
     * Called on every search text change. A null or empty query falls back to loadContacts.
     * Otherwise it restyles the tabs, searches only the current source (an unlisted source gives
     * an empty list) and binds a new adapter with headers hidden, keeping edition mode as
     * loadContacts does.
     */
    private void filterContacts(String query) {
        if (query == null || query.isEmpty()) {
            loadContacts(getListType());
            return;
        }
        updateTabs();
        List<PersonalContact> searchResult;
        switch (getListType()) {
            case PERSONAL:
                searchResult = ContactManager.getInstance().searchPersonalContacts(query);
                break;
            case FAVORITES:
                searchResult = ContactManager.getInstance().searchFavoriteContacts(query);
                break;
            case QxPHONEBOOK:
                searchResult = ContactManager.getInstance().searchPhoneBookContacts(query);
                break;
            case ANDROID:
                searchResult = ContactManager.getInstance().searchAndroidContacts(query);
                break;
            default:
                searchResult = new ArrayList<>();
                break;
        }

        boolean reselectMode = contactsAdapter != null && contactsAdapter.isEditionEnabled();
        contactsAdapter = new ContactsAdapter(context, searchResult, this, selectionHelper);
        contactsAdapter.setHeadersHidden(true);
        selectionHelper.setAdapter(contactsAdapter);
        if (reselectMode) {
            selectionHelper.enterEditionMode();
        }
        recyclerView.setAdapter(contactsAdapter);
        updateEmptyMessages();
    }

    /*
     * ContactsView implementation
     */

    @Override
    public void hide() {
        // Runs only on the Android tab, typically when a sync ends. It restores the no_contact
        // text in place of the fetching message and pushes the manager's current Android contacts
        // into the adapter. The empty text is hidden only when items are present; otherwise it
        // keeps its earlier visibility. It then stops the progress bar and the pull-to-refresh
        // spinner.
        if (listType != ContactSource.ANDROID) return;
        if (contactsAdapter != null) {
            List<PersonalContact> contacts = ContactManager.getInstance().getAndroidContacts();
            noContactText.setText(R.string.no_contact);
            if (contacts != null) {
                contactsAdapter.setContacts(contacts);
                contactsAdapter.notifyDataSetChanged();
                if (contactsAdapter.getItemCount() > 0) {
                    noContactText.setVisibility(View.GONE);
                }
            }
        }
        contactsFetchProgress.setVisibility(View.GONE);
        refresher.setRefreshing(false);
        noPhonebookContactText.setVisibility(View.GONE);
        noFavoriteNumberText.setVisibility(View.GONE);
        noPersonalContactText.setVisibility(View.GONE);
    }

    @Override
    public void reset() {
        // Same pattern as hide() for the personal tab: it reloads the personal contacts into the
        // existing adapter, resets the empty-text wording and stops the spinner and progress bar.
        if (listType != ContactSource.PERSONAL) return;
        if (contactsAdapter != null) {
            List<PersonalContact> contacts = ContactManager.getInstance().getPersonalContacts();
            noPersonalContactText.setText(R.string.no_personal_contact);
            if (contacts != null) {
                contactsAdapter.setContacts(contacts);
                contactsAdapter.notifyDataSetChanged();
                if (contactsAdapter.getItemCount() > 0) {
                    noPersonalContactText.setVisibility(View.GONE);
                }
            }
        }
        contactsFetchProgress.setVisibility(View.GONE);
        refresher.setRefreshing(false);
        noPhonebookContactText.setVisibility(View.GONE);
        noFavoriteNumberText.setVisibility(View.GONE);
        noContactText.setVisibility(View.GONE);
    }

    @Override
    public void setContacts(List<PersonalContact> contacts) {
        // Uses the given list only when the phonebook tab is current; every other tab ignores it.
        // A null or empty list shows the phonebook empty text. The phonebook progress bar and the
        // refresh spinner are stopped whenever the phonebook tab is current, even if no adapter
        // exists yet.
        if (getListType() == ContactSource.QxPHONEBOOK) {
            if (contactsAdapter != null) {
                if (contacts != null) {
                    contactsAdapter.setContacts(contacts);
                    contactsAdapter.notifyDataSetChanged();
                    if (contactsAdapter.getItemCount() > 0) {
                        noPhonebookContactText.setVisibility(View.GONE);
                        placeholder();
                    } else {
                        noPhonebookContactText.setVisibility(View.VISIBLE);
                    }
                } else {
                    noPhonebookContactText.setVisibility(View.VISIBLE);
                }
            }
            phoneBookFetchProgress.setVisibility(View.GONE);
            refresher.setRefreshing(false);
            noFavoriteNumberText.setVisibility(View.GONE);
            noContactText.setVisibility(View.GONE);
            noPersonalContactText.setVisibility(View.GONE);
        }
    }

    @Override
    public void setGroup(ContactsPlaceholder contactsPlaceholder) {
        // The argument is not used; the call only refreshes the favorites list, and only if that
        // tab is current.
        updateFavorites();
    }

    @Override
    public void setListener(AndroidContactsSyncTask.SyncResult syncResult) {
        // Like setGroup, this ignores the sync result and only refreshes favorites.
        updateFavorites();
    }

    @Override
    public void refresh() {
        // Redraws the rows from the adapter's existing data without fetching or rebuilding
        // anything.
        if (contactsAdapter != null) contactsAdapter.notifyDataSetChanged();
    }

    public ContactSource getListType() {
        return listType;
    }

    /**
     * Only stores the value. Callers must follow with updateTabs and loadContacts, as the tab
     * listeners do, or the view will not match the stored source.
     */
    public void setListType(ContactSource listType) {
        this.listType = listType;
    }

    private void placeholder() {
    }

    @Override
    public void onItemClicked(int position) {
        PersonalContact contact = (PersonalContact)contactsAdapter.getItem(position);
        if (contact.hasLinphoneRef()) {
            MainActivity mainActivity = ((MainActivity) getActivity());
            mainActivity.startCall(contact.getLabel(), false);
        } else {
            if (contactsAdapter.isEditionEnabled()) {
                contactsAdapter.toggleSelection(position);
            } else {
                scrollPosition = layoutManager.findFirstVisibleItemPosition();
                ((ContactsActivity) getActivity()).showContactDetails(contact);
            }
        }
    }

    /**
     * Only contacts with a personal reference can be selected. For others it returns false, so the
     * long press is not consumed. The first qualifying long press enters edition mode, and later
     * ones add to or remove from the selection.
     */
    @Override
    public boolean onItemLongClick(int position) {
        PersonalContact contact = (PersonalContact)contactsAdapter.getItem(position);
        if (!contact.hasPersonalRef()) return false;
        if (!contactsAdapter.isEditionEnabled()) {
            selectionHelper.enterEditionMode();
        }
        contactsAdapter.toggleSelection(position);
        return true;
    }

    @Override
    public void onCallClicked(int position) {
        // Rejects positions at or past the item count; for example, with 3 items position 3 is
        // logged and ignored. The call starts only when the list is not in edition mode.
        int length = contactsAdapter.getItemCount();
        if (length <= 0 || position >= length) {
            Log.e(TAG, String.format("onContactCall No interval match for position: %d Count: %d",position,length));
            return;
        }
        PersonalContact contact = (PersonalContact)contactsAdapter.getItem(position);
        if (!contactsAdapter.isEditionEnabled()) {
            MainActivity activity = ((MainActivity) getActivity());
            activity.startCall(contact.getLabel(), false);
        }
    }

    @Override
    public void onMessageClicked(int position) {
        // Chat is ignored while rows are being selected, and the same count check as in
        // onCallClicked guards the lookup.
        if (!contactsAdapter.isEditionEnabled()) {
            int length = contactsAdapter.getItemCount();
            if (length <= 0 || position >= length) {
                Log.e(TAG, String.format("onContactChat No interval match for position: %d Count: %d",position,length));
                return;
            }
            PersonalContact contact = (PersonalContact) contactsAdapter.getItem(position);
            startChat(contact);
        }
    }

    @Override
    public void onFavoriteClicked(int position) {
        // Contacts with a Linphone reference get a PhoneNumber built from their alias and label.
        // Other contacts pass their first stored number. Both paths pass false as the last
        // argument.
        if (!contactsAdapter.isEditionEnabled()) {
            int length = contactsAdapter.getItemCount();
            if (length <= 0 || position >= length) {
                Log.e(TAG, String.format("onFavoriteContact No interval match for position: %d Count: %d",position,length));
                return;
            }
            PersonalContact personalContact = (PersonalContact) contactsAdapter.getItem(position);
            if (personalContact.hasLinphoneRef()) {
                ContactManager.getInstance().setFavorite(personalContact, new PhoneNumber(personalContact.getAlias(), personalContact.getLabel()), false);
            } else {
                ContactManager.getInstance().setFavorite(personalContact, personalContact.getNumbers().get(0), false);
            }
        }
    }

    /**
     * Walks the selection from last to first. Contacts marked pending delete are deleted as
     * friends, and their identities are collected for one deleteContacts call. The rest have their
     * sync state reset. Expects selectedObjects to hold at least getSelectedItemCount() items.
     */
    @Override
    public void onDeleteSelected(Object[] selectedObjects) {
        ArrayList<String> identities = new ArrayList<>();
        for (int i = contactsAdapter.getSelectedItemCount() - 1; i >= 0; i--) {
            PersonalContact contact = ((PersonalContact) selectedObjects[i]);
            if (contact.isPendingDelete()){
                contact.deleteFriend();
                identities.add(contact.getIdentity());
            } else {
                contact.resetSync();
            }
        }
        // Called once after the loop, even when no selected contact was pending delete and the
        // list is empty.
        ContactManager.getInstance().deleteContacts(identities);
    }


    /**
     * Inflates the layout, binds the views, and wires the refresh, tab, new-contact and search
     * listeners and the RecyclerView. No contacts are loaded here; the first list is built by
     * refreshList in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_list, container, false);
        Log.i(TAG, "OnCreateView ListType: " + getListType());
        context = getContext();

        // The fragment is passed as the helper's SnackBarListener, and the delete-confirmation
        // text is set right after.
        selectionHelper = new SnackBarHelper(view, this);
        selectionHelper.setDialogMessage(R.string.delete_contacts_text);
        noPersonalContactText = view.findViewById(R.id.noPersonalContact);
        noContactText = view.findViewById(R.id.noContact);
        noPhonebookContactText = view.findViewById(R.id.noPhonebookContact);
        noFavoriteNumberText = view.findViewById(R.id.noFavoriteNumber);
        recyclerView = view.findViewById(R.id.contactsList);
        androidContactsTab = view.findViewById(R.id.android_contacts);
        androidContactsSelect = view.findViewById(R.id.android_contacts_select);
        personalContactsTab = view.findViewById(R.id.personal_contacts);
        personalContactsSelect = view.findViewById(R.id.personal_contacts_select);
        phoneBookTab = view.findViewById(R.id.qx_phone_book);
        phoneBookSelect = view.findViewById(R.id.qx_phone_book_select);
        favoriteContactsTab = view.findViewById(R.id.favorite_contacts);
        favoriteContactsSelect = view.findViewById(R.id.favorite_contacts_select);
        contactsFetchProgress = view.findViewById(R.id.contactsFetchInProgress);
        phoneBookFetchProgress = view.findViewById(R.id.phonebookFetchInProgress);
        newContactButton = view.findViewById(R.id.newContact);


        refresher = view.findViewById(R.id.contactsListRefresher);
        // Each source starts its own fetch, and the spinner is stopped later by the callback for
        // that source: reset for personal, setContacts for the phonebook and hide for Android.
        // Favorites, or the phonebook with no default account, fetch nothing, so the spinner is
        // stopped at once to keep it from spinning forever.
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                switch (listType) {
                    case PERSONAL:
                        ContactManager.getInstance().fetchPersonalContacts();
                        break;
                    case QxPHONEBOOK:
                        final AccountEntity account = EqallManager.getInstance(getContext()).getDefaultAccount();
                        if (account != null) {
                            ContactManager.getInstance().fetchPhoneBookContacts(account, true, true);
                        } else {
                            refresher.setRefreshing(false);
                        }
                        break;
                    case ANDROID:
                        ContactManager.getInstance().fetchAndroidContacts();
                        break;
                    default:
                        refresher.setRefreshing(false);
                        break;
                }
            }
        });

        // The order matters in each tab listener: the type is stored first because updateTabs and
        // loadContacts both read it back through getListType.
        androidContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setListType(ContactSource.ANDROID);
                updateTabs();
                loadContacts(getListType());
            }
        });

        personalContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setListType(ContactSource.PERSONAL);
                updateTabs();
                loadContacts(getListType());
            }
        });

        phoneBookTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setListType(ContactSource.QxPHONEBOOK);
                updateTabs();
                loadContacts(getListType());
            }
        });

        favoriteContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setListType(ContactSource.FAVORITES);
                updateTabs();
                loadContacts(getListType());
            }
        });

        // Opens the contact editor with null instead of an existing contact.
        newContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ContactsActivity)getActivity()).showContactEditor(null);
            }
        });

        // Styles the tabs for the starting listType before any data is loaded.
        updateTabs();
        // When there are no personal contacts, only the personal empty text is shown, and the
        // new-contact button is enabled only if the core reports zero calls. This overrides the
        // enabled state that updateTabs chose, but the tint set there is not recomputed.
        if (ContactManager.getInstance().getPersonalContacts().isEmpty()) {
            noPersonalContactText.setVisibility(View.VISIBLE);
            noPhonebookContactText.setVisibility(View.GONE);
            noFavoriteNumberText.setVisibility(View.GONE);
            noContactText.setVisibility(View.GONE);
            newContactButton.setEnabled(EqallManager.getCore(context).getCallsNb() == 0);
        }


        searchField = view.findViewById(R.id.searchField);
        // Submitting is consumed and does nothing more, because filtering already happens on every
        // keystroke.
        searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterContacts(newText);
                return true;
            }
        });

        // onItemClicked and onItemClick read this layout manager to save the scroll position.
        layoutManager = new LinphoneLinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The divider follows the layout manager's orientation and uses the app's own divider
        // drawable.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same path as the details branch of onItemClicked, without the call or selection
        // handling; the contact comes from the AdapterView rather than from contactsAdapter.
        PersonalContact contact = (PersonalContact) parent.getItemAtPosition(position);
        scrollPosition = layoutManager.findFirstVisibleItemPosition();
        ((ContactsActivity)getActivity()).showContactDetails(contact);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {

        // Unregisters before super.onPause so manager callbacks stop reaching the views while the
        // fragment is in the background; this pairs with addContactsView in onResume.
        ContactManager.getInstance().removeContactsView(this);
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Registered after super.onResume, so callbacks can arrive from here on.
        ContactManager.getInstance().addContactsView(this);

        // Only logs a warning when no registrar exists; a RuntimeException from the lookup is
        // logged at debug level and does not stop the resume.
        try {
            if (EqallManager.getInstance(getContext()).getRegistrators().size() == 0)
                org.linphone.core.tools.Log.w("NO ACCOUNT REGISTRAR, ");
        } catch (RuntimeException runtimeException) {
            Log.d("", runtimeException.getMessage());
        }
        // Sets the progress and empty-text state for the current tab before the list is rebuilt.
        // The Android tab shows progress while a sync runs. The phonebook tab shows either its
        // progress bar while syncing or its empty text when nothing was fetched. Other tabs hide
        // both bars.
        switch(getListType()) {
            case ANDROID:
                if (ContactManager.getInstance().isAndroidSyncEnabled() && ContactManager.getInstance().isAndroidSyncing()) {
                    contactsFetchProgress.setVisibility(View.VISIBLE);
                    noContactText.setText(R.string.fetching_android_contacts);
                    phoneBookFetchProgress.setVisibility(View.GONE);
                }
                break;
            case QxPHONEBOOK:
                contactsFetchProgress.setVisibility(View.GONE);
                noPersonalContactText.setVisibility(View.GONE);
                noPhonebookContactText.setVisibility(View.GONE);
                noFavoriteNumberText.setVisibility(View.GONE);
                noContactText.setVisibility(View.GONE);
                if (ContactManager.getInstance().isPhoneBookSyncing()) {
                    phoneBookFetchProgress.setVisibility(View.VISIBLE);
                } else {
                    phoneBookFetchProgress.setVisibility(View.GONE);
                    if (ContactManager.getInstance().getPhoneBookContacts().isEmpty()) {
                        noPhonebookContactText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                contactsFetchProgress.setVisibility(View.GONE);
                phoneBookFetchProgress.setVisibility(View.GONE);
                break;
        }
        // updateTabs hides the Android progress bar and shows it again only while syncing, so the
        // tab styling matches the state set above before refreshList rebuilds the list at the
        // saved position.
        updateTabs();
        refreshList();
        ((ContactsActivity)getActivity()).onContactListResumed();
    }
}
