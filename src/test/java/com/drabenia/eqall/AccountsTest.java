/*
 * Robolectric tests that drive the account assistant end to end. A QR scan provisions an account
 * from the Pbx rule's server, rows switch, delete and publish presence, network settings reach the
 * saved row, and presence switches become subscriptions. Each test sets host.cameraText to the
 * text the next scan yields, taps a view with host.tap, then polls with host.waitFor (timeout in
 * ms) until the UI, the accounts table or the SIP engine reach the expected state. Rows are
 * reached through findViewHolderForAdapterPosition, which finds only rows that are laid out.
 */
package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.account.AccountViewHolder;
import com.drabenia.eqall.database.AccountDao;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.provisioning.AccountsActivity;
import com.drabenia.eqall.provisioning2.HostEntry;
import com.drabenia.eqall.service.AccountsManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.call.CallIncomingActivity;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Event;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.settings.widget.SwitchSetting;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The account assistant (issue 6): add an account by QR code, the account list, network and presence settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountsTest {
    @Rule public final AppHost host = new AppHost();
    /**
     * pbx.url(name) gives the provisioning URL for a named device on this rule's server.
     */
    @Rule public final Pbx pbx = new Pbx();

    @Test
    public void qrCodeAddsRegisteredSavedAccount() throws Exception {
        AccountsActivity screen = launchAssistant();
        host.cameraText = pbx.url("alice");
        host.tap(R.id.qr_code);
        assertTrue(host.waitFor(() -> row(0) != null && led(0) == R.drawable.led_connected, 10000));
        assertEquals("Alice", ((TextView) row(0).itemView.findViewById(R.id.displayname)).getText().toString());
        assertTrue(!screen.findViewById(R.id.waitScreen).isShown());
        List<AccountEntity> saved = AppHost.accountTable(AccountDao::getAll);
        assertEquals(1, saved.size());
        assertEquals("2001", saved.get(0).userName);

        // Scanning the same URL again must be refused with the already-in-list text and leave the
        // table at one row.
        host.tap(R.id.qr_code);
        TextView error = screen.findViewById(R.id.errorMessage);
        assertTrue(host.waitFor(() -> error.isShown() && error.getText().toString()
                .equals(screen.getString(R.string.remote_provisioning_failure_already_in_list)), 5000));
        assertEquals(1, AppHost.accountTable(AccountDao::getAll).size());
    }

    @Test
    public void qrCodeErrorsShowTheirText() throws Exception {
        // Camera permission starts denied, so the tap first goes through the permission request,
        // which answerPermissions(true) then grants.
        AppHost.setPermission(Manifest.permission.CAMERA, false);
        AccountsActivity screen = launchAssistant();
        TextView error = screen.findViewById(R.id.errorMessage);
        host.cameraText = "not a url";
        host.tap(R.id.qr_code);
        host.answerPermissions(true);
        assertTrue(host.waitFor(error::isShown, 2000));
        assertEquals(screen.getString(R.string.provisioningRequestError), error.getText().toString());
        // A device the server does not know yields the not-found text.
        host.cameraText = pbx.url("nobody");
        host.tap(R.id.qr_code);
        assertTrue(host.waitFor(() -> error.isShown()
                && error.getText().toString().equals(screen.getString(R.string.remote_provisioning_failure_not_found)), 5000));
        // Port 0 lets the system pick a free port, with a backlog of 1. The socket accepts the
        // app's connection and closes it without a reply, which makes the download fail.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host.cameraText = "http://127.0.0.1:" + silent.getLocalPort() + "/alice";
            host.tap(R.id.qr_code);
            // This is checked before accept, while the request is still pending.
            assertTrue(screen.findViewById(R.id.waitScreen).isShown());
            // Without a timeout, accept would block the test if the app never connects. After 5 s
            // it throws, and the test fails.
            silent.setSoTimeout(5000);
            silent.accept().close();
        }
        assertTrue(host.waitFor(() -> !screen.findViewById(R.id.waitScreen).isShown() && error.getText().toString()
                .equals(screen.getString(R.string.remote_provisioning_failure_apply_or_download)), 5000));
        // None of the three failures added a row.
        assertEquals(0, accountsList().getAdapter().getItemCount());
    }

    @Test
    public void accountListSwitchesDefaultsDeletesAndPublishes() throws Exception {
        launchAssistant();
        addAccount("alice", 0);
        addAccount("bob", 1);
        // Subscribes to 2002 before any change, so each later presence notification for bob is
        // recorded.
        List<String> bobPresence = watchPresence("2002");

        // Tapping the row's data area shows its controls, and homeButton then makes bob's account
        // the default.
        host.tap(row(1).itemView.findViewById(R.id.account_data));
        host.tap(row(1).homeButton);
        assertEquals("2002", App.getInstance().getDefaultAccount().userName);
        assertEquals(View.VISIBLE, row(1).controlsHolder.getVisibility());

        // The spinner is opened before the selection changes. Item 1 is expected to publish busy.
        row(1).presenceSpinner.performClick();
        row(1).presenceSpinner.setSelection(1);
        assertTrue(host.waitFor(() -> !bobPresence.isEmpty()
                && bobPresence.get(bobPresence.size() - 1).contains("<im:im>busy</im:im>"), 5000));

        // led returns 0 when the LED is hidden. Off therefore means not registered in the engine
        // and no LED shown.
        host.tap(row(0).accountSwitch);
        assertTrue(host.waitFor(() -> engineState("2001") != RegistrationState.Ok && led(0) == 0, 5000));
        host.tap(row(0).accountSwitch);
        assertTrue(host.waitFor(() -> engineState("2001") == RegistrationState.Ok && led(0) == R.drawable.led_connected, 20000));
        host.tap(row(0).accountSwitch);
        host.tap(row(0).deleteButton);
        assertTrue(host.waitFor(() -> accountsList().getAdapter().getItemCount() == 1, 5000));
        assertEquals("2002", AppHost.accountTable(AccountDao::getAll).get(0).userName);
        assertEquals(1, AppHost.accountTable(AccountDao::getAll).size());
        // Deleting alice leaves bob's last published status at busy.
        assertTrue(bobPresence.get(bobPresence.size() - 1).contains("<im:im>busy</im:im>"));
    }

    @Test
    public void networkSettingsAreSavedToTheAccount() throws Exception {
        launchAssistant();
        addAccount("carol", 0);
        host.tap(row(0).editButton);
        // The proxy value is read before the tap, so the assertion holds whatever the account's
        // starting value.
        SwitchSetting proxy = host.current().findViewById(R.id.pref_enable_outbound_proxy);
        boolean proxyWas = proxy.isChecked();
        host.tap(proxy);
        host.tap(R.id.pref_enable_stun);
        // setting_input is the EditText inside the TextSetting row.
        EditText stunServer = host.current().findViewById(R.id.pref_stun_server).findViewById(R.id.setting_input);
        stunServer.setText("stun2.pbx.example");
        // Done runs the field's editor listener, which reports the text through
        // onTextValueChanged. setText alone reports nothing.
        stunServer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ViewGroup interfaces = host.current().findViewById(R.id.pref_network_interfaces);
        // Each interface row is a SwitchSetting, so tapping the row toggles its switch and reports
        // the change.
        host.tap(interfaces.getChildAt(0));
        host.tap(interfaces.getChildAt(1));
        // After the second tap, the info dialog about the interface count is showing while row 1
        // stays checked.
        assertTrue(dialogTexts().contains(host.current().getString(R.string.info_network_interface_quantity)));
        assertTrue(((SwitchSetting) interfaces.getChildAt(1)).isChecked());
        // Dragging row 1 up by one and a half row heights moves it above row 0, which gives the
        // ordered list asserted below.
        drag(interfaces.getChildAt(1), -1.5f);

        // No save button is tapped. The assertions expect each edit to be stored as it is made.
        AccountEntity saved = AppHost.accountTable(AccountDao::getAll).get(0);
        assertEquals(!proxyWas, saved.useOutboundProxy);
        assertTrue(saved.enableStun);
        assertEquals("stun2.pbx.example", saved.stunServer);
        assertEquals("[sip.pbx.example]", hosts(saved.preferredNetworkInterfaces));
        assertEquals("[sip.pbx.example, pbx.example]", hosts(saved.orderedNetworkInterfaces));
    }

    @Test
    public void presenceSubscriptionsFollowTheSwitches() throws Exception {
        launchAssistant();
        addAccount("alice", 0);
        // Waits for the account's two presence entries; 2002 and 2003 are asserted below.
        assertTrue(host.waitFor(() -> AccountsManager.getAccounts().get(0).presenceEntries.size() == 2, 10000));
        // The listener is registered only now, so only subscriptions that go active from here on
        // are recorded.
        List<String> subscribed = watchSubscriptions();
        host.tap(row(0).presenceButton);
        List<String> texts = AppHost.visibleTexts(host.current());
        assertTrue(texts.containsAll(Arrays.asList("2002", "2003")));
        host.tap(presenceRow(1));
        // Leaving the screen commits the switch change to the account row and starts the
        // subscription.
        leaveFragment();
        assertTrue(AppHost.accountTable(AccountDao::getAll).get(0).configuredExtension.contains("2003"));
        assertTrue(host.waitFor(() -> subscribed.contains("2003"), 5000));

        host.tap(row(0).presenceButton);
        host.tap(presenceRow(1));
        leaveFragment();
        // Switching 2003 off again removes it from configuredExtension.
        assertTrue(!AppHost.accountTable(AccountDao::getAll).get(0).configuredExtension.contains("2003"));

        // Calls come in while the screen is open: each covers it, which commits the edits so far.
        host.tap(row(0).presenceButton);
        host.tap(presenceRow(0));
        host.tap(presenceRow(1));
        Core desk = AppHost.phone("2009");
        try {
            callComesAndGoes(desk);
            host.tap(presenceRow(0));
            callComesAndGoes(desk);
            host.tap(presenceRow(0));
            callComesAndGoes(desk);
            host.tap(presenceRow(1));
            callComesAndGoes(desk);
        } finally {
            desk.stop();
        }
        // 2002, disabled and enabled again, keeps its second subscription: the screen's return asks for no third.
        assertEquals(2, Collections.frequency(subscribed, "2002"));
        leaveFragment();

        // A second account, not the default, lists its phone book too.
        addAccount("bob", 1);
        // Bob's presence list is expected to hold one entry, checked below as 2001.
        assertTrue(host.waitFor(() -> AccountsManager.getAccounts().get(1).presenceEntries.size() == 1, 10000));
        host.tap(row(1).presenceButton);
        assertTrue(AppHost.visibleTexts(host.current()).contains("2001"));
    }

    /** A call comes in over the screen on top and the caller hangs up: that screen stops, then shows again. */
    private void callComesAndGoes(Core desk) {
        // The screen on top before the call is kept so that its return can be checked by identity.
        Activity screen = host.current();
        // desk, a separate Core registered as 2009, calls 2001 with default call params (null).
        desk.inviteAddressWithParams(desk.interpretUrl("2001"), null);
        assertTrue(host.waitFor(() -> {
            // The desk Core processes SIP traffic only when iterate is called, so each poll drives
            // it.
            desk.iterate();
            return host.current() instanceof CallIncomingActivity;
        }, 5000));
        desk.getCalls()[0].terminate();
        assertTrue(host.waitFor(() -> {
            desk.iterate();
            return host.current() == screen;
        }, 5000));
        // 500 ms lets the returned screen settle before the next tap.
        host.run(500);
    }

    @Test
    public void eleventhPresenceSubscriptionIsRefused() throws Exception {
        launchAssistant();
        addAccount("carol", 0);
        // Eleven entries give one more than the limit of 10 that the dialog names.
        assertTrue(host.waitFor(() -> AccountsManager.getAccounts().get(0).presenceEntries.size() == 11, 10000));
        host.tap(row(0).presenceButton);
        for (int i = 0; i < 10; i++) {
            host.tap(presenceRow(i));
        }
        assertTrue(ShadowDialog.getLatestDialog() == null);
        host.tap(presenceRow(10));
        assertTrue(dialogTexts().contains(host.current().getString(R.string.pref_presence_subscription_limit, 10)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button and 200 ms, the row must be off, the account must hold 10
        // extensions and the counter must read 10.
        host.run(200);
        assertTrue(!presenceRow(10).isChecked());
        assertEquals(10, AccountsManager.getAccounts().get(0).configuredExtension.size());
        assertEquals("10", ((TextView) host.current().findViewById(R.id.presence_sub_count)).getText().toString());
    }

    private SwitchSetting presenceRow(int position) {
        RecyclerView list = host.current().findViewById(R.id.contactsList);
        // RecyclerView keeps holders only for laid-out rows. The row is scrolled into view and
        // layout runs for 100 ms before the holder is looked up.
        list.scrollToPosition(position);
        host.run(100);
        return (SwitchSetting) list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Back from the fragment shown over the accounts list. */
    private void leaveFragment() {
        // The back button is looked up inside fragmentContainer, so it is the fragment's own back
        // and not another view with that id.
        host.tap(host.current().findViewById(R.id.fragmentContainer).findViewById(R.id.back));
    }

    private static List<String> dialogTexts() {
        return AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Drags a row by its handle (the row itself) by the given number of row heights. */
    private void drag(View handle, float rows) {
        // Coordinates are local to the handle. With a 48 px row and rows = -1.5, the touch starts
        // at y = 24 and moves to 24 - 72 = -48, above the row's top.
        float y = handle.getHeight() / 2f;
        float to = y + rows * handle.getHeight();
        long time = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP are sent 10 ms apart at x = 10. The final 200 ms lets the drop finish.
        handle.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 10, to, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 10, to, 0));
        host.run(200);
    }

    private static String hosts(List<HostEntry> entries) {
        List<String> hosts = new ArrayList<>();
        for (HostEntry entry : entries) {
            hosts.add(entry.getHost());
        }
        // List.toString gives text such as "[sip.pbx.example, pbx.example]", which the assertions
        // compare as a string.
        return hosts.toString();
    }

    /** The users whose presence the app has subscribed to (as the SIP server sees the subscriptions go active). */
    private static List<String> watchSubscriptions() {
        List<String> users = new ArrayList<>();
        AppHost.core().addListener(new CoreListenerStub() {
            @Override
            public void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state) {
                // Only presence events that reach Active are counted. Each adds the username once,
                // so subscribing to the same user again shows up as a repeated name.
                if (event.getName().equals("presence") && state == SubscriptionState.Active) {
                    users.add(event.getResource().getUsername());
                }
            }
        });
        return users;
    }

    private void addAccount(String device, int position) {
        // position is the row the new account is expected to take in the list.
        host.cameraText = pbx.url(device);
        host.tap(R.id.qr_code);
        assertTrue(host.waitFor(() -> row(position) != null && led(position) == R.drawable.led_connected, 10000));
    }

    /** What a SIP peer subscribed to the user's presence is notified of, in order. */
    private static List<String> watchPresence(String user) {
        List<String> bodies = new ArrayList<>();
        Core core = AppHost.core();
        core.addListener(new CoreListenerStub() {
            @Override
            public void onNotifyReceived(Core core, Event event, String name, Content body) {
                if (name.equals("presence") && event.getResource().getUsername().equals(user)) {
                    // Bodies are appended in arrival order, so the last element is the latest
                    // published state.
                    bodies.add(body.getStringBuffer());
                }
            }
        });
        // Subscribes for 600 s with no body. Notifications arrive later through the listener
        // above.
        core.subscribe(core.createAddress("sip:" + user + "@pbx.example"), "presence", 600, null);
        return bodies;
    }

    private static RegistrationState engineState(String user) {
        for (ProxyConfig proxy : AppHost.core().getProxyConfigList()) {
            if (proxy.getIdentityAddress().getUsername().equals(user)) {
                return proxy.getState();
            }
        }
        // Returns null when no proxy config has this username. Callers compare the result with
        // RegistrationState.Ok.
        return null;
    }

    private AccountsActivity launchAssistant() {
        return (AccountsActivity) host.launch(null);
    }

    private RecyclerView accountsList() {
        return host.current().findViewById(R.id.accountsList);
    }

    private AccountViewHolder row(int position) {
        // Returns null while the row at that position is not laid out, which the waits for
        // row(position) != null rely on.
        return (AccountViewHolder) accountsList().findViewHolderForAdapterPosition(position);
    }

    private int led(int position) {
        ImageView led = row(position).regStatus;
        // Gives the resource id the LED's drawable was loaded from, or 0 when the LED is not
        // visible.
        return led.getVisibility() == View.VISIBLE ? shadowOf(led.getDrawable()).getCreatedFromResId() : 0;
    }
}
