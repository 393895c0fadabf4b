/*
 * Names the presence states, each with a lowercase label, and finds a state from a label; Gson
 * reads and writes them under the SerializedName texts. fromLabel lowercases its input, so "Busy"
 * and "BUSY" both give Busy, and a label with no match gives null.
 */
package com.drabenia.eqall.presence2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum PresenceStatus implements Serializable {
    @SerializedName("Offline") Offline("offline"),
    @SerializedName("Online") Online("online"),
    @SerializedName("Busy") Busy("busy"),
    @SerializedName("Away") Away("away"),
    @SerializedName("DND") DND("dnd"),
    @SerializedName("Meeting") Meeting("meeting"),
    @SerializedName("Vacation") Vacation("vacation"),
    @SerializedName("Lunch") Lunch("lunch"),
    @SerializedName("Unknown") Unknown("unknown");

    PresenceStatus(String label){
        this.label = label;
    }

    private String label;

    /**
     * Filled once in the static block after all constants exist, then wrapped read-only.
     */
    private static final Map<String, PresenceStatus> lookupByLabel;
    static {
        Map<String, PresenceStatus> map = new ConcurrentHashMap<>();
        for(PresenceStatus s: PresenceStatus.values()){
            map.put(s.getLabel(), s);
        }

        lookupByLabel = Collections.unmodifiableMap(map);
    }

    public static PresenceStatus fromLabel(String label){
        return lookupByLabel.get(label.toLowerCase());
    }

    public String getLabel() {
        return label;
    }
}
