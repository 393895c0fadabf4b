/*
 * Base activity for the app's main screens. It builds the shared layout (top bar, bottom
 * navigation tabs, status bar, notification bar, side menu and MPK drawer) and keeps that layout
 * in step with the SIP accounts and the calling core. onCreate finds the views and fragments and
 * builds the listener objects. onResume attaches those listeners to the core, every account
 * registrar, the accounts manager and the chat manager, and onPause detaches them, so most events
 * reach the screen only while it is in the foreground. Registration, activation and voicemail
 * events pass through refreshRegistrations and the private update helpers, which push an active
 * registrar's account into the status bar, the notification bar and the MPK menu. The class also
 * routes calls, the back key, fragment display and runtime permission requests.
 */
package com.drabenia.eqall.activities;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drabenia.eqall.App;
import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.account.mailbox.FeatureCode;
import com.drabenia.eqall.account.presence.PresenceCallback;
import com.drabenia.eqall.chat.ChatActivity;
import com.drabenia.eqall.chat.ChatManager;
import com.drabenia.eqall.chat2.Conversation;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.dialer.DialerActivity;
import com.drabenia.eqall.listeners.CallRecordListener;
import com.drabenia.eqall.listeners.CoreEventListener;
import com.drabenia.eqall.listeners.EntriesListener;
import com.drabenia.eqall.listeners.StringFlagListener;
import com.drabenia.eqall.menu.SideMenuFragment;
import com.drabenia.eqall.mpk.DialogState;
import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.mpk.MpkMenuFragment;
import com.drabenia.eqall.mpk.TypeMPK;
import com.drabenia.eqall.notification.NotificationBarFragment;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.settings.AppSettings;
import com.drabenia.eqall.status.StatusBarFragment;
import com.drabenia.eqall.util2.StringUtils;

import common.ui.fragments.EmptyFragment;
import common.ui.helpers.ActivityHelper;
import framework.common.util.CameraUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.linphone.call.CallActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.contacts.ContactsActivity;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.tools.Log;
import org.linphone.history.HistoryActivity;

/**
 * Abstract screen shared by the app's tabbed activities. requestStartupPermissions reads the
 * protected permissions array at every onStart, so the array present at that moment is what gets
 * requested, and null requests nothing. activityName appears in lifecycle logs, and the value
 * "Dialer" also stops onResume from toggling the back-to-call button.
 */
public abstract class MainActivity extends BaseActivity implements StatusBarFragment.SideMenuListener, MpkMenuFragment.MpkClikedListener, NotificationBarFragment.ActionListener, AccountsManager.AccountsLifecycleCallback, StatusBarFragment.BackToCallListener

{
    /**
     * Both bars are found in onCreate and cleared in onDestroy, so the show and hide helpers work
     * only between those two calls.
     */
    private LinearLayout topBar, bottomNavigationBar;
    private TextView topBarTitle;
    /**
     * Startup permission list, requested with request code 1 from onStart; entries already granted
     * are filtered out before asking.
     */
    protected String[] permissions;

    /**
     * Each bottom tab has a selected icon, a normal icon and a caption. onResume resets all four
     * tabs to the normal icon, with the caption hidden.
     */
    protected ImageView contactsSelectIcon, historySelectIcon, dialerSelectIcon, chatSelectIcon;
    protected ImageView contactsNormalIcon, historyNormalIcon, dialerNormalIcon, chatNormalIcon;
    protected TextView contactsCaption, historyCaption, dialerCaption, chatCaption;
    protected SideMenuFragment sideMenuFragment;
    protected MpkMenuFragment mpkMenuFragment;
    protected StatusBarFragment statusBarFragment;
    protected NotificationBarFragment notificationBarFragment;
    /**
     * isRootScreen decides what the back key does, and isSubView, when true, stops onResume and
     * popBackStack from showing the bottom bar; onCreate starts them at true and false.
     */
    protected boolean isRootScreen, isSubView;
    /**
     * Badge views for the missed call count and the unread chat count, hidden whenever the count
     * is zero.
     */
    private TextView missedCallsText, missedChatsText;
    protected String activityName = "";

    /**
     * Listener objects built once in onCreate. The first five are attached in onResume and
     * detached in onPause, while accountRemovedListener stays registered from onCreate to
     * onDestroy.
     */
    private CoreListenerStub coreListener;
    private CoreEventListener registrationListener;
    private PresenceCallback presenceListener;
    private EntriesListener accountsLoadListener;
    private CallRecordListener chatRoomListener;
    private StringFlagListener accountRemovedListener;

    private void showTopBar() {
        topBar.setVisibility(View.VISIBLE);
    }




    /**
     * Null accounts are ignored. When the MPK fragment is already known, the account's mpkList is
     * pushed into it. Otherwise the fragment is looked up and wired to the drawer, but no buttons
     * are pushed in that call; the next call with an account fills them.
     */
    private void updateMpkButtons(AccountEntity account) {
        if (account != null) {
            if (mpkMenuFragment != null) {
                mpkMenuFragment.updateButtons(account.mpkList);
                return;
            }
            Log.w("[MainActivity] ", "updateMpkButtons() mMpkMenuFragment is null, initiating");
            mpkMenuFragment = (MpkMenuFragment) getSupportFragmentManager().findFragmentById(R.id.mpk_fragment);
            if (mpkMenuFragment != null) {
                DrawerLayout mSideMenu = findViewById(R.id.side_menu);
                RelativeLayout mMpkMenuContent = findViewById(R.id.mpk_content);
                mpkMenuFragment.setDrawer(mSideMenu, mMpkMenuContent);
            }
        }
    }

    /**
     * Three cases. A registered account (state Ok) gets its voicemail counters, presence and
     * forwarding highlight shown. An account in any other state is shown as offline with zero
     * voicemail and no highlight. A null account disables the MPK entry and clears the voicemail
     * view. Nothing happens when the notification bar fragment is absent.
     */
    private void updateNotificationBar(AccountEntity account) {
        if (notificationBarFragment != null) {
            if (account != null) {
                notificationBarFragment.setMpkEnabled(true);
                if (account.registrationState == RegistrationState2.Ok) {
                    // The account's keepAliveInterval, retryCount and hasUrgentVoicemail fill the
                    // three voicemail count arguments, in that order.
                    notificationBarFragment.updateVoicemailCount(account.keepAliveInterval, account.retryCount, account.hasUrgentVoicemail);
                    notificationBarFragment.setPresence(account.presenceStatus, true);
                    notificationBarFragment.setUcfHighlighted(account.registered);
                    notificationBarFragment.updateVoicemails(account);
                } else {
                    notificationBarFragment.updateVoicemailCount(0, 0, false);
                    notificationBarFragment.setPresence(PresenceStatus.Offline, false);
                    notificationBarFragment.setUcfHighlighted(false);
                    // An unregistered account only offers the voicemail feature code
                    account.defaultFeatureCodes = new LinkedHashSet<FeatureCode>() {{
                        add(new FeatureCode("VoiceMail", "*0"));
                    }};
                    notificationBarFragment.updateVoicemails(account);
                }
            } else {
                notificationBarFragment.setMpkEnabled(false);
                notificationBarFragment.setPresence(PresenceStatus.Offline, false);
                notificationBarFragment.updateVoicemails(null);
            }
        }
    }


    /**
     * Asks the core to re-register, then takes the first active registrar, in list order, and
     * pushes its account to the status bar, notification bar and MPK menu; the loop breaks so only
     * that one account is shown. If no registrar is active, the status bar shows its no-account
     * state, but only once accounts have finished loading, so an early call leaves the status bar
     * untouched. The side menu account list is refreshed in every case.
     */
    private void refreshRegistrations() {
        List<AccountRegistrar> registrators = null;

        try {
            // A failing manager lookup is logged and treated like an empty registrar list, so the
            // core refresh and the side menu refresh still run.
            registrators = EqallManager.getInstance(getApplicationContext()).getRegistrators();
        } catch (RuntimeException ex) {
            android.util.Log.d("[MainActivity] ", ex.getMessage());
        }
        Core core = EqallManager.getCore(getApplicationContext());
        if (core != null) {
            core.refreshRegisters();
        }
        boolean primaryAccountFound = false;
        if (registrators != null) {
            for (AccountRegistrar accountRegistrar : registrators) {
                if (accountRegistrar.isActive()) {
                    primaryAccountFound = true;
                    if (statusBarFragment != null) {
                        statusBarFragment.updateAccountRegistration(accountRegistrar.getAccount());
                    }

                    updateNotificationBar(accountRegistrar.getAccount());

                    updateMpkButtons(accountRegistrar.getAccount());
                    break;
                }
            }
        }
        if (!primaryAccountFound && statusBarFragment != null && EqallManager.getInstance(getApplicationContext()).isAccountsLoaded()) {
            statusBarFragment.showNoAccount();
        }
        if (sideMenuFragment != null) {
            sideMenuFragment.refreshAccounts();
        }
    }


    /**
     * REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
     * stacking a new one, and NO_ANIMATION makes switching between tabs instant.
     */
    private void addNavigationFlags(Intent intentToStart) {
        intentToStart.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentToStart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }


    /**
     * Shows a placeholder fragment under the tag "Empty" and records it in the back stack
     * (userHistory true).
     */
    public void showEmptyFragment() {
        showFragment(new EmptyFragment(), "Empty", true);
    }


    public void showBottomBar() {
        bottomNavigationBar.setVisibility(View.VISIBLE);
    }

    /**
     * The bar is made visible before the title is set, because hideTopBar leaves it gone with an
     * empty title.
     */
    protected void showTopBarTitle(String title) {
        showTopBar();
        topBarTitle.setText(title);
    }

    @Override
    public void onMpkClicked() {
        if (sideMenuFragment.isOpened()) {
            sideMenuFragment.closeDrawer();
        }
        if (mpkMenuFragment.isOpened()) {
            mpkMenuFragment.openOrCloseMpkMenu(false, true);
        } else {
            mpkMenuFragment.openOrCloseMpkMenu(true, true);
        }
    }


    /**
     * The loaded entries argument is not read; the registrars are fetched again from the manager.
     * Each registrar's listeners are removed before being added again because onResume may already
     * have attached the same objects. Every active registrar updates the bars, and
     * refreshRegistrations then settles on the first active one. A lookup failure is logged and
     * skips the listener rewiring and the per-account loop, but subscription and the final refresh
     * still run.
     */
    protected void onAccountsLoaded(List<AccountEntity> accountEntities) {
        List<AccountRegistrar> registrators = null;
        try {
            registrators = EqallManager.getInstance(getApplicationContext()).getRegistrators();

            if(registrators.size() == 0){
                Log.w("NO ACCOUNT REGISTRAR, ");
            }
            for (AccountRegistrar registrator : registrators) {
                registrator.removeEventListener(registrationListener);
                registrator.removePresenceListener(presenceListener);
                setAccountListener(registrator);
                setPresenceListener(registrator);
            }
        }
        catch (RuntimeException ex){
            android.util.Log.d("",ex.getMessage());
        }



        // Subscribes the registrators again after a load, since onPause unsubscribes them and new
        // accounts may have arrived.
        EqallManager.getInstance(getApplicationContext()).subscribeRegistrators();
        if (registrators != null) {
            for (AccountRegistrar accountRegistrar : registrators) {
                if (accountRegistrar.isActive()) {
                    statusBarFragment.updateAccountRegistration(accountRegistrar.getAccount());

                    updateNotificationBar(accountRegistrar.getAccount());

                    updateMpkButtons(accountRegistrar.getAccount());
                }
            }
        }
        refreshRegistrations();

    }


    /**
     * Protected hook so subclasses can change how the registration listener is attached; onResume
     * and onAccountsLoaded both go through it.
     */
    protected void setAccountListener(AccountRegistrar registrator) {
        registrator.addEventListener(registrationListener);
    }

    @Override
    public void onBackToCall() {
        launchCallActivity();
        statusBarFragment.setBackToCallVisible(false);
    }

    /**
     * Protected counterpart of setAccountListener for the presence listener.
     */
    protected void setPresenceListener(AccountRegistrar registrator) {
        registrator.addPresenceListener(presenceListener);
    }


    /**
     * With userHistory true the fragment is recorded under its tag; if the top back stack entry
     * already has that tag it is popped first, so showing the same tag twice leaves one entry,
     * e.g. stack [A, B] plus tag B gives [A, B] with the new fragment. With userHistory false and
     * a different top tag, the container is replaced with no back stack entry. With userHistory
     * false and the same top tag, the old entry is popped and an entry with the tag is added back.
     */
    protected void showFragment(Fragment fragment, String tag, boolean userHistory) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Back stack edits are skipped when this transaction does not allow them, and the replace
        // still goes ahead.
        if (transaction.isAddToBackStackAllowed()) {
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0) {
                // Replace the top back stack entry when it carries the same tag
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
                if (entry != null) {
                    if (tag.equals(entry.getName())) {
                        fragmentManager.popBackStack();
                        if (!userHistory) {
                            transaction.addToBackStack(tag);
                        }
                    }
                }
            }

            if (userHistory) {
                transaction.addToBackStack(tag);
            }
        }
        ActivityHelper.applyTransition(transaction, false);


        // On tablets, history fragments go into the second container, which is made visible here;
        // all other fragments replace the main container.
        if (userHistory && isTablet()) {
            transaction.replace(R.id.fragmentContainer2, fragment, tag);
            findViewById(R.id.fragmentContainer2).setVisibility(View.VISIBLE);
        } else {
            transaction.replace(R.id.fragmentContainer, fragment, tag);
        }


        transaction.commit();

        // Runs the queued pop and this commit at once, so callers see the new fragment and the
        // final back stack count as soon as this method returns.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Checks the permission for this package through the PackageManager and logs the outcome.
     */
    public boolean hasPermission(String permission) {
        int granted = getPackageManager().checkPermission(permission, getPackageName());
        Log.i("[Permission] " + permission + " permission is " + ((granted == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
        return granted == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The &= operator does not short-circuit, so every permission is checked and logged even after
     * the first denial. An empty array returns true.
     */
    public boolean hasAllPermissions(String[] permissions) {
        boolean hasAllPermissions = true;
        for (String permissionToCheck : permissions) {
            hasAllPermissions &= hasPermission(permissionToCheck);
        }
        return hasAllPermissions;
    }

    /**
     * Reuses the generic two-button dialog: the delete button is hidden and the cancel button is
     * relabelled OK and only dismisses.
     */
    public void showChatRoomCreationError() {
        final Dialog dialog = createErrorDialog(getString(R.string.chat_room_creation_failed));
        dialog.findViewById(R.id.dialog_delete_button).setVisibility(View.GONE);
        Button ok = dialog.findViewById(R.id.dialog_cancel_button);
        ok.setText(getString(R.string.ok));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public Dialog createErrorDialog(String message) {
        return CameraUtils.createDialog(this, message);
    }

    /**
     * A missing core counts as zero missed calls. Zero hides the badge and stops any running
     * animation on it; a count of 3, for example, shows "3".
     */
    protected void updateMissedCallsBadge() {
        Core core = EqallManager.getCore(getApplicationContext());
        int count = core != null ? core.getMissedCallsCount() : 0;
        if (count > 0) {
            missedCallsText.setText(String.valueOf(count));
            missedCallsText.setVisibility(View.VISIBLE);
        } else {
            missedCallsText.clearAnimation();
            missedCallsText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the total unread count across conversations from ChatManager; zero hides the badge.
     */
    public void updateMissedChatsBadge() {
        int count = ChatManager.getInstance().getTotalUnreadCount();
        if (count > 0) {
            missedChatsText.setText(String.valueOf(count));
            missedChatsText.setVisibility(View.VISIBLE);
        } else {
            missedChatsText.clearAnimation();
            missedChatsText.setVisibility(View.GONE);
        }
    }

    public StatusBarFragment getStatusBar() {
        return statusBarFragment;
    }

    public void finishActivity() {
        finish();
    }

    /**
     * Scans every call, and an incoming call wins over an outgoing one. For example, one connected
     * call plus one in IncomingReceived opens the incoming screen, and one OutgoingRinging call
     * alone opens the outgoing screen. Any other mix, including no calls at all, opens the regular
     * call screen. With no core, nothing starts.
     */
    public void launchCallActivity() {
        Core core = EqallManager.getCore(getApplicationContext());
        if (core == null) {
            return;
        }

        boolean incomingCallOnGoing = false;
        boolean outgoingCallOnGoing = false;
        for (Call call : core.getCalls()) {
            Call.State state = call.getState();
            switch (state) {
                case IncomingEarlyMedia:
                case IncomingReceived:
                    incomingCallOnGoing = true;
                    break;
                case OutgoingEarlyMedia:
                case OutgoingProgress:
                case OutgoingInit:
                case OutgoingRinging:
                    outgoingCallOnGoing = true;
                    break;
                default:
                    break;
            }
        }

        if (incomingCallOnGoing) {
            startActivity(new Intent(this, CallIncomingActivity.class));
        } else if (outgoingCallOnGoing) {
            Intent intent = new Intent(this, CallOutgoingActivity.class);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, CallActivity.class));
        }
    }

    /**
     * Tablets keep the bottom bar at all times; on phones it is hidden here.
     */
    public void hideBottomBarIfNotTablet() {
        if (!isTablet()) {
            bottomNavigationBar.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing the title lets showTopBarTitle start from an empty bar.
     */
    protected void hideTopBar() {
        topBar.setVisibility(View.GONE);
        topBarTitle.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        isRootScreen = true;
        isSubView = false;

        RelativeLayout history = findViewById(R.id.history);
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
                addNavigationFlags(intent);
                startActivity(intent);
            }
        });
        RelativeLayout contacts = findViewById(R.id.contacts);
        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ContactsActivity.class);
                addNavigationFlags(intent);
                startActivity(intent);
            }
        });
        RelativeLayout dialer = findViewById(R.id.dialer);
        dialer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, DialerActivity.class);
                addNavigationFlags(intent);
                startActivity(intent);
            }
        });
        RelativeLayout chat = findViewById(R.id.chat_audio_call);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                addNavigationFlags(intent);
                startActivity(intent);
            }
        });

        missedCallsText = findViewById(R.id.missed_calls);
        missedChatsText = findViewById(R.id.missed_chats_audio_call);

        historySelectIcon = findViewById(R.id.history_select);
        historyCaption = findViewById(R.id.history_caption);
        historyNormalIcon = findViewById(R.id.history_normal);

        contactsSelectIcon = findViewById(R.id.contacts_select);
        contactsCaption = findViewById(R.id.contacts_caption);
        contactsNormalIcon = findViewById(R.id.contacts_normal);

        dialerSelectIcon = findViewById(R.id.dialer_select);
        dialerCaption = findViewById(R.id.dialer_caption);
        dialerNormalIcon = findViewById(R.id.dialer_normal);

        chatSelectIcon = findViewById(R.id.chat_select);
        chatCaption = findViewById(R.id.chat_caption);
        chatNormalIcon = findViewById(R.id.chat_normal);

        topBar = findViewById(R.id.top_bar);
        bottomNavigationBar = findViewById(R.id.bottom_navigation_bar);
        topBarTitle = findViewById(R.id.top_bar_title);
        ImageView cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        statusBarFragment = (StatusBarFragment) getSupportFragmentManager().findFragmentById(R.id.status_bar_fragment);
        notificationBarFragment = (NotificationBarFragment) getSupportFragmentManager().findFragmentById(R.id.notification_bar_fragment);
        // The side menu and the MPK menu share one DrawerLayout and differ only in their content
        // pane, which is why each click handler closes the other drawer first.
        final DrawerLayout mSideMenu = findViewById(R.id.side_menu);
        RelativeLayout mSideMenuContent = findViewById(R.id.side_menu_content);
        sideMenuFragment = (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.side_menu_fragment);
        if (sideMenuFragment != null) {
            sideMenuFragment.setDrawer(mSideMenu, mSideMenuContent);
        }
        RelativeLayout mMpkMenuContent = findViewById(R.id.mpk_content);
        mpkMenuFragment = (MpkMenuFragment) getSupportFragmentManager().findFragmentById(R.id.mpk_fragment);
        if (mpkMenuFragment != null) {
            mpkMenuFragment.setDrawer(mSideMenu, mMpkMenuContent);
        }
        // Active only between onResume and onPause, because only those two methods add and remove
        // it on the core.
        coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // Refresh the missed calls badge once a call is over
                if (state == Call.State.End || state == Call.State.Released) {
                    updateMissedCallsBadge();
                }

            }

            @Override
            public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {
                android.util.Log.d("", "[Main Activity] Log upload state: " + state.toString() + ", info = " + info);
                if (state == Core.LogCollectionUploadState.Delivered) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Logs url", info));
                    Toast.makeText(MainActivity.this, getString(R.string.logs_url_copied_to_clipboard), Toast.LENGTH_SHORT).show();
                    sendLogs(info);
                }
            }

            @Override
            public void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {
                updateMissedChatsBadge();
            }
        };
        registrationListener = new CoreEventListener() {
            @Override
            public void onRegistrationStateChanged(final AccountRegistrar accountManager, final RegistrationState2 state) {
                Handler handler = new Handler(Looper.getMainLooper());
                if (accountManager.getAccount() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (accountManager.getAccount() != null) {
                                onRegistrationChanged(accountManager);
                            }
                        }
                    });
                }
            }

            @Override
            public void onVoicemailChanged(final AccountRegistrar accountManager, String resource, final int totalMessages, final int newMessages, final boolean messagesWaiting) {
                if (accountManager.isActive()) {

                    if (notificationBarFragment != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                notificationBarFragment.updateVoicemailCount(totalMessages, newMessages, messagesWaiting);

                            }
                        });
                    }
                }
            }

            @Override
            public void onFeatureCodeChanged(final AccountRegistrar accountRegistrar, final FeatureCode featureCode, final MPK mpk) {
                if (accountRegistrar.isActive()) {
                    if (notificationBarFragment != null) {
                        notificationBarFragment.updateVoicemails(accountRegistrar.getAccount());
                    }
                }
            }

            @Override
            public void onAccountActivated(AccountRegistrar accountRegistrar) {
                if (accountRegistrar != null) {
                    statusBarFragment.updateAccountRegistration(accountRegistrar.getAccount());
                    if (sideMenuFragment != null) {
                        sideMenuFragment.refreshAccounts();
                    }
                    updateNotificationBar(accountRegistrar.getAccount());

                   updateMpkButtons(accountRegistrar.getAccount());
                } else {
                    statusBarFragment.showNoAccount();
                    updateNotificationBar(null);
                }
            }

            @Override
            public void onDndChanged(final AccountRegistrar accountRegistrar, final boolean dnd) {
                if (accountRegistrar.isActive()) {
                    if (notificationBarFragment != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }

            @Override
            public void onCallForwardingChanged(AccountRegistrar accountRegistrar, boolean forwarding) {
                if (accountRegistrar.isActive()) {
                    if (notificationBarFragment != null) {
                        notificationBarFragment.setUcfHighlighted(forwarding);
                    }
                }
            }

            @Override
            public void onMpkUpdated(final AccountRegistrar accountRegistrar, final MPK mpk) {
                if (mpkMenuFragment != null) {
                    mpkMenuFragment.updateMpk(mpk);
                }
            }

            @Override
            public void onSubscriptionStateChanged(AccountRegistrar accountRegistrar, String username, String eventPackage,
                                                   SubscriptionState subscriptionState) {

            }

            @Override
            public void onPublishStateChanged(AccountRegistrar accountRegistrar, String username, PublishState publishState) {

            }

        };
        presenceListener = new PresenceCallback() {
            @Override
            public void onPresenceChanged(AccountRegistrar accountRegistrar, PresenceStatus status, String presenceDescription) {
            }
        };
        // Forwards the accounts manager's load event to onAccountsLoaded, which rewires the
        // registrars.
        accountsLoadListener = new EntriesListener() {
            @Override
            public void onEntriesChanged(List<AccountEntity> loadedEntries) {
                onAccountsLoaded(loadedEntries);
            }
        };
        // A removed conversation and a received message (onChatMessageReceived) refresh the unread
        // chat badge; the other events are ignored here.
        chatRoomListener = new CallRecordListener() {
            @Override
            public void onChatAdded(Conversation conversation) {

            }

            @Override
            public void onChatUpdated(Conversation conversation) {

            }

            @Override
            public void onChatRemoved(Conversation conversation) {
                updateMissedChatsBadge();
            }

            @Override
            public void onChatsReloaded() {

            }

            @Override
            public void onChatFetched(Conversation conversation) {

            }

            @Override
            public void onChatMessageReceived(Conversation conversation) {
                updateMissedChatsBadge();
            }
        };
        // Registered for the activity's whole lifetime rather than per resume. A toast appears
        // only when the removed account was the selected one.
        accountRemovedListener = new StringFlagListener() {
            @Override
            public void onAccountRemoved(String accountUniqueId, boolean selected) {
                EqallManager.getInstance(getApplicationContext()).findRegistratorById(accountUniqueId);
                if (selected) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.account_removed_qx_configuration_dosent_exists), Toast.LENGTH_LONG).show();
                }
            }
        };
        // The accounts manager may not exist yet; in that case this activity never receives
        // removal events.
        if (AccountsManager.getInstance() != null) {
            AccountsManager.getInstance().addStateListener(accountRemovedListener);
        }
    }

    @Override
    protected void onDestroy() {
        if (AccountsManager.getInstance() != null) {
            AccountsManager.getInstance().removeStateListener(accountRemovedListener);
        }
        accountRemovedListener = null;
        topBar = null;
        bottomNavigationBar = null;
        topBarTitle = null;
        contactsSelectIcon = null;
        historySelectIcon = null;
        dialerSelectIcon = null;
        chatSelectIcon = null;
        contactsNormalIcon = null;
        historyNormalIcon = null;
        dialerNormalIcon = null;
        chatNormalIcon = null;
        contactsCaption = null;
        historyCaption = null;
        dialerCaption = null;
        chatCaption = null;
        sideMenuFragment = null;
        statusBarFragment = null;
        mpkMenuFragment = null;
        coreListener = null;
        registrationListener = null;
        presenceListener = null;
        accountsLoadListener = null;
        android.util.Log.w("MAINACTIVITY", String.format("Activity %s destroyed", activityName));
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_BACK) {
            if (isRootScreen) {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    goHome();
                    return true;
                } else {
                    finishActivity();
                    return true;
                }
            } else {
                finishActivity();
                return true;
            }
        }
        return super.onKeyDown(key, event);

    }

    /**
     * Starts the launcher through a MAIN and HOME intent; an IllegalStateException from the start
     * is logged instead of crashing.
     */
    private void goHome() {
        Intent home = new Intent();
        home.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(home);
        } catch (IllegalStateException ise) {
            org.linphone.core.tools.Log.e("[Main Activity] Can't start home activity: ", ise);
        }
    }

    @Override
    public void onMPKClicked(MPK mpk) {
        EqallManager mEqallManager = null;
        try {
            mEqallManager = EqallManager.getInstance(getApplicationContext());
        }
        catch (RuntimeException ex){

        }

        if (mpk.getType() == TypeMPK.Blf && mpk.getDialogState() == DialogState.Early && !StringUtils.isNullOrEmpty(mpk.getCallId()) && !mpk.getCallId().equals("0")) {
            if (mEqallManager != null) {
                mEqallManager.placeCall(mpk.getCallId(), mpk.getValue());
            }
        } else {
            if (mEqallManager != null) {
                mEqallManager.startOutgoingCall(mpk.getValue(), mpk.getLabel(), false);
            }
        }
    }

    @Override
    protected void onPause() {
        android.util.Log.w("MAINACTIVITY", String.format("Activity %s paused", activityName));
        statusBarFragment.setSideMenuListener(null);
        statusBarFragment.setBackToCallListener(null);
        mpkMenuFragment.setMPKListener(null);
        Core core = EqallManager.getCore(getApplicationContext());
        if (core != null) {
            core.removeListener(coreListener);
        }
        List<AccountRegistrar> registrators = null;
        try {
            registrators = EqallManager.getInstance(getApplicationContext()).getRegistrators();
        } catch (RuntimeException ex) {
            android.util.Log.d("", ex.getMessage());
        }

        if (registrators != null) {
            for (AccountRegistrar registrator : registrators) {
                registrator.removeEventListener(registrationListener);
                registrator.removePresenceListener(presenceListener);
            }
        }

        if (ChatManager.getInstance() != null) {
            ChatManager.getInstance().removeChatListener(chatRoomListener);
        }
        if (AccountsManager.getInstance() != null) {
            AccountsManager.getInstance().removeLifecycleCallback(this);
            AccountsManager.getInstance().removeAccountsListener(accountsLoadListener);
        } else {
            Log.w("[MainActivity] ", "AccountsManager.getInstance() is null  AccountsLoadListener and AccountStateChangedListener not removed");
        }
        EqallManager mEqallManager = null;
        try {
            mEqallManager = EqallManager.getInstance(getApplicationContext());
        }
        catch (RuntimeException ex){

        }
        if (mEqallManager != null) {
            mEqallManager.unsubscribeRegistrators();
        }
        super.onPause();

    }

    /**
     * Opens a chooser for a send intent addressed to the bug report address, with the upload info
     * as body. A device with no matching app has the failure logged only.
     */
    private void sendLogs(String info) {
        String appName = getString(R.string.app_name);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.about_bugreport_email)});
        i.putExtra(Intent.EXTRA_SUBJECT, appName + " Logs");
        i.putExtra(Intent.EXTRA_TEXT, info);
        i.setType("application/zip");

        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Log.e(ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length <= 0) return;

        for (int i = 0; i < permissions.length; i++) {
            Log.i("[Permission] " + permissions[i] + " is " + ((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));

            if (permissions[i].equals(android.Manifest.permission.READ_CONTACTS) || permissions[i].equals(android.Manifest.permission.WRITE_CONTACTS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    if (App.isInitialized()) {
                        ContactManager.getInstance().enableAccess();
                        ContactManager.getInstance().reload();
                        ContactManager.getInstance().startSync();
                    }
                }
            } else if (permissions[i].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AppSettings.getInstance().setStorageAccessGranted(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                EqallManager.getInstance(getApplicationContext()).setRingEnabled(grantResults[i] == PackageManager.PERMISSION_GRANTED);
            } else if (permissions[i].equals(android.Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    CameraUtils.initCamera();
                }
            }
        }
    }


    /**
     * Opens the contacts screen in create-or-edit mode prefilled with the address URI, plus the
     * display name when one is present; a null address does nothing.
     */
    public void openCreateContact(Address address) {
        if (address == null) return;

        Intent intent = new Intent(this, ContactsActivity.class);
        addNavigationFlags(intent);
        intent.putExtra("CreateOrEdit", true);
        intent.putExtra("SipUri", address.asStringUriOnly());
        if (address.getDisplayName() != null) {
            intent.putExtra("DisplayName", address.getDisplayName());
        }
        startActivity(intent);
    }


    @Override
    public void onAccountsStopped() {
        refreshRegistrations();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        }catch (IllegalStateException e){

        }

    }




    @Override
    protected void onResume() {
        super.onResume();
        android.util.Log.w("MAINACTIVITY", String.format("Activity %s resumed", activityName));
        historySelectIcon.setVisibility(View.GONE);
        historyCaption.setVisibility(View.GONE);
        historyNormalIcon.setVisibility(View.VISIBLE);
        contactsSelectIcon.setVisibility(View.GONE);
        contactsCaption.setVisibility(View.GONE);
        contactsNormalIcon.setVisibility(View.VISIBLE);
        dialerSelectIcon.setVisibility(View.GONE);
        dialerCaption.setVisibility(View.GONE);
        dialerNormalIcon.setVisibility(View.VISIBLE);
        chatSelectIcon.setVisibility(View.GONE);
        chatCaption.setVisibility(View.GONE);
        chatNormalIcon.setVisibility(View.VISIBLE);

        // The application controller refreshes on every resume.
        App.getInstance().getController().refresh();

        hideTopBar();
        if (!isSubView) {
            // The bottom bar is shown at first level, or at any depth when the resource flag is
            // false. With one stacked fragment and the flag true it is left as it was.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0 || !getResources().getBoolean(R.bool.hide_bottom_bar_on_second_level_views)) {
                showBottomBar();
            }
        }
        statusBarFragment.setSideMenuListener(this);
        statusBarFragment.setBackToCallListener(this);
        if (sideMenuFragment != null) {
            if (sideMenuFragment.isOpened()) {
                sideMenuFragment.closeDrawer();
            }
        }
        notificationBarFragment.setActionListener(this);
        if (mpkMenuFragment.isOpened()) {
            mpkMenuFragment.closeDrawer();
        }
        mpkMenuFragment.setMPKListener(this);
        Core core = EqallManager.getCore(getApplicationContext());
        if (core != null) {
            core.addListener(coreListener);
            updateMissedChatsBadge();
            updateMissedCallsBadge();
            if (!(activityName.equals("Dialer"))) {
                statusBarFragment.setBackToCallVisible(core.getCallsNb() > 0);
            }
        } else {
            Log.w("CORE IS NULL, no sub");
        }
        List<AccountRegistrar> registrators = null;
        try {
            registrators = EqallManager.getInstance(getApplicationContext()).getRegistrators();
            if(registrators.size() == 0){
                Log.w("NO ACCOUNT REGISTRAR, ");
            }
            for (AccountRegistrar registrator : registrators) {
                setAccountListener(registrator);
                setPresenceListener(registrator);
            }
        }
        catch (RuntimeException ex){
            android.util.Log.d("",ex.getMessage());
        }

        if (AccountsManager.getInstance() != null) {
            AccountsManager.getInstance().addAccountsListener(accountsLoadListener);
            AccountsManager.getInstance().addLifecycleCallback(this);
        } else {
            Log.w("[MainActivity] ", "AccountsManager.getInstance() is null" + "  AccountsLoadListener and AccountStateChangedListener not added");
        }
        if (ChatManager.getInstance() == null) {
            Log.w("[MainActivity] ", " Chat Manager is null");
        } else {
            ChatManager.getInstance().addChatListener(chatRoomListener);
        }
        // Subscription happens after the registrar listeners are attached, so events raised by
        // subscribing reach this screen.
        EqallManager.getInstance(getApplicationContext()).subscribeRegistrators();
        if (registrators != null) {
            for (AccountRegistrar accountRegistrar : registrators) {
                accountRegistrar.refreshState();
                if (accountRegistrar.isActive()) {
                    statusBarFragment.updateAccountRegistration(accountRegistrar.getAccount());

                    updateNotificationBar(accountRegistrar.getAccount());

                    updateMpkButtons(accountRegistrar.getAccount());
                }
            }
        }
        refreshRegistrations();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        }
        catch (IllegalStateException e){

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        requestStartupPermissions();
    }

    /**
     * Read from a resource flag, so the answer comes from the resource qualifiers for the current
     * device configuration.
     */
    protected boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Collects the missing permissions and asks nothing while the keyguard is up.
     * SYSTEM_ALERT_WINDOW is only logged; the first other missing entry triggers one request for
     * the whole array and the loop stops. For example, missing [SYSTEM_ALERT_WINDOW, CAMERA] logs
     * the first and requests both, while missing only [SYSTEM_ALERT_WINDOW] requests nothing.
     */
    private void requestPermissionsIfNeeded(String[] permissionList, int requestCode) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        if (permissionList != null) {
            for (String permissionToCheck : permissionList) {
                if (!hasPermission(permissionToCheck)) {
                    permissionsToRequest.add(permissionToCheck);
                }
            }
        }
        if (permissionsToRequest.size() > 0) {
            for (String permission : permissionsToRequest) {
                Log.i("[Permission] Requesting " + permission + " permission");
            }

            String[] permissions = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                for (String permission : permissions) {
                    if (getPackageManager().checkPermission(permission, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                        // The overlay permission cannot be requested at runtime, it is only logged
                        if (permission.equals(android.Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                            Log.w("[MainActivity] ", permission + " permission not granted.");
                        } else {
                            ActivityCompat.requestPermissions(this, permissions, requestCode);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Startup requests use request code 1; requests made later through requestPermission or
     * requestPermissions use 2.
     */
    private void requestStartupPermissions() {
        requestPermissionsIfNeeded(permissions, 1);
    }

    /**
     * While any call exists, the URI is handed to the dialer screen instead of being dialed.
     * Otherwise a non-empty URI is dialed only when a default account exists and its registration
     * state is Ok; each failed check shows its own toast. A null or empty URI, or a missing core,
     * does nothing.
     */
    public void startCall(String uri, boolean isVideo) {
        Core core = EqallManager.getCore(getApplicationContext());
        if (core == null) {
            return;
        }
        if (core.getCallsNb() > 0) {
            Intent intent = new Intent(this, DialerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("SipUri", uri);
            startActivity(intent);
            return;
        }

        if (!StringUtils.isNullOrEmpty(uri)) {

            AccountEntity accountEntity = EqallManager.getInstance(getApplicationContext()).getDefaultAccount();
            if (accountEntity == null) {
                Toast.makeText(this, getString(R.string.error_no_default_account), Toast.LENGTH_LONG).show();
                return;
            }
            if (accountEntity.registrationState != RegistrationState2.Ok) {
                Toast.makeText(this, getString(R.string.error_no_registered_account), Toast.LENGTH_LONG).show();
                return;
            }

            EqallManager.getCallHelper(getApplicationContext()).dial(uri, null, isVideo);
        }
    }

    /**
     * Single-permission variant with request code 2; like the list variant it asks nothing while
     * the keyguard is up.
     */
    public void requestPermission(String permission) {
        if (!hasPermission(permission)) {
            Log.i("[Permission] Requesting " + permission + " permission");
            String[] permissions = new String[]{permission};
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                ActivityCompat.requestPermissions(this, permissions, 2);
            }
        }
    }

    public void requestPermissions(String[] permissions) {
        requestPermissionsIfNeeded(permissions, 2);
    }

    @Override
    public void onSideMenuClick() {
        if (mpkMenuFragment.isOpened()) {
            mpkMenuFragment.closeDrawer();
        }
        if (sideMenuFragment.isOpened()) {
            sideMenuFragment.setDrawerOpen(false, true);
        } else {
            sideMenuFragment.setDrawerOpen(true, true);
        }
    }

    @Override
    public void onFeatureCodeClicked(String value, String label) {
        EqallManager mEqallManager = null;
        try {
            mEqallManager = EqallManager.getInstance(getApplicationContext());
        }
        catch (RuntimeException ex){

        }
        if (mEqallManager != null) {
            mEqallManager.startOutgoingCall(value, label, false);
        }
    }

    /**
     * Only the active account updates the status bar, notification bar and MPK menu, but the side
     * menu redraws the row of any account. The account is read without a null check; the
     * registration listener calls this only after confirming the account exists.
     */
    protected void onRegistrationChanged(AccountRegistrar accountRegistrar) {
        android.util.Log.w("MAINACTIVITY", String.format("[%s] OnRegistration changed. %s:%d IsPrimary: %b", accountRegistrar.getAccount().userName, accountRegistrar.getAccount().defaultDomain, accountRegistrar.getAccount().defaultPort, accountRegistrar.isActive()));
        if (accountRegistrar.isActive()) {
            if (statusBarFragment != null) {
                statusBarFragment.updateAccountRegistration(accountRegistrar.getAccount());
                android.util.Log.w("MAINACTIVITY", "Status bar updated");
            }

            updateNotificationBar(accountRegistrar.getAccount());

            updateMpkButtons(accountRegistrar.getAccount());
        }
        if (sideMenuFragment != null) {
            sideMenuFragment.updateAccountView(accountRegistrar);
            android.util.Log.w("MAINACTIVITY", "SIDE Menu updated");
        }
        android.util.Log.w("MAINACTIVITY", String.format("On %s [%s] OnRegistration changed. %s:%d", activityName, accountRegistrar.getAccount().userName, accountRegistrar.getAccount().defaultDomain, accountRegistrar.getAccount().defaultPort));
    }

    /**
     * The pop is queued rather than immediate, so the count read right after still includes the
     * popped entry. Returns false when the stack is empty.
     */
    protected boolean popFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Same refresh as onAccountsStopped, for the start callback.
     */
    @Override
    public void onAccountsStarted() {
        refreshRegistrations();
    }


    /**
     * Uses the support fragment manager, like popFragment. The pop
     * is immediate, so the count read afterwards already reflects it and the bottom bar comes back
     * on the first level.
     */
    public boolean popBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            if (!isSubView) {
                // When the flag is false the bar is not hidden for deeper levels, so there is
                // nothing to restore.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0 && getResources().getBoolean(R.bool.hide_bottom_bar_on_second_level_views)) {
                    showBottomBar();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the chat screen, adding the account id and peer only when they are non-null so the
     * chat screen can tell an absent extra from a value.
     */
    public void openChat(String accountId, String remoteSipAddress) {
        Intent intent = new Intent(this, ChatActivity.class);
        addNavigationFlags(intent);
        if (accountId != null)
            intent.putExtra("AccountId", accountId);
        if (remoteSipAddress != null)
            intent.putExtra("PeerUsername", remoteSipAddress);
        startActivity(intent);
    }


}
