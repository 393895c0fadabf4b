/*
 * Lets the user choose which office numbers of an account's presence contacts to subscribe to, up
 * to 10 subscriptions. onCreateView reads the account from the arguments or saved state, finds its
 * registrar and builds a list with at most one item per contact, with repeated items removed.
 * Toggling an item edits the account's configuredExtension collection and records removed
 * addresses. Changes are persisted across the lifecycle: onPause updates the stored account,
 * onStop sends the clear-presence and subscribe calls and saves through ContactManager, and
 * onDestroyView drops the state.
 */
package com.drabenia.eqall.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.account.presence.ContactItem;
import com.drabenia.eqall.account.presence.PresenceSubscribeAdapter;
import com.drabenia.eqall.contact.ContactComparator;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.contact.PhoneNumber;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.service.AccountsManager;

import framework.core.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.linphone.call.views.LinphoneLinearLayoutManager;
import org.linphone.core.tools.Log;

public class PresenceSubscriptionFragment extends BaseFragment {
    private View rootView;
    private Context context;

    private RecyclerView contactsList;
    private LinearLayoutManager layoutManager;
    private androidx.appcompat.widget.AppCompatTextView countText;

    private AccountEntity account;
    private AccountRegistrar accountProxy;

    private List<ContactItem> contactItems = new ArrayList<>();
    /**
     * Addresses unsubscribed since the last commit; they are passed to clearPresenceFor and then
     * emptied.
     */
    private List<String> removedUris = new ArrayList<>();
    private PresenceSubscribeAdapter adapter;

    /**
     * changed marks any toggle, while subscribed and unsubscribed record which direction happened,
     * so commitChanges issues only the calls that are needed.
     */
    private boolean changed = false, subscribed = false, unsubscribed = false;

    /**
     * Keeps the item, the account's configuredExtension and the shown count in step. For example,
     * with 3 configured extensions, enabling one adds its address and shows 4; disabling one
     * removes it, queues it in removedUris and shows 2.
     */
    private void toggleContact(int position, boolean isEnabled) {
        changed = true;
        contactItems.get(position).setSubscribed(isEnabled);
        if (isEnabled) {
            subscribed = true;
            account.configuredExtension.add(contactItems.get(position).getAddress());
        } else {
            unsubscribed = true;
            removedUris.add(contactItems.get(position).getAddress());
            account.configuredExtension.remove(contactItems.get(position).getAddress());
        }
        countText.setText(String.valueOf(account.configuredExtension.size()));
    }

    /**
     * Called from onDestroyView, which follows onStop, so commitChanges and the re-sort in onStop
     * still see the account and lists. The lists are left empty for a view created again from the
     * back stack.
     */
    private void resetState() {
        account = null;
        accountProxy = null;
        contactItems = new ArrayList<>();
        removedUris = new ArrayList<>();
    }

    /**
     * Does nothing unless there were changes, ContactManager exists and the registrar is active.
     * When it is skipped the flags stay set, so a later call can still commit. After a commit all
     * three flags are cleared.
     */
    private void commitChanges() {
        if (changed
                && ContactManager.getInstance() != null
                && accountProxy != null
                && accountProxy.isActive()) {
            // Presence is cleared for removed addresses before any new subscribe, and the list is
            // emptied so the same addresses are not cleared again.
            if (unsubscribed && removedUris.size() > 0) {
                accountProxy.clearPresenceFor(removedUris);
                removedUris.clear();
            }
            if (subscribed) {
                accountProxy.subscribeContacts();
            }
            ContactManager.getInstance().savePresenceSubscriptions(account.configuredExtension);
            ContactManager.getInstance().saveChanges();
            changed = subscribed = unsubscribed = false;
        }
    }

    /**
     * Needs account to be set, because it reads presenceEntries and configuredExtension.
     */
    private void setupRecyclerView() {
        layoutManager = new LinphoneLinearLayoutManager(context);
        contactsList = rootView.findViewById(R.id.contactsList);
        contactsList.setHasFixedSize(true);
        contactsList.setLayoutManager(layoutManager);
        DividerItemDecoration divider =
                new DividerItemDecoration(
                        contactsList.getContext(),
                        layoutManager.getOrientation());
        Drawable drawable =
                ResourcesCompat.getDrawable(
                        context.getResources(), R.drawable.divider, context.getTheme());
        if (drawable != null) {
            divider.setDrawable(drawable);
        }
        contactsList.addItemDecoration(divider);

        // Sorts the account's own list in place by natural order; onStop later re-sorts the same
        // list with ContactComparator.
        List<PersonalContact> personalContacts = account.presenceEntries;
        Collections.sort(personalContacts);
        // Only the first office number of each contact becomes an item, starred when its display
        // name matches a configured extension; contacts without an office number get no item. The
        // starred flag is also written back onto the contact.
        for (PersonalContact contact : personalContacts) {
            for (PhoneNumber number : contact.getNumbers()) {
                if (number.isOffice()) {
                    contact.setStarred(false);
                    for (String item : account.configuredExtension) {
                        if (number.getDisplayName().equals(item)) {
                            contact.setStarred(true);
                            break;
                        }
                    }
                    contactItems.add(
                            new ContactItem(
                                    contact.getDisplayName(),
                                    number.getDisplayName(),
                                    contact.isStarred()));
                    break;
                }
            }
        }
        // Remove duplicate entries while keeping their order
        LinkedHashSet<ContactItem> hashSet = new LinkedHashSet<>(contactItems);
        contactItems.clear();
        contactItems.addAll(hashSet);
        // The cast holds because contactItems is created as an ArrayList both in its initializer
        // and in resetState.
        adapter = new PresenceSubscribeAdapter((ArrayList<ContactItem>) contactItems);
        contactsList.setAdapter(adapter);
        adapter.setToggleListener(
                new PresenceSubscribeAdapter.OnSubscribeToggleListener() {
                    @Override
                    public void onItemToggled(int position, boolean isEnabled) {
                        // At most 10 presence subscriptions are allowed
                        if (account.configuredExtension.size() >= 10 && isEnabled) {
                            // With 10 or more already configured, enabling another opens a dialog,
                            // and OK reverts the switch through rejectToggle without changing the
                            // account; disabling is never blocked. For example, with 10
                            // configured, turning on an eleventh is refused.
                            AlertDialog.Builder dialog =
                                    new AlertDialog.Builder(getContext());
                            dialog.setTitle(
                                    getContext()
                                            .getString(
                                                    R.string.pref_presence_subscription_title));
                            dialog.setMessage(
                                    getContext()
                                            .getString(
                                                    R.string.pref_presence_subscription_limit,
                                                    10));
                            dialog.setPositiveButton(
                                    android.R.string.ok,
                                    (config, x) -> adapter.rejectToggle(position));
                            dialog.setIcon(android.R.drawable.ic_dialog_info);
                            dialog.show();
                        } else {
                            toggleContact(position, isEnabled);
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        rootView = inflater.inflate(R.layout.phonebook_presence_settings, container, false);

        // The account from the arguments takes priority; saved state is used only when the
        // arguments supplied none.
        if (getArguments() != null && getArguments().containsKey("Account")) {
            account = (AccountEntity) getArguments().getSerializable("Account");
        }

        if (account == null && savedInstanceState != null) {
            account = (AccountEntity) savedInstanceState.getSerializable("Account");
        }

        // account must be non-null here because its accountId is read. accountProxy stays null
        // when no registrar matches, which makes commitChanges skip.
        for (AccountRegistrar proxy : EqallManager.getInstance(getContext()).getRegistrators()) {
            if (proxy.getAccount().accountId.equals(account.accountId)) {
                accountProxy = proxy;
                break;
            }
        }

        ImageView back = rootView.findViewById(R.id.back);
        back.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                });

        countText = rootView.findViewById(R.id.presence_sub_count);
        // Shows the starting number of configured extensions; toggleContact updates it afterwards.
        countText.setText(String.valueOf(account.configuredExtension.size()));

        setupRecyclerView();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        resetState();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Runs before onStop, so changed is still true here; commitChanges in onStop then clears
        // it.
        if (AccountsManager.getInstance() != null && changed) {
            AccountsManager.getInstance().updateAccount(account);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs: a warning when no registrar exists, and any RuntimeException from the lookup
        // at debug level.
        try {
            int size = EqallManager.getInstance(getContext()).getRegistrators().size();
            if (size == 0) Log.w("NO ACCOUNT REGISTRAR, ");
        }catch (RuntimeException e) {
            android.util.Log.d("", String.valueOf(e.getMessage()));
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreateView reads, so a recreated view can restore the
        // account.
        outState.putSerializable("Account", account);
    }

    @Override
    public void onStop() {
        commitChanges();
        // Runs after commitChanges and before onDestroyView clears account.
        Collections.sort(account.presenceEntries, new ContactComparator());
        super.onStop();
    }
}
