/*
 * Exercises the chat screens end to end. Every test begins with startWithAliceAndBob, which leaves
 * the first-run screen, opens ChatActivity and provisions both accounts. switchTo then picks which
 * account the screens act for by matching provisioning URIs. Messages are typed and sent through
 * the UI with newDiscussion and send. They are checked both on screen, through shown and row, and
 * in the engine's chat rooms, through room and lastMessage on AppHost.core(). Delivery and reading
 * are asynchronous, so the checks poll with host.waitFor.
 */
package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.chat.ChatActivity;
import com.drabenia.eqall.chat.ChatManager;
import com.drabenia.eqall.chat.ChatRoomCreateTask;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.service.AccountsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat screens with two accounts on the stand-in's domain: alice (2001, the default) and bob (2002).
 * Bob writes from the same screens after the default account is switched to him.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatTest {
    @Rule public final AppHost host = new AppHost();
    @Rule public final Pbx pbx = new Pbx();

    @Test
    public void newDiscussionOpensConversationWithTheNumber() {
        startWithAliceAndBob();
        newDiscussion("2002");
        // The conversation header shows the number as it was typed.
        assertEquals("2002", ((TextView) host.current().findViewById(R.id.chat_peer_name)).getText().toString());
    }

    @Test
    public void sentTextReachesPeerAndSmsCarriesHeader() {
        startWithAliceAndBob();
        newDiscussion("2002");
        send("hello bob", false);
        assertTrue(host.waitFor(() -> shown("Delivered"), 5000));
        // lastMessage("2002", "2001") reads bob's room with alice, so these checks look at the
        // receiving side. A plain message carries no X-E-Msg-Type header; the SMS one carries
        // "SMS".
        assertNull(lastMessage("2002", "2001").getCustomHeader("X-E-Msg-Type"));
        send("by sms", true);
        assertTrue(host.waitFor(() -> "by sms".equals(lastMessage("2002", "2001").getText()), 5000));
        assertEquals("SMS", lastMessage("2002", "2001").getCustomHeader("X-E-Msg-Type"));
        // As bob, back from the conversation leads to his list. The row showing Alice opens a
        // conversation holding both messages.
        switchTo("bob");
        host.back();
        host.tap(row(R.id.chatList, "Alice"));
        assertTrue(host.waitFor(() -> shown("hello bob") && shown("by sms"), 5000));
    }

    @Test
    public void receivedMessageIsUnreadUntilOpened() {
        startWithAliceAndBob();
        host.tap(R.id.dialer);
        // Bob writes from his desk phone while alice's dialer shows: its chat tab badge counts the message at once.
        Core desk = AppHost.phone("2002");
        try {
            ChatRoom room = desk.createChatRoom(desk.interpretUrl("2001"));
            room.sendChatMessage(room.createMessage("hi alice"));
            TextView dialerBadge = host.current().findViewById(R.id.missed_chats_audio_call);
            assertTrue(host.waitFor(() -> {
                desk.iterate();
                return dialerBadge.isShown() && "1".equals(dialerBadge.getText().toString());
            }, 5000));
        } finally {
            desk.stop();
        }
        // The app's own record of the conversation with 2002 counts the one received message.
        assertEquals(1, ChatManager.getInstance().findChat(App.getInstance().getDefaultAccount(), "2002").getMessageCount());
        host.tap(R.id.chat_audio_call);
        // Once the chat screen is in front, its tab badge still shows 1. The row for Bob Brown
        // marks unread messages.
        View tabBadge = host.current().findViewById(R.id.missed_chats_audio_call);
        assertTrue(tabBadge.isShown() && "1".equals(((TextView) tabBadge).getText().toString()));
        View row = row(R.id.chatList, "Bob Brown");
        assertTrue(row.findViewById(R.id.unread_messages).isShown());
        host.tap(row);
        // Opening the conversation clears the tab badge, and the engine's unread count for alice's
        // room with 2002 drops to 0.
        assertTrue(host.waitFor(() -> shown("hi alice") && !tabBadge.isShown(), 5000));
        assertEquals(0, room("2001", "2002").getUnreadMessagesCount());
        host.back();
        assertFalse(row(R.id.chatList, "Bob Brown").findViewById(R.id.unread_messages).isShown());
    }

    @Test
    public void messageArrivingInOpenConversationIsShownThereAndRead() {
        startWithAliceAndBob();
        newDiscussion("2002");
        switchTo("bob");
        // Bob writes as the app does for the default account, while alice's conversation stays open.
        new ChatRoomCreateTask(App.getInstance().getDefaultAccount(), "2001", "", ChatManager.getInstance(), "still there?", false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The message shows in the conversation that is already open, and it is marked read there
        // with no further tap.
        assertTrue(host.waitFor(() -> shown("still there?") && room("2001", "2002").getUnreadMessagesCount() == 0, 5000));
    }

    @Test
    public void failedMessageResendsOnTapAndLongPressDeletes() throws Exception {
        startWithAliceAndBob();
        // No provisioned account has 2999, so the first send fails and the row offers a resend.
        newDiscussion("2999");
        send("lost", false);
        assertTrue(host.waitFor(() -> shown("Not delivered, tap to resend"), 5000));
        // 2999 comes into service: the resent message now reaches it.
        pbx.write("carol.json", Pbx.device("bob").replace("2002", "2999"));
        pbx.provision(host, "carol");
        host.tap(row(R.id.chat_message_list, "lost"));
        assertTrue(host.waitFor(() -> shown("Delivered"), 5000));
        // A long press on the delivered row deletes it. Alice's room with 2999 then holds no
        // message, so lastMessage returns null.
        row(R.id.chat_message_list, "lost").performLongClick();
        assertTrue(host.waitFor(() -> !shown("lost"), 5000));
        assertNull(lastMessage("2001", "2999"));
    }

    @Test
    public void listShowsDefaultAccountsConversationsFilteredAndDeletesSelected() {
        startWithAliceAndBob();
        newDiscussion("2002");
        send("to bob", false);
        host.back();
        newDiscussion("2999");
        send("to nobody", false);
        host.back();
        switchTo("bob");
        // row throws when no row shows the text, so this line asserts that bob's list holds a
        // conversation with Alice.
        row(R.id.chatList, "Alice");
        // The conversation with 2999 belongs to alice, so bob's list does not show it.
        assertFalse(shown("2999"));
        switchTo("alice");
        // The filter "29" keeps 2999 and drops 2002; clearing the field brings both back.
        search("29");
        assertTrue(shown("2999") && !shown("2002"));
        search("");
        // The long press selects the row, and the dialog's delete button confirms. The engine's
        // room with 2002 is then gone as well.
        row(R.id.chatList, "2002").performLongClick();
        host.tap(R.id.selection_delete);
        host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_button));
        assertTrue(shown("2999") && !shown("2002"));
        assertNull(room("2001", "2002"));
        // A name typed with capitals is found as typed.
        newDiscussion("Zoe");
        host.back();
        search("Zoe");
        row(R.id.chatList, "Zoe");
    }

    /** From the first launch's account screen to the chat screen, where both accounts are provisioned. */
    private void startWithAliceAndBob() {
        host.launch(null);
        host.tap(R.id.back);
        host.tap(R.id.chat_audio_call);
        assertTrue(host.current() instanceof ChatActivity);
        pbx.provision(host, "alice", "bob");
    }

    private void switchTo(String device) {
        // Each account whose provisioning URI equals the device's URL on the Pbx becomes the
        // default. If none matches, the default stays as it was. The 500 ms run lets the screens
        // follow the change.
        for (AccountEntity account : AccountsManager.getAccounts()) {
            if (pbx.url(device).equals(account.provisioningUri)) {
                EqallManager.getInstance(AppHost.app()).setDefaultAccount(account.accountId);
            }
        }
        host.run(500);
    }

    private void search(String text) {
        ((EditText) host.current().findViewById(R.id.chat_new_address)).setText(text);
        host.run(200);
    }

    private void newDiscussion(String number) {
        search(number);
        host.tap(R.id.new_discussion);
        // The conversation screen counts as open once its peer-name view can be found.
        assertTrue(host.waitFor(() -> host.current().findViewById(R.id.chat_peer_name) != null, 5000));
    }

    private void send(String message, boolean sms) {
        ((EditText) host.current().findViewById(R.id.chat_message)).setText(message);
        if (sms) {
            // The SMS toggle is tapped before send, so the message goes out as SMS.
            host.tap(R.id.chat_sms_toggle);
        }
        host.tap(R.id.chat_send);
    }

    private boolean shown(String text) {
        return AppHost.visibleTexts(host.current()).contains(text);
    }

    /** The row of a list that shows the text. */
    private View row(int listId, String text) {
        // Only rows the RecyclerView has laid out are its children, so a row scrolled out of view
        // is not found.
        RecyclerView list = host.current().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    /** The engine's room of the local user with the peer. */
    private ChatRoom room(String local, String peer) {
        for (ChatRoom room : AppHost.core().getChatRooms()) {
            if (room.getLocalAddress().getUsername().equals(local) && room.getPeerAddress().getUsername().equals(peer)) {
                return room;
            }
        }
        return null;
    }

    private ChatMessage lastMessage(String local, String peer) {
        // The range 0..0 asks the engine for a single history entry, which is read as the newest
        // message. An empty history gives an empty array and therefore null.
        ChatMessage[] newest = room(local, peer).getHistoryRange(0, 0);
        return newest.length > 0 ? newest[0] : null;
    }
}
