/*
 * Keeps a static in-memory list of AccountEntity objects and starts background database tasks to
 * add, remove, save, update and sync accounts. The static lookups scan that list. An internal
 * EntriesListener replaces the list's contents with each new list it receives, and an internal
 * EntryListener starts a fresh sync whenever an entry changes. The listener lists are exposed
 * through getters; of them, this class itself only invokes the lifecycle callbacks. Each kind of
 * task keeps one reference, and starting a new task of that kind cancels the previous one first.
 */
package com.drabenia.eqall.service;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.drabenia.eqall.App;
import com.drabenia.eqall.account.AccountAddTask;
import com.drabenia.eqall.account.AccountRemoveByIdTask;
import com.drabenia.eqall.account.AccountRemoveTask;
import com.drabenia.eqall.account.AccountSyncTask;
import com.drabenia.eqall.account.AccountToggleTask;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.database.DatabaseHolder;
import com.drabenia.eqall.listeners.EntriesListener;
import com.drabenia.eqall.listeners.EntryChangeListener;
import com.drabenia.eqall.listeners.EntryListener;
import com.drabenia.eqall.listeners.StringFlagListener;
import com.drabenia.eqall.provisioning2.HostEntry;
import com.drabenia.eqall.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.tools.Log;
import org.linphone.mediastream.MediastreamerAndroidContext;

public class AccountsManager extends ContentObserver {
    /**
     * Shared by all instances and read by the static lookups without copying; getAccounts hands
     * out this same live list, so callers see later changes and can change it themselves.
     */
    private static List<AccountEntity> accounts = new ArrayList<>();
    private AccountSyncTask syncTask;
    private AccountToggleTask saveAccountTask;
    private AccountRemoveTask updateAccountTask;
    private AccountAddTask addAccountTask;
    private AccountRemoveByIdTask removeAccountTask;
    private EntriesListener accountsListener;
    private EntryListener syncListener;
    private Context context;

    private final ArrayList<EntriesListener> accountsListeners;
    private final ArrayList<AccountsLifecycleCallback> lifecycleCallbacks;
    private final ArrayList<EntryChangeListener> eventListeners;
    private final ArrayList<EntryListener> changeListeners;
    private final ArrayList<StringFlagListener> stateListeners;

    private boolean syncScheduled;
    private boolean started;

    public AccountsManager(Context context) {
        // Binding the Handler to the main looper makes ContentObserver callbacks arrive on the
        // main thread.
        super(new Handler(Looper.getMainLooper()));
        this.context = context;

        accountsListener = new EntriesListener() {
            @Override
            public void onEntriesChanged(List<AccountEntity> newAccounts) {
                // Clearing and refilling in place, rather than assigning a new list, keeps
                // references obtained from getAccounts pointing at current data.
                accounts.clear();
                accounts.addAll(newAccounts);
            }
        };

        syncListener = new EntryListener() {
            @Override
            public void onEntryChanged(AccountEntity entry) {
                // Every changed entry triggers syncAccounts, which cancels any running sync task
                // first.
                AccountsManager.this.syncAccounts();
            }
        };

        accountsListeners = new ArrayList<>();
        eventListeners = new ArrayList<>();
        changeListeners = new ArrayList<>();
        stateListeners = new ArrayList<>();
        lifecycleCallbacks = new ArrayList<>();
        // Registered during construction, so these two listeners are in the lists before any
        // caller adds its own.
        accountsListeners.add(accountsListener);
        changeListeners.add(syncListener);

        syncScheduled = false;
    }

    public interface AccountsLifecycleCallback {
        void onAccountsStarted();

        void onAccountsStopped();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The username must match exactly and the domain must equal the host of any entry in
     * availableDomains; the first matching account in list order is returned, or null when none
     * matches.
     */
    public static synchronized AccountEntity findByIdentity(String username, String domain) {
        for (AccountEntity account : accounts) {
            if (account.userName.equals(username)) {
                for (HostEntry hostEntry : account.availableDomains) {
                    if (hostEntry.getHost().equals(domain)) {
                        return account;
                    }

                }
            }
        }

        return null;
    }

    /**
     * Unlike findByIdentity, the domain argument is compared with unitId rather than with the
     * available domains.
     */
    public static AccountEntity findAccountByOwnerAndServer(String owner, String domain) {
        for (AccountEntity account : accounts) {
            if (account.userName.equals(owner)) {
                if (account.unitId.equals(domain)) return account;
            }
        }

        return null;
    }

    public static AccountEntity findAccountById(String accountId) {
        // A null or empty id returns null without scanning the list.
        if (StringUtils.isNullOrEmpty(accountId))
            return null;

        for (AccountEntity account : accounts) {
            if (account.accountId.equals(accountId)) {
                return account;
            }
        }

        return null;
    }

    public static List<AccountEntity> getAccounts() {
        return accounts;
    }

    /**
     * When App is ready, returns its manager. Otherwise, if a media context exists, constructs an
     * App from it, marks it inactive and returns that App's manager. In every other case it logs a
     * warning and returns null, so callers must handle null.
     */
    public static AccountsManager getInstance() {
        if (App.isReady()) {
            App app = App.getInstance();
            if (app != null) {
                return app.getAccountsManager();
            }
        } else {
            if (MediastreamerAndroidContext.getContext() != null) {
                new App(MediastreamerAndroidContext.getContext());
                App app = App.getInstance();

                if (app != null) {
                    app.setActive(false);
                    return app.getAccountsManager();
                }
            }
        }

        Log.w("[AccountsManager] ", "getInstance(), eQallContext is not ready cannot return AccountsManager");

        return null;
    }

    public void updateAccount(AccountEntity accountEntity) {
        if (updateAccountTask != null)
            updateAccountTask.cancel(true);

        // cancel(true) may interrupt the previous task's thread, and the new task is run on the
        // shared thread pool, so updates can overlap with other account tasks.
        updateAccountTask = new AccountRemoveTask(DatabaseHolder.getInstance(getContext()), accountEntity);
        updateAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void addSyncListener(EntryListener syncListener) {
        this.changeListeners.add(syncListener);
    }

    public void addStateListener(StringFlagListener stateListener) {
        this.stateListeners.add(stateListener);
    }

    public void addLifecycleCallback(AccountsLifecycleCallback callback) {
        this.lifecycleCallbacks.add(callback);
    }

    public void addAccountsListener(EntriesListener accountsListener) {
        this.accountsListeners.add(accountsListener);
    }

    public void saveAccount(AccountEntity accountEntity) {
        if (saveAccountTask != null)
            saveAccountTask.cancel(true);

        // Only the latest save is tracked; a save issued quickly after another cancels the earlier
        // one.
        saveAccountTask = new AccountToggleTask(DatabaseHolder.getInstance(getContext()), accountEntity);
        saveAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void syncAccounts() {
        if (syncTask != null)
            syncTask.cancel(true);

        // The flag is set before execution, so this guard stops a second task from being started
        // while it is true.
        if (!syncScheduled) {
            syncTask = new AccountSyncTask(DatabaseHolder.getInstance(getContext()));
            syncScheduled = true;
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public ArrayList<EntryListener> getChangeListeners() {
        return changeListeners;
    }

    public ArrayList<StringFlagListener> getStateListeners() {
        return stateListeners;
    }


    public ArrayList<EntryChangeListener> getEventListeners() {
        return eventListeners;
    }

    public ArrayList<EntriesListener> getAccountsListeners() {
        return accountsListeners;
    }

    public void initSync() {
        // Runs at most once per manager, and only after App is ready; a call made before then does
        // nothing and leaves started false, so a later call can still start the sync.
        if (!started && App.isReady()) {
            syncAccounts();
            started = true;
        }
    }

    public void addAccount(AccountEntity account) {
        // The account enters the in-memory list at once, before the database task runs, so lookups
        // find it immediately.
        accounts.add(account);
        if (addAccountTask != null)
            addAccountTask.cancel(true);

        addAccountTask = new AccountAddTask(DatabaseHolder.getInstance(getContext()), account);
        addAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void notifyStarted() {
        // Callbacks run in registration order; adding or removing a lifecycle callback from inside
        // one would throw ConcurrentModificationException from the list iterator.
        for (AccountsLifecycleCallback callback : lifecycleCallbacks)
            callback.onAccountsStarted();
    }

    public void notifyStopped() {
        for (AccountsLifecycleCallback callback : lifecycleCallbacks)
            callback.onAccountsStopped();
    }

    public void removeSyncListener(EntryListener syncListener) {
        this.changeListeners.remove(syncListener);
    }

    public void deleteAccount(AccountEntity account, boolean onlyDelete) {
        // The id is read before the entity leaves the list, and onlyDelete is passed unchanged to
        // the removal task.
        String removeAccountId = account.accountId;
        accounts.remove(account);
        if (removeAccountTask != null)
            removeAccountTask.cancel(true);

        removeAccountTask = new AccountRemoveByIdTask(DatabaseHolder.getInstance(getContext()), removeAccountId, onlyDelete);
        removeAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Forwards to the two-argument overload with a null Uri.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {

    }

    public void removeStateListener(StringFlagListener listener) {
        this.stateListeners.remove(listener);
    }

    public void removeLifecycleCallback(AccountsLifecycleCallback callback) {
        this.lifecycleCallbacks.remove(callback);
    }

    public void removeAccountsListener(EntriesListener accountsListener2) {
        this.accountsListeners.remove(accountsListener2);
    }
}
