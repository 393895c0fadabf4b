// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/** Core callbacks, all delivered from Core.iterate(). */
public interface CoreListener {
    /**
     * Declares only part of the SDK's CoreListener, unlike Linphone, whose interface also has
     * callbacks such as onGlobalStateChanged that are absent here.
     */
    void onCallStateChanged(Core core, Call call, Call.State state, String message);

    void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message);

    void onNotifyReceived(Core core, Event event, String notifiedEvent, Content body);

    void onPublishStateChanged(Core core, Event event, PublishState state);

    void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state);

    void onMessageReceived(Core core, ChatRoom room, ChatMessage message);

    void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message);

    void onFriendListCreated(Core core, FriendList list);

    void onFriendListRemoved(Core core, FriendList list);

    void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url);

    void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info);

    void onLogCollectionUploadProgressIndication(Core core, int offset, int total);

    void onConfiguringStatus(Core core, ConfiguringState status, String message);
}
