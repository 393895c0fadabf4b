package com.drabenia.eqall.presence2;

import c.b.b.x.c_2;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum PresenceStatus implements Serializable {
    @c_2("Offline") Offline("offline"),
    @c_2("Online") Online("online"),
    @c_2("Busy") Busy("busy"),
    @c_2("Away") Away("away"),
    @c_2("DND") DND("dnd"),
    @c_2("Meeting") Meeting("meeting"),
    @c_2("Vacation") Vacation("vacation"),
    @c_2("Lunch") Lunch("lunch"),
    @c_2("Unknown") Unknown("unknown");

    PresenceStatus(String label){
        this.label = label;
    }

    private String label;

    private static final Map<String, PresenceStatus> lookupByLabel;
    static {
        Map<String, PresenceStatus> map = new ConcurrentHashMap<>();
        for(PresenceStatus s: PresenceStatus.values()){
            map.put(s.getLabel(), s);
        }

        // The map is filled once during class initialisation and is read-only afterwards, so
        // concurrent lookups need no locking.
        lookupByLabel = Collections.unmodifiableMap(map);
    }

    /**
     * Lookup is case-insensitive because the argument is lowercased first. A label that matches
     * nothing returns null, and a null argument throws NullPointerException.
     */
    public static PresenceStatus fromLabel(String l){
        return lookupByLabel.get(l.toLowerCase());
    }

    public String getLabel() {
        return label;
    }
}
