/*
 * Checks how a provisioning JSON becomes account settings: each test loads alice's device file as
 * a JsonObject, edits keys, and runs it through lenient Gson parsing, sanitizeFields and applyTo
 * before checking the AccountEntity. The hosts and keys helpers flatten host entries and MPK keys
 * into "host:port" and "type value" strings, so whole lists can be compared in order. The
 * two-argument apply reuses an existing account, which shows what a second provisioning leaves
 * untouched.
 */
package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.provisioning2.HostEntry;
import com.drabenia.eqall.provisioning2.ProvisioningConfig;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A provisioning JSON parsed with Gson as EqallManager parses it, then applied to an AccountEntity. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningConfigTest {

    /** alice's device file (src/test/resources/devices) as JSON, whose keys each test then changes. */
    private static JsonObject device() throws Exception {
        return JsonParser.parseString(Pbx.device("alice")).getAsJsonObject();
    }

    private static JsonObject mpk(String label, String type, String value) {
        JsonObject mpk = new JsonObject();
        mpk.addProperty("label", label);
        mpk.addProperty("type", type);
        mpk.addProperty("value", value);
        return mpk;
    }

    /**
     * Presets transport and both expiries so a test can tell when provisioning leaves them alone,
     * e.g. an unknown transport keeps "udp" and a registration expiry of 0 keeps 1800.
     */
    private static AccountEntity apply(JsonObject json) {
        AccountEntity account = new AccountEntity();
        account.transport = "udp";
        account.sipRegistrationExpires = 1800;
        account.sipSubscriptionExpires = 1800;
        return apply(json, account);
    }

    private static AccountEntity apply(JsonObject json, AccountEntity account) {
        // The JSON goes back to text for a lenient Gson parse, and sanitizeFields runs before
        // applyTo, the same path EqallManager takes.
        ProvisioningConfig config = new GsonBuilder().setLenient().create().fromJson(json.toString(), ProvisioningConfig.class);
        config.sanitizeFields();
        config.applyTo(account);
        return account;
    }

    private static List<String> hosts(List<HostEntry> entries) {
        List<String> hosts = new ArrayList<>();
        for (HostEntry entry : entries) {
            hosts.add(entry.getHost() + ":" + entry.getPort());
        }
        return hosts;
    }

    private static List<String> keys(AccountEntity account) {
        List<String> keys = new ArrayList<>();
        for (MPK mpk : account.mpkList) {
            keys.add(mpk.getType() + " " + mpk.getValue());
        }
        return keys;
    }

    @Test
    public void serverHostListKeysTransportDtmfSrtpAndExpiries() throws Exception {
        JsonObject json = device();
        JsonArray servers = new JsonArray();
        servers.add("\"lan:office:10.0.0.2:5062\"");
        servers.add("nat:edge:203.0.113.5:5090");
        servers.add("lan:home:192.168.1.10");
        servers.add("vlan:v:172.30.0.9:5064");
        servers.add("malformed:entry");
        json.add("sip_server_host", servers);
        // Per the expected list, the nat entry takes this port over its own 5090, and the
        // port-less lan entry takes sip_server_port, 5061.
        json.addProperty("sip_server_nat_port", 6000);
        json.addProperty("sip_server_port", 5061);
        json.addProperty("sip_transport", "TLS");
        // The assertions expect DTMF type 3 to enable both RFC 2833 and SIP INFO, and SRTP setting
        // 2 to make SRTP mandatory.
        json.addProperty("media_dtmf_type", 3);
        json.addProperty("media_srtp_encryption", 2);
        json.addProperty("sip_registration_expires", 600);
        json.addProperty("sip_subscription_expires", 0);
        // The expected keys retype these: Blf *8301 as Acd, SpeedDial *8601 as Schedule, Blf *8502
        // as SharedVoiceMail, SpeedDial *7401 as LineInfo and SpeedDial *21 as Callback. The empty
        // Blf and the Intercom key are absent, and mpk_10 is kept though mpk_9 is never set.
        json.add("mpk_2", mpk("Queue", "Blf", "*8301"));
        json.add("mpk_3", mpk("Night", "SpeedDial", "*8601"));
        json.add("mpk_4", mpk("Shared", "Blf", "*8502"));
        json.add("mpk_5", mpk("Line", "SpeedDial", "*7401"));
        json.add("mpk_6", mpk("Back", "SpeedDial", "*21"));
        json.add("mpk_7", mpk("Empty", "Blf", ""));
        json.add("mpk_8", mpk("Odd", "Intercom", "2005"));
        json.add("mpk_10", mpk("Reception", "SpeedDial", "2000"));

        AccountEntity account = apply(json);

        // Unmatched (public) hosts sort first, then by the private prefix list: 192.168. before 172. before 10.
        assertEquals(List.of("203.0.113.5:6000", "192.168.1.10:5061", "172.30.0.9:5064", "10.0.0.2:5062"),
                hosts(account.availableDomains));
        // Its kind stays "vlan", and the next assertion shows this host left out of
        // preferredNetworkInterfaces.
        assertEquals("vlan", account.availableDomains.get(2).getKind());
        assertEquals(List.of("203.0.113.5:6000", "192.168.1.10:5061", "10.0.0.2:5062"), hosts(account.preferredNetworkInterfaces));
        assertEquals("Tls", account.transport);
        assertEquals(List.of("MWI *0", "Blf *72", "Blf *4", "Blf 2002", "Acd *8301", "Schedule *8601",
                "SharedVoiceMail *8502", "LineInfo *7401", "Callback *21", "SpeedDial 2000"), keys(account));
        assertTrue(account.dtmfAsRfc2833 && account.dtmfAsSipInfo);
        assertTrue(account.mandatorySecure);
        assertEquals("SRTP", account.encryption);
        assertEquals(600, account.sipRegistrationExpires);
        assertEquals(600, account.sipSubscriptionExpires);
        assertEquals("2001", account.userName);
        assertEquals("pw2001", account.password);
    }

    @Test
    public void hostFieldsWithoutServerListSipInfoAndOptionalSrtp() throws Exception {
        JsonObject json = device();
        // Without sip_server_host the separate lan and wan fields are used: a lan port of 0
        // becomes 5060, and the device file's pbx.example host follows with the wan port 5070.
        json.remove("sip_server_host");
        json.addProperty("sip_server_lan_host", "192.168.1.10");
        json.addProperty("sip_server_lan_port", 0);
        json.addProperty("sip_server_wan_host", "wan.example");
        json.addProperty("sip_server_wan_port", 5070);
        // Expected: type 2 gives SIP INFO only, and SRTP setting 1 gives SRTP without making it
        // mandatory.
        json.addProperty("media_dtmf_type", 2);
        json.addProperty("media_srtp_encryption", 1);
        json.addProperty("sip_registration_expires", 0);

        AccountEntity account = apply(json);

        assertEquals(List.of("192.168.1.10:5060", "wan.example:5070", "pbx.example:5070"), hosts(account.availableDomains));
        assertEquals("Udp", account.transport);
        assertTrue(account.dtmfAsSipInfo);
        assertFalse(account.dtmfAsRfc2833);
        assertFalse(account.mandatorySecure);
        assertEquals("SRTP", account.encryption);
        assertEquals(1800, account.sipRegistrationExpires);
    }

    @Test
    public void unknownTransportKeepsEverythingAfterTheHostLists() throws Exception {
        JsonObject json = device();
        // With an unknown transport, the expected account holds only pbx.example:5060, no keys, no
        // preferred interfaces and the preset transport and expiry, yet still gets the user name.
        json.addProperty("sip_transport", "sctp");
        json.addProperty("sip_registration_expires", 600);

        AccountEntity account = apply(json);

        assertEquals(List.of("pbx.example:5060"), hosts(account.availableDomains));
        assertEquals("udp", account.transport);
        assertTrue(account.mpkList.isEmpty());
        assertTrue(account.preferredNetworkInterfaces.isEmpty());
        assertEquals(1800, account.sipRegistrationExpires);
        assertEquals("2001", account.userName);
    }

    @Test
    public void passwordWithASpaceIsAppliedAndABlankOneKeepsTheCurrent() throws Exception {
        JsonObject json = device();
        json.addProperty("sip_auth_password", "h4l two words");
        AccountEntity account = apply(json);
        assertEquals("h4l two words", account.password);
        json.addProperty("sip_auth_password", " \t\u00a0");
        // The same account is passed again, so a password made only of a space, a tab and a
        // no-break space must leave the earlier one.
        assertEquals("h4l two words", apply(json, account).password);
    }

    @Test
    public void keysOfDifferentTypesOrderBothWaysAndEqualKeysHashAlike() throws Exception {
        // Two separate parses give equal but distinct MPK objects, so the loop checks that
        // compareTo is antisymmetric across them, and the set comparison checks that equals and
        // hashCode agree.
        List<MPK> keys = apply(device()).mpkList, again = apply(device()).mpkList;
        for (MPK a : keys) {
            for (MPK b : again) {
                assertEquals(a.getType() + " " + b.getType(), -Integer.signum(b.compareTo(a)), Integer.signum(a.compareTo(b)));
            }
        }
        assertEquals(new HashSet<>(keys), new HashSet<>(again));
    }
}
