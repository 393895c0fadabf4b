/*
 * Keeps one SIP account registered with the linphone Core and runs its subscriptions, presence
 * publishing and notify handling. Callbacks from the listener built in startCoreListener are
 * filtered to this account, and most are posted to the main looper. Registration reports pass
 * through handleRegistrationState into onStateChanged, which stores the state, tells the listener
 * lists and arms java.util.Timer tasks for retries, unregisters and the 5000 ms register and 3000
 * ms unregister guards. Once registered, dialog, message-summary and presence subscriptions are
 * queued and sent one at a time as earlier ones settle, and presence goes out as a PIDF PUBLISH.
 * setAccount must come before most calls, because they read account directly.
 */
package com.drabenia.eqall.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.account.mailbox.FeatureCode;
import com.drabenia.eqall.account.presence.EventEntry;
import com.drabenia.eqall.account.presence.PresenceCallback;
import com.drabenia.eqall.account.presence.PresenceInfo;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.listeners.AccountFlagsListener;
import com.drabenia.eqall.listeners.AccountListener;
import com.drabenia.eqall.listeners.CoreEventListener;
import com.drabenia.eqall.mpk.DialogState;
import com.drabenia.eqall.mpk.DialogStateDirection;
import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.mpk.TypeMPK;
import com.drabenia.eqall.dialog.Dialog2;
import com.drabenia.eqall.dialog.DialogParser;
import com.drabenia.eqall.presence.PresenceParser;
import com.drabenia.eqall.presence.Tuple;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.provisioning2.HostEntry;
import com.drabenia.eqall.util2.CommonHelper;
import com.drabenia.eqall.util2.RefreshTask;
import com.drabenia.eqall.util2.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TreeMap;

import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Event;
import org.linphone.core.PresenceBasicStatus;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.TransportType;
import org.xmlpull.v1.XmlPullParserException;

public class AccountRegistrar
{

    private static final String TAG = "[AccountRegistrar] ";

    /**
     * Starts inactive with empty listener lists and queues, a retry count of 0 and no account.
     * setAccount has to follow before any registration, subscription or presence method runs,
     * because those dereference account without a null check. The two lock objects are final, so
     * every synchronized block on them always uses the same monitor.
     */
    public AccountRegistrar(Context context) {
        this.accountFlagsListeners = new ArrayList<>();
        this.registrationListeners = new ArrayList<>();
        this.eventListeners = new ArrayList<>();
        this.presenceListeners = new ArrayList<>();
        this.accountListeners = new ArrayList<>();
        this.subscribeQueue = new LinkedList<>();
        this.pendingQueue = new LinkedList<>();
        this.waitingQueue = new LinkedList<>();
        this.presenceQueue = new LinkedList<>();
        new ArrayList<>();
        this.context = context;

        this.active = false;
        setSessionQueue(new LinkedList<>());
        setRetryCount(0);
        this.subscriptionLock = new Object();
        this.publishLock = new Object();
        this.presenceState = new EventEntry();
    }
    /**
     * Cancels only the guard's Timer and leaves unregisterGuardTask alone. With restart true a
     * fresh 3000 ms guard is armed, which is how a Progress report during an unregister pushes the
     * deadline back.
     */
    private void cancelUnregisterGuard(boolean restart) {
        Timer timer = this.unregisterGuardTimer;
        if (timer != null) {
            timer.cancel();
            this.unregisterGuardTimer = null;
        }
        if (restart) {
            startUnregisterGuard();
        }
    }
    /**
     * Receive onAccountFlagsChanged from notifyRegistrationChanged, with the online, settled and
     * keepStatus flags.
     */
    private List<AccountFlagsListener> accountFlagsListeners;
    private List<AccountFlagsListener> registrationListeners;
    /**
     * Receive registration state, MPK, DND, call forwarding, feature code, voicemail, publish,
     * subscription and activation callbacks from this registrar.
     */
    private List<CoreEventListener> eventListeners;
    /**
     * Receive onPresenceChanged with the watched user part each time a presence notify carries a
     * status message.
     */
    private List<PresenceCallback> presenceListeners;
    /**
     * Receive onAccountChanged when an unregister reaches an end state and on every
     * updateConfiguration call.
     */
    private List<AccountListener> accountListeners;
    /**
     * Pending subscriptions as pairs whose first value is the event package and second is the user
     * part. processSubscribeQueue sends at most one per call.
     */
    private Queue<StringPair> subscribeQueue;
    private Queue<StringPair> pendingQueue;
    private Queue<StringPair> waitingQueue;
    /**
     * PresenceInfo entries waiting for sendNextPresence; guarded by publishLock.
     */
    private Queue<PresenceInfo> presenceQueue;
    /**
     * Host entries for the account, exposed by getSessionQueue; resetForNewDomain empties it
     * together with defaultDomain.
     */
    private Queue<HostEntry> sessionQueue;
    /**
     * Read by updatePresence: while its event is null, each update queues a new PresenceInfo.
     */
    private EventEntry presenceState;
    /**
     * Set when the 5000 ms register guard fires. The next Cleared then schedules a register unless
     * an unregister is awaited, and retryRegistration restarts the retry count.
     */
    public boolean registerGuardTimedOut;
    /**
     * True while a register outcome is awaited. A Progress report then restarts the register guard
     * and is stored even when the last state was Ok.
     */
    public boolean waitingForRegister;
    /**
     * True between unregister() and the following Cleared or Failed. Progress then restarts the
     * 3000 ms guard, and it keeps a timed-out register guard from forcing a re-register on
     * Cleared.
     */
    public boolean waitingForUnregister;
    private CoreListenerStub coreListener;
    /**
     * Guards subscriptions, subscribeQueue and the other two string queues.
     */
    private final Object subscriptionLock;
    /**
     * Guards presenceQueue, publishes and the build and send steps in doPublish.
     */
    private final Object publishLock;
    private Context context;
    private boolean mailboxSyncPending;
    /**
     * Set by updateConfiguration and resetForNewDomain. The next Cleared then goes to Failed and
     * schedules a register instead of reporting offline, and that branch clears the flag again.
     */
    private boolean forceReregister;
    /**
     * Set by suspend and cleared by startCoreListener. While it is set, retryRegistration and
     * requestUnregister return at once and a Cleared report is ignored.
     */
    private boolean suspended;
    private AccountEntity account;
    /**
     * Marks the account in use. setActive makes its proxy the Core default, and only an active
     * registrar clears its subscriptions when notifyRegistrationChanged reports offline.
     */
    private boolean active;
    /**
     * Holds the last value computed by getRetryDelay.
     */
    private int retryDelay;
    /**
     * When true, onStateChanged skips its normal handling: Ok requests another unregister, and any
     * end state tells the account listeners.
     */
    private boolean unregistering;
    private Timer registerGuardTimer;

    private RefreshTask registerGuardTask;
    /**
     * At most one pending re-register exists: scheduleRegister cancels both this task and
     * registerTimer before creating new ones.
     */
    private RefreshTask registerTask;
    private Timer unregisterTimer;
    private Timer registerTimer;
    private RefreshTask unregisterTask;
    private RefreshTask unregisterGuardTask;
    private Timer unregisterGuardTimer;
    private boolean configUpdated;
    /**
     * Register attempts since the last success. Above 1, retryRegistration waits 120000 ms instead
     * of getRetryDelay.
     */
    private int retryCount;
    private boolean restartPending;
    /**
     * One holder per SUBSCRIBE sent by subscribe. Holders leave on Error or Terminated, in
     * clearPresenceFor, or in clearSubscriptions.
     */
    private List<AccountEventHolder> subscriptions = new ArrayList<>();
    /**
     * Every PUBLISH event created by doPublish is appended here.
     */
    private List<EventEntry> publishes = new ArrayList<>();
    /**
     * The list order fixes the order in which onDialogNotify applies dialogs, from terminated at 0
     * to proceeding at 3. For one key, the state later in this list is applied last and stays on
     * the MPK.
     */
    private List<String> dialogStates = new ArrayList<String>() {{
        add("terminated");
        add("confirmed");
        add("early");
        add("proceeding");
    }};

    /**
     * Compares the string form of an event's user data with accountId. doPublish and subscribe set
     * that user data on their events, so this accepts the events this registrar created. A null
     * account or null data gives false.
     */
    private boolean isOwnAccountUser(Object object) {
        if (account == null || object == null) return false;
        String id = object.toString();
        return account.accountId.equals(id);
    }

    /**
     * Replaces any pending register with one that fires after delay ms on a new Timer thread and
     * calls EqallManager.registerAccount. Example: retryRegistration coming from state None, for
     * an account with one preferred interface, passes 3000.
     */
    private void scheduleRegister(int delay) {

        Log.i(TAG, String.format("[%s] Create register guard timer. ", account.userName));
        if(registerTimer != null) {
            registerTimer.cancel();
            registerTimer = null;
        }

        if(registerTask != null) {
            registerTask.cancel();
            registerTask = null;
        }

        /** creating an instance with the objectt of the timer task class */
        registerTask = new RefreshTask( this ) {
            @Override
            public void run() {
                super.run();

                // Each scheduleRegister creates a new Timer and therefore a new thread.
                // Looper.prepare throws if the thread already has a looper, so it can run only
                // once per thread, and this task runs once on its timer.
                Looper.prepare();
                AccountRegistrar accountRegistrar = registerTask.getTarget();
                // Adds one to the retry count before registering. When the task was armed by
                // retryRegistration, that method has already added one of its own.
                accountRegistrar.setRetryCount(getRetryCount() + 1);
                EqallManager.getInstance(context).registerAccount(accountRegistrar);
            }
        };
        registerTimer = new Timer();

        try {
            registerTimer.schedule(registerTask, delay);
            Log.i(TAG, String.format("[%s] Create register task  %d msec.  ", account.userName, delay));
        }catch(IllegalStateException e) {
            /** Timer already cancelled; schedule again on a new one */
            scheduleRegister(delay);
        }
    }



    /**
     * Fires after delay ms on a new Timer thread and acts on the account state at that moment. If
     * the state is Progress or Ok the registration is still live, so unregister() runs. In any
     * other state the registration is already gone, and when an unregister is in progress the
     * account listeners are told. requestUnregister passes 50.
     */
    private void scheduleUnregister(int delay) {

        if(unregisterTimer != null) {
            unregisterTimer.cancel();
            unregisterTimer = null;
        }
        unregisterTask = new RefreshTask(this) {
            @Override
            public void run() {
                if(unregisterTask != null) {
                    AccountRegistrar registrar =  unregisterTask.getTarget();
                    if(registrar != null) {
                        RegistrationState2 registrationState = registrar.getAccount().registrationState;

                        if(registrationState != null) {
                            switch (registrationState) {
                                case Progress:
                                case Ok:
                                    registrar.unregister();
                                    break;

                                default:
                                    if(registrar.unregistering) {
                                        registrar.notifyListenersStopped();
                                    }
                            }
                        }
                    }
                }
            }
        };

        unregisterTimer = new Timer();
        try {
            unregisterTimer.schedule(unregisterTask, delay);
            Log.i(TAG, String.format("[%s] Schedule unregister task after {timeout} msec. ", account.userName));
        } catch (IllegalStateException e) {
            scheduleUnregister(delay);
        }

    }

    /**
     * Arms a 3000 ms deadline for the unregister that unregister() starts. Unless
     * cancelUnregisterGuard runs first, onUnregisterGuardTimeout treats the registration as gone
     * and retries.
     */
    private void startUnregisterGuard() {
        if(unregisterGuardTimer != null) {
            unregisterGuardTimer.cancel();
            unregisterGuardTimer = null;
        }

        if(unregisterGuardTask != null) {
            unregisterGuardTask.cancel();
            unregisterGuardTask = null;
        }

        unregisterGuardTask = new RefreshTask(this) {
            @Override
            public void run() {
                unregisterGuardTask.getTarget().onUnregisterGuardTimeout();
            }
        };

        unregisterGuardTimer = new Timer();
        try {
            unregisterGuardTimer.schedule(unregisterGuardTask, 3000);
        } catch (IllegalStateException e) {
            startUnregisterGuard();
        }
    }

    /**
     * Runs on the guard's timer thread. It sets state None through setRegistrationState so event
     * listeners see it, then calls retryRegistration. Because the state is now None, the retry
     * count restarts at 1 and the short getRetryDelay is used, unless the registrar is suspended
     * or the network is down.
     */
    private void onUnregisterGuardTimeout() {
        Log.i(TAG, String.format("[%s] Unegistration Guard Timout. %s:%d",  account.userName, account.defaultDomain, account.defaultPort));
        cancelUnregisterGuard(false);
        setRegistrationState(RegistrationState2.None);
        retryRegistration();
    }

    /**
     * A holder matches on the user part of its resource and on its event package; the domain is
     * not compared. processSubscribeQueue uses this to skip entries that are already subscribed.
     */
    private boolean hasSubscription(String resource, String name) {
        synchronized (this.subscriptionLock) {
            for (int j = 0; j < subscriptions.size(); j++) {
                AccountEventHolder accountEventHolder = subscriptions.get(j);
                if (accountEventHolder.event.getResource().getUsername().equals(resource) && accountEventHolder.event.getName().equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * With no Core the network counts as unreachable, so retryRegistration then reports Failed and
     * requestUnregister does nothing.
     */
    private boolean isNetworkReachable() {
        Core core = EqallManager.getCore(context);
        if (core != null) {
            return core.isNetworkReachable();
        }
        return false;
    }

    /**
     * Removes the first holder whose event equals the given one, so at most one entry per call.
     * clearSubscriptions depends on this removal to end its loop.
     */
    private void removeSubscription(Event event) {
        synchronized (this.subscriptionLock) {
            for (int i = 0; i < subscriptions.size(); i++) {

                if(subscriptions.get(i).event.equals(event)) {
                    subscriptions.remove(i);
                    break;
                }

            }
        }
    }

    /**
     * Maps the tuple's status text to a PresenceStatus and passes it, with the watched user part,
     * to every presence listener.
     */
    private void notifyPresenceChanged(String resource, Tuple tuple) {

        PresenceStatus status = PresenceStatus.fromLabel(tuple.status.message);
        for(PresenceCallback presenceCallback : this.presenceListeners) {
            presenceCallback.onPresenceChanged(this, status, resource);
        }

    }

    /**
     * Called when an unregister ends: on None, Ok, Cleared or Failed while unregistering, or when
     * the unregister task finds the registration already gone.
     */
    private void notifyListenersStopped() {

        for(AccountListener accountListener : this.accountListeners) {
            accountListener.onAccountChanged(this);
        }

    }

    /**
     * Filters Core registration reports down to this account's active proxy before passing them to
     * onStateChanged. The account id is the text before the first underscore of the proxy ref key,
     * which is built here as accountId_domain:port, so the key A_host:5060 gives A. An empty ref
     * key leaves the id empty, and then the user name and realm must match instead. The identity
     * domain must equal defaultDomain after unwrapBrackets, and the port must equal defaultPort.
     */
    private void handleRegistrationState(ProxyConfig proxyConfig, RegistrationState2 state, String message) {
        org.linphone.core.tools.Log.d(TAG, String.format("[CORE] Registration State Change. %s@%s. State=%s Msg:%s",  proxyConfig.getIdentityAddress().getUsername(), proxyConfig.getIdentityAddress().getDomain(), state.toString(), message));
        if (this.account == null) return;
        String[] refSegments = proxyConfig.getRefKey().split("_");
        String accountId = "";
        if (refSegments.length > 0) accountId = refSegments[0];
        if (StringUtils.isNullOrEmpty(accountId)) {
            if (!this.account.userName.equals(proxyConfig.getIdentityAddress().getUsername()) || !this.account.realm.equals(proxyConfig.getRealm())) {
                Log.e(TAG, String.format("Not matched username and realm. %s/%s. Skip", proxyConfig.getIdentityAddress().getUsername(), proxyConfig.getRealm()));
                return;
            }
            accountId = this.account.accountId;
        }
        if (!this.account.accountId.equals(accountId)) return;
        if (!proxyConfig.getIdentityAddress().getDomain().equals(StringUtils.unwrapBrackets(this.account.defaultDomain)) || proxyConfig.getIdentityAddress().getPort() != this.account.defaultPort) {
            Log.w(TAG, String.format("Not active domain: %s@%s, Skip", proxyConfig.getIdentityAddress().getUsername(), proxyConfig.getIdentityAddress().getDomain()));
            return;
        }

        // A network-down message empties defaultDomain and the session queue and sets
        // forceReregister before the state is handled. A later Cleared report therefore schedules
        // a register instead of reporting offline.
        if (!StringUtils.isNullOrEmpty(message) && message.equals("Registration impossible (network down)")) {
            resetForNewDomain();
        }

        // The SIP reason picks the retry delay in onStateChanged: 30000 ms for Unauthorized or
        // Forbidden, getRetryDelay otherwise.
        onStateChanged(state, proxyConfig.getErrorInfo().getReason());
    }

    /**
     * Applies one dialog state to every MPK of type Blf, Acd, Schedule or SharedVoiceMail whose
     * value equals the notifying user part. Several MPKs can match, and each one is updated and
     * notified. Only Blf keys keep the dialog's call id; the others get "0".
     */
    private void applyDialogState(String resource, DialogState dialogState, DialogStateDirection dialogStateDirection, String callId) {
        for (MPK mpk : this.account.mpkList) {
            if ((mpk.getType() == TypeMPK.Blf || mpk.getType() == TypeMPK.Acd || mpk.getType() == TypeMPK.Schedule || mpk.getType() == TypeMPK.SharedVoiceMail) && mpk.getValue().equals(resource)) {
                boolean confirmed = true;
                mpk.setDialogState(dialogState);
                mpk.setDirection(dialogStateDirection);
                if (mpk.getType() == TypeMPK.Blf) {
                    mpk.setCallId(callId);
                } else {
                    mpk.setCallId("0");
                }
                // The hash test only narrows the match; the equals check after it decides. So only
                // the exact values "*72" and "*4" select cases 0 and 1, and for any other value
                // code stays 65535 and default runs.
                String value = mpk.getValue();
                char code = 65535;
                int hashCode = value.hashCode();
                if (hashCode != 1354) {
                    if (hashCode == 42117 && value.equals("*72")) {
                        code = 0;
                    }
                } else if (value.equals("*4")) {
                    code = 1;
                }
                switch (code) {
                    case 0:
                        // "*72" sets autoAnswer to whether the dialog is Confirmed. presenceStatus
                        // becomes DND only when it turns on from off, and Online only when it
                        // turns off from on. These MPKs get onDndChanged, not onMpkUpdated.
                        AccountEntity dndAccount = this.account;
                        if (dialogState != DialogState.Confirmed) {
                            confirmed = false;
                        }
                        if (!dndAccount.autoAnswer) {
                            if (confirmed) {
                                dndAccount.presenceStatus = PresenceStatus.DND;
                            }
                        } else if (!confirmed) {
                            dndAccount.presenceStatus = PresenceStatus.Online;
                        }
                        this.account.autoAnswer = confirmed;
                        Iterator<CoreEventListener> muteListeners = this.eventListeners.iterator();
                        while (muteListeners.hasNext()) {
                            muteListeners.next().onDndChanged(this, this.account.autoAnswer);
                        }
                        break;
                    case 1:
                        // "*4" stores Confirmed in account.registered and reports it through
                        // onCallForwardingChanged.
                        AccountEntity recordingAccount = this.account;
                        if (dialogState != DialogState.Confirmed) {
                            confirmed = false;
                        }
                        recordingAccount.registered = confirmed;
                        Iterator<CoreEventListener> recordingListeners = this.eventListeners.iterator();
                        while (recordingListeners.hasNext()) {
                            recordingListeners.next().onCallForwardingChanged(this, this.account.registered);
                        }
                        break;
                    default:
                        // For shared voicemail keys, Confirmed adds the label and value feature
                        // code and Terminated removes it. Only those two states send
                        // onFeatureCodeChanged; Early or Proceeding just update the MPK.
                        if (mpk.getType().equals(TypeMPK.SharedVoiceMail)) {
                            FeatureCode featureCode = new FeatureCode(mpk.getLabel(), mpk.getValue());
                            if (mpk.getDialogState().equals(DialogState.Confirmed) || mpk.getDialogState().equals(DialogState.Terminated)) {
                                if (mpk.getDialogState().equals(DialogState.Confirmed)) {
                                    this.account.defaultFeatureCodes.add(featureCode);
                                } else {
                                    this.account.defaultFeatureCodes.remove(featureCode);
                                }
                                Iterator<CoreEventListener> featureListeners = this.eventListeners.iterator();
                                while (featureListeners.hasNext()) {
                                    featureListeners.next().onFeatureCodeChanged(this, featureCode, mpk);
                                }
                            }
                        }
                        // Every MPK that reaches default, shared voicemail included, gets
                        // onMpkUpdated after any feature code change.
                        Iterator<CoreEventListener> mpkListeners = this.eventListeners.iterator();
                        while (mpkListeners.hasNext()) {
                            mpkListeners.next().onMpkUpdated(this, mpk);
                        }
                        break;
                }
            }
        }
    }

    private void notifyVoicemailChanged(String resource, int totalMessages, int newMessages, boolean messagesWaiting) {
        for (CoreEventListener coreEventListener : this.eventListeners) {
            coreEventListener.onVoicemailChanged(this, resource, totalMessages, newMessages, messagesWaiting);
        }
    }

    /**
     * Publishes at most one queued PresenceInfo per call. The entry is polled before the Core
     * check, so with no Core it is dropped rather than kept.
     */
    private void sendNextPresence() {
        synchronized (this.publishLock) {
            PresenceInfo presenceInfo = null;

            if(presenceQueue.size() != 0) {
                presenceInfo = presenceQueue.poll();
            }

            if (presenceInfo != null) {
                Core core = EqallManager.getCore(context);
                if (core != null) {
                    doPublish(presenceInfo);
                }
            }
        }
    }

    /**
     * Flag listeners always hear first. If online and settled (state Ok), every MPK and extension
     * is subscribed and presence is published, with the stored status when keepStatus is set and
     * Online otherwise. If online but unsettled (Failed with network), it stops there. If offline,
     * an inactive registrar stops there and the active one clears its subscriptions. Example: a
     * Cleared report on the active account calls this with false, true, false and ends in
     * clearSubscriptions.
     */
    private void notifyRegistrationChanged(boolean online, boolean settled, boolean keepStatus) {
        for (AccountFlagsListener accountFlagsListener : this.accountFlagsListeners) {
            accountFlagsListener.onAccountFlagsChanged(this, online, settled, keepStatus);
        }
        if (online) {
            if (settled) {
                subscribeAll(true);
                updatePresence(true, keepStatus ? this.account.presenceStatus : PresenceStatus.Online, this.account);
                return;
            }
            return;
        }else if (!active) {


            return;
        }


        clearSubscriptions();
    }

    /**
     * Sends one PUBLISH for the presence package, carrying a PIDF document built by string
     * concatenation. It uses the proxy whose ref key is accountId_domain:port and whose
     * registration is enabled, and publishes without a proxy when none matches. The resulting
     * event is tagged with accountId, so handlePublishState accepts its state changes.
     */
    private void doPublish(PresenceInfo presenceInfo) {
        ProxyConfig proxyConfig;
        Core core = EqallManager.getCore(context);
        if (core != null) {
            synchronized (this.publishLock) {
                String refKey = String.format(Locale.getDefault(), "%s_%s:%d", this.account.accountId, this.account.defaultDomain, Integer.valueOf(this.account.defaultPort));
                Address publishAddress = core.createAddress(String.format(Locale.US, "sip:%s@%s:%d", this.account.userName, this.account.defaultDomain, Integer.valueOf(this.account.defaultPort)));
                if (publishAddress == null || this.account.accountId == null) {
                    org.linphone.core.tools.Log.w(TAG," publishAddress or accountId is null");
                    return;
                }
                publishAddress.setUserData(this.account.accountId);
                // The transport text is lowercased first, so "TCP" or "Tls" also match. "tcp"
                // gives Tcp and "tls" gives Tls; "udp" and any unrecognised name both end in
                // default and give Udp.
                String transport = this.account.transport.toLowerCase();
                char code = 65535;
                int hashCode = transport.hashCode();
                if (hashCode != 114657) {
                    if (hashCode != 114939) {
                        if (hashCode == 115649 && transport.equals("udp")) {
                            code = 0;
                        }
                    } else if (transport.equals("tls")) {
                        code = 3;
                    }
                } else if (transport.equals("tcp")) {
                    code = 2;
                }
                switch (code) {
                    case 2:
                        publishAddress.setTransport(TransportType.Tcp);
                        break;
                    case 3:
                        publishAddress.setTransport(TransportType.Tls);
                        break;
                    default:
                        publishAddress.setTransport(TransportType.Udp);
                        break;
                }
                // Linear scan of the Core's proxies; proxyConfig is left null when the loop runs
                // past the end.
                ProxyConfig[] proxyConfigList = core.getProxyConfigList();
                int length = proxyConfigList.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        proxyConfig = null;
                        break;
                    }
                    proxyConfig = proxyConfigList[i];
                    if (proxyConfig.getRefKey().equals(refKey) && proxyConfig.registerEnabled()) {
                        break;
                    }
                    i++;
                }
                if (publishAddress != null) {
                    Content content = core.createContent();
                    content.setType("application");
                    content.setSubtype("pidf+xml");
                    // A new tuple id is generated for every publish.
                    String tupleId = CommonHelper.buildUniqueTag();

                    // This piece also closes the presence start tag with " >", so the parts below
                    // have to be joined in exactly this order.
                    String entityName =  String.format(Locale.US, "entity=\"pres:%s@%s:%d\" >", publishAddress.getUsername(), publishAddress.getDomain(), Integer.valueOf(publishAddress.getPort()));
                    String status =  "\n <tuple id=\""+ tupleId +"\">";

                    String basic =  "\n   <basic>"+ presenceInfo.getBasicStatus() +"</basic>";
                    String note =  "\n   <im:im>"+ presenceInfo.getImStatus() +"</im:im>";
                    // The contact priority is "0.8" from updatePresence. The im status is the
                    // lowercased PresenceStatus. The expiry is the account's sipSubscriptionExpires.
                    String contact =  String.format(Locale.getDefault(), "\n  <contact priority=\"%s\">%s</contact>", presenceInfo.getContactPriority(), publishAddress.toString());
                    // Local time with no zone offset, formatted with the device locale.
                    String timeStamp = "\n  <timestamp>"+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date()) +"</timestamp>";
                    String end = "\n </tuple>\n</presence>\n";

                    String presence = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:im=\"urn:ietf:params:xml:ns:pidf:im\" "+ entityName + status +"\n  <status>"+ basic + note +"\n  </status>"+ contact + timeStamp + end;

                    content.setStringBuffer(presence);
                    // The overload without a proxy is used when the scan above found no enabled
                    // proxy with the ref key.
                    Event event = proxyConfig != null ? core.publish(publishAddress, proxyConfig, "presence", presenceInfo.getExpires(), content) : core.publish(publishAddress, "presence", presenceInfo.getExpires(), content);
                    // This user data lets the Core listener find this registrar through
                    // EqallManager.findRegistratorById, and lets isOwnAccountUser accept the
                    // event.
                    event.setUserData(this.account.accountId);
                    EventEntry eventEntry = new EventEntry();
                    eventEntry.event = event;
                    PublishState state = PublishState.Progress;
                    this.publishes.add(eventEntry);
                }
            }
        }
    }

    /**
     * Builds the PresenceInfo that doPublish turns into PIDF and ties it to this account. Queuing
     * alone sends nothing; updatePresence calls sendNextPresence right after.
     */
    private void queuePresence(PresenceBasicStatus presenceBasicStatus, PresenceStatus presenceStatus, String note) {
        synchronized (this.publishLock) {
            PresenceInfo presenceInfo = new PresenceInfo();
            presenceInfo.attachAccount(this.account);
            presenceInfo.setBasicStatus(presenceBasicStatus);
            presenceInfo.setImStatus(presenceStatus.toString().toLowerCase());
            presenceInfo.setContactPriority(note);
            presenceInfo.setExpires(getAccount().sipSubscriptionExpires);
            this.presenceQueue.add(presenceInfo);
        }
    }

    /**
     * Stores the event package as first and the user part as second; processSubscribeQueue reads
     * them back in that order for hasSubscription and subscribe.
     */
    private void queueSubscribe(String resource, String eventName) {
        synchronized (this.subscriptionLock) {
            StringPair stringPair = new StringPair();
            stringPair.setFirst(eventName);
            stringPair.setSecond(resource);
            this.subscribeQueue.add(stringPair);
        }
    }

    /**
     * Registration state machine. It first stores the new state through setRegistrationState
     * (except for Progress over Ok, described below), then acts on the new state using the
     * previous one and the SIP reason. The timers it arms come back later, on their own threads,
     * through registerAccount, onRegisterGuardTimeout, onUnregisterGuardTimeout or unregister.
     */
    private void onStateChanged(RegistrationState2 newState, Reason reason) {
        if (this.account == null) {
            return;
        }
        // During an unregister the usual handling is skipped. Progress waits; Ok means the
        // registration is still live, so another unregister is scheduled for 50 ms later; any
        // other state tells the account listeners.
        if (this.unregistering) {
            switch (newState) {
                case Progress:
                    break;
                case Ok:
                    requestUnregister();
                    break;
                default:
                    for(AccountListener accountListener : accountListeners) {
                        accountListener.onAccountChanged(this);
                    }
            }
            return;
        }
        org.linphone.core.tools.Log.d(String.format("[%s] %s@%s:%d Registration Changed from %s to %s. ", account.userName, account.userName, account.defaultDomain, account.defaultPort, this.account.registrationState, newState));
        // A missing previous state counts as None, so a first Ok is not treated as a repeat of an
        // earlier Ok.
        RegistrationState2 lastState = this.account.registrationState;
        if (lastState == null) {
            org.linphone.core.tools.Log.w(TAG, "lastState null setting to none");
            lastState = RegistrationState2.None;
        }
        switch (lastState) {
            case Ok:
                switch (newState) {
                    case Progress:
                        // while registered, progress is only shown for a pending (un)register
                        if (!this.waitingForRegister && !this.waitingForUnregister) {
                            break;
                        }

                        setRegistrationState(newState);
                        break;
                    default:
                        setRegistrationState(newState);
                        break;
                }
                break;

            default:
                setRegistrationState(newState);
        }

        switch (newState) {
            case Progress:
                Log.w(TAG,String.format("PROGRESS: Waiting for register = %b", this.waitingForRegister));
                Log.w(TAG,String.format("PROGRESS: Waiting for unregister = %b", this.waitingForUnregister));
                // A Progress report while a register or an unregister is pending restarts the
                // matching guard, so the 5000 ms or 3000 ms deadline counts from the latest
                // progress.
                if (this.waitingForRegister) {
                    cancelRegisterGuard(true);
                }
                if (this.waitingForUnregister) {
                    cancelUnregisterGuard(true);
                    return;
                }
                return;
            case None:
                if (this.mailboxSyncPending) {
                    this.mailboxSyncPending = false;
                }

                if (this.unregistering) {
                    notifyListenersStopped();
                    return;
                }
                // With no SIP reason the outcome depends on the previous state. After Cleared,
                // retryRegistration starts a retry. After Ok, waitingForRegister is set and a
                // register is scheduled only when defaultDomain is empty. Otherwise nothing
                // happens. Any other reason, including the Unknown that refreshState passes,
                // schedules a register after getRetryDelay.
                switch (reason) {
                    case None:
                        if (lastState == RegistrationState2.Cleared) {
                            retryRegistration();
                            return;
                        } else if (lastState == RegistrationState2.Ok) {
                            this.waitingForRegister = true;
                            if (StringUtils.isNullOrEmpty(this.account.defaultDomain)) {
                                scheduleRegister(getRetryDelay());
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    default:
                        scheduleRegister(getRetryDelay());
                        return;
                }
            case Ok:
                // Success cancels both guards and resets the retry count, so the next failure
                // starts again with short delays.
                boolean keepStatus = false;
                cancelRegisterGuard(false);
                cancelUnregisterGuard(false);
                this.waitingForRegister = false;
                if (this.unregistering) {
                    notifyListenersStopped();
                    return;
                }
                if (this.restartPending) {
                    this.restartPending = false;
                }
                setRetryCount(0);

                // keepStatus is true when this Ok follows an Ok. Presence then keeps
                // account.presenceStatus instead of resetting to Online.
                if (lastState == RegistrationState2.Ok) {
                    keepStatus = true;
                }
                // notifyRegistrationChanged subscribes and publishes only while
                // account.registrationState is Ok; the first switch above has already stored it.
                notifyRegistrationChanged(true, true, keepStatus);
                return;
            case Cleared:
                if (this.mailboxSyncPending) {
                    this.mailboxSyncPending = false;
                }
                if (this.unregistering) {
                    notifyListenersStopped();
                    return;
                } else if (this.suspended) {
                    return;
                } else {
                    // Reads as (the register guard timed out and no unregister is awaited) or a
                    // forced re-register. Example: after updateConfiguration sets forceReregister,
                    // the Cleared caused by its unregister becomes Failed and a register is
                    // scheduled after getRetryDelay. Setting Failed here only notifies event
                    // listeners and does not re-enter this method.
                    if (this.registerGuardTimedOut && !this.waitingForUnregister || this.forceReregister) {
                        setRegistrationState(RegistrationState2.Failed);
                        scheduleRegister(getRetryDelay());
                    } else {
                        // Otherwise this is a plain unregister: both guards stop and flag
                        // listeners hear offline and settled, which clears subscriptions on the
                        // active account.
                        cancelRegisterGuard(false);
                        cancelUnregisterGuard(false);
                        notifyRegistrationChanged(false, true, false);
                    }
                    // The waiting flags and forceReregister are reset on both paths.
                    this.waitingForUnregister = false;
                    this.waitingForRegister = false;
                    this.forceReregister = false;
                    return;
                }
            case Failed:
                this.waitingForUnregister = false;
                this.waitingForRegister = false;

                if (this.mailboxSyncPending) {
                    this.mailboxSyncPending = false;
                }

                if (this.unregistering) {
                    notifyListenersStopped();
                    return;
                } else if (this.suspended) {
                    notifyRegistrationChanged(false, true, false);
                    return;
                } else {
                    cancelRegisterGuard(false);
                    // A retry is armed only when the network is reachable. When it is not, the
                    // method only logs and returns, so no timer is armed here.
                    if (isNetworkReachable()) {
                        cancelUnregisterGuard(false);
                        notifyRegistrationChanged(true, false, false);

                        int retryDelay;
                        // Authentication errors wait 30000 ms and keep the Failed state. Other
                        // failures use getRetryDelay, 3000 or 200 ms, and reset the state to None
                        // for listeners. The register is scheduled only for an enabled account.
                        if(reason != Reason.Unauthorized  && reason != Reason.Forbidden) {
                            retryDelay= getRetryDelay();
                            setRegistrationState(RegistrationState2.None);
                        }else{
                            retryDelay = 30000;
                        }
                        if(this.account.enabled) {
                            scheduleRegister(retryDelay);
                        }
                        return;
                    }
                    Log.i(TAG, String.format("[%s] Network is Disconnected", account.userName));
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Sends one SUBSCRIBE to resource@defaultDomain:defaultPort for the given package, with the
     * account's subscription expiry and no body. The address carries accountId as user data. The
     * holder is recorded under the lock, so hasSubscription sees it before the next queue entry is
     * processed.
     */
    private void subscribe(String resource, String eventName) {
        Core core = EqallManager.getCore(context);
        if (core != null) {
            synchronized (this.subscriptionLock) {
                Address subscribeAddress = core.createAddress(String.format(Locale.US, "sip:%s@%s:%d", resource, this.account.defaultDomain, Integer.valueOf(this.account.defaultPort)));
                subscribeAddress.setUserData(this.account.accountId);
                AccountEventHolder accountEventHolder = new AccountEventHolder();
                accountEventHolder.event = core.subscribe(subscribeAddress, eventName, this.account.sipSubscriptionExpires, null);
                SubscriptionState state = SubscriptionState.Pending;
                this.subscriptions.add(accountEventHolder);
            }
        }
    }

    /**
     * Starts at most one new subscription per call. It polls the head, and when that resource and
     * package are already subscribed it recurses for the next entry, which the reentrant monitor
     * allows. Later entries are started from handleSubscriptionState when a subscription becomes
     * Active, Error or Terminated. Example: a queue of dialog 201, dialog 201, presence 300, with
     * 201 already subscribed, skips both 201 entries and subscribes 300. With no Core the polled
     * entry is dropped.
     */
    private void processSubscribeQueue() {
        synchronized (this.subscriptionLock) {
            StringPair stringPair = this.subscribeQueue.size() != 0 ? this.subscribeQueue.poll() : null;
            if (stringPair != null) {
                Core core = EqallManager.getCore(context);
                if (core != null) {
                    if (!hasSubscription(stringPair.getSecond(), stringPair.getFirst())) {
                        subscribe(stringPair.getSecond(), stringPair.getFirst());
                    } else {
                        processSubscribeQueue();
                    }
                }
            }
        }
    }

    /**
     * Cancels only the Timer; registerGuardTask is left for startRegisterGuard to cancel. With
     * restart true a new 5000 ms guard is armed.
     */
    private void cancelRegisterGuard(boolean restart) {

        if(registerGuardTimer != null) {
            registerGuardTimer.cancel();
            registerGuardTimer = null;
        }

        if(restart) {
            startRegisterGuard();
        }


    }

    /**
     * Does nothing unless the account is registered. Blf, Acd, Schedule and SharedVoiceMail keys
     * are queued for dialog, MWI keys for message-summary and each configured extension for
     * presence; other MPK types are skipped. Only the first queued entry is sent right away.
     */
    public void subscribeAll(boolean removeAll) {

        if(account.registrationState != RegistrationState2.Ok) {
            return;
        }

        for (MPK mpkEntity : account.mpkList) {
            switch (mpkEntity.getType()) {
                case Blf:
                case Acd:
                case Schedule:
                case SharedVoiceMail:
                    queueSubscribe(mpkEntity.getValue(), "dialog");
                    continue;
                case MWI:
                    queueSubscribe(mpkEntity.getValue(), "message-summary");
                    continue;
                default:
            }
        }

        for(String extension : account.configuredExtension) {
            queueSubscribe(extension, "presence");
        }

        processSubscribeQueue();
    }

    /**
     * Same as subscribeAll, but only queues presence for the configured extensions.
     */
    public void subscribeContacts( ) {

        if(account.registrationState != RegistrationState2.Ok) {
            return;
        }

        for(String extension : account.configuredExtension) {
            queueSubscribe(extension, "presence");
        }

        processSubscribeQueue();
    }

    /**
     * Marks an unregister as awaited, arms the 3000 ms guard and writes the state Progress
     * directly, so event listeners are not told. The first proxy found registers for this user is
     * switched off by the edit, enableRegister, done sequence, and the Core then reports the
     * change through onRegistrationStateChanged. When no such proxy exists it returns with the
     * guard still running, so the guard timeout later sets None and retries.
     */
    public void unregister() {
        if(this.unregistering ) return;
        this.waitingForUnregister = true;
        startUnregisterGuard();
        this.account.registrationState = RegistrationState2.Progress;
        ProxyConfig foundConfig = null;

        Core core = EqallManager.getCore(context);
        if (core != null) {
            Log.i(TAG, String.format("Unregister proxy %s@%s:%d",  account.userName, account.defaultDomain, account.defaultPort));
            for (ProxyConfig config : core.getProxyConfigList()) {
                // Only the user name is compared, not the domain, so the first enabled proxy of
                // this user is taken.
                if (config.getIdentityAddress().getUsername().equals(account.userName) && config.registerEnabled()) {
                    foundConfig = config;
                    break;
                }
            }

            if (foundConfig == null) {
                Log.i(TAG, String.format("No proxy found %s@%s:%d",  account.userName, account.defaultDomain, account.defaultPort));
                return;
            }

            foundConfig.edit();
            foundConfig.enableRegister(false);
            foundConfig.done();
        }
    }

    public void addEventListener(CoreEventListener coreEventListener) {
        this.eventListeners.add(coreEventListener);
    }

    /**
     * For each resource, drops the presence holders for that user part from the list without
     * terminating their events, and marks matching contacts as not starred with type Unknown. At
     * the end the subscribe queue moves on by one entry.
     */
    public void clearPresenceFor(List<String> resourcesId) {
        for(String resource : resourcesId) {
            Iterator<AccountEventHolder> iterator = subscriptions.iterator();
            while(iterator.hasNext()) {
                AccountEventHolder holder = iterator.next();
                if(holder.event.getName().equals("presence") &&
                        holder.event.getResource().getUsername().equals(resource)
                ) {
                    iterator.remove();
                }
            }

            if(ContactManager.getInstance() != null) {
                List<PersonalContact> personalContacts = ContactManager.getInstance().findContacts(resource);
                for (PersonalContact contact : personalContacts) {
                    contact.setStarred(false);
                    contact.setContactType(PresenceStatus.Unknown);

                }
            }
        }

        processSubscribeQueue();
    }

    private void clearPending() {
    }

    private void clearListeners() {
    }

    /**
     * Adds to accountFlagsListeners, which notifyRegistrationChanged notifies; lifecycle listeners
     * use addLifecycleListener.
     */
    public void addAccountListener(AccountFlagsListener accountFlagsListener) {
        this.accountFlagsListeners.add(accountFlagsListener);
    }

    /**
     * Detaches the Core listener so Core callbacks stop reaching this registrar, and sets
     * suspended so retries and unregister requests stop. startCoreListener undoes both by
     * installing a new listener.
     */
    public void suspend() {
        suspended = true;
        Core core = EqallManager.getCore(context);
        if (core != null) {
            core.removeListener(this.coreListener);
        }
    }

    public void addRegistrationListener(AccountFlagsListener accountFlagsListener) {
        this.registrationListeners.add(accountFlagsListener);
    }

    /**
     * Runs only while registered. The status is written to the account passed in, which can be
     * another object than this registrar's own account. A new PresenceInfo is queued only while
     * presenceState has no event, with basic status Closed for Offline and Open for every other
     * status; sendNextPresence then sends one queued entry.
     */
    public void updatePresence(boolean refresh, PresenceStatus presenceStatus, AccountEntity signInAccount) {
        if (this.account.registrationState != RegistrationState2.Ok) return;
        signInAccount.presenceStatus = presenceStatus;
        if (this.presenceState.event == null) {
            queuePresence(presenceStatus == PresenceStatus.Offline ? PresenceBasicStatus.Closed : PresenceBasicStatus.Open, presenceStatus, "0.8");
        } else if (this.presenceState.uri != null && !this.presenceState.uri.isEmpty()) {
            PresenceBasicStatus basicStatus = presenceStatus == PresenceStatus.Offline ? PresenceBasicStatus.Closed : PresenceBasicStatus.Open;
        }
        sendNextPresence();
    }

    public void addLifecycleListener(AccountListener accountListener) {
        this.accountListeners.add(accountListener);
    }

    public void addPresenceListener(PresenceCallback presenceListener) {
        this.presenceListeners.add(presenceListener);
    }

    /**
     * Compares the stored state with the state of the proxy whose ref key is
     * accountId_domain:port. On a difference it runs onStateChanged with Reason.Unknown and
     * returns the Core's state. For example, a proxy now at None schedules a register through the
     * default reason branch. With no matching proxy, or no Core, the stored state is returned.
     */
    public RegistrationState2 refreshState() {
        Core core = EqallManager.getCore(context);
        if (core != null) {
            String refKey = String.format(Locale.getDefault(), "%s_%s:%d", this.account.accountId, this.account.defaultDomain, Integer.valueOf(this.account.defaultPort));
            ProxyConfig[] proxyConfigList = core.getProxyConfigList();
            for (ProxyConfig proxyConfig : proxyConfigList) {
                if (refKey.equals(proxyConfig.getRefKey())) {
                    RegistrationState2 state = RegistrationState2.fromCode(proxyConfig.getState().toInt());
                    if (this.account.registrationState != state) {
                        onStateChanged(state, Reason.Unknown);
                        return state;
                    }
                }
            }
            return this.account.registrationState;
        }
        return this.account.registrationState;
    }

    /**
     * Cancels the previous guard timer and task, then arms onRegisterGuardTimeout to run after
     * getRegisterGuardTimeoutValue (5000 ms) unless cancelRegisterGuard runs first. onStateChanged
     * also re-arms it on Progress while a register is awaited.
     */
    public void startRegisterGuard() {

        if(registerGuardTimer != null) {
            registerGuardTimer.cancel();
            registerGuardTimer = null;
        }

        if(registerGuardTask != null) {
            registerGuardTask.cancel();
            registerGuardTask = null;
        }

        registerGuardTask = new RefreshTask(this) {
            @Override
            public void run() {
                registerGuardTask.getTarget().onRegisterGuardTimeout();
            }
        };
        registerGuardTimer = new Timer();
        try {
            registerGuardTimer.schedule(registerGuardTask,  getRegisterGuardTimeoutValue());
        } catch (IllegalStateException e) {
            startRegisterGuard();
            return;
        }
        Log.d(TAG, String.format("[%s] STARTING Register guard timer", account.userName));
    }

    /**
     * Removes every proxy of this account whose identity domain is one of availableDomains,
     * together with its auth info for that user and host. Each pass rescans the Core list, and the
     * number of passes is the proxy count taken at the start, which bounds the loop. Example: with
     * 3 proxies of which 2 belong here, passes one and two remove them and pass three finds none.
     */
    public void removeProxyConfigs() {
        Core core = EqallManager.getCore(context);
        if (core == null) {
            return;
        }
        int counts = core.getProxyConfigList().length;

        // each pass disables and removes one proxy of this account whose host is one of its domains
        while (counts > 0) {
            ProxyConfig config = null;
            String host = "";
            for (ProxyConfig eachProxy : core.getProxyConfigList()) {
                String userName = eachProxy.getIdentityAddress().getUsername();
                if (userName != null && userName.equals(this.getAccount().userName)) {
                    host = eachProxy.getIdentityAddress().getDomain();

                    for (HostEntry domain : this.account.availableDomains) {
                        if (domain.getHost().equals(host)) {
                            config = eachProxy;
                            eachProxy.edit();
                            eachProxy.enableRegister(false);
                            eachProxy.done();
                            break;
                        }
                    }

                    if (config != null) {
                        break;
                    }
                }
            }
            if (config != null) {

                AuthInfo authInfo = core.findAuthInfo("", this.account.userName, host);
                if (authInfo != null) {
                    org.linphone.core.tools.Log.i("Removing auth info:", this.account.userName, "@", host);
                    core.removeAuthInfo(authInfo);
                }
                org.linphone.core.tools.Log.i("Removing proxy:", this.account.userName, "@", host);
                core.removeProxyConfig(config);
            }
            counts--;
        }
    }

    /**
     * Replaces the five listener lists with empty ones, dropping every registration, and cancels
     * both guard timers. Scheduled register and unregister timers are left as they are.
     */
    public void resetAll() {
        this.accountFlagsListeners = new ArrayList<>();
        this.registrationListeners = new ArrayList<>();
        this.eventListeners = new ArrayList<>();
        this.presenceListeners = new ArrayList<>();
        this.accountListeners = new ArrayList<>();
        clearListeners();
        clearPending();
        cancelUnregisterGuard(false);
        cancelRegisterGuard(false);
    }

    /**
     * Register guard deadline in milliseconds, read by startRegisterGuard.
     */
    private int getRegisterGuardTimeoutValue() {
        return 5000;
    }

    /**
     * Cancels the register and unregister timers and their guards, then drops the account, so
     * later callbacks stop at their null checks.
     */
    public void dispose() {
        Log.i(TAG, String.format("[%s] Account registrator disposed", account.userName));

        if(registerTimer != null) {
            registerTimer.cancel();
            registerTimer = null;
        }

        if(unregisterTimer != null) {
            unregisterTimer.cancel();
            unregisterTimer = null;
        }

        if(registerGuardTimer != null) {
            registerGuardTimer.cancel();
            registerGuardTimer = null;
        }

        if(unregisterGuardTimer != null) {
            unregisterGuardTimer.cancel();
            unregisterGuardTimer = null;
        }

        unregisterGuardTask = null;
        registerGuardTask  = null;
        setAccount(null);
    }

    public AccountEntity getAccount() {
        return this.account;
    }

    public Queue<HostEntry> getSessionQueue() {
        return this.sessionQueue;
    }

    /**
     * Builds the Core primary contact from the transport, default domain and port, in display-name
     * form when a display name is set. A port of 0 is replaced with ringTimeout, and udp omits the
     * transport parameter. Example: user 100, domain host, port 5060, tcp and display name Desk
     * give "Desk" <sip:100@host:5060;transport=tcp>; without a display name the result is
     * sip:100@host:5060;transport=tcp.
     */
    public String buildContactUri() {
        String lowerTransport = this.account.transport.toLowerCase();
        String domain = this.account.defaultDomain;
        int port = this.account.defaultPort;
        if (port == 0) {
            port = this.account.ringTimeout;
        }
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNullOrEmpty(this.account.displayName)) {
            sb.append("sip:" + this.account.userName + "@" + domain + ":" + port);
            if (!lowerTransport.equals("udp")) {
                sb.append(";transport=" + lowerTransport);
            }
        } else {
            sb.append("\"" + this.account.displayName + "\" <sip:" + this.account.userName + "@" + domain + ":" + port);
            if (!lowerTransport.equals("udp")) {
                sb.append(";transport=" + lowerTransport);
            }
            sb.append(">");
        }
        return sb.toString();
    }

    public EventEntry getPresenceState() {
        return this.presenceState;
    }

    /**
     * Returns 3000 ms when the account has exactly one preferred network interface, and 200 ms
     * otherwise or when there is no account. The result is also kept in retryDelay.
     */
    public int getRetryDelay() {
        if(this.account != null) {
            if(this.account.preferredNetworkInterfaces.size() == 1) {
                retryDelay = 3000;
            }else {
                retryDelay = 200;
            }
        }else{
            retryDelay = 200;
        }
        return retryDelay;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public boolean isConfigUpdated() {
        return this.configUpdated;
    }

    /**
     * With reregister, forces a full re-register: configUpdated and forceReregister are set,
     * defaultDomain is emptied, the guards stop, the proxy is unregistered, every proxy of the
     * account on its available domains is removed, and the retry count restarts. Without it, an
     * active registrar only sets lineAppearance as the Core's maximum call count and reapplies
     * media encryption.
     */
    public void updateConfiguration(boolean reregister) {
        if (reregister) {
            org.linphone.core.tools.Log.i(String.format("[%s] Configuration updated. Re-registering account", account.userName));
            this.configUpdated = true;
            this.forceReregister = true;
            this.account.defaultDomain = "";
            cancelRegisterGuard(false);
            cancelUnregisterGuard(false);
            // unregister runs before removeProxyConfigs because it looks the proxy up in the Core
            // list to switch registration off, and the removal would leave nothing to find.
            unregister();
            removeProxyConfigs();
            setRetryCount(0);
        }else if(this.active) {
            org.linphone.core.tools.Log.i(String.format("[%s] Update Core Settings", account.userName));
            Core core = EqallManager.getCore(context);
            if (core != null) {

                core.setMaxCalls(this.account.lineAppearance);
                EqallManager.getInstance(context).applyMediaEncryption(this.account);

            }
        }


        // Account listeners hear about every call, with or without a re-register and whether
        // active or not.
        for(AccountListener listener : accountListeners) {
            listener.onAccountChanged(this);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Ignores events whose user data is not this account's id, then passes the resource user part
     * and the new state to every event listener's onPublishStateChanged.
     */
    public void handlePublishState(Event event, PublishState publishState) {
        Object userData = event != null ? event.getUserData() : null;

        if(!isOwnAccountUser(userData)) return;

        Log.i(TAG, String.format("[%s] Publish State Changed: %s to %s. Reason: %s",  this.account.userName, event.getResource().getUsername(), publishState, event.getReason()));
        notifyPublishState(event.getResource().getUsername(), publishState);

        if (publishState == PublishState.Cleared) {
            return;
        }
        publishState = PublishState.Error;
    }

    /**
     * Active starts the next queued subscription. Error or Terminated first removes the holder, so
     * hasSubscription stops matching it and the resource can be subscribed again if queued again,
     * then starts the next entry. Listeners are told between these steps.
     */
    public void handleSubscriptionState(Event event, SubscriptionState subscriptionState) {
        Log.i(TAG, String.format("[%s] subscription State Changed: %s to %s. Reason: %s", this.account.userName, event.getResource().getUsername(), subscriptionState, event.getReason()));
        if (subscriptionState == SubscriptionState.Active) {
            processSubscribeQueue();
        }
        notifySubscriptionState(event.getResource().getUsername(), event.getName(), subscriptionState);

        if (subscriptionState == SubscriptionState.Error || subscriptionState == SubscriptionState.Terminated) {
            removeSubscription(event);
            processSubscribeQueue();
        }
    }

    /**
     * Parses the PIDF body and reports only the first tuple with a non-empty status message, keyed
     * by the notifying user part. A body whose tuples all lack a message produces no callback.
     * Parse errors are logged and the notify is dropped.
     */
    public void onPresenceNotify(Event event, Content content) {
        String contentBuff = content.getStringBuffer();
        if (!StringUtils.isNullOrEmpty(contentBuff)) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(contentBuff.getBytes(StandardCharsets.UTF_8));
            PresenceParser presenceParser = new PresenceParser();
            try {

                for (Tuple tuple : presenceParser.parse(buffer).tuples) {

                    if (!StringUtils.isNullOrEmpty(tuple.status.message)) {
                        notifyPresenceChanged(event.getResource().getUsername(), tuple);
                        return;
                    }

                }
            } catch (XmlPullParserException e1) {
                org.linphone.core.tools.Log.e(TAG,e1);
                e1.printStackTrace();
            } catch (IOException e1) {
                org.linphone.core.tools.Log.e(TAG,e1);
                e1.printStackTrace();
            }
        }
    }

    public void notifyPublishState(String username, PublishState publishState) {

        for (CoreEventListener coreEventListener : this.eventListeners) {
            coreEventListener.onPublishStateChanged(this, username, publishState);
        }
    }

    /**
     * Writes the stored state and tells every event listener. unregister writes the field directly
     * and skips this notification.
     */
    public void setRegistrationState(RegistrationState2 registrationState) {
        this.account.registrationState = registrationState;
        for (CoreEventListener coreEventListener : this.eventListeners) {
            coreEventListener.onRegistrationStateChanged(this, registrationState);
        }
    }

    public void notifySubscriptionState(String username, String eventPackage, SubscriptionState subscriptionState) {

        for (CoreEventListener coreEventListener : this.eventListeners) {
            coreEventListener.onSubscriptionStateChanged(this, username, eventPackage, subscriptionState);
        }
    }

    public void removeEventListener(CoreEventListener coreEventListener) {
        this.eventListeners.remove(coreEventListener);
    }

    /**
     * Handles a dialog-info body for a watched key. It parses the dialogs, keeps one per state,
     * and maps each dialog's direction and state text to enums before applyDialogState updates the
     * matching MPKs. Parse errors are logged and the notify is dropped.
     */
    public void onDialogNotify(Event event, Content content) {
        String contentBuff = content.getStringBuffer();
        if (!StringUtils.isNullOrEmpty(contentBuff)) {

            ByteArrayInputStream buffer = new ByteArrayInputStream(contentBuff.getBytes(StandardCharsets.UTF_8));
            DialogParser dialogParser = new DialogParser();


            try {

                List<Dialog2> dialogs = dialogParser.parse(buffer);
                // one dialog per state, ordered by the position of its state in dialogStates
                HashMap hashMap = new HashMap();
                for (Dialog2 dialog : dialogs) {
                    // A state missing from dialogStates gets key -1, sorts first and is applied as
                    // DialogState.None before any known state. Two dialogs with the same state
                    // share a key, and the later one in the body replaces the earlier one.
                    hashMap.put(this.dialogStates.indexOf(dialog.getState()), dialog);
                }
                TreeMap<Integer, Dialog2> sortedDialogState = new TreeMap<>(hashMap);
                Iterator iterator = sortedDialogState.values().iterator();
                while (iterator.hasNext()) {
                    Dialog2 sortedDialog = (Dialog2) iterator.next();

                    DialogState dialogState = DialogState.None;
                    DialogStateDirection direction = DialogStateDirection.none;
                    String directionValue = sortedDialog.getDirection();
                    // Only "recipient" and "initiator" are recognised, by hash and then equals;
                    // any other direction text stays none.
                    char code = 65535;
                    int hashCode = directionValue.hashCode();
                    if (hashCode != -248987089) {
                        if (hashCode == 820081177 && directionValue.equals("recipient")) {
                            code = 0;
                        }
                    } else if (directionValue.equals("initiator")) {
                        code = 1;
                    }
                    switch (code) {
                        case 0:
                            direction = DialogStateDirection.recipient;
                            break;
                        case 1:
                            direction = DialogStateDirection.initiator;
                            break;
                    }
                    switch (sortedDialog.getState()) {
                        case "terminated":
                            dialogState = DialogState.Terminated;
                            break;
                        case "confirmed":
                            dialogState = DialogState.Confirmed;
                            break;
                        case "early":
                            dialogState = DialogState.Early;
                            break;
                        case "proceeding":
                            dialogState = DialogState.Proceeding;
                            break;
                    }
                    // Dialogs are applied in ascending key order, so when a body holds a
                    // terminated and a confirmed dialog for one key, the MPK ends Confirmed.
                    applyDialogState(event.getResource().getUsername(), dialogState, direction, sortedDialog.getCallId());
                }
            } catch (XmlPullParserException e1) {
                org.linphone.core.tools.Log.e(TAG,e1);
                e1.printStackTrace();
            } catch (IOException e1) {
                org.linphone.core.tools.Log.e(TAG,e1);
                e1.printStackTrace();
            }
        }
    }

    public void removeAccountListener(AccountFlagsListener accountFlagsListener) {
        this.accountFlagsListeners.remove(accountFlagsListener);
    }

    /**
     * Parses a message-summary body line by line. It reads the new and old counts from
     * "Voice-Message:" and the waiting flag from "Messages-Waiting:", stores them on the account
     * and tells event listeners when a summary line was found.
     */
    public void onMessageSummaryNotify(Event event, Content content) {
        // Splits on carriage return, comma or line feed; empty pieces are skipped.
        String[] lines = content.getStringBuffer().split("[\r,\n]");
        int newMessages = 0;
        int totalMessages = 0;
        boolean messagesWaiting = false;
        boolean summaryFound = false;
        for (String line : lines) {
            if (!StringUtils.isNullOrEmpty(line)) {
                // "Messages-Waiting: " is 18 characters long, so substring(18) is the value; only
                // "yes", in any letter case, sets the flag.
                if (!line.startsWith("Messages-Waiting: ")) {
                    if (line.startsWith("Voice-Message: ")) {
                        try {
                            int indexOf = line.indexOf("/");
                            if (indexOf != -1) {
                                // "Voice-Message: new/old"; the total is new plus old
                                boolean parsed = true;
                                try {
                                    // "Voice-Message: " is 15 characters long, so substring(15,
                                    // slash) is the new count. For "Voice-Message: 2/5 (1/0)" that
                                    // gives 2, the text after the first slash gives 5, and the
                                    // total is 7.
                                    newMessages = Integer.parseInt(line.substring(15, indexOf));
                                } catch (NumberFormatException e) {
                                    newMessages = 0;
                                    parsed = false;
                                    org.linphone.core.tools.Log.e(e);
                                } catch (Exception e) {
                                    newMessages = 0;
                                    org.linphone.core.tools.Log.e(TAG, e);
                                    e.printStackTrace();
                                    // An unexpected error while reading the new count skips the
                                    // rest of this line without marking a summary as found.
                                    continue;
                                }
                                if (parsed) {
                                    this.account.retryCount = newMessages;
                                }
                                try {
                                    // Urgent counts in parentheses ("2/5 (1/0)") follow the old count.
                                    totalMessages = Integer.parseInt(line.substring(indexOf + 1).split("[ (]")[0]) + newMessages;
                                } catch (NumberFormatException e2) {
                                    org.linphone.core.tools.Log.e(e2);
                                }
                                summaryFound = true;
                            }
                        } catch (Exception e1) {
                            org.linphone.core.tools.Log.e(TAG, e1);
                            e1.printStackTrace();
                        }
                    }
                } else {
                    messagesWaiting = line.substring(18).toLowerCase().equals("yes");
                    summaryFound = true;
                }
            }

        }
        // newMessages is stored in account.retryCount, the total in account.keepAliveInterval and
        // the waiting flag in account.hasUrgentVoicemail, on every notify.
        this.account.retryCount = newMessages;
        this.account.keepAliveInterval = totalMessages;
        this.account.hasUrgentVoicemail = messagesWaiting;
        // Listeners are told only when a Messages-Waiting line or a Voice-Message line with a
        // slash was seen, while the account fields above get zeros and false when nothing parsed.
        if (event.getResource() != null && summaryFound) {
            notifyVoicemailChanged(event.getResource().getUsername(), totalMessages, newMessages, messagesWaiting);
        }
    }

    public void removeRegistrationListener(AccountFlagsListener accountFlagsListener) {
        this.registrationListeners.remove(accountFlagsListener);
    }

    /**
     * Reached for every notify name other than dialog, presence and message-summary, but acts only
     * on check-sync. EqallManager then provisions again from account.provisioningUri, and
     * ContactManager, when present, refreshes this account's contacts.
     */
    public void onCheckSyncNotify(Event event, String notifyEventName, Content content) {
        if (notifyEventName != null && notifyEventName.equals("check-sync")) {

            EqallManager.getInstance(context).provisionRemoteConfig(this.account.provisioningUri, this);

            ContactManager contactManager = ContactManager.getInstance();
            if(contactManager != null) {
                contactManager.refreshContacts(this.account, isActive(), true);
            }
        }
    }

    public void removeLifecycleListener(AccountListener accountListener) {
        this.accountListeners.remove(accountListener);
    }

    public void removePresenceListener(PresenceCallback presenceListener) {
        this.presenceListeners.remove(presenceListener);
    }

    /**
     * Empties defaultDomain and the session queue, restarts the retry count and sets
     * forceReregister, so the next Cleared report schedules a register instead of reporting
     * offline.
     */
    public void resetForNewDomain() {
        this.configUpdated = true;
        this.forceReregister = true;
        setRetryCount(0);
        this.sessionQueue.clear();
        this.account.defaultDomain = "";
    }

    /**
     * Runs on the guard's timer thread. The flag makes retryRegistration restart the count, so
     * this retry uses getRetryDelay instead of 120000 ms, and it makes a later Cleared schedule a
     * register.
     */
    public void onRegisterGuardTimeout() {
        Log.w(TAG, String.format("[%s] Registration GUARD Timout. %s:%d",  account.userName, account.defaultDomain, account.defaultPort));
        this.registerGuardTimedOut = true;
        retryRegistration();
    }

    /**
     * Resets the account for going offline. Every MPK loses its dialog state and direction, the
     * feature codes go back to the single VoiceMail "*0" entry, and the three string queues are
     * emptied. Each subscription is reported Terminated to listeners, terminated in the Core and
     * removed. A null mpkList is replaced with an empty list first.
     */
    public void clearSubscriptions() {

        if (this.account.mpkList == null) {
            this.account.mpkList = new ArrayList<>();
        }
        for (MPK next : this.account.mpkList) {
            next.setDialogState(DialogState.None);
            next.setDirection(DialogStateDirection.none);
        }

        this.account.defaultFeatureCodes = new LinkedHashSet<FeatureCode>() {

            {
                add(new FeatureCode("VoiceMail", "*0"));
            }
        };

        synchronized (this.subscriptionLock) {
            this.pendingQueue.clear();
            this.waitingQueue.clear();
            this.subscribeQueue.clear();
            // Each pass removes the holder at index 0 through removeSubscription, which finds it
            // by equals on the same event; that removal is what ends the loop.
            while (this.subscriptions.size() > 0) {
                AccountEventHolder accountEventHolder = this.subscriptions.get(0);
                notifySubscriptionState(accountEventHolder.event.getResource().getUsername(), accountEventHolder.event.getName(), SubscriptionState.Terminated);
                accountEventHolder.event.terminate();
                removeSubscription(accountEventHolder.event);
            }
        }
    }

    /**
     * Starts a new register attempt after guard timeouts. When suspended it does nothing. When the
     * network is unreachable it sets Failed for listeners and arms no timer. Otherwise the count
     * restarts when the state is None or the register guard timed out, then grows by one, and any
     * attempt after the first waits 120000 ms.
     */
    public void retryRegistration() {
        if (this.suspended) {
            Log.i(TAG, String.format("[%s] System suspended. Skip registration",  this.account.userName));
            return;
        }
        // Cancelling is enough here without clearing the field, because scheduleRegister replaces
        // both the timer and the task.
        if (registerTimer != null) {
            registerTimer.cancel();
        }
        if (!isNetworkReachable()) {
            Log.i(TAG, String.format("[%s] Network is unreachable. Skip registration",  this.account.userName));
            setRegistrationState(RegistrationState2.Failed);
            return;
        }
        if (this.account.registrationState == RegistrationState2.None || this.registerGuardTimedOut) {
            setRetryCount(0);
        }
        setRetryCount(getRetryCount() + 1);
        Log.i(TAG, String.format("[%s] NScedule register task. %d retry", account.userName, getRetryCount()));
        // Example: from None the count becomes 1 and the delay is getRetryDelay, which is 3000 ms
        // with one preferred interface. A call that finds the count at 1 or more, with state
        // Failed and no guard timeout, raises it and waits 120000 ms.
        scheduleRegister(getRetryCount() > 1 ? 120000 : getRetryDelay());
    }

    /**
     * Resumes after suspend, restarts the retry count and installs a new Core listener whose
     * callbacks feed the handlers above. Notifies and registration changes are posted to the main
     * looper, publish state is routed by account id, and subscription state is handled on the
     * calling thread.
     */
    public void startCoreListener() {
        this.suspended = false;
        setRetryCount(0);
        this.coreListener = new CoreListenerStub() {


            @Override
            public void onNotifyReceived(Core core, final Event event, final String notifyEventName, final Content content) {

                if (account == null) {
                    return;
                }

                // Only notifies whose From user and domain equal this account's user and
                // defaultDomain are handled. The work is posted to the main looper, so the notify
                // handlers run on the main thread.
                if (account.userName.equals(event.getFrom().getUsername()) && account.defaultDomain.equals(event.getFrom().getDomain())
                ) {

                    new Handler(Looper.getMainLooper()).post( new Runnable() {
                        @Override
                        public void run() {
                            if (event == null) {

                                org.linphone.core.tools.Log.w(TAG,"onNotifyReceived(), new Runnable(), Event lev is null, returning.");
                                return;
                            }

                            switch (event.getName()) {
                                case "dialog":
                                    onDialogNotify(event, content);
                                    break;
                                case "presence":
                                    onPresenceNotify(event, content);
                                    break;
                                case "message-summary":
                                    onMessageSummaryNotify(event, content);
                                    break;
                                default:
                                    // Every other event name goes to onCheckSyncNotify, which acts
                                    // only on check-sync.
                                    onCheckSyncNotify(event, notifyEventName, content);
                                    break;
                            }
                        }
                    });
                }


            }






            // Routes the change, by the accountId that doPublish stored as user data, to whichever
            // registrar EqallManager returns for that id, which can be another account's
            // registrar.
            @Override
            public void onPublishStateChanged(Core core, Event event, PublishState publishState) {
                AccountRegistrar registrator = null;

                String accountId = event.getUserData() != null ? event.getUserData().toString() : "";

                EqallManager equallManager = EqallManager.getInstance(context);
                registrator = equallManager.findRegistratorById(accountId);



                if (registrator != null) {
                    registrator.handlePublishState(event, publishState);
                }



            }




            // The Core state is converted to RegistrationState2 through its integer code and
            // posted to the main looper, so on this path handleRegistrationState, onStateChanged
            // and the listeners they call run on the main thread.
            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {

                final RegistrationState2 registrationState2 = RegistrationState2.fromCode(state.toInt());

                new Handler(Looper.getMainLooper()).post( () -> handleRegistrationState(proxyConfig, registrationState2, message));




            }


            // Runs on the Core's calling thread and is not posted. Besides the From user and
            // domain, the identity user of the Core's default proxy must equal the account user;
            // setActive makes this account's proxy that default.
            @Override
            public void onSubscriptionStateChanged(Core core, Event event, SubscriptionState subscriptionState) {

                if(account == null) {
                    return;
                }
                if(account.userName.equals(event.getFrom().getUsername()) &&
                        account.defaultDomain.equals(event.getFrom().getDomain()) &&
                        account.userName.equals(core.getDefaultProxyConfig().getIdentityAddress().getUsername())
                ) {

                    handleSubscriptionState(event, subscriptionState);
                }


                }

        };
        // With no Core the listener is built but not attached, so no callbacks arrive.
        Core core = EqallManager.getCore(context);
        if (core != null) {
            core.addListener(coreListener);
        }
    }

    /**
     * Schedules a check 50 ms later that unregisters if the account is still Progress or Ok. It is
     * skipped while suspended or without network. onStateChanged calls it when an Ok arrives
     * during an unregister.
     */
    public void requestUnregister() {
        if (suspended) {
            Log.i(TAG, String.format("[%s] System suspended. Skip unregistration", account.userName));
            return;
        }
        if (unregisterTimer != null) {
            unregisterTimer.cancel();
        }
        if (!isNetworkReachable()) {
            Log.i(TAG, String.format("[%s] Network is unreachable. Skip registration", account.userName));
            return;
        }


        scheduleUnregister(50);
    }

    /**
     * With null, both guard timers stop; dispose cancels the register and unregister timers before
     * calling this. With an account, presenceNote takes the account's current default domain.
     */
    public void setAccount(AccountEntity account) {
        this.account = account;
        if (account == null) {
            clearListeners();
            clearPending();
            cancelUnregisterGuard(false);
            cancelRegisterGuard(false);
        } else {
            account.presenceNote = account.defaultDomain;
            Log.i(TAG, String.format("[%s] New Account Added: %s", account.userName, account.accountId));
        }
    }

    public void setConfigUpdated(boolean configUpdated) {
        this.configUpdated = configUpdated;
    }

    public void setSessionQueue(Queue<HostEntry> queue) {
        this.sessionQueue = queue;
    }

    /**
     * Repeated activation returns early, so onAccountActivated is not sent twice, while
     * deactivation always goes through and only clears the flag. For an enabled account,
     * activation sets the Core primary contact from buildContactUri and makes the proxy with ref
     * key accountId_domain:port the Core default, which onSubscriptionStateChanged relies on.
     */
    public void setActive(boolean active) {

        if(this.active == true && active == true) {
            return;
        }

        this.active = active;
        if(active && this.account.enabled) {
            Core core = EqallManager.getCore(context);
            if (core != null) {
                core.setPrimaryContact(buildContactUri());
                String refKey = String.format(Locale.getDefault(), "%s_%s:%d", this.account.accountId, this.account.defaultDomain, Integer.valueOf(this.account.defaultPort));

                ProxyConfig[] proxyConfigList = core.getProxyConfigList();
                for (ProxyConfig proxyConfig : proxyConfigList) {
                    if (proxyConfig.getRefKey().equals(refKey)) {
                        core.setDefaultProxyConfig(proxyConfig);
                        break;
                    }
                }
            }
        }


        // Listeners hear about activation even when the account is disabled and no Core setting
        // was changed.
        if (this.active) {
            for (CoreEventListener callListener : this.eventListeners) {
                callListener.onAccountActivated(this);
            }
        }
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
