package com.drabenia.eqall;

import android.content.Context;

import com.drabenia.eqall.chat.ChatManager;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide app context ("eQallContext" in the logs): holds the managers that
 * initialize() creates, the default account and the listeners told when the screens refresh.
 */
public class App {

    /**
     * Told when the app asks its screens to refresh.
     */
    public interface Listener {
        void onRefreshed();
    }

    /**
     * Refreshes the screens: every registered Listener hears onRefreshed.
     */
    public class Controller {
        public void refresh() {
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onRefreshed();
            }
        }
    }

    private static App instance;

    private final Context context;
    private final Controller controller = new Controller();
    private final List<Listener> listeners = new ArrayList<>();
    private EqallManager manager;
    private AccountsManager accountsManager;
    private ChatManager chatManager;
    private ContactManager contactManager;
    private AccountEntity defaultAccount;
    private boolean active = true;

    /**
     * The new App becomes the process's instance.
     */
    public App(Context context) {
        this.context = context.getApplicationContext();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * True once initialize() has created the managers.
     */
    public static boolean isInitialized() {
        return instance != null && instance.manager != null;
    }

    /**
     * Initialized and active (an App built only to reach the accounts is set inactive).
     */
    public static boolean isReady() {
        return isInitialized() && instance.active;
    }

    /**
     * Ready and its engine core started.
     */
    public static boolean isStarted() {
        return isReady() && EqallManager.getCore(instance.context) != null;
    }

    /**
     * Creates the managers. The EqallManager comes first, so the others can reach it while they
     * are built. isPush tells that a push started the app.
     */
    public void initialize(boolean isPush) {
        manager = new EqallManager(context);
        accountsManager = new AccountsManager(context);
        chatManager = new ChatManager(context);
        contactManager = new ContactManager(context);
    }

    public Context getContext() {
        return context;
    }

    public EqallManager getManager() {
        return manager;
    }

    public AccountsManager getAccountsManager() {
        return accountsManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    public AccountEntity getDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(AccountEntity account) {
        defaultAccount = account;
    }

    /**
     * The id of this installation that pushes are addressed to: the push token, null until
     * PushHelper has registered one. Calls are placed encrypted only while it is set.
     */
    public String getDeviceId() {
        return AppSettings.getInstance().getPushToken();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public Controller getController() {
        return controller;
    }
}
