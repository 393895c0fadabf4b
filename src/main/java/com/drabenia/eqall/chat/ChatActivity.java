package com.drabenia.eqall.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drabenia.eqall.activities.MainActivity;

/**
 * The chat screen: the conversation list, and one conversation on top of it when opened. The
 * "AccountId" and "PeerUsername" extras (MainActivity.openChat) open that conversation.
 */
public class ChatActivity extends MainActivity {

    public ChatActivity() {
        activityName = "Chat";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            showFragment(new ChatRoomsFragment(), "ChatRooms", false);
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        chatNormalIcon.setVisibility(View.GONE);
        chatSelectIcon.setVisibility(View.VISIBLE);
        chatCaption.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String accountId = intent.getStringExtra("AccountId");
        String peer = intent.getStringExtra("PeerUsername");
        if (accountId != null && peer != null) {
            openChatRoom(accountId, peer);
        }
    }

    /**
     * Shows the conversation of the account with the peer (its label).
     */
    public void openChatRoom(String accountId, String label) {
        showFragment(ChatFragment.newInstance(accountId, label), "Chat", true);
    }

    public void onChatNotCreated() {
        showChatRoomCreationError();
    }

    /**
     * Back leaves an open conversation for the list before leaving the screen.
     */
    @Override
    public void finishActivity() {
        if (!popBackStack()) {
            super.finishActivity();
        }
    }
}
