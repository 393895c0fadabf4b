/*
 * Drives the dialer screen through AppHost, which launches activities, taps views by id and polls
 * a condition for up to a given number of milliseconds, and through Pbx, which provisions device
 * accounts into the running app. Each test reaches the dialer either through dialerWith or through
 * a launch followed by back. It reads the address field as text and checks calls through
 * host.assertCalled or the core's call count. Refusals are read from the latest toast, so each
 * toast check must come right after the tap that raises it.
 */
package com.drabenia.eqall;

import static com.drabenia.eqall.AppHost.core;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.dialer.DialerActivity;
import com.drabenia.eqall.presence2.RegistrationState2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The dialer: typing, calling, the last number, voicemail, tel: links and the refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DialerTest {
    @Rule public final AppHost host = new AppHost();
    @Rule public final Pbx pbx = new Pbx();

    private static AccountEntity defaultAccount() {
        return EqallManager.getInstance(AppHost.app()).getDefaultAccount();
    }

    /**
     * The first launch gives provisioning a running app; only the second launch, made once the
     * account exists, is waited on until its address field is laid out.
     */
    private Activity dialerWith(String device) {
        host.launch(null);
        pbx.provision(host, device);
        Activity dialer = host.launch(null);
        assertTrue(host.waitFor(() -> dialer.findViewById(R.id.address) != null, 5000));
        return dialer;
    }

    private String address() {
        return ((EditText) host.current().findViewById(R.id.address)).getText().toString();
    }

    private void type(int... keys) {
        for (int key : keys) host.tap(key);
    }

    @Test
    public void typedNumberIsCalledThenRecalledAndOneCallsVoicemail() {
        Activity dialer = dialerWith("alice");
        dialer.findViewById(R.id.Digit00).performLongClick();
        // Each key tap adds one character and erase removes the last one. After the long press
        // gives "+", the taps build "+2", "+20", "+200" and "+2009", then erase leaves "+200" and
        // the last tap makes "+2002".
        type(R.id.Digit2, R.id.Digit00, R.id.Digit00, R.id.Digit9, R.id.erase, R.id.Digit2);
        assertEquals("+2002", address());
        host.tap(R.id.call);
        host.assertCalled("+2002");

        // A placed call clears the field, and a call tap on an empty field fills in the last
        // number instead of calling.
        assertEquals("", address());
        host.tap(R.id.call);
        assertEquals("+2002", address());
        host.current().findViewById(R.id.erase).performLongClick();
        assertEquals("", address());

        // The long press on 1 calls "*0" at once, with no call tap.
        host.current().findViewById(R.id.Digit1).performLongClick();
        host.assertCalled("*0");
    }

    /** Another app's intent once the app's process has ended after alice was set up: it starts the app again. */
    private void openOnAColdStart(Intent intent) throws Exception {
        dialerWith("alice");
        host.endProcess();
        host.open(intent);
        // The longer 10-second wait covers the app starting again in a new process.
        assertTrue(host.waitFor(() -> host.current() instanceof DialerActivity && host.current().findViewById(R.id.address) != null, 10000));
    }

    @Test
    public void telLinkOnAColdStartFillsTheNumberWhichCallPlaces() throws Exception {
        openOnAColdStart(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:2002")));
        // After a second of running, the link has only filled in the field: the call count is
        // still zero.
        host.run(1000);
        assertEquals("2002", address());
        assertEquals(0, core().getCallsNb());
        // Calling is refused until the default account is registered, so the tap waits for Ok.
        assertTrue(host.waitFor(() -> defaultAccount() != null && defaultAccount().registrationState == RegistrationState2.Ok, 5000));
        host.tap(R.id.call);
        host.assertCalled("2002");
    }

    @Test
    public void callLaunchedOnAColdStartCallsTheNumber() throws Exception {
        openOnAColdStart(new Intent("com.drabenia.eqall.intent.action.CallLaunched").putExtra("NumberToCall", "2002"));
        host.assertCalled("2002");
    }

    @Test
    public void callIsRefusedWithoutDefaultAccountOrRegistration() {
        host.launch(null);
        host.tap(R.id.back);
        assertTrue(host.waitFor(() -> host.current().findViewById(R.id.address) != null, 5000));
        // With no account provisioned yet, the call tap is refused with the no-default-account
        // toast.
        type(R.id.Digit2, R.id.call);
        assertEquals(host.current().getString(R.string.error_no_default_account), ShadowToast.getTextOfLatestToast());

        pbx.provision(host, "alice");
        // the phone loses its network: the account is no longer registered
        core().setNetworkReachable(false);
        // The tap waits for the state to leave Ok, so the refusal checked below comes from the
        // lost registration.
        assertTrue(host.waitFor(() -> defaultAccount().registrationState != RegistrationState2.Ok, 5000));
        host.tap(R.id.call);
        assertEquals(host.current().getString(R.string.error_no_registered_account), ShadowToast.getTextOfLatestToast());
        assertEquals(0, core().getCallsNb());
    }
}
