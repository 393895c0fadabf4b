// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/** CoreListener with empty callbacks, to override the ones needed. */
public class CoreListenerStub implements CoreListener {
    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    @Override
    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
    }

    @Override
    public void onNotifyReceived(Core core, Event event, String notifiedEvent, Content body) {
    }

    @Override
    public void onPublishStateChanged(Core core, Event event, PublishState state) {
    }

    @Override
    public void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state) {
    }

    @Override
    public void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {
    }

    @Override
    public void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {
    }

    @Override
    public void onFriendListCreated(Core core, FriendList list) {
    }

    @Override
    public void onFriendListRemoved(Core core, FriendList list) {
    }

    @Override
    public void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url) {
    }

    @Override
    public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {
    }

    @Override
    public void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {
    }

    @Override
    public void onConfiguringStatus(Core core, ConfiguringState status, String message) {
    }
}
