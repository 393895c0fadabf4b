/*
 * Shows the app's accounts in a list and turns row actions into calls on AccountsManager and
 * EqallManager: set default, enable or disable, delete, change presence, and open the edit or
 * presence-subscription screens. Adding an account runs through a chain of calls: a QR click
 * checks camera permission (request code 2), the scanner starts with request code 1, and
 * onActivityResult checks the returned URL before calling provisionRemoteConfig.
 * provisioningListener then ends the wait state. Listeners are registered in onCreate and removed
 * in onDestroy. The adapter is rebuilt in each onResume, and the scroll position saved before a
 * fragment opens is restored there.
 */
package com.drabenia.eqall.provisioning;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.account.AccountListAdapter;
import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.account.AccountViewHolder;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.dialer.DialerActivity;
import com.drabenia.eqall.listeners.ContactListener;
import com.drabenia.eqall.listeners.EntryListener;
import com.drabenia.eqall.listeners.StringFlagListener;
import com.drabenia.eqall.navigation.Screen;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.provisioning2.ProvisioningConfig;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.settings.AppSettings;
import com.drabenia.eqall.settings.NetworkSettingsFragment;
import com.drabenia.eqall.settings.PresenceSubscriptionFragment;

import common.ui.util.SnackBarHelper;

import framework.common.util.CameraUtils;

import java.util.List;

import org.linphone.call.views.LinphoneLinearLayoutManager;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.mediastream.MediastreamerAndroidContext;

public class AccountsActivity extends MainActivity implements AccountViewHolder.AccountActionListener, SnackBarHelper.SnackBarListener {
    private RecyclerView accountsList;
    private AccountListAdapter accountsAdapter;
    private EntryListener accountsListener;
    private ContactListener provisioningListener;
    private StringFlagListener accountsUpdateListener;
    private ImageView qrCodeView;
    private String provisioningUrl;
    private TextView errorView;
    private SnackBarHelper snackBar;
    /**
     * Index of the first visible row, saved just before a settings fragment replaces the list and
     * used by onResume to scroll back. It starts at 0, which is the top.
     */
    private int scrollPosition;
    private LinearLayoutManager layoutManager;
    /**
     * Removes itself from the Core on its first callback, so it handles only one configuring
     * status.
     */
    private CoreListenerStub configuringListener;
    /**
     * Covers the screen while a remote configuration is being fetched; it is hidden on completion
     * or failure.
     */
    private RelativeLayout waitScreen;
    private ImageView backButton;

    /**
     * Sets the activityName field inherited from MainActivity.
     */
    public AccountsActivity() {
        activityName = "Accounts";
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it opens the system dialog with
     * request code 2 and returns false, and the scanner is then started from
     * onRequestPermissionsResult.
     */
    private boolean requestCameraPermission() {
        int permissionGranted =
                getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName());
        org.linphone.core.tools.Log.i(
                "[Permission] Manifest.permission.CAMERA is "
                        + (permissionGranted == PackageManager.PERMISSION_GRANTED
                        ? "granted"
                        : "denied"));

        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            org.linphone.core.tools.Log.i("[Permission] Asking for android.permission.CAMERA");
            androidx.core.app.ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.CAMERA},
                    2);
            return false;
        } else {
            return true;
        }
    }

    /*
     * Switch to the Edit Account Fragment
     */
    private void showAccountDetails(AccountEntity accountData) {
        Fragment fragment;
        Bundle extras = new Bundle();
        Enum screenName;

        // The entity goes in as a Serializable argument under the key "Account" for the fragment
        // to read.
        extras.putSerializable("Account", accountData);
        screenName =  Screen.ACCOUNT_SETTINGS;
        fragment = new NetworkSettingsFragment();
        fragment.setArguments(extras);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The back stack entry carries the screen name, so Back pops the fragment and brings the
        // list back.
        fragmentTransaction.addToBackStack(screenName.toString());
        fragmentTransaction.replace(R.id.fragmentContainer, fragment, screenName.toString());

        fragmentTransaction.commit();
        // Runs the commit at once, so the fragment is in place when this method returns.
        fragmentManager.executePendingTransactions();
    }

    private void showPresenceSubscriptions(AccountEntity accountData) {
        Fragment fragment;
        Bundle extras = new Bundle();
        Enum screenName;

        extras.putSerializable("Account", accountData);
        // Uses the same Screen.ACCOUNT_SETTINGS name for the back stack entry and tag as the edit
        // screen.
        screenName = Screen.ACCOUNT_SETTINGS;
        fragment = new PresenceSubscriptionFragment();
        fragment.setArguments(extras);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(screenName.toString());
        fragmentTransaction.replace(R.id.fragmentContainer, fragment, screenName.toString());

        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onPresenceClicked(int position) {
        AccountEntity accountData;

        // Saved before the list is replaced, so onResume can scroll back to this spot.
        scrollPosition = layoutManager.findFirstVisibleItemPosition();
        accountData = (AccountEntity) accountsAdapter.getItem(position);
        showPresenceSubscriptions(accountData);
    }

    @Override
    protected void onAccountsLoaded(List<AccountEntity> data) {
        // Rebuilds the list from AccountsManager, then asks EqallManager to refresh its account
        // ids.
        List<AccountEntity> accounts = AccountsManager.getAccounts();

        accountsAdapter.setAccounts(accounts);
        EqallManager.getInstance(getApplicationContext()).refreshAccountIds();
    }

    @Override
    protected void onRegistrationChanged(AccountRegistrar registrar) {
        // Runs the base handling first, then redraws every row so that registration state is
        // shown.
        super.onRegistrationChanged(registrar);
        accountsAdapter.notifyDataSetChanged();
    }


    /*
     * AccountViewHolder.AccountActionListener
     */
    @Override
    public void onHomeClicked(int position) {
        AccountEntity selectedAccount;

        // With only one row in the list, tapping home does nothing.
        if (accountsAdapter.getItemCount() == 1) {
            return;
        }

        selectedAccount = (AccountEntity) accountsAdapter.getItem(position);
        // The default is set by accountId, and every row is redrawn because the default marker can
        // move from one row to another.
        EqallManager.getInstance(getApplicationContext()).setDefaultAccount(selectedAccount.accountId);
        accountsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStatusClicked(int position) {
        AccountEntity selectedAccount;

        selectedAccount = (AccountEntity) accountsAdapter.getItem(position);
    }

    @Override
    public void onEditClicked(int position) {
        AccountEntity accountData;

        scrollPosition = layoutManager.findFirstVisibleItemPosition();
        accountData = (AccountEntity) accountsAdapter.getItem(position);
        showAccountDetails(accountData);
    }

    @Override
    public void onDeleteClicked(int position) {
        EqallManager eqall;
        AccountEntity accountData;

        accountData = (AccountEntity) accountsAdapter.getItem(position);
        eqall = EqallManager.getInstance(getApplicationContext());
        // The row is not removed here; the list is reloaded when AccountsManager reports
        // onAccountRemoved to accountsUpdateListener.
        eqall.removeAccount(accountData, false);
    }

    @Override
    public void onEnabledChanged(int position, boolean isEnabled) {
        AccountEntity accountData;

        /*
         * Look up the stored account by its id
         */
        accountData = (AccountEntity) accountsAdapter.getItem(position);
        // Swaps the adapter's item for the entity that AccountsManager.findAccountById returns for
        // the same id; the edits below are made on that entity.
        accountData = AccountsManager.findAccountById(accountData.accountId);
        accountData.enabled = isEnabled;
        // A disabled account is forced to Offline. Re-enabling leaves presenceStatus unchanged.
        if (!isEnabled) {
            accountData.presenceStatus = PresenceStatus.Offline;
        }

        /*
         * Update the Account Manager with the new status
         */
        AccountsManager.getInstance().updateAccount(accountData);

        /*
         * Update EQALL
         */
        EqallManager eqall = EqallManager.getInstance(getApplicationContext());
        eqall.refreshAccount(accountData);

        /*
         * Now, refresh the adapter
         */
        accountsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPresenceSelected(int position, PresenceStatus presenceStatus) {

        AccountEntity selectedAccount = (AccountEntity) accountsAdapter.getItem(position);
        // EqallManager is reached through the MediastreamerAndroidContext context here, not
        // through getApplicationContext.
        EqallManager eqall = EqallManager.getInstance(MediastreamerAndroidContext.getContext());

        // Each registrar whose account id matches gets the new status; if none match, nothing
        // happens.
        for (AccountRegistrar registrar : eqall.getRegistrators()) {
            if (registrar.getAccount().accountId.equals(selectedAccount.accountId)) {
                registrar.updatePresence(true, presenceStatus, registrar.getAccount());
            }
        }
    }

    @Override
    public void onDeleteSelected(Object[] batchData) {
    }

    @Override
    public void onControlsToggled(int position) {
        // Scrolls the list down by 100 pixels each time a row's controls are toggled.
        accountsList.scrollBy(0, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        org.linphone.core.tools.Log.i("Activity completed: " + resultCode);

        // Request code 1 is the QR scanner started by this activity; a result is used only on
        // RESULT_OK with non-null data.
        if (requestCode == 1 && resultCode == android.app.Activity.RESULT_OK && data != null) {
            provisioningUrl = data.getStringExtra("URL");
            // The "URL" extra must be non-null and match Patterns.WEB_URL. Anything else shows
            // provisioningRequestError and provisions nothing.
            if ((provisioningUrl != null) && android.util.Patterns.WEB_URL.matcher(provisioningUrl).matches()) {
                // The wait screen and the disabled QR view stay this way until
                // provisioningListener reports completion or failure.
                waitScreen.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                qrCodeView.setEnabled(false);

                /*
                 * Provision
                 */
                EqallManager.getInstance(getApplicationContext())
                        .provisionRemoteConfig(provisioningUrl, null);
            } else {
                errorView.setText(R.string.provisioningRequestError);
                errorView.setVisibility(View.VISIBLE);
            }
        }
        // The base class receives every result, including codes this method does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks this activity as not a root screen for MainActivity.
        isRootScreen = false;
        setContentView(R.layout.add_account_settings);

        View rootView = findViewById(R.id.content).getRootView();
        qrCodeView = findViewById(R.id.qr_code);
        errorView = findViewById(R.id.errorMessage);
        waitScreen = findViewById(R.id.waitScreen);
        // Hidden at start; it is shown only once a provisioning request is under way.
        waitScreen.setVisibility(View.GONE);

        accountsList = findViewById(R.id.accountsList);

        // The snack bar reports back to this activity through SnackBarListener, with the
        // delete-accounts text as its message.
        snackBar = new SnackBarHelper(rootView, this);
        snackBar.setDialogMessage(R.string.delete_accounts_text);

        layoutManager = new LinphoneLinearLayoutManager(this);
        accountsList.setLayoutManager(layoutManager);

        // Draws the divider drawable between rows, following the layout manager's orientation.
        androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration =
                new androidx.recyclerview.widget.DividerItemDecoration(
                        accountsList.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(
                getResources().getDrawable(R.drawable.divider));
        accountsList.addItemDecoration(dividerItemDecoration);

        // Completion and failure both re-enable the QR view and hide the wait screen; only failure
        // shows the message it receives.
        provisioningListener = new ContactListener() {
            @Override
            public void onProvisioningCompleted(String provisioningUrl, ProvisioningConfig config) {
                qrCodeView.setEnabled(true);
                waitScreen.setVisibility(View.GONE);
            }

            @Override
            public void onProvisioningFailed(String provisioningUrl, String errorMessage) {
                qrCodeView.setEnabled(true);

                errorView.setText(errorMessage);
                errorView.setVisibility(View.VISIBLE);

                waitScreen.setVisibility(View.GONE);
            }
        };

        qrCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier error before trying again.
                errorView.setVisibility(View.GONE);
                // Starts the scanner here only when permission is already held; otherwise the
                // permission callback starts it.
                if (requestCameraPermission()) {
                    Intent qrCodeScannerIntent;

                    qrCodeScannerIntent = new Intent(AccountsActivity.this, QRCodeScannerActivity.class);
                    startActivityForResult(qrCodeScannerIntent, 1);
                }
            }
        });

        /*
         * Account List changes
         */
        accountsListener = new EntryListener() {
            // Reloads the whole list, then attaches the account and presence listeners to the
            // changed account's registrar, if EqallManager has one.
            @Override
            public void onEntryChanged(AccountEntity account) {
                List<AccountEntity> accounts = AccountsManager.getAccounts();

                accountsAdapter.setAccounts(accounts);

                AccountRegistrar registrar = EqallManager.getInstance(getApplicationContext())
                        .findRegistratorByAccount(account);

                if (registrar != null) {
                    setAccountListener(registrar);
                    setPresenceListener(registrar);
                }
            }
        };

        accountsUpdateListener = new StringFlagListener() {
            @Override
            public void onAccountRemoved(String uri, boolean complete) {
                List<AccountEntity> accounts;

                // Clears any error on screen, then reloads the list after an account is removed.
                errorView.setVisibility(View.GONE);

                accounts = AccountsManager.getAccounts();
                accountsAdapter.setAccounts(accounts);
            }
        };

        // Both listeners are removed in onDestroy; the add and remove calls must stay paired.
        AccountsManager.getInstance().addSyncListener(accountsListener);
        AccountsManager.getInstance().addStateListener(accountsUpdateListener);

        /*
         * Provisioning Listener
         */
        configuringListener = new CoreListenerStub() {
            @Override
            public void onConfiguringStatus(Core core, ConfiguringState status, String message) {
                // Removed first, so that later status changes do not reach this handler.
                core.removeListener(configuringListener);
                Intent dialerActivity;

                waitScreen.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);

                // On Successful, settings are reloaded and the dialer is brought to the front. On
                // Failed, an error is shown. Any other state only hides the wait screen and the
                // error.
                if (status == ConfiguringState.Successful) {
                    AppSettings.getInstance().reload();

                    dialerActivity = new Intent(AccountsActivity.this, DialerActivity.class);
                    dialerActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(dialerActivity);
                } else if (status == ConfiguringState.Failed) {
                    errorView.setText("Failed to request configuration");
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Cleared again in onDestroy, so EqallManager does not call back into a destroyed
        // activity.
        EqallManager.getInstance(getApplicationContext()).setProvisioningListener(provisioningListener);
    }

    @Override
    protected void onDestroy() {
        EqallManager eqall = null;

        // If getInstance throws a RuntimeException, it is swallowed and only the
        // provisioning-listener step is skipped; the AccountsManager listeners are still removed.
        try {
            eqall = EqallManager.getInstance(getApplicationContext());
        } catch (RuntimeException ex) {

        }

        if (eqall != null) {
            eqall.setProvisioningListener(null);
        }

        AccountsManager.getInstance().removeSyncListener(accountsListener);
        AccountsManager.getInstance().removeStateListener(accountsUpdateListener);

        // Drops the references once the listeners have been removed.
        provisioningListener = null;
        accountsListener = null;
        accountsUpdateListener = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Logs each permission together with its result.
        for (int index = 0; index < permissions.length; index++) {
            org.linphone.core.tools.Log.i(
                    "[Permission] "
                            + permissions[index]
                            + " has been "
                            + (grantResults[index] == PackageManager.PERMISSION_GRANTED
                            ? "granted"
                            : "denied"));
        }

        // Request code 2 is the camera request; only the first result is checked. On a grant, the
        // camera is set up and the scanner starts with code 1, the same as the click path.
        if (requestCode == 2 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CameraUtils.initCamera();

            Intent qrCodeScannerIntent;

            qrCodeScannerIntent = new Intent(AccountsActivity.this, QRCodeScannerActivity.class);
            startActivityForResult(qrCodeScannerIntent, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The back button's listener is attached again on every resume.
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent dialerActivity;

                dialerActivity = new Intent(AccountsActivity.this, DialerActivity.class);
                // REORDER_TO_FRONT brings a running dialer instance forward instead of stacking a
                // new one; NO_ANIMATION skips the transition.
                dialerActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(dialerActivity);
            }
        });

        /*
         * Refresh List
         */
        List<AccountEntity> accounts = AccountsManager.getAccounts();
        // A new adapter is built on every resume from fresh AccountsManager data, with this
        // activity handling row actions.
        accountsAdapter = new AccountListAdapter(this, accounts, this, null);
        accountsList.setAdapter(accountsAdapter);
        accountsAdapter.notifyDataSetChanged();
        // Restores the row saved before a settings fragment opened; it is 0 on first entry.
        accountsList.scrollToPosition(scrollPosition);

        // Asks EqallManager to subscribe its registrators each time the screen resumes.
        EqallManager.getInstance(getApplicationContext()).subscribeRegistrators();
    }
}
