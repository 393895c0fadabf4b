// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

public class Content {
    private String type;
    private String subtype;
    private String buffer;

    Content() {
    }

    Content copy() {
        Content copy = new Content();
        copy.type = type;
        copy.subtype = subtype;
        copy.buffer = buffer;
        return copy;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getStringBuffer() {
        return buffer;
    }

    public void setStringBuffer(String buffer) {
        this.buffer = buffer;
    }
}
