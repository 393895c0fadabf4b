// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/**
 * A PUBLISH or a SUBSCRIBE of one Core. A publish goes Progress, then Ok, and NOTIFYs every subscriber of its resource
 * and event; a subscription goes Active and receives a NOTIFY with the last published body (for "dialog", the
 * resource's current dialogs). terminate() ends either: Cleared or Terminated.
 */
public class Event {
    private final Core core;
    private final String name;
    private final Address resource;
    private final Address from;
    private final boolean subscription;
    private Content body;
    private Object userData;
    private Reason reason = Reason.None;
    private int dialogVersion;
    private boolean terminated;

    Event(Core core, String name, Address resource, Address from, boolean subscription, Content body) {
        this.core = core;
        this.name = name;
        this.resource = resource;
        this.from = from;
        this.subscription = subscription;
        this.body = body;
    }

    Core getCore() {
        return core;
    }

    public String getName() {
        return name;
    }

    public Address getResource() {
        return resource;
    }

    /** The identity that made the subscription or publication. */
    public Address getFrom() {
        return from;
    }

    public Object getUserData() {
        synchronized (Sip.LOCK) {
            return userData;
        }
    }

    public void setUserData(Object userData) {
        synchronized (Sip.LOCK) {
            this.userData = userData;
        }
    }

    public Reason getReason() {
        synchronized (Sip.LOCK) {
            return reason;
        }
    }

    public void terminate() {
        synchronized (Sip.LOCK) {
            if (terminated) {
                return;
            }
            terminated = true;
            if (subscription) {
                Sip.subscriptions.remove(this);
                core.post(() -> core.emit(l -> l.onSubscriptionStateChanged(core, this, SubscriptionState.Terminated)));
            } else {
                String key = resource.key() + "|" + name;
                if (Sip.published.get(key) == this) {
                    Sip.published.remove(key);
                }
                core.post(() -> core.emit(l -> l.onPublishStateChanged(core, this, PublishState.Cleared)));
            }
        }
    }

    /** Progress on the next iterate; Ok (and the NOTIFYs) on the one after, or Error without network. */
    void publishing() {
        core.post(() -> {
            if (terminated) {
                return;
            }
            core.emit(l -> l.onPublishStateChanged(core, this, PublishState.Progress));
            core.post(() -> {
                if (terminated) {
                    return;
                }
                if (!core.isNetworkReachable()) {
                    reason = Reason.IOError;
                    core.emit(l -> l.onPublishStateChanged(core, this, PublishState.Error));
                    return;
                }
                Sip.published.put(resource.key() + "|" + name, this);
                core.emit(l -> l.onPublishStateChanged(core, this, PublishState.Ok));
                Sip.notifySubscribers(resource.key(), name, body);
            });
        });
    }

    /** Active on the next iterate, followed at once by the first NOTIFY when there is something to tell. */
    void subscribing() {
        core.post(() -> {
            if (terminated) {
                return;
            }
            Sip.subscriptions.add(this);
            core.emit(l -> l.onSubscriptionStateChanged(core, this, SubscriptionState.Active));
            Event publish = Sip.published.get(resource.key() + "|" + name);
            Content current = name.equals("dialog") ? Sip.dialogInfo(this, null) : publish != null ? publish.body : null;
            if (current != null) {
                notifyReceived(current);
            }
        });
    }

    int nextDialogVersion() {
        return dialogVersion++;
    }

    /** Delivered from the subscriber's Core. */
    void notifyReceived(Content content) {
        Content copy = content.copy();
        core.emit(l -> l.onNotifyReceived(core, this, name, copy));
    }
}
