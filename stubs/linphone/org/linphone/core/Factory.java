// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import android.content.Context;

import org.linphone.mediastream.MediastreamerAndroidContext;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    private Factory() {
    }

    public static Factory instance() {
        return INSTANCE;
    }

    /** A new Core reading its Config from configPath (defaults from factoryConfigPath), joined to the process's SIP domain. */
    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        MediastreamerAndroidContext.setContext(context);
        return new Core(configPath, factoryConfigPath);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }

    /** Null when the text is not a sip:/sips: address. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public VideoDefinition[] getSupportedVideoDefinitions() {
        return new VideoDefinition[] {
                new VideoDefinition(1920, 1080, "1080p"), new VideoDefinition(1280, 720, "720p"),
                new VideoDefinition(800, 480, "svga"), new VideoDefinition(640, 480, "vga"),
                new VideoDefinition(352, 288, "cif"), new VideoDefinition(320, 240, "qvga"),
                new VideoDefinition(176, 144, "qcif")};
    }
}
