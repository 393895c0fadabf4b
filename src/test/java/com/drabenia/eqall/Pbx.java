package com.drabenia.eqall;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.rules.ExternalResource;

import provisioning.server.ProvisioningServer;

/**
 * The provisioning and phone-book server stand-in (stubs/provisioning-server) on a free loopback port,
 * serving a temporary copy of the device files in src/test/resources/devices (alice: 2001 with a BLF
 * key on 2002, bob: 2002; carol: 2003 with two SIP hosts and eleven phone-book contacts; all on
 * pbx.example). A rule: started before each test, stopped (and its folder deleted) after.
 */
public class Pbx extends ExternalResource {
    private File folder;
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        folder = Files.createTempDirectory("devices").toFile();
        for (File device : new File(Pbx.class.getResource("/devices").toURI()).listFiles()) {
            Files.copy(device.toPath(), new File(folder, device.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server = ProvisioningServer.start(0, folder);
    }

    @Override
    protected void after() {
        server.stop(0);
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
    }

    /** The provisioning URL of a device, as its QR code holds it. */
    public String url(String device) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + device;
    }

    /** Writes (or replaces) a served file, e.g. a device's phone book "alice.xml" or a variant of a device file. */
    public void write(String name, String content) throws Exception {
        Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A device file as src/test/resources/devices holds it, e.g. device("alice") is alice.json's text. */
    public static String device(String name) throws Exception {
        try (InputStream in = Pbx.class.getResourceAsStream("/devices/" + name + ".json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Provisions the devices one after the other in the app (EqallManager.provisionRemoteConfig), each until it is registered. */
    public void provision(AppHost host, String... devices) {
        int before = AppHost.registered();
        for (int i = 0; i < devices.length; i++) {
            EqallManager.getInstance(AppHost.app()).provisionRemoteConfig(url(devices[i]), null);
            int count = before + i + 1;
            assertTrue(devices[i], host.waitFor(() -> AppHost.registered() == count, 20000));
        }
    }
}
