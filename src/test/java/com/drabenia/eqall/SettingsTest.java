/*
 * Walks the settings, troubleshooting and about screens through their real views. sideMenu reaches
 * a screen from the dialer's side menu. commit types into a text setting and confirms it, and pick
 * selects a spinner entry; both then run the host, so the saved value can be read back from
 * AppSettings. opens taps a settings row, checks the screen it opens and goes back, so every row
 * is tapped from the same SettingsActivity. Intents that leave the app are read from
 * host.systemIntents, where the last entry is the newest.
 */
package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabenia.eqall.activities.AboutActivity;
import com.drabenia.eqall.activities.PrivacyStatementActivity;
import com.drabenia.eqall.activities.SwAgreementActivity;
import com.drabenia.eqall.activities.TroubleshootingActivity;
import com.drabenia.eqall.dialer.DialerActivity;
import com.drabenia.eqall.provisioning.AccountsActivity;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.settings.AppSettings;
import com.drabenia.eqall.settings.GeneralSettingsActivity;
import com.drabenia.eqall.settings.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Factory;
import org.linphone.core.VideoDefinition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The settings, troubleshooting and about screens (issue 11). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    @Rule public final AppHost host = new AppHost();
    @Rule public final Pbx pbx = new Pbx();

    @Test
    public void settingsRowsOpenTheirScreens() {
        host.launch(null);
        pbx.provision(host, "alice");
        Bundle extras = new Bundle();
        extras.putString("Activity", "Settings");
        // An "Activity" extra of "Settings" is expected to forward the launch to SettingsActivity.
        assertTrue(host.launch(extras) instanceof SettingsActivity);
        opens(R.id.pref_accounts, AccountsActivity.class);
        opens(R.id.pref_general, GeneralSettingsActivity.class);
        opens(R.id.pref_troubleshouting, TroubleshootingActivity.class);
        opens(R.id.about, AboutActivity.class);
        // The app settings button leaves the app, so its intent is read from the recorded system
        // intents rather than from the current screen.
        host.tap(R.id.pref_app_settings_button);
        Intent details = host.systemIntents.get(host.systemIntents.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:" + AppHost.app().getPackageName()), details.getData());
        // an "Account" extra opens that account's network settings; an account that is gone, empty ones
        extras.putInt("Account", (int) AccountsManager.getAccounts().get(0).id);
        assertTrue(host.launch(extras) instanceof SettingsActivity);
        // The STUN setting being shown is what tells the network settings of that account apart
        // from the plain settings list.
        assertTrue(host.current().findViewById(R.id.pref_enable_stun).isShown());
        extras.putInt("Account", 99);
        // Id 99 matches no provisioned account, and the launch must still end on SettingsActivity.
        assertTrue(host.launch(extras) instanceof SettingsActivity);
    }

    @Test
    public void generalSettingsAreSavedAndReadBack() {
        // Storage permission starts denied, so the first ringtone tap only requests it and leaves
        // the setting unchanged.
        AppHost.setPermission(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        sideMenu(R.string.menu_general);
        AppSettings settings = AppSettings.getInstance();
        boolean ringtone = settings.isDeviceRingtone();
        host.tap(R.id.pref_device_ringtone);
        assertEquals(ringtone, settings.isDeviceRingtone());
        assertTrue(shadowOf(host.current()).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.READ_EXTERNAL_STORAGE));
        // Once the permission is granted, the second tap toggles the setting.
        host.answerPermissions(true);
        host.tap(R.id.pref_device_ringtone);
        assertEquals(!ringtone, settings.isDeviceRingtone());

        boolean vibrate = settings.isVibrateOnIncomingCalls();
        host.tap(R.id.pref_vibrate_on_incoming_calls);
        assertEquals(!vibrate, settings.isVibrateOnIncomingCalls());
        assertFalse(settings.isAutoAnswer());
        host.tap(R.id.pref_auto_answer);
        assertTrue(settings.isAutoAnswer());
        commit(host.current().findViewById(R.id.pref_auto_answer_time), "2500");
        // Typed as text, the value is read back as the int 2500.
        assertEquals(2500, settings.getAutoAnswerTime());
    }

    @Test
    public void advancedSettingsFilterAndSaveVideoValues() {
        sideMenu(R.string.menu_advanced_settings);
        AppSettings settings = AppSettings.getInstance();
        // The spinner sits inside the setting row under the shared setting_list id, as the
        // adaptive rate list does below.
        Spinner videoSizes = host.current().findViewById(R.id.pref_max_video_size).findViewById(R.id.setting_list);
        VideoDefinition[] definitions = Factory.instance().getSupportedVideoDefinitions();
        // One entry per video definition the engine supports, labelled "name (WxH)", while the
        // saved value is the bare name.
        assertEquals(definitions.length, videoSizes.getCount());
        VideoDefinition last = definitions[definitions.length - 1];
        assertEquals(last.getName() + " (" + last.getWidth() + "x" + last.getHeight() + ")", videoSizes.getItemAtPosition(definitions.length - 1));
        pick(videoSizes, definitions.length - 1);
        assertEquals(last.getName(), settings.getMaxVideoSize());

        commit(host.current().findViewById(R.id.pref_preferred_fps), "45");
        // Typed key by key, 45 is expected to be saved as 4 and 3000 as 300, while 2048 is kept
        // whole, so these fields keep only a leading part of longer input.
        assertEquals(4, settings.getFps());
        commit(host.current().findViewById(R.id.pref_upload_bandwidth), "3000");
        assertEquals(300, settings.getUploadBandwidth());
        commit(host.current().findViewById(R.id.pref_download_bandwidth), "2048");
        assertEquals(2048, settings.getDownloadBandwidth());
        pick(host.current().findViewById(R.id.pref_adaptive_rate_control).findViewById(R.id.setting_list), 1);
        // Position 1 of the adaptive rate control list is expected to save "basic".
        assertEquals("basic", settings.getAdaptiveRateControl());
    }

    @Test
    public void troubleshootingSendsAndResetsLogs() throws Exception {
        sideMenu(R.string.menu_troubleshooting);
        View send = host.current().findViewById(R.id.send_logs_button);
        View reset = host.current().findViewById(R.id.reset_logs_button);
        // Both log buttons stay unclickable until verbose logging is switched on.
        assertFalse(send.isClickable() || reset.isClickable());
        host.tap(R.id.verbose_log_level);
        assertTrue(AppSettings.getInstance().isVerboseLoggingEnabled() && send.isClickable() && reset.isClickable());

        host.tap(send);
        // The recorded intent carries the mail itself in EXTRA_INTENT.
        Intent mail = host.systemIntents.get(host.systemIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // a mail app on the phone answers mailto: links
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        // With a mailto handler registered, the mail's selector resolves to exactly one activity.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        assertEquals(1, AppHost.app().getPackageManager().queryIntentActivities(mail.getSelector(), 0).size());
        List<String> attached = new ArrayList<>();
        for (Uri uri : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            // Every attachment URI goes through the app's FileProvider; the config file and at
            // least one .log file must be among them.
            assertEquals(AppHost.app().getPackageName() + ".FileProvider", uri.getAuthority());
            attached.add(uri.getLastPathSegment());
        }
        assertTrue(attached.contains("eqall.cfg") && attached.stream().anyMatch(name -> name.endsWith(".log")));

        // Verbose logging is switched off before the reset; afterwards the files folder may hold
        // no .log file and a confirmation toast shows.
        host.tap(R.id.verbose_log_level);
        host.tap(reset);
        assertEquals(host.current().getString(R.string.toast_reset_confirm), ShadowToast.getTextOfLatestToast());
        for (File file : AppHost.app().getFilesDir().listFiles()) {
            assertFalse(file.getName().endsWith(".log"));
        }
        // With eqall.cfg gone, sending adds no system intent and shows the no-file toast instead.
        new File(AppHost.app().getFilesDir(), "eqall.cfg").delete();
        int mails = host.systemIntents.size();
        host.tap(send);
        assertEquals(mails, host.systemIntents.size());
        assertEquals(host.current().getString(R.string.toast_send_failed_no_file_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionAndOpensTexts() {
        dialer();
        host.tap(R.id.side_menu_button);
        host.tap(R.id.side_menu_about);
        Activity about = host.current();
        assertTrue(about instanceof AboutActivity);
        assertTrue(((TextView) about.findViewById(R.id.about_info_android_version)).getText().toString().contains("1.3.8"));
        assertTrue(((TextView) about.findViewById(R.id.about_info_copyright)).getText().toString()
                .endsWith("-" + Calendar.getInstance().get(Calendar.YEAR)));

        host.tap(R.id.sw_agreement);
        assertTrue(host.current() instanceof SwAgreementActivity);
        TextView agreement = host.current().findViewById(R.id.swagreementTextView);
        assertTrue(agreement.getText().toString().startsWith("1. THIS IS A CONTRACT."));
        // At least three link spans plus a LinkMovementMethod keep the agreement's links tappable.
        assertTrue(((Spanned) agreement.getText()).getSpans(0, agreement.length(), URLSpan.class).length >= 3);
        assertTrue(agreement.getMovementMethod() instanceof LinkMovementMethod);
        // Back returns to the about screen, from which the privacy statement is opened.
        host.back();
        host.tap(R.id.privacy_statement);
        assertTrue(host.current() instanceof PrivacyStatementActivity);
        assertTrue(((TextView) host.current().findViewById(R.id.privacyTextView)).getText().toString()
                .startsWith("We respect your right to privacy."));
    }

    /**
     * Taps a settings row, checks the exact class of the screen it opens, and goes back so the
     * next row starts from SettingsActivity again.
     */
    private void opens(int row, Class<? extends Activity> screen) {
        host.tap(row);
        assertEquals(screen, host.current().getClass());
        host.back();
        assertTrue(host.current() instanceof SettingsActivity);
    }

    /** First launch shows the account assistant; its back button leads to the dialer. */
    private void dialer() {
        host.launch(null);
        host.tap(R.id.back);
        assertTrue(host.current() instanceof DialerActivity);
    }

    /** Opens the side menu of the dialer and taps the item with that text. */
    private void sideMenu(int item) {
        dialer();
        host.tap(R.id.side_menu_button);
        // Items are matched by the text of the given string resource, not by position; a match is
        // clicked and the host is run for 200 ms so the new screen is current.
        ListView items = host.current().findViewById(R.id.item_list);
        String text = host.current().getString(item);
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(text)) {
                items.performItemClick(items.getChildAt(i), i, i);
                host.run(200);
            }
        }
    }

    /** Types the text key by key into a text setting (its input filters apply) and commits it with the keyboard's action. */
    private void commit(View setting, String text) {
        EditText input = setting.findViewById(R.id.setting_input);
        // Cleared first, so the typed characters replace the old value instead of adding to it.
        input.setText("");
        for (char c : text.toCharArray()) {
            input.append(String.valueOf(c));
        }
        // The host is run after the Done action so the save finishes before AppSettings is read.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(100);
    }

    private void pick(Spinner list, int position) {
        // The spinner is opened before the selection is set, as a user would do, and the run lets
        // the selection take effect.
        list.performClick();
        list.setSelection(position);
        host.run(200);
    }
}
