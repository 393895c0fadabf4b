// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import java.util.Locale;

/**
 * One SIP account of a Core. Once added, or on done(), with register enabled it registers: Progress, then Ok when the
 * Core holds an AuthInfo with a password for its identity, else Failed (Unauthorized); one step per Core.iterate().
 * Disabling register or removing it gives Cleared.
 */
public class ProxyConfig {
    private final Core core;
    private Address identity;
    private String serverAddr;
    private String route;
    private String realm;
    private String refKey;
    private String contactParameters;
    private Object userData;
    private int expires = 3600;
    private int avpfRrInterval;
    private AVPFMode avpfMode = AVPFMode.Default;
    private boolean registerEnabled = true;
    private boolean pushNotificationAllowed;
    private RegistrationState state = RegistrationState.None;
    private ErrorInfo errorInfo = new ErrorInfo(Reason.None);
    /** The registrar holds a binding: set by Ok, kept while a refresh is in Progress, dropped by Failed or Cleared. */
    private boolean bound;
    /** Bumped by each registration or unregistration, so the steps of an older one are dropped. */
    private int attempt;

    ProxyConfig(Core core) {
        this.core = core;
    }

    Core core() {
        return core;
    }

    public Address getIdentityAddress() {
        synchronized (Sip.LOCK) {
            return identity;
        }
    }

    public int setIdentityAddress(Address identity) {
        synchronized (Sip.LOCK) {
            this.identity = identity == null ? null : identity.clone();
            return 0;
        }
    }

    public void setServerAddr(String serverAddr) {
        synchronized (Sip.LOCK) {
            this.serverAddr = serverAddr;
        }
    }

    /** The server address's transport, lower case ("udp" by default). */
    public String getTransport() {
        synchronized (Sip.LOCK) {
            Address server = getServerAddress();
            return (server != null ? server.getTransport() : TransportType.Udp).name().toLowerCase(Locale.ROOT);
        }
    }

    Address getServerAddress() {
        return serverAddr == null ? null : Address.parse(serverAddr.startsWith("sip") ? serverAddr : "sip:" + serverAddr);
    }

    public void setRoute(String route) {
        synchronized (Sip.LOCK) {
            this.route = route;
        }
    }

    public String getRealm() {
        synchronized (Sip.LOCK) {
            return realm;
        }
    }

    public void setRealm(String realm) {
        synchronized (Sip.LOCK) {
            this.realm = realm;
        }
    }

    public void setExpires(int expires) {
        synchronized (Sip.LOCK) {
            this.expires = expires;
        }
    }

    public void setAvpfMode(AVPFMode avpfMode) {
        synchronized (Sip.LOCK) {
            this.avpfMode = avpfMode;
        }
    }

    public void setAvpfRrInterval(int interval) {
        synchronized (Sip.LOCK) {
            this.avpfRrInterval = interval;
        }
    }

    public boolean registerEnabled() {
        synchronized (Sip.LOCK) {
            return registerEnabled;
        }
    }

    public void enableRegister(boolean enable) {
        synchronized (Sip.LOCK) {
            registerEnabled = enable;
        }
    }

    public void setUserData(Object userData) {
        synchronized (Sip.LOCK) {
            this.userData = userData;
        }
    }

    public String getRefKey() {
        synchronized (Sip.LOCK) {
            return refKey;
        }
    }

    public void setRefKey(String refKey) {
        synchronized (Sip.LOCK) {
            this.refKey = refKey;
        }
    }

    public String getContactParameters() {
        synchronized (Sip.LOCK) {
            return contactParameters;
        }
    }

    public void setContactUriParameters(String parameters) {
        synchronized (Sip.LOCK) {
            contactParameters = parameters;
        }
    }

    public void setPushNotificationAllowed(boolean allowed) {
        synchronized (Sip.LOCK) {
            pushNotificationAllowed = allowed;
        }
    }

    public RegistrationState getState() {
        synchronized (Sip.LOCK) {
            return state;
        }
    }

    public ErrorInfo getErrorInfo() {
        synchronized (Sip.LOCK) {
            return errorInfo;
        }
    }

    public void edit() {
    }

    /** Applies the edit: registers again when register is enabled, else unregisters. */
    public int done() {
        synchronized (Sip.LOCK) {
            if (!core.proxies.contains(this)) {
                return 0;
            }
            if (registerEnabled) {
                register();
            } else {
                unregister();
            }
            return 0;
        }
    }

    /** Progress on the next iterate, Ok or Failed on the one after. */
    void register() {
        int current = ++attempt;
        core.post(() -> {
            if (current != attempt) {
                return;
            }
            setState(RegistrationState.Progress, Reason.None, "Registration in progress");
            core.post(() -> {
                if (current != attempt) {
                    return;
                }
                if (!core.isNetworkReachable()) {
                    setState(RegistrationState.Failed, Reason.IOError, "Network unreachable");
                } else if (core.hasPassword(identity)) {
                    setState(RegistrationState.Ok, Reason.None, "Registration successful");
                } else {
                    setState(RegistrationState.Failed, Reason.Unauthorized, "Unauthorized");
                }
            });
        });
    }

    /** Cleared on the next iterate, unless nothing is registered or being registered. */
    void unregister() {
        int current = ++attempt;
        if (state == RegistrationState.None || state == RegistrationState.Cleared) {
            return;
        }
        core.post(() -> {
            if (current == attempt) {
                setState(RegistrationState.Cleared, Reason.None, "Unregistration done");
            }
        });
    }

    /** Lost network: a registered or registering account fails on the next iterate. */
    void networkLost() {
        int current = ++attempt;
        if (registerEnabled && (state == RegistrationState.Ok || state == RegistrationState.Progress)) {
            core.post(() -> {
                if (current == attempt) {
                    setState(RegistrationState.Failed, Reason.IOError, "Network unreachable");
                }
            });
        }
    }

    boolean isBound() {
        return bound;
    }

    private void setState(RegistrationState newState, Reason reason, String message) {
        state = newState;
        bound = newState == RegistrationState.Ok || (bound && newState == RegistrationState.Progress);
        errorInfo = new ErrorInfo(reason);
        core.emit(listener -> listener.onRegistrationStateChanged(core, this, newState, message));
    }
}
