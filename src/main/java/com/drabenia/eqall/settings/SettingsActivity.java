package com.drabenia.eqall.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.AboutActivity;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.activities.TroubleshootingActivity;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.provisioning.AccountsActivity;
import com.drabenia.eqall.service.AccountsManager;

import common.core.settings.MainSettingsFragment;
import common.ui.helpers.ActivityHelper;

import framework.common.util.CameraUtils;

import org.linphone.core.tools.Log;
import org.linphone.settings.widget.HeaderSetting;

/**
 * Settings hub. Header rows open the account, general, troubleshooting and about screens, or the
 * system app-details page. General or account settings fragments go into fragmentContainer.
 */
public class SettingsActivity extends MainActivity {
    private TextView titleView;
    private HeaderSetting accountsSetting;
    private HeaderSetting generalSetting;
    private HeaderSetting appSettingsSetting;
    private HeaderSetting troubleshootingSetting;
    private HeaderSetting aboutSetting;

    public SettingsActivity() {
        activityName = "Settings";
    }

    /**
     * An int "Account" extra opens account settings for that value. Any other bundle, or no
     * bundle, shows general settings.
     */
    private void handleIntentExtras(Bundle extras) {
        if (extras != null && extras.containsKey("Account")) {
            int accountToEdit = extras.getInt("Account");
            boolean isTablet = isTablet();
            showAccountSettings(accountToEdit, isTablet);
        } else {
            showGeneralSettings();
        }
    }

    private void setupListeners() {
        accountsSetting.setListener(
                new org.linphone.settings.widget.c_2() {
                    @Override
                    public void c() {
                        Intent intent =
                                new Intent(
                                        SettingsActivity.this, AccountsActivity.class);
                        startActivity(intent);
                    }
                });

        generalSetting.setListener(
                new org.linphone.settings.widget.c_2() {
                    @Override
                    public void c() {
                        Intent intent =
                                new Intent(
                                        SettingsActivity.this,
                                        GeneralSettingsActivity.class);
                        startActivity(intent);
                    }
                });

        troubleshootingSetting.setListener(
                new org.linphone.settings.widget.c_2() {
                    @Override
                    public void c() {
                        Intent intent =
                                new Intent(SettingsActivity.this, TroubleshootingActivity.class);
                        startActivity(intent);
                    }
                });

        appSettingsSetting.setListener(
                new org.linphone.settings.widget.c_2() {
                    @Override
                    public void c() {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The "package:" URI with this app's package name opens the system details
                        // page for this app. NO_HISTORY keeps that page out of the history stack
                        // once it is left.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    }
                });

        aboutSetting.setListener(
                new org.linphone.settings.widget.c_2() {
                    @Override
                    public void c() {
                        Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                        startActivity(intent);
                    }
                });
    }

    public void showAccountSettings(int accountToEdit, boolean isTablet) {
        Bundle extras = new Bundle();
        // NetworkSettingsFragment reads the account itself: the one with that id.
        for (AccountEntity account : AccountsManager.getAccounts()) {
            if (account.id == accountToEdit) extras.putSerializable("Account", account);
        }

        Fragment accountFragment = new NetworkSettingsFragment();
        accountFragment.setArguments(extras);
        showFragment(accountFragment, getString(R.string.pref_sipaccount), isTablet);
        showTopBarTitle(getString(R.string.pref_sipaccount));
    }

    public void showGeneralSettings() {
        Bundle extras = new Bundle();
        Fragment settingsFragment = new MainSettingsFragment();
        settingsFragment.setArguments(extras);
        showFragment(settingsFragment, getString(R.string.settings), false);
    }

    /**
     * On a tablet the activity always finishes. On a phone the back stack is popped first, and the
     * activity finishes only when popBackStack returns false; otherwise the title is reset.
     */
    @Override
    public void finishActivity() {
        if (isTablet() || !popBackStack()) {
            super.finishActivity();
        } else {
            showTopBarTitle(getString(R.string.settings));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 206, a grant reported by ActivityHelper.isGranted marks settings as
        // needing a refresh. super runs for every request code.
        if (requestCode == 206) {
            if (ActivityHelper.isGranted(this)) {
                AppSettings.getInstance().setNeedsRefresh(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootScreen = false;
        isSubView = true;
    }

    @Override
    protected void onDestroy() {
        titleView = null;
        accountsSetting = null;
        generalSetting = null;
        aboutSetting = null;
        troubleshootingSetting = null;
        appSettingsSetting = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The whole back stack is cleared before the new extras are applied, so the requested
        // screen starts on an empty stack.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        handleIntentExtras(intent.getExtras());
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array returns early without reaching super.
        if (permissions.length <= 0) {
            return;
        }
        if (requestCode == 2) {
            // grantResults is read with the same index as permissions, so the two arrays must be
            // the same length.
            for (int index = 0; index < permissions.length; index++) {
                Log.i(
                        "[Permission] "
                                + permissions[index]
                                + " is "
                                + (grantResults[index] == PackageManager.PERMISSION_GRANTED
                                        ? "granted"
                                        : "denied"));
                // Only a CAMERA grant has an effect here. A denial is logged and nothing more.
                if (permissions[index].equals(Manifest.permission.CAMERA)) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        CameraUtils.initCamera();
                        AppSettings.getInstance().setVideoCapture(true);
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are looked up again on every resume because onDestroy nulls them.
        titleView = findViewById(R.id.settings_title);
        accountsSetting = findViewById(R.id.pref_accounts);
        generalSetting = findViewById(R.id.pref_general);
        troubleshootingSetting = findViewById(R.id.pref_troubleshouting);
        aboutSetting = findViewById(R.id.about);
        appSettingsSetting = findViewById(R.id.pref_app_settings_button);
        // With only account settings shown (an "Account" extra on a phone) these views are absent.
        if (titleView == null) return;

        // Listeners are attached only when the back stack is empty. Otherwise the title is taken
        // from the name of the topmost entry.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            titleView.setText(getString(R.string.settings));
            setupListeners();
        } else {
            FragmentManager.BackStackEntry entry =
                    getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            titleView.setText(entry.getName());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only add the default fragments when no fragment is shown yet
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null) {
            if (getIntent() != null && getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();

                // On a tablet, general settings are shown first and account settings open on top.
                // On a phone with an "Account" extra, only account settings are shown.
                if (isTablet() || !extras.containsKey("Account")) {
                    showGeneralSettings();
                }

                handleIntentExtras(extras);
            } else {
                showGeneralSettings();
            }
        }
    }
}
