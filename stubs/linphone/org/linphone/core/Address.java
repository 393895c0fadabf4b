// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A SIP address: optional display name and a sip:/sips: URI with user, domain, port and parameters. */
public class Address implements Cloneable {
    /**
     * Holds a SIP address as separate fields (display name, scheme, user, domain, port and an
     * ordered parameter map); parse builds one from text and returns null as soon as any part is
     * malformed, while asStringUriOnly and asString rebuild the text from the fields. equals and
     * hashCode compare the rebuilt URI ignoring case, so parameters count. weakEqual compares only
     * the user, the lower-cased domain and the port. A port of 0 means none and is left out of the
     * rebuilt text.
     */
    private String displayName;
    private String scheme;
    private String username;
    private String domain;
    private int port;
    private Map<String, String> params = new LinkedHashMap<>();
    private Object userData;

    private Address() {
    }

    /** Parses {@code "Name" <sip:user@host:port;transport=tcp>} and its shorter forms; null when it does not parse. */
    static Address parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        Address a = new Address();
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.lastIndexOf('>');
            if (gt < lt) {
                return null;
            }
            String name = s.substring(0, lt).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            a.displayName = name.isEmpty() ? null : name;
            s = s.substring(lt + 1, gt).trim();
        }
        int colon = s.indexOf(':');
        if (colon < 0) {
            return null;
        }
        a.scheme = s.substring(0, colon).toLowerCase(Locale.ROOT);
        if (!a.scheme.equals("sip") && !a.scheme.equals("sips")) {
            return null;
        }
        String rest = s.substring(colon + 1);
        int question = rest.indexOf('?');
        if (question >= 0) {
            rest = rest.substring(0, question);
        }
        int at = rest.lastIndexOf('@', rest.indexOf(';') < 0 ? rest.length() : rest.indexOf(';'));
        if (at >= 0) {
            String user = rest.substring(0, at);
            int password = user.indexOf(':');
            a.username = password >= 0 ? user.substring(0, password) : user;
            if (a.username.isEmpty()) {
                return null;
            }
            rest = rest.substring(at + 1);
        }
        String[] parts = rest.split(";");
        String hostPort = parts[0];
        if (hostPort.startsWith("[")) {
            int close = hostPort.indexOf(']');
            if (close < 0) {
                return null;
            }
            a.domain = hostPort.substring(0, close + 1);
            hostPort = hostPort.substring(close + 1);
            if (!hostPort.isEmpty() && !hostPort.startsWith(":")) {
                return null;
            }
            hostPort = hostPort.isEmpty() ? "" : hostPort.substring(1);
            if (!hostPort.isEmpty() && !a.setPortText(hostPort)) {
                return null;
            }
        } else {
            int portColon = hostPort.indexOf(':');
            a.domain = portColon >= 0 ? hostPort.substring(0, portColon) : hostPort;
            if (portColon >= 0 && !a.setPortText(hostPort.substring(portColon + 1))) {
                return null;
            }
        }
        if (a.domain.isEmpty() || !a.domain.matches("[A-Za-z0-9._\\-\\[\\]:]+")) {
            return null;
        }
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            int eq = parts[i].indexOf('=');
            if (eq >= 0) {
                a.params.put(parts[i].substring(0, eq).toLowerCase(Locale.ROOT), parts[i].substring(eq + 1));
            } else {
                a.params.put(parts[i].toLowerCase(Locale.ROOT), null);
            }
        }
        return a;
    }

    private boolean setPortText(String text) {
        try {
            port = Integer.parseInt(text);
            return port > 0 && port < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** user@domain, the key under which the simulated SIP domain finds an identity (port ignored). */
    String key() {
        return (username == null ? "" : username) + "@" + domain.toLowerCase(Locale.ROOT);
    }

    public String getUsername() {
        return username;
    }

    void setUsername(String username) {
        this.username = username;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName == null || displayName.isEmpty() ? null : displayName;
    }

    public TransportType getTransport() {
        String transport = params.get("transport");
        if (transport == null) {
            return scheme.equals("sips") ? TransportType.Tls : TransportType.Udp;
        }
        switch (transport.toLowerCase(Locale.ROOT)) {
            case "tcp":
                return TransportType.Tcp;
            case "tls":
                return TransportType.Tls;
            default:
                return TransportType.Udp;
        }
    }

    public void setTransport(TransportType transport) {
        if (transport == TransportType.Udp) {
            params.remove("transport");
        } else {
            params.put("transport", transport.name().toLowerCase(Locale.ROOT));
        }
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public String asStringUriOnly() {
        StringBuilder sb = new StringBuilder(scheme).append(':');
        if (username != null) {
            sb.append(username).append('@');
        }
        sb.append(domain);
        if (port != 0) {
            sb.append(':').append(port);
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(';').append(param.getKey());
            if (param.getValue() != null) {
                sb.append('=').append(param.getValue());
            }
        }
        return sb.toString();
    }

    public String asString() {
        if (displayName == null) {
            return asStringUriOnly();
        }
        return "\"" + displayName.replace("\\", "\\\\").replace("\"", "\\\"") + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }

    /** Same user, domain and port. */
    public boolean weakEqual(Address other) {
        return other != null && key().equals(other.key()) && port == other.port;
    }

    @Override
    public Address clone() {
        Address copy = new Address();
        copy.displayName = displayName;
        copy.scheme = scheme;
        copy.username = username;
        copy.domain = domain;
        copy.port = port;
        copy.params = new LinkedHashMap<>(params);
        copy.userData = userData;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Address && asStringUriOnly().equalsIgnoreCase(((Address) other).asStringUriOnly());
    }

    @Override
    public int hashCode() {
        return asStringUriOnly().toLowerCase(Locale.ROOT).hashCode();
    }
}
