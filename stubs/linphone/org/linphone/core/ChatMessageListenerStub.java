// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

public class ChatMessageListenerStub implements ChatMessageListener {
    @Override
    public void onMsgStateChanged(ChatMessage message, ChatMessage.State state) {
    }
}
