// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The engine. Any thread may call in; state is kept under one process-wide lock. Each operation queues its steps, and
 * iterate() runs the steps queued before it started (one state step each) and delivers every listener callback, on
 * the thread that calls it. All Cores of the process share one simulated SIP domain (see Sip).
 */
public class Core {
    public enum LogCollectionUploadState {
        InProgress, Delivered, NotDelivered
    }

    private static String logCollectionPath;
    private static String logCollectionPrefix = "linphone";
    private static LogCollectionState logCollectionState = LogCollectionState.Disabled;

    private final Config config;
    private final List<CoreListener> listeners = new ArrayList<>();
    /** Steps for the coming iterate() calls. */
    private final List<Runnable> steps = new ArrayList<>();
    /** Callbacks waiting for delivery. */
    private final List<Runnable> callbacks = new ArrayList<>();
    final List<ProxyConfig> proxies = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    private final List<CallLog> callLogs = new ArrayList<>();
    final List<ChatRoom> rooms = new ArrayList<>();
    private final List<FriendList> friendLists = new ArrayList<>();
    private final FriendList defaultFriendList = new FriendList();
    private final NatPolicy natPolicy = new NatPolicy();
    private final ImNotifPolicy imNotifPolicy = new ImNotifPolicy();
    private List<PayloadType> audioPayloadTypes = new ArrayList<>();
    private List<PayloadType> videoPayloadTypes = new ArrayList<>();
    private ProxyConfig defaultProxy;
    private PresenceModel presenceModel;
    private String primaryContact;
    private Object nativePreviewWindowId;
    private int missedCalls;
    private boolean networkReachable = true;
    private boolean started;
    private boolean background;

    Core(String configPath, String factoryConfigPath) {
        this.config = new Config(configPath, factoryConfigPath);
        friendLists.add(defaultFriendList);
        String[] audio = {"opus/48000/2", "speex/16000/1", "speex/8000/1", "speex/32000/1", "PCMU/8000/1", "PCMA/8000/1",
                "G722/8000/1", "G729/8000/1", "GSM/8000/1", "iLBC/8000/1"};
        for (String codec : audio) {
            String[] parts = codec.split("/");
            audioPayloadTypes.add(new PayloadType(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), true));
        }
        for (String codec : new String[] {"VP8", "H264", "H265"}) {
            videoPayloadTypes.add(new PayloadType(codec, 90000, 0, true));
        }
        synchronized (Sip.LOCK) {
            Sip.cores.add(0, this);
        }
    }

    // ---- engine loop

    /** Must be called with Sip.LOCK held. */
    void post(Runnable step) {
        steps.add(step);
    }

    /** Queues a callback to this Core's listeners; must be called with Sip.LOCK held. */
    void emit(Consumer<CoreListener> callback) {
        callbacks.add(() -> {
            List<CoreListener> targets;
            synchronized (Sip.LOCK) {
                targets = new ArrayList<>(listeners);
            }
            for (CoreListener listener : targets) {
                callback.accept(listener);
            }
        });
    }

    /** Queues any other callback of this Core; must be called with Sip.LOCK held. */
    void deliver(Runnable callback) {
        callbacks.add(callback);
    }

    /** Runs the steps queued before this call, each followed by the callbacks it raised, outside the lock. */
    public void iterate() {
        List<Runnable> batch;
        synchronized (Sip.LOCK) {
            batch = new ArrayList<>(steps);
            steps.clear();
        }
        deliverCallbacks();
        for (Runnable step : batch) {
            synchronized (Sip.LOCK) {
                step.run();
            }
            deliverCallbacks();
        }
    }

    private void deliverCallbacks() {
        List<Runnable> batch;
        synchronized (Sip.LOCK) {
            batch = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Runnable callback : batch) {
            callback.run();
        }
    }

    public void addListener(CoreListener listener) {
        synchronized (Sip.LOCK) {
            listeners.add(listener);
        }
    }

    public void removeListener(CoreListener listener) {
        synchronized (Sip.LOCK) {
            listeners.remove(listener);
        }
    }

    public void start() {
        synchronized (Sip.LOCK) {
            // This stub only sets the flag; the SDK's start() also reports global state changes to
            // the listeners, and no such callback is queued here.
            started = true;
        }
    }

    /** Leaves the process's SIP domain: nothing reaches this Core any more, and what it published is gone. */
    public void stop() {
        synchronized (Sip.LOCK) {
            started = false;
            Sip.cores.remove(this);
            for (Event subscription : new ArrayList<>(Sip.subscriptions)) {
                if (subscription.getCore() == this) {
                    Sip.subscriptions.remove(subscription);
                }
            }
            Sip.published.values().removeIf(publish -> publish.getCore() == this);
        }
    }

    public void enterBackground() {
        synchronized (Sip.LOCK) {
            background = true;
        }
    }

    public Config getConfig() {
        return config;
    }

    public boolean isNetworkReachable() {
        synchronized (Sip.LOCK) {
            return networkReachable;
        }
    }

    /** Going unreachable fails the registered accounts; coming back registers them again. */
    public void setNetworkReachable(boolean reachable) {
        synchronized (Sip.LOCK) {
            if (reachable == networkReachable) {
                return;
            }
            networkReachable = reachable;
            for (ProxyConfig proxy : proxies) {
                if (!reachable) {
                    proxy.networkLost();
                } else if (proxy.registerEnabled()) {
                    proxy.register();
                }
            }
        }
    }

    // ---- addresses

    public Address createAddress(String address) {
        return Address.parse(address);
    }

    /**
     * A URI as it is; "user@domain" with sip: added; a bare user name or number completed with the default proxy's
     * domain, and the port and transport of its server address. Null when nothing fits.
     */
    public Address interpretUrl(String url) {
        synchronized (Sip.LOCK) {
            ProxyConfig proxy = defaultProxy;
            Address base = proxy == null ? null : proxy.getServerAddress();
            if (base != null && proxy.getIdentityAddress() != null) {
                base.setDomain(proxy.getIdentityAddress().getDomain());
            } else if (proxy != null && proxy.getIdentityAddress() != null) {
                base = proxy.getIdentityAddress().clone();
            }
            return interpretUrl(url, base);
        }
    }

    /** Completes a bare user name or number with the base address's domain, port and transport. */
    Address interpretUrl(String url, Address base) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String text = url.trim();
        if (text.contains("<") || text.toLowerCase(Locale.ROOT).matches("^sips?:.*")) {
            return Address.parse(text);
        }
        if (text.contains("@")) {
            return Address.parse("sip:" + text);
        }
        if (base == null) {
            return null;
        }
        if (text.matches("[+0-9*#()\\-. ]+")) {
            text = text.replaceAll("[()\\-. ]", "");
        }
        Address address = base.clone();
        address.setDisplayName(null);
        address.setUserData(null);
        address.setUsername(text);
        return text.matches("[A-Za-z0-9+*#_.!~'%&=$,\\-]+") ? address : null;
    }

    // ---- registration

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig(this);
    }

    /** Adds the account and, when its register is enabled, registers it (Progress, then Ok or Failed). */
    public int addProxyConfig(ProxyConfig proxy) {
        synchronized (Sip.LOCK) {
            if (proxy.getIdentityAddress() == null) {
                return -1;
            }
            if (!proxies.contains(proxy)) {
                proxies.add(proxy);
                if (defaultProxy == null) {
                    defaultProxy = proxy;
                }
            }
            if (proxy.registerEnabled()) {
                proxy.register();
            }
            return 0;
        }
    }

    /** Removes the account; a registered one is Cleared on the next iterate. */
    public void removeProxyConfig(ProxyConfig proxy) {
        synchronized (Sip.LOCK) {
            if (proxies.remove(proxy)) {
                proxy.unregister();
                if (defaultProxy == proxy) {
                    defaultProxy = null;
                }
            }
        }
    }

    public void clearProxyConfig() {
        synchronized (Sip.LOCK) {
            for (ProxyConfig proxy : new ArrayList<>(proxies)) {
                removeProxyConfig(proxy);
            }
        }
    }

    public ProxyConfig[] getProxyConfigList() {
        synchronized (Sip.LOCK) {
            return proxies.toArray(new ProxyConfig[0]);
        }
    }

    public ProxyConfig getDefaultProxyConfig() {
        synchronized (Sip.LOCK) {
            return defaultProxy;
        }
    }

    public void setDefaultProxyConfig(ProxyConfig proxy) {
        synchronized (Sip.LOCK) {
            defaultProxy = proxy;
        }
    }

    /** Registers again every account whose register is enabled. */
    public void refreshRegisters() {
        synchronized (Sip.LOCK) {
            for (ProxyConfig proxy : proxies) {
                if (proxy.registerEnabled()) {
                    proxy.register();
                }
            }
        }
    }

    public void setPrimaryContact(String contact) {
        synchronized (Sip.LOCK) {
            primaryContact = contact;
        }
    }

    public void addAuthInfo(AuthInfo info) {
        synchronized (Sip.LOCK) {
            authInfos.add(info);
        }
    }

    public void removeAuthInfo(AuthInfo info) {
        synchronized (Sip.LOCK) {
            authInfos.remove(info);
        }
    }

    public void clearAllAuthInfo() {
        synchronized (Sip.LOCK) {
            authInfos.clear();
        }
    }

    public AuthInfo findAuthInfo(String realm, String username, String domain) {
        synchronized (Sip.LOCK) {
            for (AuthInfo info : authInfos) {
                if (info.matches(realm, username, domain)) {
                    return info;
                }
            }
            return null;
        }
    }

    /** What the simulated registrar checks: credentials with a password for the identity's user and domain. */
    boolean hasPassword(Address identity) {
        AuthInfo info = findAuthInfo(null, identity.getUsername(), identity.getDomain());
        return info != null && !AuthInfo.isEmpty(info.password);
    }

    /** The account acting for a request to the address: the default one, else one of that identity or domain. */
    private ProxyConfig proxyFor(Address address) {
        if (defaultProxy != null) {
            return defaultProxy;
        }
        for (ProxyConfig proxy : proxies) {
            if (proxy.getIdentityAddress().key().equals(address.key())) {
                return proxy;
            }
        }
        for (ProxyConfig proxy : proxies) {
            if (proxy.getIdentityAddress().getDomain().equalsIgnoreCase(address.getDomain())) {
                return proxy;
            }
        }
        return proxies.isEmpty() ? null : proxies.get(0);
    }

    private Address localIdentity(ProxyConfig proxy) {
        if (proxy != null) {
            return proxy.getIdentityAddress().clone();
        }
        Address contact = Address.parse(primaryContact);
        return contact != null ? contact : Address.parse("sip:anonymous@anonymous.invalid");
    }

    // ---- calls

    public CallParams createCallParams(Call call) {
        synchronized (Sip.LOCK) {
            return call != null ? call.getParams().copy() : new CallParams(false, getMediaEncryption());
        }
    }

    /** Places a call from the default account (OutgoingInit on the next iterate). */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        synchronized (Sip.LOCK) {
            if (address == null) {
                return null;
            }
            return startCall(localIdentity(proxyFor(address)), address.clone(), params == null ? createCallParams(null) : params.copy());
        }
    }

    Call startCall(Address local, Address remote, CallParams params) {
        Call call = new Call(this, Call.Dir.Outgoing, local, remote, params, Sip.newId());
        calls.add(call);
        post(call::outgoingInit);
        return call;
    }

    boolean isFull() {
        int maxCalls = config.getInt("sip", "max_calls", 0);
        return maxCalls > 0 && calls.size() >= maxCalls;
    }

    /** The connected (or outgoing) call, else the only call, else null. */
    public Call getCurrentCall() {
        synchronized (Sip.LOCK) {
            for (Call call : calls) {
                switch (call.getState()) {
                    case OutgoingInit:
                    case OutgoingProgress:
                    case OutgoingRinging:
                    case OutgoingEarlyMedia:
                    case Connected:
                    case StreamsRunning:
                    case UpdatedByRemote:
                        return call;
                    default:
                        break;
                }
            }
            return calls.size() == 1 ? calls.get(0) : null;
        }
    }

    public Call[] getCalls() {
        synchronized (Sip.LOCK) {
            return calls.toArray(new Call[0]);
        }
    }

    public int getCallsNb() {
        synchronized (Sip.LOCK) {
            return calls.size();
        }
    }

    public Conference getConference() {
        return null;
    }

    public void pauseAllCalls() {
        synchronized (Sip.LOCK) {
            for (Call call : calls) {
                call.pause();
            }
        }
    }

    void addCallLog(CallLog log) {
        callLogs.add(0, log);
        if (log.getStatus() == Call.Status.Missed) {
            missedCalls++;
        }
    }

    /** Newest first. */
    public CallLog[] getCallLogs() {
        synchronized (Sip.LOCK) {
            return callLogs.toArray(new CallLog[0]);
        }
    }

    public void removeCallLog(CallLog log) {
        synchronized (Sip.LOCK) {
            callLogs.remove(log);
        }
    }

    public int getMissedCallsCount() {
        synchronized (Sip.LOCK) {
            return missedCalls;
        }
    }

    /** No audio here: DTMF tones are not played. */
    public void playDtmf(char dtmf, int durationMs) {
    }

    public void stopDtmf() {
    }

    // ---- chat

    public ChatRoom[] getChatRooms() {
        synchronized (Sip.LOCK) {
            return rooms.toArray(new ChatRoom[0]);
        }
    }

    public ChatRoom findOneToOneChatRoom(Address local, Address peer, boolean encrypted) {
        synchronized (Sip.LOCK) {
            // This stub never finds an encrypted room and always gives null; the SDK looks for a
            // one-to-one room with end-to-end encryption.
            if (encrypted) {
                return null;
            }
            for (ChatRoom room : rooms) {
                if (room.isBetween(local, peer)) {
                    return room;
                }
            }
            return null;
        }
    }

    /** The room between the default account and the peer, made when there is none. */
    public ChatRoom createChatRoom(Address peer) {
        synchronized (Sip.LOCK) {
            return room(localIdentity(proxyFor(peer)), peer);
        }
    }

    private ChatRoom room(Address local, Address peer) {
        ChatRoom room = findOneToOneChatRoom(local, peer, false);
        if (room == null) {
            room = new ChatRoom(this, local.clone(), peer.clone());
            rooms.add(room);
        }
        return room;
    }

    public void deleteChatRoom(ChatRoom room) {
        synchronized (Sip.LOCK) {
            rooms.remove(room);
        }
    }

    /** A message from another account of the process arrives in the room between the two. */
    void receive(Address local, Address peer, ChatMessage sent) {
        ChatRoom room = room(local, peer);
        ChatMessage message = new ChatMessage(room, sent.getText(), false);
        message.headers.putAll(sent.headers);
        room.history.add(message);
        emit(listener -> listener.onMessageReceived(this, room, message));
    }

    // ---- events

    public Content createContent() {
        return new Content();
    }

    public Event publish(Address resource, String event, int expires, Content body) {
        return publish(resource, null, event, expires, body);
    }

    /** Publishes the body of an event for the resource (Progress, then Ok and a NOTIFY to each subscriber). */
    public Event publish(Address resource, ProxyConfig proxy, String event, int expires, Content body) {
        synchronized (Sip.LOCK) {
            Address from = localIdentity(proxy != null ? proxy : proxyFor(resource));
            Event publish = new Event(this, event, resource.clone(), from, false, body == null ? new Content() : body.copy());
            publish.publishing();
            return publish;
        }
    }

    /** Subscribes to an event of the resource (Active, then NOTIFYs). */
    public Event subscribe(Address resource, String event, int expires, Content body) {
        synchronized (Sip.LOCK) {
            Event subscription = new Event(this, event, resource.clone(), localIdentity(proxyFor(resource)), true, body);
            subscription.subscribing();
            return subscription;
        }
    }

    public PresenceModel createPresenceModel() {
        return new PresenceModel();
    }

    public void setPresenceModel(PresenceModel model) {
        // This stub only keeps the model and publishes nothing, while the SDK sends it as presence
        // through the accounts that publish.
        synchronized (Sip.LOCK) {
            presenceModel = model;
        }
    }

    // ---- friends

    public Friend createFriend() {
        return new Friend();
    }

    public FriendList createFriendList() {
        return new FriendList();
    }

    public void addFriendList(FriendList list) {
        synchronized (Sip.LOCK) {
            if (!friendLists.contains(list)) {
                friendLists.add(list);
                emit(listener -> listener.onFriendListCreated(this, list));
            }
        }
    }

    public void removeFriendList(FriendList list) {
        synchronized (Sip.LOCK) {
            if (friendLists.remove(list)) {
                emit(listener -> listener.onFriendListRemoved(this, list));
            }
        }
    }

    public FriendList getFriendListByName(String name) {
        synchronized (Sip.LOCK) {
            for (FriendList list : friendLists) {
                if (name != null && name.equals(list.getDisplayName())) {
                    return list;
                }
            }
            return null;
        }
    }

    public FriendList getDefaultFriendList() {
        return defaultFriendList;
    }

    /**
     * This stub always answers true; the SDK answers whether it was built with vCard support.
     */
    public boolean vcardSupported() {
        return true;
    }

    // ---- codecs

    public PayloadType getPayloadType(String mimeType, int clockRate, int channels) {
        synchronized (Sip.LOCK) {
            for (List<PayloadType> list : List.of(audioPayloadTypes, videoPayloadTypes)) {
                for (PayloadType payloadType : list) {
                    if (payloadType.matches(mimeType, clockRate, channels)) {
                        return payloadType;
                    }
                }
            }
            return null;
        }
    }

    public PayloadType[] getAudioPayloadTypes() {
        synchronized (Sip.LOCK) {
            return audioPayloadTypes.toArray(new PayloadType[0]);
        }
    }

    public void setAudioPayloadTypes(PayloadType[] payloadTypes) {
        synchronized (Sip.LOCK) {
            audioPayloadTypes = new ArrayList<>(List.of(payloadTypes));
        }
    }

    public PayloadType[] getVideoPayloadTypes() {
        synchronized (Sip.LOCK) {
            return videoPayloadTypes.toArray(new PayloadType[0]);
        }
    }

    public void setVideoPayloadTypes(PayloadType[] payloadTypes) {
        synchronized (Sip.LOCK) {
            videoPayloadTypes = new ArrayList<>(List.of(payloadTypes));
        }
    }

    // ---- network, media and storage settings, kept in the Config

    public void setMaxCalls(int max) {
        config.setInt("sip", "max_calls", max);
    }

    public boolean ipv6Enabled() {
        return config.getBool("sip", "use_ipv6", false);
    }

    public void enableIpv6(boolean enable) {
        config.setBool("sip", "use_ipv6", enable);
    }

    public void setStunServer(String server) {
        config.setString("net", "stun_server", server);
    }

    public NatPolicy getNatPolicy() {
        return natPolicy;
    }

    public void setSipDscp(int dscp) {
        config.setInt("sip", "dscp", dscp);
    }

    public void setAudioDscp(int dscp) {
        config.setInt("rtp", "audio_dscp", dscp);
    }

    public void setVideoDscp(int dscp) {
        config.setInt("rtp", "video_dscp", dscp);
    }

    public MediaEncryption getMediaEncryption() {
        // This stub stores the enum's name (None, SRTP, ...) under this key, while the SDK writes
        // lower-case names such as "srtp", so a config written by the SDK makes valueOf throw
        // here.
        return MediaEncryption.valueOf(config.getString("sip", "media_encryption", MediaEncryption.None.name()));
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        config.setString("sip", "media_encryption", encryption.name());
    }

    public boolean isMediaEncryptionMandatory() {
        return config.getBool("sip", "media_encryption_mandatory", false);
    }

    public void setMediaEncryptionMandatory(boolean mandatory) {
        config.setBool("sip", "media_encryption_mandatory", mandatory);
    }

    public void setZrtpSecretsFile(String path) {
        config.setString("misc", "zrtp_secrets_file", path);
    }

    public void setUserAgent(String name, String version) {
        config.setString("sip", "user_agent", name + "/" + version);
    }

    public void setCallLogsDatabasePath(String path) {
        config.setString("storage", "call_logs_db", path);
    }

    public void setFriendsDatabasePath(String path) {
        config.setString("storage", "friends_db", path);
    }

    public void setUserCertificatesPath(String path) {
        config.setString("misc", "user_certificates_path", path);
    }

    public void setRootCa(String path) {
        config.setString("sip", "root_ca", path);
    }

    public void verifyServerCn(boolean verify) {
        config.setBool("sip", "verify_server_cn", verify);
    }

    public void verifyServerCertificates(boolean verify) {
        config.setBool("sip", "verify_server_certs", verify);
    }

    public void setRing(String path) {
        config.setString("sound", "local_ring", path);
    }

    public void setRingback(String path) {
        config.setString("sound", "remote_ring", path);
    }

    /** Call logs live in memory here: there is nothing to migrate. */
    public void migrateLogsFromRcToDb() {
    }

    public void setNortpTimeout(int seconds) {
        config.setInt("rtp", "nortp_timeout", seconds);
    }

    public void enableKeepAlive(boolean enable) {
        config.setBool("sip", "keepalive_enabled", enable);
    }

    public void setInCallTimeout(int seconds) {
        config.setInt("sip", "in_call_timeout", seconds);
    }

    public void setIncTimeout(int seconds) {
        config.setInt("sip", "inc_timeout", seconds);
    }

    public ImNotifPolicy getImNotifPolicy() {
        return imNotifPolicy;
    }

    public void enableVideoPreview(boolean enable) {
        config.setBool("video", "show_local", enable);
    }

    public void enableQrcodeVideoPreview(boolean enable) {
        config.setBool("video", "qrcode_decoder", enable);
    }

    public void setNativePreviewWindowId(Object windowId) {
        // This stub only keeps the window and draws nothing in it; the SDK renders the camera
        // preview into the given window.
        synchronized (Sip.LOCK) {
            nativePreviewWindowId = windowId;
        }
    }

    public void enableVideoAdaptiveJittcomp(boolean enable) {
        config.setBool("rtp", "video_adaptive_jittcomp_enabled", enable);
    }

    // ---- updates

    /**
     * GETs the URL of Config misc/version_check_url_root on a background thread. A first line naming a version newer
     * than the given one gives NewVersionAvailable with the second line as the url; otherwise UpToDate (Error when the
     * request fails). The result comes from iterate().
     */
    public void checkForUpdate(String currentVersion) {
        String url = config.getString("misc", "version_check_url_root", null);
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread(() -> {
            VersionUpdateCheckResult result = VersionUpdateCheckResult.Error;
            String version = null;
            String link = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String first = reader.readLine();
                    String second = reader.readLine();
                    if (first != null && compareVersions(first.trim(), currentVersion) > 0) {
                        result = VersionUpdateCheckResult.NewVersionAvailable;
                        version = first.trim();
                        link = second == null || second.trim().isEmpty() ? null : second.trim();
                    } else {
                        result = VersionUpdateCheckResult.UpToDate;
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                org.linphone.core.tools.Log.w("[Core] Version check failed: ", e);
            }
            VersionUpdateCheckResult found = result;
            String newVersion = version;
            String newUrl = link;
            synchronized (Sip.LOCK) {
                post(() -> emit(listener -> listener.onVersionUpdateCheckResultReceived(this, found, newVersion, newUrl)));
            }
        }, "Version check").start();
    }

    /** Compares dotted version numbers part by part ("1.10" is newer than "1.9"). */
    static int compareVersions(String a, String b) {
        String[] left = a.split("[^0-9]+");
        String[] right = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : 0;
            long r = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : 0;
            if (l != r) {
                return l > r ? 1 : -1;
            }
        }
        return 0;
    }

    // ---- log collection (process-wide), written by org.linphone.core.tools.Log

    public static void setLogCollectionPath(String path) {
        logCollectionPath = path;
    }

    public static String getLogCollectionPath() {
        return logCollectionPath;
    }

    public static void setLogCollectionPrefix(String prefix) {
        logCollectionPrefix = prefix;
    }

    public static String getLogCollectionPrefix() {
        return logCollectionPrefix;
    }

    public static void enableLogCollection(LogCollectionState state) {
        logCollectionState = state;
    }

    public static LogCollectionState logCollectionEnabled() {
        return logCollectionState;
    }

    /** Deletes the collected log files. */
    public static void resetLogCollection() {
        File[] files = logCollectionPath == null ? null : new File(logCollectionPath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(logCollectionPrefix) && file.getName().endsWith(".log")) {
                    file.delete();
                }
            }
        }
    }
}
