/*
 * Describes one SIP server candidate: host, port, a priority used for ordering, and the kind and
 * name parsed from provisioning. New entries start at port 5060 and priority 100, and the copy
 * constructor copies host, port, kind and name but resets priority to 100. Equality and the hash
 * code use only the host, so two entries that differ only in port count as equal. compareTo does
 * not order entries against each other; it ranks the host against a list of address prefixes.
 */
package com.drabenia.eqall.provisioning2;

import java.io.Serializable;
import java.util.List;

public class HostEntry implements Comparable<List<String>>, Serializable {

    private String host;
    private int port;
    private int priority;
    private String kind;
    private String name;

    public HostEntry() {
        host = "";
        port = 5060;
        priority = 100;
        kind = "";
        name = "";
    }

    public HostEntry(String hostAddress){
        host = hostAddress;
        port = 5060;
        priority = 100;
        kind ="";
        name ="";
    }

    public HostEntry(HostEntry other){
        host = other.getHost();
        port = other.getPort();
        priority = 100;
        kind = other.getKind();
        name = other.getName();
    }

    /**
     * Returns the 1-based index of the first prefix the host starts with, or -1 if none matches.
     */
    @Override
    public int compareTo(List<String> preferredNetwork) {
        int result = -1;

        for (int i = 0; i < preferredNetwork.size(); i++) {
            if (host.startsWith(preferredNetwork.get(i))) {
                result = i + 1;
                break;
            }
        }

        return result;
    }

    public String getKind() {
        return kind;
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof HostEntry) {
            HostEntry other = (HostEntry) obj;
            result = other.host.equals(host);
        }

        return result;
    }

    public int getPort() {
        return port;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public int hashCode() {
        int hash = 7;

        hash = 17 * hash + (this.host != null ? this.host.hashCode() : 0);

        return hash;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
