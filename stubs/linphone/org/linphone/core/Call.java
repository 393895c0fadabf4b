// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/**
 * A call of one Core. Outgoing: OutgoingInit, OutgoingProgress, OutgoingRinging (one per iterate); when the callee is
 * registered in this process an incoming call for it appears in its Core (IncomingReceived). accept connects both
 * sides (Connected, StreamsRunning); decline/terminate end both (End, Released) and leave a CallLog in each Core.
 */
public class Call {
    public enum State {
        Idle, IncomingReceived, IncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, PausedByRemote, UpdatedByRemote, Error, End, Released
    }

    public enum Dir {
        Outgoing, Incoming
    }

    public enum Status {
        Success, Aborted, Missed, Declined
    }

    private final Core core;
    private final Dir dir;
    private final Address localAddress;
    private final Address remoteAddress;
    private final CallLog log;
    private CallParams params;
    final String callId;
    final String dialogId = Sip.newId();
    /** The other side's Call, when the callee is registered in this process. */
    Call peer;
    private State state = State.Idle;
    private String lastDialogState;
    private long connectedAt;
    /** Set once the call is ending: later steps of its progression are dropped. */
    private boolean ending;

    Call(Core core, Dir dir, Address localAddress, Address remoteAddress, CallParams params, String callId) {
        this.core = core;
        this.dir = dir;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.params = params;
        this.callId = callId;
        this.log = new CallLog(callId, dir, localAddress, remoteAddress);
    }

    public Core getCore() {
        return core;
    }

    public State getState() {
        synchronized (Sip.LOCK) {
            return state;
        }
    }

    public Dir getDir() {
        return dir;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    Address getLocalAddress() {
        return localAddress;
    }

    public CallLog getCallLog() {
        return log;
    }

    /** Attended transfers are not simulated. */
    public Call getReplacedCall() {
        return null;
    }

    CallParams getParams() {
        synchronized (Sip.LOCK) {
            return params;
        }
    }

    public CallParams getRemoteParams() {
        synchronized (Sip.LOCK) {
            return peer != null ? peer.params.copy() : new CallParams(false, MediaEncryption.None);
        }
    }

    /** What both sides agreed: video only when both ask for it. */
    public CallParams getCurrentParams() {
        synchronized (Sip.LOCK) {
            CallParams current = params.copy();
            current.enableVideo(params.videoEnabled() && peer != null && peer.params.videoEnabled());
            return current;
        }
    }

    /** Call updates are not simulated, so there is nothing to defer. */
    public int deferUpdate() {
        return 0;
    }

    public int acceptWithParams(CallParams acceptParams) {
        synchronized (Sip.LOCK) {
            if (dir != Dir.Incoming || ending || (state != State.IncomingReceived && state != State.IncomingEarlyMedia)) {
                return -1;
            }
            if (acceptParams != null) {
                params = acceptParams.copy();
            }
            core.post(() -> connected(true));
            return 0;
        }
    }

    /** Refuses an incoming call that is not answered yet: both sides end, both logs say Declined. */
    public int decline(Reason reason) {
        synchronized (Sip.LOCK) {
            if (dir != Dir.Incoming || ending || connectedAt != 0) {
                return -1;
            }
            end(Status.Declined, "Call declined");
            if (peer != null) {
                peer.remoteEnded(Status.Declined, reason == Reason.Busy ? "Busy here" : "Call declined");
            }
            return 0;
        }
    }

    /** Hangs up. Before an answer the caller's log says Aborted and the callee's Missed; after, both Success. */
    public int terminate() {
        synchronized (Sip.LOCK) {
            if (ending) {
                return -1;
            }
            if (dir == Dir.Incoming && connectedAt == 0) {
                return decline(Reason.Declined);
            }
            boolean answered = connectedAt != 0;
            end(answered ? Status.Success : Status.Aborted, "Call terminated");
            if (peer != null) {
                peer.remoteEnded(answered ? Status.Success : Status.Missed, "Call terminated by remote");
            }
            return 0;
        }
    }

    /** Blind transfer: the remote party places a new call to the target, and this call ends. */
    public int transfer(String target) {
        synchronized (Sip.LOCK) {
            if (ending) {
                return -1;
            }
            Address to = core.interpretUrl(target, localAddress);
            if (to == null) {
                return -1;
            }
            Call transferee = peer;
            if (transferee != null && !transferee.ending) {
                transferee.core.post(() -> transferee.core.startCall(transferee.localAddress.clone(), to,
                        transferee.params.copy()));
            }
            terminate();
            return 0;
        }
    }

    void outgoingInit() {
        if (ending) {
            return;
        }
        setState(State.OutgoingInit, "Starting outgoing call");
        core.post(this::outgoingProgress);
    }

    private void outgoingProgress() {
        if (ending) {
            return;
        }
        setState(State.OutgoingProgress, "Outgoing call in progress");
        ProxyConfig callee = Sip.findRegistered(remoteAddress);
        if (callee != null) {
            Core calleeCore = callee.core();
            if (calleeCore.isFull()) {
                core.post(() -> remoteEnded(Status.Declined, "Busy here"));
                return;
            }
            Call incoming = new Call(calleeCore, Dir.Incoming, callee.getIdentityAddress().clone(), localAddress.clone(),
                    calleeCore.createCallParams(null), callId);
            incoming.peer = this;
            peer = incoming;
            calleeCore.post(incoming::incomingReceived);
        }
        core.post(this::outgoingRinging);
    }

    private void outgoingRinging() {
        if (!ending) {
            setState(State.OutgoingRinging, "Remote ringing");
        }
    }

    private void incomingReceived() {
        if (ending) {
            return;
        }
        core.calls.add(this);
        setState(State.IncomingReceived, "Incoming call");
    }

    /** Connected, then StreamsRunning on the next iterate; the callee's connection connects the caller too. */
    private void connected(boolean connectPeer) {
        if (ending) {
            return;
        }
        connectedAt = System.currentTimeMillis();
        setState(State.Connected, "Connected");
        core.post(() -> {
            if (!ending) {
                setState(State.StreamsRunning, "Streams running");
            }
        });
        if (connectPeer && peer != null) {
            Call caller = peer;
            caller.core.post(() -> caller.connected(false));
        }
    }

    /** Pausing, then Paused; the other side becomes PausedByRemote. */
    void pause() {
        if (ending || (state != State.Connected && state != State.StreamsRunning)) {
            return;
        }
        setState(State.Pausing, "Pausing call");
        core.post(() -> {
            if (ending) {
                return;
            }
            setState(State.Paused, "Call paused");
            if (peer != null) {
                Call other = peer;
                other.core.post(() -> {
                    if (!other.ending) {
                        other.setState(State.PausedByRemote, "Call paused by remote");
                    }
                });
            }
        });
    }

    private void remoteEnded(Status status, String message) {
        if (!ending) {
            end(status, message);
        }
    }

    /** End on the next iterate (the call leaves the Core's list and its log is stored), Released on the one after. */
    private void end(Status status, String message) {
        ending = true;
        core.post(() -> {
            core.calls.remove(this);
            if (state == State.Idle && dir == Dir.Incoming) {
                return;
            }
            log.status = status;
            log.duration = connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
            log.video = connectedAt != 0 && getCurrentParams().videoEnabled();
            core.addCallLog(log);
            setState(State.End, message);
            core.post(() -> setState(State.Released, "Call released"));
        });
    }

    private void setState(State newState, String message) {
        state = newState;
        String dialogState = Sip.dialogState(newState);
        if (dialogState != null && !dialogState.equals(lastDialogState)) {
            lastDialogState = dialogState;
            Sip.dialogChanged(this);
        }
        core.emit(listener -> listener.onCallStateChanged(core, this, newState, message));
    }
}
