/*
 * Runs the engine's jobs end to end. EqallManager and its AccountRegistrar objects register the
 * accounts that Pbx writes as device files, the Linphone core holds the proxies and calls, and
 * AppHost launches screens, taps views and polls conditions with a timeout in milliseconds. Most
 * tests begin with start and then add accounts, either by scanning a Pbx URL or through
 * pbx.provision. The helpers find a registrar, proxy or MPK key by user name or value and return
 * null when nothing matches, so waits such as reaches keep polling until the item appears. State
 * is read from the shared manager and core, and refusals from the latest toast.
 */
package com.drabenia.eqall;

import static com.drabenia.eqall.AppHost.core;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.database.AccountDao;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.mpk.DialogState;
import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.mpk.TypeMPK;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.service.AccountsManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Content;
import org.linphone.core.Event;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The engine's jobs, run as a user runs them: the app starts from the launcher (LinphoneService starts the engine)
 * and accounts come from the provisioning server (through the accounts screen's QR button in the provisioning and BLF
 * jobs).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EngineTest {
    @Rule public final AppHost host = new AppHost();
    @Rule public final Pbx pbx = new Pbx();

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    private static EqallManager manager() {
        return App.getInstance().getManager();
    }

    private void start() {
        // The camera permission is granted before the launch, so the QR button can use the camera.
        AppHost.setPermission(Manifest.permission.CAMERA, true);
        host.launch(null);
    }

    /** Provisions carol: alice's device file as 2003 with a blank password, so her account fails to register. */
    private void provisionCarolWithoutPassword() throws Exception {
        // The password is replaced before the user number. In the other order, "pw2001" would
        // already read "pw2003" and the blank password would never be written. The result is user
        // 2003 on unit-c with a password of one space.
        pbx.write("carol.json", Pbx.device("alice").replace("pw2001", " ").replace("2001", "2003").replace("unit-a", "unit-c"));
        // Goes straight to the manager with the file's URL instead of through the QR button.
        manager().provisionRemoteConfig(pbx.url("carol"), null);
        assertTrue(reaches("2003", RegistrationState2.Failed));
    }

    /** Scans the device's QR code with the accounts screen's button; the error it then shows, or null. */
    private String scan(String device) {
        // Whatever cameraText holds is what the scan reads, so the QR button receives the device's
        // provisioning URL.
        host.cameraText = pbx.url(device);
        host.tap(R.id.qr_code);
        View wait = host.current().findViewById(R.id.waitScreen);
        TextView error = host.current().findViewById(R.id.errorMessage);
        // This first wait is not asserted, because either view may show. It lets the scan begin
        // before the GONE check, which would otherwise pass at once while the wait screen has not
        // yet appeared.
        host.waitFor(() -> wait.getVisibility() == View.VISIBLE || error.getVisibility() == View.VISIBLE, 5000);
        assertTrue(host.waitFor(() -> wait.getVisibility() == View.GONE, 10000));
        // A visible error means the scan was refused; a hidden one means it went through, and the
        // method returns null.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** Adds the device's account with the QR button and waits until it is registered. */
    private void scanAndRegister(String device, String user) {
        assertNull(scan(device));
        assertTrue(reaches(user, RegistrationState2.Ok));
    }

    private static AccountRegistrar registrar(String user) {
        // Registrars without an account are skipped. A user with no registrar gives null, which
        // the waits treat as not yet reached.
        for (AccountRegistrar registrar : manager().getRegistrators()) {
            if (registrar.getAccount() != null && user.equals(registrar.getAccount().userName)) {
                return registrar;
            }
        }
        return null;
    }

    private boolean reaches(String user, RegistrationState2 state) {
        // Polls for up to 10 seconds until the registrar exists and its account holds the state,
        // so it also covers accounts that are still being added.
        return host.waitFor(() -> registrar(user) != null && registrar(user).getAccount().registrationState == state, 10000);
    }

    private static ProxyConfig proxy(String user) {
        // Matches on the identity's user name, so the proxy of a removed account is found only
        // while it is still in the core.
        for (ProxyConfig proxy : core().getProxyConfigList()) {
            if (user.equals(proxy.getIdentityAddress().getUsername())) {
                return proxy;
            }
        }
        return null;
    }

    /** Taps a control of an account's row on the accounts screen. */
    private void tapRow(int position, int control) {
        RecyclerView list = host.current().findViewById(R.id.accountsList);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be a bound row.
        host.tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(control));
    }

    private static MPK key(AccountEntity account, String value) {
        // The first key whose value equals the text wins; the result is null when the account has
        // no such key.
        for (MPK mpk : account.mpkList) {
            if (mpk.getValue().equals(value)) {
                return mpk;
            }
        }
        return null;
    }

    private static Content body(String text) {
        Content content = core().createContent();
        content.setStringBuffer(text);
        return content;
    }

    private static String dialogInfo(String user, String state) {
        return "<?xml version=\"1.0\"?>\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"1\" state=\"full\" entity=\"sip:"
                + user + "@pbx.example\">\n <dialog id=\"d1\" call-id=\"c1\" direction=\"initiator\"><state>" + state
                + "</state></dialog>\n</dialog-info>\n";
    }

    @Test
    public void provisioningAddsAndRegistersTheAccountOrTellsWhy() throws Exception {
        start();
        // An unknown device gives the not-found error and adds nothing.
        assertEquals(text(R.string.remote_provisioning_failure_not_found), scan("nobody"));

        scanAndRegister("alice", "2001");
        // The stored row holds what alice's device file provides: user 2001, domain pbx.example,
        // 2002 as a BLF key and 2000 as a speed dial.
        AccountEntity row = AppHost.accountTable(AccountDao::getAll).get(0);
        assertEquals("2001", row.userName);
        assertEquals("pbx.example", row.availableDomains.get(0).getHost());
        assertEquals(TypeMPK.Blf, key(row, "2002").getType());
        assertEquals(TypeMPK.SpeedDial, key(row, "2000").getType());
        assertEquals("2001", core().getDefaultProxyConfig().getIdentityAddress().getUsername());

        // Each refused scan below leaves the account list at alice's single row.
        assertEquals(text(R.string.remote_provisioning_failure_already_in_list), scan("alice"));
        // An empty password is refused at scan time. Carol's single space, by contrast, is added
        // and then fails to register.
        pbx.write("nopassword.json", Pbx.device("alice").replace("pw2001", ""));
        assertEquals(text(R.string.remote_provisioning_failure_empty_auth_data), scan("nopassword"));
        assertEquals(1, AccountsManager.getAccounts().size());
    }

    @Test
    public void aWorkerThreadReachingTheEngineBeforeTheStartStartsItAndGetsTheManager() throws Exception {
        // As a push handled while the app is not running does (PushService asks for the engine).
        FutureTask<EqallManager> worker = new FutureTask<>(() -> EqallManager.getInstance(AppHost.app()));
        // The call runs on a thread other than the main one and before start, so getInstance
        // itself has to bring the engine up.
        new Thread(worker).start();
        assertTrue(host.waitFor(worker::isDone, 5000));
        // The worker gets the same instance that the app's manager returns, so one manager is
        // shared.
        assertSame(manager(), worker.get());
    }

    @Test
    public void registrationFollowsPasswordEnabledFlagAndDefaultAccount() throws Exception {
        start();
        // alice and bob are added in that order; alice becomes the default, and bob's 2002 is the
        // account switched to later.
        pbx.provision(host, "alice", "bob");
        // A blank password leaves the new account without one.
        provisionCarolWithoutPassword();

        // Disabled, the app keeps the account at None (registerAccount).
        AccountEntity alice = registrar("2001").getAccount();
        alice.enabled = false;
        // refreshAccount applies the changed enabled flag; the wait then reads the state the
        // registrar reports.
        manager().refreshAccount(alice);
        assertTrue(reaches("2001", RegistrationState2.None));
        alice.enabled = true;
        manager().refreshAccount(alice);
        assertTrue(reaches("2001", RegistrationState2.Ok));
        // A register guard timeout (Progress with no answer in 5 s) retries; the new attempt clears it.
        registrar("2001").onRegisterGuardTimeout();
        assertTrue(host.waitFor(() -> !registrar("2001").registerGuardTimedOut, 5000));

        // alice, provisioned first, is the default until it is changed.
        assertSame(registrar("2001"), manager().getDefaultRegistrator());
        // Switching by account id moves the default in three places that stay in step: the
        // manager's registrar, the app's default account and the core's default proxy.
        manager().setDefaultAccount(registrar("2002").getAccount().accountId);
        assertSame(registrar("2002"), manager().getDefaultRegistrator());
        assertEquals("2002", App.getInstance().getDefaultAccount().userName);
        assertEquals("2002", core().getDefaultProxyConfig().getIdentityAddress().getUsername());
    }

    @Test
    public void removingAnAccountDropsItsRegistrarProxyAndRow() throws Exception {
        start();
        pbx.provision(host, "alice", "bob");

        // Row 0 is alice's: after the delete, the only row left is 2002.
        tapRow(0, R.id.delete);
        assertTrue(host.waitFor(() -> AppHost.accountTable(AccountDao::getAll).size() == 1, 5000));
        assertNull(registrar("2001"));
        assertNull(proxy("2001"));
        assertEquals("2002", AppHost.accountTable(AccountDao::getAll).get(0).userName);
        // With alice gone, bob's registrar becomes the default.
        assertSame(registrar("2002"), manager().getDefaultRegistrator());
    }

    @Test
    public void presenceOfAConfiguredExtensionReachesTheDefaultAccount() throws Exception {
        start();
        pbx.provision(host, "alice", "bob");
        // Waits until the contact list knows 2002, so the presence update below has a contact to
        // land on.
        assertTrue(host.waitFor(() -> !App.getInstance().getContactManager().findContacts("2002").isEmpty(), 5000));

        // What the presence subscription screen commits when 2002 is starred.
        AccountRegistrar alice = registrar("2001");
        alice.getAccount().configuredExtension.add("2002");
        // subscribeContacts is called after the extension is added, so the subscription covers
        // 2002.
        alice.subscribeContacts();
        AccountRegistrar bob = registrar("2002");
        // Bob sets Busy on his own account; it reaches alice's contact for 2002 through her
        // subscription.
        bob.updatePresence(true, PresenceStatus.Busy, bob.getAccount());

        assertTrue(host.waitFor(() -> App.getInstance().getContactManager().findContacts("2002").get(0).getContactType()
                == PresenceStatus.Busy, 5000));
    }

    @Test
    public void blfKeyFollowsTheCallsOfItsExtension() throws Exception {
        start();
        // Added with the QR button, as a user adds them: the accounts screen pauses and resumes around the camera.
        scanAndRegister("alice", "2001");
        scanAndRegister("bob", "2002");
        // The BLF key belongs to alice's account and watches 2002, bob's user.
        MPK blf = key(registrar("2001").getAccount(), "2002");

        // alice is the default, so the call goes from 2001 to 2002; while bob's side rings, the
        // key shows Early.
        manager().startOutgoingCall("2002", "Bob", false);
        assertTrue(host.waitFor(() -> blf.getDialogState() == DialogState.Early, 5000));
        Call incoming = null;
        // Both accounts live in the same core, so bob's side of the call is the incoming one in
        // the core's list; the loop keeps the last incoming call it finds.
        for (Call call : core().getCalls()) {
            if (call.getDir() == Call.Dir.Incoming) {
                incoming = call;
            }
        }
        incoming.acceptWithParams(null);
        // Answering moves the key to Confirmed, and ending the call moves it to Terminated, each
        // within five seconds.
        assertTrue(host.waitFor(() -> blf.getDialogState() == DialogState.Confirmed, 5000));
        incoming.terminate();
        assertTrue(host.waitFor(() -> blf.getDialogState() == DialogState.Terminated, 5000));
    }

    @Test
    public void voicemailCountAndFeatureCodesFromNotifies() {
        start();
        pbx.provision(host, "alice");
        AccountRegistrar alice = registrar("2001");
        AccountEntity account = alice.getAccount();

        // The subscription to *0 only supplies the Event that is passed to the handler; the notify
        // bodies are handed to it directly.
        Event summary = core().subscribe(core().createAddress("sip:*0@pbx.example:5060"), "message-summary", 1800, null);
        alice.onMessageSummaryNotify(summary, body("Messages-Waiting: yes\r\nMessage-Account: sip:*0@pbx.example\r\n"
                + "Voice-Message: 2/8\r\n"));
        assertEquals(2, account.retryCount);
        assertEquals(10, account.keepAliveInterval);
        assertTrue(account.hasUrgentVoicemail);
        // A second notify with 3/4 (1/0) sets the interval to 7, not 17, so each notify replaces
        // the value instead of adding to it.
        alice.onMessageSummaryNotify(summary, body("Messages-Waiting: yes\r\nVoice-Message: 3/4 (1/0)\r\n"));
        assertEquals(7, account.keepAliveInterval);

        Event dnd = core().subscribe(core().createAddress("sip:*72@pbx.example:5060"), "dialog", 1800, null);
        // A confirmed dialog on *72 turns on auto answer and sets DND. A terminated one on the
        // same event turns both back, with the status returning to Online.
        alice.onDialogNotify(dnd, body(dialogInfo("*72", "confirmed")));
        assertTrue(account.autoAnswer);
        assertEquals(PresenceStatus.DND, account.presenceStatus);
        Event ucf = core().subscribe(core().createAddress("sip:*4@pbx.example:5060"), "dialog", 1800, null);
        // A confirmed dialog on *4 sets the account's registered field.
        alice.onDialogNotify(ucf, body(dialogInfo("*4", "confirmed")));
        assertTrue(account.registered);
        alice.onDialogNotify(dnd, body(dialogInfo("*72", "terminated")));
        assertFalse(account.autoAnswer);
        assertEquals(PresenceStatus.Online, account.presenceStatus);
    }

    @Test
    public void outgoingCallUsesTheDefaultAccountOrTellsWhyNot() throws Exception {
        start();
        // With no account yet, the call is refused with a toast and nothing is dialled.
        manager().startOutgoingCall("2002", "Bob", false);
        assertEquals(text(R.string.error_no_default_account), ShadowToast.getTextOfLatestToast());

        // carol becomes the default account but never registers, which gives the other refusal.
        provisionCarolWithoutPassword();
        manager().startOutgoingCall("2002", "Bob", false);
        assertEquals(text(R.string.error_no_registered_account), ShadowToast.getTextOfLatestToast());
        assertEquals(0, core().getCallsNb());

        // A copy of alice's file, switched to TCP, with an outbound proxy at proxy.pbx.example on
        // port 5080; its user stays 2001.
        pbx.write("alicetcp.json", Pbx.device("alice").replace("\"udp\"", "\"tcp\"")
                .replace("\"sip_ob_proxy_host\": \"\"", "\"sip_ob_proxy_host\": \"proxy.pbx.example\"").replace("\"sip_ob_proxy_port\": 0", "\"sip_ob_proxy_port\": 5080"));
        pbx.provision(host, "alicetcp");
        // carol would otherwise stay the default, so the TCP alice account is made the default
        // before calling.
        manager().setDefaultAccount(registrar("2001").getAccount().accountId);
        manager().startOutgoingCall("2002", "Bob", false);
        // bob is not provisioned here, so the only call in the core is the outgoing one.
        assertEquals(1, core().getCallsNb());
        // The remote address keeps the server's domain and port 5060 and carries the TCP transport
        // from the device file.
        Address remote = core().getCalls()[0].getRemoteAddress();
        assertEquals("2002", remote.getUsername());
        assertEquals("pbx.example", remote.getDomain());
        assertEquals(5060, remote.getPort());
        assertEquals(TransportType.Tcp, remote.getTransport());
        // Its outbound proxy (pbx.example is no LAN address) is its server from the first registration on.
        assertEquals(5080, core().interpretUrl("2002").getPort());
    }

    @Test
    public void aCellularCallWithoutAVoipCallLeavesTheRingerModeAsTheUserSetIt() {
        start();
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // The ringer is set to silent before a cellular call rings and ends, with no VoIP call in
        // progress.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Gives the phone-state handling 200 ms to act before the ringer mode is read back.
        host.run(200);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    /** Serves a version file over HTTP and names it as the update URL in the engine's config, before the start. */
    private HttpServer serveVersion(String version) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body has two lines: the version, then the download URL that the dialog's button
        // opens.
        byte[] body = (version + "\nhttp://127.0.0.1/eqall.apk\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/version", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Writes the URL into eqall.cfg in the app's files directory under [misc], replacing any
        // file already there.
        Files.write(new File(AppHost.app().getFilesDir(), "eqall.cfg").toPath(), ("[misc]\nversion_check_url_root=http://127.0.0.1:"
                + server.getAddress().getPort() + "/version\n").getBytes(StandardCharsets.UTF_8));
        return server;
    }

    @Test
    public void updateCheckAtStartShowsTheNewerVersion() throws Exception {
        HttpServer server = serveVersion("1.4.0");
        try {
            start();
            // The dialog appears some time after start, so it is polled for up to five seconds.
            assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(text(R.string.update_available) + ": 1.4.0", shadowOf(dialog).getMessage().toString());
            // The neutral button closes the dialog and sends a VIEW intent for the URL from the
            // version file.
            host.tap(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
            assertFalse(dialog.isShowing());
            Intent view = host.systemIntents.get(host.systemIntents.size() - 1);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://127.0.0.1/eqall.apk", view.getDataString());
        } finally {
            // The server is stopped in finally, so it and its port are released even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void noUpdateDialogForTheSameVersion() throws Exception {
        HttpServer server = serveVersion("1.3.8");
        try {
            start();
            // Three seconds of running give the check time to finish. With 1.3.8, which this test
            // treats as the app's own version, no dialog is shown.
            host.run(3000);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.stop(0);
        }
    }
}
