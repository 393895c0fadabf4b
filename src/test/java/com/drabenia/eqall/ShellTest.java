/*
 * Exercises the screens every tab shares, using the engine's Core from AppHost.core() both to act
 * as the PBX side and to observe results. dialerWith goes through first launch, provisions the
 * given devices through Pbx and launches again to land on the dialer. account looks up a
 * provisioned account by user name, or returns null. ledOf reads the drawable resource a status
 * image came from, and text reads a TextView. Calls, messages, voicemail summaries, presence and
 * dialog-info are sent through that Core, and the host is run afterwards for the app to react.
 */
package com.drabenia.eqall;

import static com.drabenia.eqall.AppHost.core;
import static com.drabenia.eqall.AppHost.registered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.drabenia.eqall.activities.AboutActivity;
import com.drabenia.eqall.activities.TroubleshootingActivity;
import com.drabenia.eqall.chat.ChatActivity;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.dialer.DialerActivity;
import com.drabenia.eqall.provisioning.AccountsActivity;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.settings.AdvancedSettingsActivity;
import com.drabenia.eqall.settings.GeneralSettingsActivity;
import com.drabenia.eqall.settings.SettingsActivity;
import com.drabenia.eqall.views2.UserSelectionActionSpinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.contacts.ContactsActivity;
import org.linphone.core.Call;
import org.linphone.core.ChatRoom;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Event;
import org.linphone.history.HistoryActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start and the shell every tab shares: launch, bottom bar, status bar, side menu, notification bar, MPK keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShellTest {
    @Rule public final AppHost host = new AppHost();
    @Rule public final Pbx pbx = new Pbx();

    private static EqallManager manager() {
        return EqallManager.getInstance(AppHost.app());
    }

    private static AccountEntity account(String user) {
        for (AccountEntity account : AccountsManager.getAccounts()) {
            // Returns null when no account has that user name, so callers pass only provisioned
            // users.
            if (account.userName.equals(user)) return account;
        }
        return null;
    }

    /** First start, the devices provisioned, then the launcher icon again: the dialer. */
    private Activity dialerWith(String... devices) {
        host.launch(null);
        pbx.provision(host, devices);
        // Now that accounts exist, the second launch is expected to open the dialer instead of the
        // account assistant.
        Activity dialer = host.launch(null);
        assertTrue(dialer instanceof DialerActivity);
        return dialer;
    }

    private int ledOf(int id) {
        // Robolectric's drawable shadow keeps the resource id the image was created from, so the
        // LED state is compared as a drawable id.
        return shadowOf(((ImageView) host.current().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    @Test
    public void launchOpensAccountsFirstThenTheDialerOrTheNamedScreen() {
        assertTrue(host.launch(null) instanceof AccountsActivity);
        // The camera reports alice's provisioning URL, so tapping the QR code provisions her and
        // the first registration follows.
        host.cameraText = pbx.url("alice");
        host.tap(R.id.qr_code);
        assertTrue(host.waitFor(() -> registered() == 1, 20000));
        assertTrue(host.launch(null) instanceof DialerActivity);
        // Each "Activity" extra value maps to a screen, and an unknown name falls back to the
        // dialer.
        Object[][] named = {{"History", HistoryActivity.class}, {"Contacts", ContactsActivity.class},
                {"Chat", ChatActivity.class}, {"Settings", SettingsActivity.class},
                {"Troubleshooting", TroubleshootingActivity.class}, {"Unknown", DialerActivity.class}};
        for (Object[] screen : named) {
            Bundle extras = new Bundle();
            extras.putString("Activity", (String) screen[0]);
            assertEquals(screen[1], host.launch(extras).getClass());
        }
        // Back from a named screen leaves it for the screen below: the launcher does not forward again.
        Bundle troubleshooting = new Bundle();
        troubleshooting.putString("Activity", "Troubleshooting");
        host.launch(troubleshooting);
        host.back();
        assertEquals(DialerActivity.class, host.current().getClass());
    }

    @Test
    public void bottomBarOpensEachTabAndBadgesShowTheEngineCounts() {
        dialerWith("alice", "bob");
        // bob calls alice and gives up before she answers, then writes to her
        manager().setDefaultAccount(account("2002").accountId);
        manager().startOutgoingCall("2001", "", false);
        // Two calls exist, bob's outgoing one and alice's incoming one, so terminating only the
        // outgoing one leaves hers missed.
        assertTrue(host.waitFor(() -> core().getCallsNb() == 2, 5000));
        for (Call call : core().getCalls()) if (call.getDir() == Call.Dir.Outgoing) call.terminate();
        ChatRoom room = core().createChatRoom(core().interpretUrl("2001"));
        room.sendChatMessage(room.createMessage("hello"));
        host.run(1000);
        // Switching the default back to alice makes the badges count her missed call and unread
        // chat.
        manager().setDefaultAccount(account("2001").accountId);
        assertTrue(host.waitFor(() -> host.current() instanceof DialerActivity, 5000));

        // Each row holds the tab button, the screen it opens, and the selection marker and caption
        // that must be shown on that screen.
        Object[][] tabs = {{R.id.history, HistoryActivity.class, R.id.history_select, R.id.history_caption},
                {R.id.contacts, ContactsActivity.class, R.id.contacts_select, R.id.contacts_caption},
                {R.id.chat_audio_call, ChatActivity.class, R.id.chat_select, R.id.chat_caption},
                {R.id.dialer, DialerActivity.class, R.id.dialer_select, R.id.dialer_caption}};
        for (Object[] tab : tabs) {
            host.tap((int) tab[0]);
            Activity screen = host.current();
            assertEquals(tab[1], screen.getClass());
            assertTrue(screen + " selected", screen.findViewById((int) tab[2]).isShown());
            assertTrue(screen + " caption", screen.findViewById((int) tab[3]).isShown());
        }
        // After every tab has been visited, the badges still show one missed call and one unread
        // chat.
        assertEquals("1", text(R.id.missed_calls));
        assertEquals("1", text(R.id.missed_chats_audio_call));
    }

    @Test
    public void statusBarAndSideMenuFollowTheDefaultAccount() {
        host.launch(null);
        host.tap(R.id.back);
        assertTrue(host.current() instanceof DialerActivity);
        // Without accounts, the status bar shows the no_account text and hides the LED.
        assertEquals(host.current().getString(R.string.no_account), text(R.id.account_name_text));
        assertFalse(host.current().findViewById(R.id.status_led).isShown());

        DrawerLayout drawer = host.current().findViewById(R.id.side_menu);
        View menu = host.current().findViewById(R.id.side_menu_content);
        host.tap(R.id.side_menu_button);
        // The drawer's state is polled rather than read right after the tap.
        assertTrue(host.waitFor(() -> drawer.isDrawerOpen(menu), 5000));
        host.tap(R.id.side_menu_button);
        assertTrue(host.waitFor(() -> !drawer.isDrawerOpen(menu), 5000));

        Class<?>[] items = {AccountsActivity.class, GeneralSettingsActivity.class, AdvancedSettingsActivity.class,
                TroubleshootingActivity.class};
        // Items are visited from last to first, and back returns to the dialer after each except
        // the first. The accounts screen it opens stays current while alice is provisioned.
        for (int i = items.length - 1; i >= 0; i--) {
            host.tap(R.id.side_menu_button);
            ListView list = host.current().findViewById(R.id.item_list);
            list.performItemClick(list.getChildAt(i), i, i);
            host.run(200);
            assertEquals(items[i], host.current().getClass());
            if (i > 0) host.back();
        }
        pbx.provision(host, "alice");
        host.back();
        assertTrue(host.current() instanceof DialerActivity);
        assertEquals("Alice", text(R.id.account_name_text));
        assertEquals(R.drawable.led_connected, ledOf(R.id.status_led));

        host.tap(R.id.side_menu_button);
        host.tap(R.id.side_menu_about);
        assertEquals(AboutActivity.class, host.current().getClass());
        host.back();

        host.tap(R.id.side_menu_button);
        // Switching the main account off drops registration to 0 and the LED to led_disabled;
        // switching it on again must register and show led_connected.
        host.tap(R.id.main_account_switch);
        assertTrue(host.waitFor(() -> registered() == 0, 5000));
        assertEquals(R.drawable.led_disabled, ledOf(R.id.status_led));
        host.tap(R.id.main_account_switch);
        assertTrue(host.waitFor(() -> ledOf(R.id.status_led) == R.drawable.led_connected, 10000));
        assertEquals(1, registered());

        pbx.provision(host, "bob");
        host.tap(R.id.side_menu_button);
        ListView others = host.current().findViewById(R.id.accounts_list);
        // With alice as the default and bob provisioned, the list holds one entry; clicking it is
        // expected to make 2002 the default and update both the status bar and side menu names.
        assertEquals(1, others.getCount());
        others.performItemClick(others.getChildAt(0), 0, 0);
        assertTrue(host.waitFor(() -> "Bob".equals(text(R.id.account_name_text)), 5000));
        assertEquals("2002", manager().getDefaultAccount().userName);
        assertEquals("Bob", text(R.id.main_account_display_name));
    }

    @Test
    public void notificationBarCallsFeatureCodesShowsVoicemailAndPublishesPresence() {
        Activity dialer = dialerWith("alice");
        host.tap(R.id.voicemail);
        // Voicemail and the ucf button each dial a feature code, *0 and *4.
        host.assertCalled("*0");
        host.tap(R.id.ucfButton);
        host.assertCalled("*4");

        // the PBX tells alice of 2 new and 5 old voicemail messages
        Core core = core();
        // The subscription is made before the publish, and the badge is expected to show the 2 new
        // messages, not the 5 old ones.
        core.subscribe(core.interpretUrl("2001"), "message-summary", 3600, null);
        Content summary = core.createContent();
        summary.setStringBuffer("Messages-Waiting: yes\r\nVoice-Message: 2/5\r\n");
        core.publish(core.interpretUrl("2001"), "message-summary", 3600, summary);
        host.run(500);
        assertEquals("2", text(R.id.voicemail_count));

        List<String> published = new ArrayList<>();
        // Records the presence bodies alice's Core receives. Choosing the second presence entry is
        // expected to publish busy, which arrives once the subscription below is made.
        core.addListener(new CoreListenerStub() {
            @Override
            public void onNotifyReceived(Core lc, Event event, String name, Content content) {
                if (name.equals("presence")) published.add(content.getStringBuffer());
            }
        });
        UserSelectionActionSpinner presence = dialer.findViewById(R.id.presence_status_spinner);
        presence.performClick();
        presence.setSelection(1);
        host.run(500);
        core.subscribe(core.interpretUrl("2001"), "presence", 3600, null);
        host.run(500);
        // The subscription comes after the status change, so exactly one body is expected, and it
        // already says busy.
        assertEquals(1, published.size());
        assertTrue(published.get(0), published.get(0).contains("<im:im>busy</im:im>"));
    }

    @Test
    public void mpkKeysShowLabelsCallTheirValuesAndColourBlfByDialogState() {
        Activity dialer = dialerWith("alice");
        // The MPK button opens the keys drawer inside the side_menu layout; labels come from
        // alice's keys, and an unset third key shows its empty marker.
        host.tap(R.id.mpk_buttons);
        DrawerLayout drawer = dialer.findViewById(R.id.side_menu);
        assertTrue(host.waitFor(() -> drawer.isDrawerOpen(dialer.findViewById(R.id.mpk_content)), 5000));
        assertEquals("Bob", text(R.id.mpklabel_1));
        assertEquals("Reception", text(R.id.mpklabel_2));
        assertTrue(dialer.findViewById(R.id.mpkempty_3).isShown());

        host.tap(R.id.mpk2_button);
        host.assertCalled("2000");
        // The drawer is opened again before the second key is tapped.
        host.tap(R.id.mpk_buttons);
        host.tap(R.id.mpk1_button);
        host.assertCalled("2002");

        ImageView blf = host.current().findViewById(R.id.mpkicon_1);
        // Each dialog state must tint the BLF icon with its own colour: early with
        // mpk_early_color, confirmed with mpk_proceeding_color and terminated with mpk_idle_color.
        // The version rises with i, so each full document is newer than the one before.
        String[] states = {"early", "confirmed", "terminated"};
        int[] colours = {R.color.mpk_early_color, R.color.mpk_proceeding_color, R.color.mpk_idle_color};
        for (int i = 0; i < states.length; i++) {
            // the PBX's dialog-info for bob (2002)
            Content dialog = core().createContent();
            dialog.setStringBuffer("<?xml version=\"1.0\"?>\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\""
                    + " version=\"" + i + "\" state=\"full\" entity=\"sip:2002@pbx.example\">\n <dialog id=\"d1\""
                    + " call-id=\"c1\" direction=\"recipient\">\n  <state>" + states[i] + "</state>\n </dialog>\n</dialog-info>\n");
            // Published as 2002's dialog event, which alice's first key watches.
            core().publish(core().interpretUrl("2002"), "dialog", 3600, dialog);
            host.run(500);
            assertEquals(states[i], blf.getContext().getColor(colours[i]),
                    ImageViewCompat.getImageTintList(blf).getDefaultColor());
        }

        // bob's device has no keys: once he is the default, the emptied keys call nothing
        pbx.provision(host, "bob");
        // Bob's keys now fill the drawer: key 2 shows its empty marker and tapping it starts no
        // call.
        manager().setDefaultAccount(account("2002").accountId);
        host.run(500);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.mpkempty_2).getVisibility());
        host.tap(R.id.mpk2_button);
        assertEquals(0, core().getCallsNb());
    }
}
