package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.account.AccountRegistrar;
import com.drabenia.eqall.database.AccountDao;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.database.DatabaseHolder;
import com.drabenia.eqall.mpk.DialogState;
import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.mpk.TypeMPK;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.presence2.RegistrationState2;
import com.drabenia.eqall.service.AccountsManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.Event;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The engine's jobs, run as a user runs them: the app starts from the launcher (LinphoneService starts the engine)
 * and accounts come from the provisioning server through the accounts screen's QR button.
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

    private static Core core() {
        return EqallManager.getCore(AppHost.app());
    }

    private void start() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        host.launch(null);
    }

    /** Serves a variant of alice's device file: each pair of arguments replaces a text by another. */
    private void device(String name, String... replacements) throws Exception {
        String json;
        try (InputStream in = EngineTest.class.getResourceAsStream("/devices/alice.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < replacements.length; i += 2) {
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        pbx.write(name + ".json", json);
    }

    /** Scans the device's QR code with the accounts screen's button; the error it then shows, or null. */
    private String scan(String device) {
        host.cameraText = pbx.url(device);
        host.tap(R.id.qr_code);
        View wait = host.current().findViewById(R.id.waitScreen);
        TextView error = host.current().findViewById(R.id.errorMessage);
        host.waitFor(() -> wait.getVisibility() == View.VISIBLE || error.getVisibility() == View.VISIBLE, 5000);
        assertTrue(host.waitFor(() -> wait.getVisibility() == View.GONE, 10000));
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private void provision(String device, String user) {
        assertNull(scan(device));
        assertTrue(reaches(user, RegistrationState2.Ok));
    }

    private static AccountRegistrar registrar(String user) {
        for (AccountRegistrar registrar : manager().getRegistrators()) {
            if (registrar.getAccount() != null && user.equals(registrar.getAccount().userName)) {
                return registrar;
            }
        }
        return null;
    }

    private boolean reaches(String user, RegistrationState2 state) {
        return host.waitFor(() -> registrar(user) != null && registrar(user).getAccount().presenceStatus == state, 10000);
    }

    private static ProxyConfig proxy(String user) {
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
        host.tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(control));
    }

    private static List<AccountEntity> rows() throws Exception {
        AccountDao dao = DatabaseHolder.getInstance(AppHost.app()).getDatabase().accountDao();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(dao::getAll).get();
        } finally {
            worker.shutdown();
        }
    }

    private static MPK key(AccountEntity account, String value) {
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
        assertEquals(text(R.string.remote_provisioning_failure_not_found), scan("nobody"));

        provision("alice", "2001");
        AccountEntity row = rows().get(0);
        assertEquals("2001", row.userName);
        assertEquals("pbx.example", row.availableDomains.get(0).getHost());
        assertEquals(TypeMPK.Blf, key(row, "2002").getType());
        assertEquals(TypeMPK.SpeedDial, key(row, "2000").getType());
        assertEquals("2001", core().getDefaultProxyConfig().getIdentityAddress().getUsername());

        assertEquals(text(R.string.remote_provisioning_failure_already_in_list), scan("alice"));
        device("nopassword", "pw2001", "");
        assertEquals(text(R.string.remote_provisioning_failure_empty_auth_data), scan("nopassword"));
        assertEquals(1, AccountsManager.getAccounts().size());
    }

    @Test
    public void registrationFollowsPasswordEnabledFlagAndDefaultAccount() throws Exception {
        start();
        provision("alice", "2001");
        provision("bob", "2002");
        // A blank password leaves the new account without one.
        device("carol", "pw2001", " ", "2001", "2003", "unit-a", "unit-c");
        assertNull(scan("carol"));
        assertTrue(reaches("2003", RegistrationState2.Failed));

        // Disabled, the engine's proxy is Cleared; the app keeps a disabled account at None (registerAccount).
        AccountEntity alice = registrar("2001").getAccount();
        alice.enabled = false;
        manager().refreshAccount(alice);
        assertTrue(host.waitFor(() -> proxy("2001").getState() == RegistrationState.Cleared, 5000));
        assertTrue(reaches("2001", RegistrationState2.None));
        alice.enabled = true;
        manager().refreshAccount(alice);
        assertTrue(reaches("2001", RegistrationState2.Ok));

        assertSame(registrar("2001"), manager().getDefaultRegistrator());
        manager().setDefaultAccount(registrar("2002").getAccount().accountId);
        assertSame(registrar("2002"), manager().getDefaultRegistrator());
        assertEquals("2002", App.getInstance().getDefaultAccount().userName);
        assertEquals("2002", core().getDefaultProxyConfig().getIdentityAddress().getUsername());
    }

    @Test
    public void removingAnAccountDropsItsRegistrarProxyAndRow() throws Exception {
        start();
        provision("alice", "2001");
        provision("bob", "2002");

        tapRow(0, R.id.delete);
        assertTrue(host.waitFor(() -> {
            try {
                return rows().size() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 5000));
        assertNull(registrar("2001"));
        assertNull(proxy("2001"));
        assertEquals("2002", rows().get(0).userName);
        assertSame(registrar("2002"), manager().getDefaultRegistrator());
    }

    @Test
    public void presenceOfAConfiguredExtensionReachesTheDefaultAccount() throws Exception {
        start();
        provision("alice", "2001");
        provision("bob", "2002");
        assertTrue(host.waitFor(() -> !App.getInstance().getContactManager().findContacts("2002").isEmpty(), 5000));

        // What the presence subscription screen commits when 2002 is starred.
        AccountRegistrar alice = registrar("2001");
        alice.getAccount().configuredExtension.add("2002");
        alice.subscribeContacts();
        AccountRegistrar bob = registrar("2002");
        bob.updatePresence(true, PresenceStatus.Busy, bob.getAccount());

        assertTrue(host.waitFor(() -> App.getInstance().getContactManager().findContacts("2002").get(0).getContactType()
                == PresenceStatus.Busy, 5000));
    }

    @Test
    public void blfKeyFollowsTheCallsOfItsExtension() throws Exception {
        start();
        provision("alice", "2001");
        provision("bob", "2002");
        MPK blf = key(registrar("2001").getAccount(), "2002");

        manager().startOutgoingCall("2002", "Bob", false);
        assertTrue(host.waitFor(() -> blf.getDialogState() == DialogState.Early, 5000));
        Call incoming = null;
        for (Call call : core().getCalls()) {
            if (call.getDir() == Call.Dir.Incoming) {
                incoming = call;
            }
        }
        incoming.accept();
        assertTrue(host.waitFor(() -> blf.getDialogState() == DialogState.Confirmed, 5000));
        incoming.terminate();
        assertTrue(host.waitFor(() -> blf.getDialogState() == DialogState.Terminated, 5000));
    }

    @Test
    public void voicemailCountAndFeatureCodesFromNotifies() {
        start();
        provision("alice", "2001");
        AccountRegistrar alice = registrar("2001");
        AccountEntity account = alice.getAccount();

        Event summary = core().subscribe(core().createAddress("sip:*0@pbx.example:5060"), "message-summary", 1800, null);
        alice.onMessageSummaryNotify(summary, body("Messages-Waiting: yes\r\nMessage-Account: sip:*0@pbx.example\r\n"
                + "Voice-Message: 2/8\r\n"));
        assertEquals(2, account.retryCount);
        assertEquals(10, account.keepAliveInterval);
        assertTrue(account.hasUrgentVoicemail);

        Event dnd = core().subscribe(core().createAddress("sip:*72@pbx.example:5060"), "dialog", 1800, null);
        alice.onDialogNotify(dnd, body(dialogInfo("*72", "confirmed")));
        assertTrue(account.autoAnswer);
        assertEquals(PresenceStatus.DND, account.networkType);
        Event ucf = core().subscribe(core().createAddress("sip:*4@pbx.example:5060"), "dialog", 1800, null);
        alice.onDialogNotify(ucf, body(dialogInfo("*4", "confirmed")));
        assertTrue(account.registered);
        alice.onDialogNotify(dnd, body(dialogInfo("*72", "terminated")));
        assertFalse(account.autoAnswer);
        assertEquals(PresenceStatus.Online, account.networkType);
    }

    @Test
    public void outgoingCallUsesTheDefaultAccountOrTellsWhyNot() throws Exception {
        start();
        manager().startOutgoingCall("2002", "Bob", false);
        assertEquals(text(R.string.error_no_default_account), ShadowToast.getTextOfLatestToast());

        device("carol", "pw2001", " ", "2001", "2003", "unit-a", "unit-c");
        assertNull(scan("carol"));
        assertTrue(reaches("2003", RegistrationState2.Failed));
        manager().startOutgoingCall("2002", "Bob", false);
        assertEquals(text(R.string.error_no_registered_account), ShadowToast.getTextOfLatestToast());
        assertEquals(0, core().getCallsNb());

        device("alicetcp", "\"udp\"", "\"tcp\"");
        provision("alicetcp", "2001");
        manager().setDefaultAccount(registrar("2001").getAccount().accountId);
        manager().startOutgoingCall("2002", "Bob", false);
        assertEquals(1, core().getCallsNb());
        Address remote = core().getCalls()[0].getRemoteAddress();
        assertEquals("2002", remote.getUsername());
        assertEquals("pbx.example", remote.getDomain());
        assertEquals(5060, remote.getPort());
        assertEquals(TransportType.Tcp, remote.getTransport());
    }

    /** Serves a version file over HTTP and names it as the update URL in the engine's config, before the start. */
    private HttpServer serveVersion(String version) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = (version + "\nhttp://127.0.0.1/eqall.apk\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/version", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Files.write(new File(AppHost.app().getFilesDir(), "eqall.cfg").toPath(), ("[misc]\nversion_check_url_root=http://127.0.0.1:"
                + server.getAddress().getPort() + "/version\n").getBytes(StandardCharsets.UTF_8));
        return server;
    }

    @Test
    public void updateCheckAtStartShowsTheNewerVersion() throws Exception {
        HttpServer server = serveVersion("1.4.0");
        try {
            start();
            assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(text(R.string.update_available) + ": 1.4.0", shadowOf(dialog).getMessage().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noUpdateDialogForTheSameVersion() throws Exception {
        HttpServer server = serveVersion("1.3.8");
        try {
            start();
            host.run(3000);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.stop(0);
        }
    }
}
