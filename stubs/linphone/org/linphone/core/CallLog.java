// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

/** The record of one call, kept by its Core once the call ends. */
public class CallLog {
    private final String callId;
    private final Call.Dir dir;
    private final Address localAddress;
    private final Address remoteAddress;
    private final long startDate;
    Call.Status status = Call.Status.Success;
    int duration;
    boolean video;

    CallLog(String callId, Call.Dir dir, Address localAddress, Address remoteAddress) {
        this.callId = callId;
        this.dir = dir;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.startDate = System.currentTimeMillis() / 1000;
    }

    public String getCallId() {
        return callId;
    }

    public Call.Dir getDir() {
        return dir;
    }

    public Call.Status getStatus() {
        synchronized (Sip.LOCK) {
            return status;
        }
    }

    public Address getFromAddress() {
        return dir == Call.Dir.Outgoing ? localAddress : remoteAddress;
    }

    public Address getToAddress() {
        return dir == Call.Dir.Outgoing ? remoteAddress : localAddress;
    }

    public Address getLocalAddress() {
        return localAddress;
    }

    /** Seconds since the epoch. */
    public long getStartDate() {
        return startDate;
    }

    /** Seconds the call was connected. */
    public int getDuration() {
        synchronized (Sip.LOCK) {
            return duration;
        }
    }

    public boolean videoEnabled() {
        synchronized (Sip.LOCK) {
            return video;
        }
    }
}
