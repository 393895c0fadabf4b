/*
 * Drives the app's push handling: push sends the broadcast, then runs the host for 200 ms so the
 * receiver's work finishes before any assertion. notifications reads what Robolectric's
 * NotificationManager shadow recorded. The AppHost and Pbx rules give each test a fresh app and a
 * fresh provisioning server. Tests that need a registered account call startWithAlice first.
 * Visible pushes are checked through the notification list, and silent ones through registration
 * events or re-fetched account data.
 */
package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drabenia.eqall.provisioning.AccountsActivity;
import com.drabenia.eqall.service.AccountsManager;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Pushes as the Batch SDK delivers them: a broadcast to the app's push receiver with "title" and "msg". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppHost.JobQueue.class)
public class PushTest {
    @Rule public final AppHost host = new AppHost();
    @Rule public final Pbx pbx = new Pbx();

    private void push(String title, String msg) {
        // setPackage limits the broadcast to this app's own receiver.
        AppHost.app().sendBroadcast(new Intent("com.drabenia.eqall.PUSH").setPackage(AppHost.app().getPackageName())
                .putExtra("title", title).putExtra("msg", msg));
        host.run(200);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Starts the app with alice provisioned and registered. */
    private void startWithAlice() {
        host.launch(null);
        // The first launch opens the account assistant; back leaves it for the dialer before alice
        // is provisioned.
        host.tap(R.id.back);
        pbx.provision(host, "alice");
    }

    @Test
    public void pushWithAMessageShowsANotificationThatOpensTheApp() throws Exception {
        // Only the body's message field is expected to become the big text; the title extra
        // becomes the title.
        push("Voicemail", "{\"message\": \"New voicemail from 2002\", \"number\": \"2002\"}");
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("QX/UC_NOTIFICATIONS", notification.getChannelId());
        assertEquals("Voicemail", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New voicemail from 2002", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // One without a title shows its message too.
        push(null, "{\"message\": \"Call back 2002\"}");
        assertEquals(2, notifications().size());

        // Sending the notification's PendingIntent is expected to bring up the accounts screen.
        notification.contentIntent.send();
        assertTrue(host.waitFor(() -> host.current() instanceof AccountsActivity, 20000));
    }

    @Test
    public void silentIncomingPushRefreshesTheRegistrations() {
        startWithAlice();
        // A one-element array so the anonymous listener can count into it.
        int[] progress = {0};
        AppHost.core().addListener(new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig proxy, RegistrationState state, String message) {
                if (state == RegistrationState.Progress) progress[0]++;
            }
        });
        // A silent incoming push is expected to restart registration, seen as a Progress state,
        // without any notification.
        push("#silent:incoming", "{}");
        assertTrue(host.waitFor(() -> progress[0] > 0, 2000));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void silentSyncPushFetchesTheAccountsProvisioningAgain() throws Exception {
        startWithAlice();
        // The served file changes before the push, so the display name can only change if the app
        // fetches alice's provisioning again.
        pbx.write("alice.json", Pbx.device("alice").replace("\"Alice\"", "\"Alice Smith\""));
        push("#silent:sync", "{\"sip_auth_username_id\": \"2001\", \"unit_id\": \"unit-a\"}");
        assertTrue(host.waitFor(() -> "Alice Smith".equals(AccountsManager.getAccounts().get(0).displayName), 5000));
        // The server gives the device another unit id: the account takes it.
        pbx.write("alice.json", Pbx.device("alice").replace("unit-a", "unit-b"));
        // The push still names unit-a, yet the account is expected to take unit-b from the fetched
        // file.
        push("#silent:sync", "{\"sip_auth_username_id\": \"2001\", \"unit_id\": \"unit-a\"}");
        assertTrue(host.waitFor(() -> "unit-b".equals(AccountsManager.getAccounts().get(0).unitId), 5000));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void bodyThatIsNotJsonOrHasNoMessageShowsNothing() {
        // Neither a body that is not JSON nor JSON without a message field may produce a
        // notification.
        push("Voicemail", "not json");
        push("Voicemail", "{\"number\": \"2002\"}");
        assertTrue(notifications().isEmpty());
    }
}
