/*
 * Checks the call history screen against call logs made in one Linphone core that holds both
 * accounts, so each call between alice and bob leaves a log on each side. The helpers place calls
 * (bob to alice, answered or missed; alice to a number, rung then dropped), each followed by short
 * host.run pauses so the log is written before the next step. openHistory opens HistoryActivity
 * from the dialer, while names, row and text read what the history_list rows show, with hidden
 * text views read as null. The order of the calls in a test sets the expected row order, newest
 * first.
 */
package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.contacts.ContactsActivity;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.history.HistoryActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The call history screen on calls made through the engine between the provisioned accounts alice
 * (2001, the default account) and bob (2002).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryTest {
    @Rule public final AppHost host = new AppHost();
    @Rule public final Pbx pbx = new Pbx();

    /**
     * Adds the devices' accounts while the account assistant of the first launch shows (the first
     * one becomes the default account), waits until each is registered and leaves on the dialer.
     */
    static Core provision(AppHost host, Pbx pbx, String... devices) {
        host.launch(null);
        pbx.provision(host, devices);
        host.tap(R.id.back);
        // Returns the core the app runs, so the tests place calls in the same engine the screen
        // reads from.
        return AppHost.core();
    }

    /** A call placed in the engine from one of its registered users (the other side rings). */
    private static Call call(Core core, String fromUser, String to) {
        // The default proxy decides who places the call, so it is switched to fromUser's proxy for
        // the invite and restored afterwards. Later aliceDials calls rely on alice staying the
        // default. If no proxy matches, the call goes from the current default.
        ProxyConfig previous = core.getDefaultProxyConfig();
        for (ProxyConfig proxy : core.getProxyConfigList()) {
            if (proxy.getIdentityAddress().getUsername().equals(fromUser)) {
                core.setDefaultProxyConfig(proxy);
            }
        }
        Call call = core.inviteAddressWithParams(core.interpretUrl(to), null);
        core.setDefaultProxyConfig(previous);
        return call;
    }

    /** Bob calls alice; she answers for a second and a half, or lets it ring (missed). */
    private void bobCallsAlice(Core core, boolean answer) {
        Call call = call(core, "2002", "2001");
        // Alice's side is the incoming call; it has up to three seconds to start ringing.
        assertTrue(host.waitFor(() -> incoming(core) != null, 3000));
        if (answer) {
            incoming(core).acceptWithParams(null);
            // Answered for 1.5 seconds, which the list later shows as "0 min 1 s".
            host.run(1500);
        }
        // Bob hangs up in both cases; when unanswered, alice's log is a missed call.
        call.terminate();
        // The 300 ms pause lets the end of the call reach the logs.
        host.run(300);
    }

    private static Call incoming(Core core) {
        // Returns the first incoming call in the core, or null while none has arrived, which keeps
        // the wait above polling.
        for (Call call : core.getCalls()) {
            if (call.getDir() == Call.Dir.Incoming) {
                return call;
            }
        }
        return null;
    }

    /** Alice dials a number and hangs up before anyone answers. */
    private void aliceDials(Core core, String number) {
        // The call goes from the default proxy, alice, since nothing here switches it.
        Call call = core.inviteAddressWithParams(core.interpretUrl(number), null);
        // Rings for 300 ms and is dropped unanswered, which gives an outgoing log with no
        // duration.
        host.run(300);
        call.terminate();
        host.run(300);
    }

    private HistoryActivity openHistory() {
        host.tap(R.id.history);
        assertTrue(host.current() instanceof HistoryActivity);
        // The 300 ms pause lets the list fill before the activity is returned.
        host.run(300);
        return (HistoryActivity) host.current();
    }

    private static View screen(HistoryActivity history) {
        // The list fragment is found by the "History" tag; its view holds the tabs, the search
        // field and the empty texts.
        return history.getSupportFragmentManager().findFragmentByTag("History").getView();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.history_list);
    }

    private static View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // isShown is false for a hidden view or one under a hidden parent, so hidden texts read as
        // null instead of as their old contents.
        return text.isShown() ? text.getText().toString() : null;
    }

    /** The name shown on each row of the screen on top. */
    private List<String> names() {
        Activity activity = host.current();
        List<String> names = new ArrayList<>();
        // Reads every adapter position, so all rows must be laid out for row to find a holder.
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            names.add(text(row(activity, i), R.id.sip_uri));
        }
        return names;
    }

    @Test
    public void listShowsTheDefaultAccountsCallsNewestFirstWithoutFeatureCodes() {
        // Calls in order, oldest first: bob to alice answered, alice to 3999, alice to *72, bob to
        // alice missed.
        Core core = provision(host, pbx, "alice", "bob");
        bobCallsAlice(core, true);
        aliceDials(core, "3999");
        aliceDials(core, "*72");
        bobCallsAlice(core, false);
        HistoryActivity history = openHistory();

        // Bob's own calls (local 2002) and the feature code stay out; bob is named from the phone book.
        host.assertNames(Arrays.asList("Bob Brown", "3999", "Bob Brown"), this::names);
        // Newest first: row 0 is the missed call, row 1 the 3999 call and row 2 the answered one.
        // Only the first row of the day carries the today separator.
        View missed = row(history, 0);
        assertEquals(history.getString(R.string.today), text(missed, R.id.separator_text));
        assertEquals(null, text(row(history, 1), R.id.separator_text));
        assertEquals("2002", text(missed, R.id.sip_number));
        assertEquals(null, text(missed, R.id.call_duration_text));
        // The missed row shows the number 2002 under the name, no duration and a red direction
        // icon.
        assertEquals(history.getColor(R.color.red_color), ((ImageView) missed.findViewById(R.id.call_direction_icon)).getImageTintList().getDefaultColor());
        assertEquals(R.drawable.ic_arrow_outgoing, shadowOf(((ImageView) row(history, 1).findViewById(R.id.call_direction_icon)).getDrawable()).getCreatedFromResId());
        View answered = row(history, 2);
        assertEquals(R.drawable.ic_arrow_incoming, shadowOf(((ImageView) answered.findViewById(R.id.call_direction_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("0 min 1 s", text(answered, R.id.call_duration_text));

        // A search rebinds the rows: each shows its own call's duration, or none.
        SearchView search = screen(history).findViewById(R.id.history_search);
        search.setQuery("brown", false);
        host.assertNames(Arrays.asList("Bob Brown", "Bob Brown"), this::names);
        // While filtered, row 1 is the answered call and shows its duration. Once the search is
        // cleared, row 1 is 3999 again and must not keep that duration.
        assertEquals("0 min 1 s", text(row(history, 1), R.id.call_duration_text));
        search.setQuery("", false);
        host.assertNames(Arrays.asList("Bob Brown", "3999", "Bob Brown"), this::names);
        assertEquals(null, text(row(history, 1), R.id.call_duration_text));
    }

    @Test
    public void missedTabShowsOnlyMissedCallsAndEachTabItsEmptyText() {
        Core core = provision(host, pbx, "alice", "bob");
        HistoryActivity history = openHistory();
        // With no calls, the all tab shows its own empty text, and the missed tab swaps it for its
        // own.
        assertEquals(View.VISIBLE, screen(history).findViewById(R.id.no_call_history).getVisibility());
        host.tap(screen(history).findViewById(R.id.missed_calls));
        assertEquals(View.VISIBLE, screen(history).findViewById(R.id.no_missed_call_history).getVisibility());
        assertEquals(View.GONE, screen(history).findViewById(R.id.no_call_history).getVisibility());

        // Goes back to the dialer so the calls below end while the screen is closed; the screen is
        // then opened again to show them.
        host.tap(R.id.dialer);
        aliceDials(core, "3999");
        bobCallsAlice(core, false);
        history = openHistory();
        host.tap(screen(history).findViewById(R.id.missed_calls));
        // The 3999 call was only rung and dropped by alice, so it stays off the missed tab.
        host.assertNames(Arrays.asList("Bob Brown"), this::names);
        assertEquals(View.GONE, screen(history).findViewById(R.id.no_missed_call_history).getVisibility());
        host.tap(screen(history).findViewById(R.id.all_calls));
        host.assertNames(Arrays.asList("Bob Brown", "3999"), this::names);
    }

    @Test
    public void searchFiltersByNumberOrName() {
        Core core = provision(host, pbx, "alice", "bob");
        aliceDials(core, "3999");
        bobCallsAlice(core, false);
        HistoryActivity history = openHistory();
        SearchView search = screen(history).findViewById(R.id.history_search);
        // "399" matches only the number 3999, and "brown" matches bob's phone-book name; each
        // query gets 300 ms to filter.
        search.setQuery("399", false);
        host.run(300);
        host.assertNames(Arrays.asList("3999"), this::names);
        search.setQuery("brown", false);
        host.run(300);
        host.assertNames(Arrays.asList("Bob Brown"), this::names);
    }

    @Test
    public void tapCallsBackAndDetailsShowTheAddressCallsWithCallBackAndAddContact() {
        Core core = provision(host, pbx, "alice", "bob");
        // Calls to 3999, from bob (missed) and to 3999 again give the rows 3999, Bob Brown, 3999.
        // Tapping row 1 calls bob back from alice.
        aliceDials(core, "3999");
        bobCallsAlice(core, false);
        aliceDials(core, "3999");
        HistoryActivity history = openHistory();

        host.tap(row(history, 1));
        assertEquals("2002", core.getCalls()[0].getRemoteAddress().getUsername());
        core.getCalls()[0].terminate();
        host.run(300);

        // The call back to 2002 adds a newest row, so row 1 is now the latest 3999 call, and its
        // details list both 3999 calls.
        history = openHistory();
        host.tap(row(history, 1).findViewById(R.id.detail));
        View details = history.getSupportFragmentManager().findFragmentByTag("HistoryDetails").getView();
        assertEquals("3999", text(details, R.id.contact_name));
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.history_detail_list)).getChildCount());
        host.tap(details.findViewById(R.id.call_back));
        assertEquals("3999", core.getCalls()[0].getRemoteAddress().getUsername());
        core.getCalls()[0].terminate();
        host.run(300);

        // Calling back from the details leaves the details fragment resumed once the call has
        // ended.
        assertTrue(history.getSupportFragmentManager().findFragmentByTag("HistoryDetails").isResumed());
        // Adding a contact opens the contacts screen, which shows 3999.
        host.tap(details.findViewById(R.id.add_contact));
        assertTrue(host.current() instanceof ContactsActivity);
        assertTrue(AppHost.visibleTexts(host.current()).contains("3999"));
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheLogsFromEngineAndList() {
        Core core = provision(host, pbx, "alice", "bob");
        // The rows are then the missed bob call, 3888 and 3999. The long press on row 0 starts a
        // selection, and the tap on row 2 adds 3999 to it.
        aliceDials(core, "3999");
        aliceDials(core, "3888");
        bobCallsAlice(core, false);
        HistoryActivity history = openHistory();
        row(history, 0).performLongClick();
        host.run(200);
        host.tap(row(history, 2));
        // In selection mode, the unselected row 1 also shows its delete control.
        assertEquals(View.VISIBLE, row(history, 1).findViewById(R.id.delete).getVisibility());
        host.tap(screen(history).findViewById(R.id.selection_delete));
        // Nothing is removed until the dialog's delete button is tapped.
        host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_button));

        host.assertNames(Arrays.asList("3888"), this::names);
        List<String> left = new ArrayList<>();
        for (CallLog log : core.getCallLogs()) {
            left.add(log.getToAddress().getUsername());
        }
        // The deleted logs leave the core too. The 2001 entry that remains is bob's own side of
        // his call, which the list never showed.
        assertEquals(Arrays.asList("2001", "3888"), left);
    }

    @Test
    public void callEndingWhileTheScreenIsOpenAppearsInTheTabShown() {
        // Only alice is provisioned here, so every call is an outgoing call from 2001.
        Core core = provision(host, pbx, "alice");
        HistoryActivity history = openHistory();
        aliceDials(core, "3999");
        // The call that ended while the screen was open is listed without reopening the screen.
        host.assertNames(Arrays.asList("3999"), this::names);

        host.tap(screen(history).findViewById(R.id.missed_calls));
        aliceDials(core, "3888");
        // The 3888 call is not a missed call, so the missed tab stays empty and the list is
        // hidden.
        assertEquals(View.VISIBLE, screen(history).findViewById(R.id.no_missed_call_history).getVisibility());
        assertEquals(View.GONE, list(history).getVisibility());

        // The all tab then lists that call too, as does the screen shown again with the missed tab left selected.
        host.tap(screen(history).findViewById(R.id.all_calls));
        host.assertNames(Arrays.asList("3888", "3999"), this::names);
        host.tap(screen(history).findViewById(R.id.missed_calls));
        host.tap(R.id.dialer);
        history = openHistory();
        host.assertNames(Arrays.asList("3888", "3999"), this::names);
    }
}
