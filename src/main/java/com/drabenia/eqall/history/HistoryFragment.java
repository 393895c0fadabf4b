/*
 * Shows the call history of the active account, with an all/missed tab pair, a search box and a
 * selection mode for deleting entries. reloadData is the central step: it reads the core's call
 * logs, keeps those belonging to the registrar's user that are not feature codes, builds a fresh
 * HistoryAdapter and reapplies the current search text. The tab methods then swap the adapter's
 * list between the full set and the missed-only set. The core and account listeners, added in
 * onResume and removed in onPause, reload the history when a call ends or an account becomes
 * active. onResume always returns to the all-calls tab before reloading.
 */
package com.drabenia.eqall.history;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.App;
import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.account.mailbox.FeatureCode;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.contact.AndroidContactsSyncTask;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.contact.ContactsPlaceholder;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.listeners.CoreEventListener;
import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.views.ContactsView;

import common.ui.util.SnackBarHelper;

import java.util.ArrayList;
import java.util.List;

import org.linphone.call.views.LinphoneLinearLayoutManager;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.tools.Log;
import org.linphone.history.HistoryActivity;

public class HistoryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, CallLogViewHolder.ItemActionListener, ContactsView, SnackBarHelper.SnackBarListener, App.Listener {

    private View allCallsIndicator, missedCallsIndicator;
    private TextView allCallsTab, missedCallsTab, noCallsLabel, noMissedCallsLabel;
    /**
     * True while the missed-calls tab is current; reloadData reads it to reapply the missed
     * subset.
     */
    private boolean missedOnly;
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    /**
     * The list the fragment treats as shown: every log of the account, or only the missed ones on
     * the missed tab. updateEmptyState and openLatestCall read it.
     */
    private List<CallLog> logs;
    private List<CallLog> unfilteredLogs; // stored when view is in missed calls view
    private SearchView searchView;
    private SnackBarHelper selectionHelper;
    private CoreListenerStub coreListener;
    private CoreEventListener accountListener;

    private EqallManager registry;

    /**
     * Passing false marks the current tab: it is disabled, so it cannot be clicked again, and
     * drawn bold. The other tab is enabled and drawn in normal weight.
     */
    private void setTabSelected(TextView tv, boolean enabled) {
        tv.setEnabled(enabled);
        tv.setTypeface(null, enabled ? Typeface.NORMAL : Typeface.BOLD);
    }

    /**
     * When logs is empty, exactly one of the two empty labels is shown, chosen by missedOnly, and
     * the list is hidden. Otherwise both labels are hidden and the list is visible. logs must be
     * non-null here.
     */
    private void updateEmptyState() {
        noCallsLabel.setVisibility(View.GONE);
        noMissedCallsLabel.setVisibility(View.GONE);

        if (logs.isEmpty()) {
            if (missedOnly) {
                noMissedCallsLabel.setVisibility(View.VISIBLE);
            } else {
                noCallsLabel.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            noCallsLabel.setVisibility(View.GONE);
            noMissedCallsLabel.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing for a null or inactive registrar. Otherwise it rebuilds logs from the core and
     * builds a new adapter; with missedOnly set it then shows only the missed calls.
     */
    private void reloadData(AccountRegistrar registrar) {
        Log.i("[HistoryFragment]", "Starting reloadData");
        if (registrar == null) {
            Log.w("[HistoryFragment]", "AccountRegistrator is null reLoadData stopped");
            return;
        }

        if (!registrar.isActive()) {
            Log.w("[HistoryFragment]", "AccountRegistrator is not Primary reLoadData stopped");
            return;
        }

        // Initialise all history call logs
        List<CallLog> priLogs = new ArrayList<>();

        // A null core leaves priLogs empty, so the empty label is shown.
        Core core = EqallManager.getCore(getContext());
        if (core != null) {
            CallLog[] callLogs = core.getCallLogs();
            for (CallLog cl : callLogs) {
                if (!cl.getToAddress().getUsername().startsWith("*")) { // Don't log any direct-dialed feature codes.
                    // We only want to log a call if:
                    // 1. Its local username matches the registrar's account
                    // 2. Its not a feature code (those start with "*")
                    if (registrar.getAccount().userName.equals(cl.getLocalAddress().getUsername())) {
                        priLogs.add(cl);
                    }
                }
            }
        }

        logs = priLogs;
        updateEmptyState();
        // Each reload creates a new adapter, which drops any selection and edition state. The
        // current search query is applied at once, so the search results survive a reload.
        adapter = new HistoryAdapter((HistoryActivity) getActivity(), logs, this, selectionHelper);
        adapter.getFilter().filter(searchView.getQuery());
        recyclerView.setAdapter(adapter);
        // Points the selection helper at the adapter now shown, so that selection and deletion use
        // it.
        selectionHelper.setAdapter(adapter);
        selectionHelper.setDialogMessage(R.string.call_log_delete_dialog);
        // The missed tab keeps showing only missed calls after a reload.
        if (missedOnly) {
            showMissedCalls();
            // Runs again because showMissedCalls has replaced logs with the missed subset.
            updateEmptyState();
        }

        Log.i("[HistoryFragment]", "Finished successfully reloadData");
    }

    /**
     * Restores the full list saved by showMissedCalls. If no adapter exists yet, reloadData first
     * builds one from the core. The filter call reapplies the search text and makes the adapter
     * redraw.
     */
    private void showAllCalls() {
        logs = unfilteredLogs;
        if (adapter == null) {
            reloadData(registry.getDefaultRegistrator());
        }

        if (adapter != null) {
            adapter.setLogs(logs);
            adapter.getFilter().filter(searchView.getQuery());
        }
    }

    /**
     * On the missed tab, keeps only logs with status Missed and saves the full list in
     * unfilteredLogs: with 5 logs of which 2 are missed, logs becomes those 2 and unfilteredLogs
     * holds all 5. When reloadData calls this method it has already set the adapter, so the
     * reloadData calls inside do not run on that path.
     */
    private void showMissedCalls() {
        if (missedOnly) {
            final List<CallLog> missed = new ArrayList<>();

            // With no list yet, one is loaded from the core before the missed subset is taken.
            if(logs == null){
                logs = new ArrayList<CallLog>();
                reloadData(registry.getDefaultRegistrator());
            }

            for (CallLog l : logs) {
                if (l.getStatus() == Call.Status.Missed) {
                    missed.add(l);
                }
            }

            unfilteredLogs = logs;
            logs = missed;

            if(adapter == null){
                reloadData(registry.getDefaultRegistrator());
            }

            if (adapter != null) {
                adapter.setLogs(logs);
            }
        }

        if(adapter == null){
            reloadData(registry.getDefaultRegistrator());
        }

        // Filtering also triggers the redraw, since setLogs does not notify.
        if(adapter != null) {
            adapter.getFilter().filter(searchView.getQuery());
        }
    }

    /**
     * Opens details for the first entry of logs, using the remote party's address (from for
     * incoming, to otherwise). With no logs, it shows the empty detail pane.
     */
    public void openLatestCall() {
        if (logs != null && logs.size() > 0) {
            CallLog log = logs.get(0);
            Address address = log.getDir() == Call.Dir.Incoming ? log.getFromAddress() : log.getToAddress();
            ((HistoryActivity) getActivity()).showHistoryDetails(address);
        } else {
            ((HistoryActivity) getActivity()).showEmptyDetails();
        }
    }

    /**
     * In edition mode a tap toggles selection. Otherwise it starts a call to the remote address of
     * the tapped row, which is taken from the adapter's visible list.
     */
    @Override
    public void onItemClicked(int position) {
        if (adapter.isEditionEnabled()) {
            adapter.toggleSelection(position);

        } else if (position >= 0 && position < logs.size()) {
            CallLog log = adapter.getItem(position);
            Address address;

            if (log.getDir() == Call.Dir.Incoming) {
                address = log.getFromAddress();
            } else {
                address = log.getToAddress();
            }

            if (address != null) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.startCall(address.asStringUriOnly(), false);
            }
        }
    }

    /**
     * The first long press switches to edition mode. Every long press then toggles that row, and
     * returning true consumes the event.
     */
    @Override
    public boolean onItemLongClick(int position) {
        if (!adapter.isEditionEnabled()) {
            selectionHelper.enterEditionMode();
        }

        adapter.toggleSelection(position);

        return true;

    }

    @Override
    public void onDeleteSelected(Object[] objectsToDelete) {
        // The count is read once before the loop, because reloadData builds a new adapter with an
        // empty selection.
        int limit = adapter.getSelectedItemCount();
        for (int i = 0; i < limit; i++) {
            // objectsToDelete holds the selected CallLog objects, and each one is removed from the
            // core in turn.
            CallLog log = (CallLog) objectsToDelete[i];
            EqallManager.getCore(this.getContext()).removeCallLog(log);

            // Log has been removed from the core, recreate the list
            reloadData(registry.getDefaultRegistrator());
        }
    }

    @Override
    public void onClick(View view) {
        // Both tab branches update the tab styles, the indicators and missedOnly before switching
        // lists, and the empty state is refreshed after either.
        int id = view.getId();

        if (id == R.id.all_calls) {
            setTabSelected(allCallsTab, false);
            allCallsIndicator.setVisibility(View.VISIBLE);
            missedCallsIndicator.setVisibility(View.INVISIBLE);
            setTabSelected(missedCallsTab, true);
            missedOnly = false;
            showAllCalls();
        }

        if (id == R.id.missed_calls) {
            setTabSelected(allCallsTab, true);
            allCallsIndicator.setVisibility(View.INVISIBLE);
            missedCallsIndicator.setVisibility(View.VISIBLE);
            setTabSelected(missedCallsTab, false);

            missedOnly = true;
            showMissedCalls();
        }

        updateEmptyState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history, container, false);
        // The selection helper is created before reloadData, which hands it the adapter.
        this.selectionHelper = new SnackBarHelper(view, this);

        registry = EqallManager.getInstance(this.getContext());
        AccountRegistrar reg = registry.getDefaultRegistrator();

        noCallsLabel = view.findViewById(R.id.no_call_history);
        noMissedCallsLabel = view.findViewById(R.id.no_missed_call_history);
        recyclerView = view.findViewById(R.id.history_list);
        // The search view must be found before reloadData, which reads its query.
        searchView = view.findViewById(R.id.history_search);

        LinearLayoutManager layoutManager = new LinphoneLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(this.getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        allCallsTab = view.findViewById(R.id.all_calls);
        allCallsTab.setOnClickListener(this);
        allCallsIndicator = view.findViewById(R.id.all_calls_select);

        missedCallsTab = view.findViewById(R.id.missed_calls);
        missedCallsTab.setOnClickListener(this);
        missedCallsIndicator = view.findViewById(R.id.missed_calls_select);

        missedOnly = false;

        // Initial load for the default account; onResume loads again when the fragment resumes.
        reloadData(reg);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // A text change filters the current adapter. If none exists because an earlier reload
            // stopped, a reload is tried for the default account and false is returned.
            @Override
            public boolean onQueryTextChange(String text) {
                if (adapter != null) {
                    adapter.getFilter().filter(text);
                } else {
                    if (registry != null) {
                        AccountRegistrar reg = registry.getDefaultRegistrator();
                        if (reg != null) {
                            reloadData(reg);
                        }
                    }

                    return false;
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, since filtering already follows each text change.
                return true;
            }
        });

        coreListener = new CoreListenerStub(){
            @Override
            public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
                // When a call ends or fails, the history of the account owning the call's local
                // address is reloaded; reloadData ignores a null or inactive registrar.
                if (state == Call.State.End || state == Call.State.Error) {
                    AccountRegistrar reg = EqallManager.getInstance(getContext()).findRegistratorByAddress(call.getCallLog().getLocalAddress());

                    reloadData(reg);
                }
            }
        };

        // Of these events, only onAccountActivated acts, and it reloads the history.
        accountListener = new CoreEventListener() {
            @Override
            public void onAccountActivated(AccountRegistrar registrator) { reloadData(registrator); }

            @Override
            public void onRegistrationStateChanged(AccountRegistrar registrator, RegistrationState2 state) {}

            @Override
            public void onVoicemailChanged(AccountRegistrar registrar, String resource, int totalMessages, int newMessages, boolean messagesWaiting) {}

            @Override
            public void onFeatureCodeChanged(AccountRegistrar registrar, FeatureCode featureCode, MPK mpk) {}

            @Override
            public void onPublishStateChanged(AccountRegistrar registar, String event, PublishState state) {}

            @Override
            public void onDndChanged(AccountRegistrar registrator, boolean dnd) {}

            @Override
            public void onMpkUpdated(AccountRegistrar registrar, MPK mpk) {}

            @Override
            public void onSubscriptionStateChanged(AccountRegistrar registrar, String notifyEvent, String contentType, SubscriptionState state) {}

            @Override
            public void onCallForwardingChanged(AccountRegistrar registrator, boolean forwarding) {}
        };

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // In edition mode, removes the log at pos from the core and rebuilds logs from every core
        // log whose destination username does not start with "*".
        if(adapter.isEditionEnabled()){
            CallLog log = logs.get(pos);
            Core core = EqallManager.getCore(this.getContext());
            core.removeCallLog(log);
            List<CallLog> replace = new ArrayList<>();
            for(CallLog cl: core.getCallLogs()){
                if(cl.getToAddress().getUsername().startsWith("*")) continue;
                else replace.add(cl);
            }
            logs = replace;
        }
    }

    @Override
    public void onPause() {
        // Undoes the registrations made in onResume.
        ContactManager.getInstance().removeContactsView(this);
        App.getInstance().removeListener(this);
        EqallManager.getCore(this.getContext()).removeListener(coreListener);

        List<AccountRegistrar> primaries = null;
        // A RuntimeException from getRegistrators is logged, and the account listener removal is
        // then skipped.
        try {
            primaries = EqallManager.getInstance(this.getContext()).getRegistrators();
        } catch (RuntimeException e) {
            android.util.Log.d("", e.getMessage());
        }

        if (primaries != null){
            for(AccountRegistrar p : primaries){
                p.removeEventListener(accountListener);
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Registers the account listener on every registrar, then the contacts, app and core
        // listeners. It then resets the screen to the all-calls tab and reloads.
        super.onResume();

        try {
            List<AccountRegistrar> primaries = EqallManager.getInstance(this.getContext()).getRegistrators();
            // An empty registrar list is only logged; the screen still loads.
            if (primaries.size() == 0) {
                Log.w("NO ACCOUNT REGISTRAR, ");
            }

            for (AccountRegistrar p : primaries) {
                p.addEventListener(accountListener);
            }
        } catch (RuntimeException e) {
            android.util.Log.d("", e.getMessage());
        }

        ContactManager.getInstance().addContactsView(this);
        App.getInstance().addListener(this);
        EqallManager.getCore(this.getContext()).addListener(coreListener);

        setTabSelected(allCallsTab, false);
        setTabSelected(missedCallsTab, true);
        allCallsIndicator.setVisibility(View.VISIBLE);
        missedCallsIndicator.setVisibility(View.INVISIBLE);
        missedOnly = false;

        reloadData(EqallManager.getInstance(this.getContext()).getDefaultRegistrator());
    }

    @Override
    public void hide()
    {
        // Rebinds every row of the adapter currently attached to the list.
        HistoryAdapter adapter = (HistoryAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The remaining ContactsView callbacks do nothing here.
     */
    @Override
    public void refresh() {}

    @Override
    public void reset() {}

    @Override
    public void onRefreshed() {}

    @Override
    public void setContacts(List<PersonalContact> contacts) {}

    @Override
    public void setGroup(ContactsPlaceholder groupContact) {}

    @Override
    public void setListener(AndroidContactsSyncTask.SyncResult syncResult) {}

}
