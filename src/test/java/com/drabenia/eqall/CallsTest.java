/*
 * Drives call scenarios through the app's own screens under Robolectric. AppHost launches the app,
 * taps views and polls conditions, and Pbx provisions the devices. Each test runs start first,
 * then places calls with dial. The helpers call, log, connected and idle read the engine returned
 * by core(). That single engine holds both ends, so a call from alice to bob appears in it as an
 * outgoing call to 2002 plus an incoming call from 2001. Every wait is bounded in milliseconds,
 * and the test asserts its result.
 */
package com.drabenia.eqall;

import static com.drabenia.eqall.AppHost.core;
import static com.drabenia.eqall.AppHost.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabenia.eqall.dialer.DialerActivity;
import com.drabenia.eqall.settings.AppSettings;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.call.CallActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Calls between alice (2001, the default account) and bob (2002), both provisioned in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallsTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own AppHost and
     * Pbx.
     */
    @Rule public final AppHost host = new AppHost();
    @Rule public final Pbx pbx = new Pbx();

    /** Goes from the account assistant to the dialer, provisions the devices and waits until all are registered. */
    private void start(String... devices) {
        host.launch(null);
        host.tap(R.id.back);
        pbx.provision(host, devices);
        assertTrue(host.current() instanceof DialerActivity);
    }

    /** Types the number on the dialer's keys and taps Call. */
    private void dial(String number) throws Exception {
        for (char c : number.toCharArray()) {
            // Each character is looked up by name among the R.id fields: '2' becomes Digit2, but
            // '0' becomes Digit00. A character with no matching field throws NoSuchFieldException,
            // which the callers declare and pass on.
            host.tap(R.id.class.getField(c == '0' ? "Digit00" : "Digit" + c).getInt(null));
        }
        host.tap(R.id.call);
    }

    /** Alice dials bob; bob's phone rings. */
    private void aliceCallsBob() throws Exception {
        dial("2002");
        // Bob's ringing screen comes up above alice's, so his incoming activity becomes the
        // current one within 3 seconds.
        assertTrue(host.waitFor(() -> host.current() instanceof CallIncomingActivity, 3000));
    }

    private List<String> texts() {
        return AppHost.visibleTexts(host.current());
    }

    /**
     * Returns the first call log whose local user matches, or null when the engine holds none for
     * that user.
     */
    private static CallLog log(String localUser) {
        for (CallLog log : core().getCallLogs()) {
            if (log.getLocalAddress().getUsername().equals(localUser)) return log;
        }
        return null;
    }

    /**
     * Returns the first call in the engine with that direction and remote user, or null when none
     * matches.
     */
    private static Call call(Call.Dir dir, String remoteUser) {
        for (Call c : core().getCalls()) {
            if (c.getDir() == dir && c.getRemoteAddress().getUsername().equals(remoteUser)) return c;
        }
        return null;
    }

    private boolean connected() {
        // The count is checked first, so the two lookups run only once two calls exist. Both legs
        // must have reached StreamsRunning.
        return core().getCallsNb() == 2 && call(Call.Dir.Outgoing, "2002").getState() == Call.State.StreamsRunning
                && call(Call.Dir.Incoming, "2001").getState() == Call.State.StreamsRunning;
    }

    /** Alice calls bob and bob answers: alice's in-call screen on top of bob's. */
    private void aliceCallsBobWhoAnswers() throws Exception {
        aliceCallsBob();
        host.tap(R.id.call_answer);
        // Answering from bob's screen brings both legs up, and alice's in-call screen ends up on
        // top.
        assertTrue(host.waitFor(this::connected, 3000));
        assertTrue(host.current() instanceof CallActivity);
    }

    private boolean idle() {
        // Idle means no call is left in the engine and the dialer is back in front.
        return host.current() instanceof DialerActivity && core().getCallsNb() == 0;
    }

    @Test
    public void outgoingCallRingsTheOtherSideAndHangUpEndsBoth() throws Exception {
        start("alice", "bob");
        aliceCallsBob();
        // Bob's ringing screen names the caller, Alice. Going back from it uncovers alice's
        // outgoing screen, which shows the dialled 2002.
        assertTrue(texts().contains("Alice"));
        host.back();
        assertTrue(host.current() instanceof CallOutgoingActivity);
        assertTrue(texts().contains("2002"));

        // Hanging up an unanswered call from the caller's side ends both legs.
        host.tap(R.id.call_hang_up);
        assertTrue(host.waitFor(this::idle, 3000));
    }

    @Test
    public void incomingCallAnswerDeclineAndMissed() throws Exception {
        start("alice", "bob");
        aliceCallsBobWhoAnswers();
        // Back from alice's in-call screen uncovers bob's, which names Alice. Hanging up there
        // ends both legs.
        host.back();
        assertTrue(host.current() instanceof CallActivity);
        assertTrue(texts().contains("Alice"));
        host.tap(R.id.call_hang_up);
        assertTrue(host.waitFor(this::idle, 3000));

        aliceCallsBob();
        // Declining on bob's ringing screen ends the call without it being answered.
        host.tap(R.id.call_decline);
        assertTrue(host.waitFor(this::idle, 3000));

        aliceCallsBob();
        // Back uncovers alice's outgoing screen, and her hang-up cancels the ringing call. Of the
        // three calls, one was answered, one declined and one cancelled, so the missed-calls badge
        // reads 1.
        host.back();
        host.tap(R.id.call_hang_up);
        assertTrue(host.waitFor(this::idle, 3000));
        TextView badge = host.current().findViewById(R.id.missed_calls);
        assertTrue(badge.isShown());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void backToCallReturnsToTheCallScreen() throws Exception {
        start("alice", "bob");
        aliceCallsBobWhoAnswers();
        host.back();
        // Two backs leave both in-call screens. The dialer then offers back_to_call while the call
        // is still up.
        host.back();
        View backToCall = host.current().findViewById(R.id.back_to_call);
        assertTrue(backToCall.isShown());
        host.tap(backToCall);
        assertTrue(host.current() instanceof CallActivity);
        assertTrue(texts().contains("Alice"));
    }

    @Test
    public void transferHandsTheCallToTheDialledNumber() throws Exception {
        start("alice", "bob");
        aliceCallsBobWhoAnswers();
        // Transfer opens the dialer for the target number. Afterwards a single call remains, and
        // it is the outgoing one to 2000.
        host.tap(R.id.call_transfer);
        assertTrue(host.current() instanceof DialerActivity);
        dial("2000");
        assertTrue(host.waitFor(() -> core().getCallsNb() == 1 && call(Call.Dir.Outgoing, "2000") != null, 3000));
    }

    @Test
    public void autoAnswerAfterTheDelayUnlessThePhoneIsBusy() throws Exception {
        start("alice", "bob");
        AppSettings.getInstance().setAutoAnswer(true);
        // With auto answer on and a 2000 ms delay, bob's leg is still IncomingReceived right after
        // ringing. It then connects inside the 5000 ms wait.
        AppSettings.getInstance().setAutoAnswerTime(2000);
        aliceCallsBob();
        assertEquals(Call.State.IncomingReceived, call(Call.Dir.Incoming, "2001").getState());
        assertTrue(host.waitFor(this::connected, 5000));
        host.run(200);
        host.back();
        assertTrue(host.current() instanceof CallActivity);
        assertTrue(texts().contains("Alice"));
        host.tap(R.id.call_hang_up);
        assertTrue(host.waitFor(this::idle, 3000));

        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Marking the phone off hook makes bob's side count as busy. With auto answer still on,
        // this call is declined instead of answered, and the call log for local user 2001 records
        // Declined.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        dial("2002");
        assertTrue(host.waitFor(this::idle, 3000));
        assertEquals(Call.Status.Declined, log("2001").getStatus());
    }

    @Test
    public void blfKeyOnARingingExtensionPlacesThePickupCall() throws Exception {
        start("alice");
        // The dialer hears a registrar's key updates once it resumes after the account was added.
        host.launch(null);
        // A second engine registered as 2003 and 2002. It runs beside the app's engine and calls
        // 2002 so that the extension rings.
        Core office = phone("2003", "2002");
        try {
            office.inviteAddressWithParams(office.interpretUrl("2002"), null);
            host.tap(R.id.mpk_buttons);
            ImageView bobKey = host.current().findViewById(R.id.mpkicon_1);
            assertTrue(host.waitFor(() -> {
                // The office engine is iterated on each poll so that its call progresses. The key
                // counts as lit only once its icon was created from the off-hook drawable.
                office.iterate();
                return bobKey.getDrawable() != null
                        && shadowOf(bobKey.getDrawable()).getCreatedFromResId() == R.drawable.ic_otherphone_offhook;
            }, 5000));
            // The Call-ID of the ringing call. The pickup call that key 1 places carries it as the
            // remote display name.
            String ringing = office.getCalls()[0].getCallLog().getCallId();
            host.tap(R.id.mpk1_button);
            assertTrue(host.waitFor(() -> {
                for (Call c : core().getCalls()) {
                    if (c.getDir() == Call.Dir.Outgoing && ringing.equals(c.getRemoteAddress().getDisplayName())) return true;
                }
                return false;
            }, 3000));
        } finally {
            // Stopping the office engine in finally ends it even when an assertion fails.
            office.stop();
        }
    }
}
