// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The one simulated SIP domain of the process, standing in for the SIP server: every Core, the identities registered
 * there, the published event bodies and the active subscriptions. All engine state is guarded by LOCK.
 */
final class Sip {
    static final Object LOCK = new Object();
    /** Newest first, so a Core left over from an earlier run loses to the current one. */
    static final List<Core> cores = new ArrayList<>();
    /** The last PUBLISH (its Core and body) per "user@domain|event". */
    static final Map<String, Event> published = new HashMap<>();
    static final List<Event> subscriptions = new ArrayList<>();

    private Sip() {
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    /** The first proxy registered for the address's user and domain, in any Core (newest Core first). */
    static ProxyConfig findRegistered(Address target) {
        for (Core core : cores) {
            for (ProxyConfig proxy : core.proxies) {
                if (proxy.isBound() && proxy.getIdentityAddress().key().equals(target.key())) {
                    return proxy;
                }
            }
        }
        return null;
    }

    /** NOTIFYs every active subscription to the resource and event, each on its own Core. */
    static void notifySubscribers(String resourceKey, String eventName, Content body) {
        for (Event subscription : subscriptions) {
            if (subscription.getName().equals(eventName) && subscription.getResource().key().equals(resourceKey)) {
                subscription.notifyReceived(body);
            }
        }
    }

    /** Dialog state of a call for RFC 4235, or null while it has no dialog yet. */
    static String dialogState(Call.State state) {
        switch (state) {
            case Idle:
                return null;
            case OutgoingInit:
            case OutgoingProgress:
            case OutgoingRinging:
            case OutgoingEarlyMedia:
            case IncomingReceived:
            case IncomingEarlyMedia:
                return "early";
            case End:
            case Released:
            case Error:
                return "terminated";
            default:
                return "confirmed";
        }
    }

    /** Sends each dialog subscriber of the call's local user the full dialog-info of that user. */
    static void dialogChanged(Call changed) {
        String user = changed.getLocalAddress().key();
        for (Event subscription : subscriptions) {
            if (subscription.getName().equals("dialog") && subscription.getResource().key().equals(user)) {
                subscription.notifyReceived(dialogInfo(subscription, changed));
            }
        }
    }

    /** The full dialog-info document of the subscription's resource: its live calls, plus the one that just changed. */
    static Content dialogInfo(Event subscription, Call changed) {
        String user = subscription.getResource().key();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"")
                .append(subscription.nextDialogVersion()).append("\" state=\"full\" entity=\"sip:").append(user).append("\">\n");
        List<Call> calls = new ArrayList<>();
        for (Core core : cores) {
            for (Call call : core.calls) {
                if (call.getLocalAddress().key().equals(user) && dialogState(call.getState()) != null) {
                    calls.add(call);
                }
            }
        }
        if (changed != null && !calls.contains(changed)) {
            calls.add(changed);
        }
        for (Call call : calls) {
            xml.append("  <dialog id=\"").append(call.dialogId).append("\" call-id=\"").append(call.callId)
                    .append("\" direction=\"").append(call.getDir() == Call.Dir.Outgoing ? "initiator" : "recipient")
                    .append("\">\n    <state>").append(dialogState(call.getState())).append("</state>\n  </dialog>\n");
        }
        xml.append("</dialog-info>\n");
        Content content = new Content();
        content.setType("application");
        content.setSubtype("dialog-info+xml");
        content.setStringBuffer(xml.toString());
        return content;
    }
}
