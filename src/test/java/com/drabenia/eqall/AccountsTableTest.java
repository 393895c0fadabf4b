/*
 * Robolectric tests of the accounts table, reached through AppHost.accountTable, which runs a
 * lambda on the AccountDao and hands back its result. The first test writes two rows and reads
 * back plain, enum, list and set columns. The second covers update, setEnabled and deleteById. The
 * third plants a version 3 table in eqall.db and then reads the accounts through the DAO.
 */
package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.drabenia.eqall.database.AccountDao;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.mpk.MPK;
import com.drabenia.eqall.mpk.TypeMPK;
import com.drabenia.eqall.presence2.PresenceStatus;
import com.drabenia.eqall.provisioning2.HostEntry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The accounts table through DatabaseHolder and AccountDao (Room on Robolectric's SQLite). */
@RunWith(RobolectricTestRunner.class)
public class AccountsTableTest {
    @Rule public final AppHost host = new AppHost();

    /**
     * Builds an unsaved row. id stays unset here; callers fill it from insert's return value.
     */
    private static AccountEntity account(String accountId, String user) {
        AccountEntity account = new AccountEntity();
        account.accountId = accountId;
        account.userName = user;
        account.transport = "udp";
        account.enabled = true;
        account.presenceStatus = PresenceStatus.Busy;
        return account;
    }

    @Test
    public void rowsKeepTheirFieldsAndListColumns() {
        AccountEntity alice = account("a-1", "2001");
        alice.mpkList.add(new MPK("Bob", TypeMPK.Blf, "2002"));
        HostEntry lan = new HostEntry("192.168.1.10");
        lan.setPort(5070);
        lan.setKind("lan");
        alice.availableDomains.add(lan);
        alice.configuredExtension = new HashSet<>(Arrays.asList("2002", "2003"));
        // insert returns the new row id, which is kept so it can be compared with the id read
        // back.
        alice.id = AppHost.accountTable(dao -> dao.insert(alice));
        // This row sets no configuredExtension, and its read-back value is checked below to be an
        // empty set.
        AppHost.accountTable(dao -> dao.insert(account("b-1", "2002")));

        List<AccountEntity> rows = AppHost.accountTable(AccountDao::getAll);
        assertEquals(2, rows.size());
        // The assertions assume getAll returns rows in insertion order, so index 0 is alice.
        AccountEntity read = rows.get(0);
        assertEquals(alice.id, read.id);
        assertEquals("2001", read.userName);
        assertEquals(PresenceStatus.Busy, read.presenceStatus);
        assertEquals(TypeMPK.Blf, read.mpkList.get(0).getType());
        assertEquals("2002", read.mpkList.get(0).getValue());
        assertEquals("192.168.1.10", read.availableDomains.get(0).getHost());
        assertEquals(5070, read.availableDomains.get(0).getPort());
        assertEquals("lan", read.availableDomains.get(0).getKind());
        assertEquals(new HashSet<>(Arrays.asList("2002", "2003")), read.configuredExtension);
        assertTrue(rows.get(1).configuredExtension.isEmpty());
    }

    @Test
    public void updateEnableFlagAndDeleteByAccountId() {
        AccountEntity alice = account("a-1", "2001");
        alice.id = AppHost.accountTable(dao -> dao.insert(alice));
        AppHost.accountTable(dao -> dao.insert(account("b-1", "2002")));

        alice.displayName = "Alice";
        alice.mpkList.add(new MPK("Reception", TypeMPK.SpeedDial, "2000"));
        // update is expected to report exactly one changed row for alice. The cast unboxes the
        // lambda's Integer result.
        assertEquals(1, (int) AppHost.accountTable(dao -> dao.update(alice)));
        // setEnabled returns nothing, so the lambda returns null to fit accountTable's
        // result-returning form.
        AppHost.accountTable(dao -> { dao.setEnabled("b-1", false); return null; });
        List<AccountEntity> rows = AppHost.accountTable(AccountDao::getAll);
        assertEquals("Alice", rows.get(0).displayName);
        assertEquals(TypeMPK.SpeedDial, rows.get(0).mpkList.get(0).getType());
        assertTrue(rows.get(0).enabled);
        assertFalse(rows.get(1).enabled);

        // deleteById takes the accountId string, not the numeric row id.
        AppHost.accountTable(dao -> { dao.deleteById("a-1"); return null; });
        rows = AppHost.accountTable(AccountDao::getAll);
        assertEquals(1, rows.size());
        assertEquals("b-1", rows.get(0).accountId);
    }

    @Test
    public void aVersionThreeTableIsMigratedToTheCurrentSchema() {
        // Mode 0 is MODE_PRIVATE. The file name is the eqall.db that the DAO's database then
        // opens.
        SQLiteDatabase old = AppHost.app().openOrCreateDatabase("eqall.db", 0, null);
        // SQLite accepts columns without types, so only the column names of the old layout are
        // given.
        old.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY, account_id, user_name, auth_id, display_name, password, "
                + "nat_host_address, nat_port, wan_host_address, wan_port, lan_host_address, lan_port, pbx_hostname, pbx_extension, "
                + "sip_registration_expires, sip_subscription_expires, transport, realm, ob_proxy_host, use_outbound_proxy, "
                + "ob_proxy_port, ob_proxy_auth_username, ob_proxy_auth_pswd, enable_video, line_appearance, unit_id, "
                + "provisioning_uri, dtmf_as_sip_info, dtmf_as_rfc2833, mandatorySecure, encryption, enabled, enable_stun, "
                + "enable_ip6, stun_server, stun_port, enable_qos, sip_dscp, audio_dscp, video_dscp, last_missed_seen, "
                + "presence_status_list, mpk_list, available_domains, preferred_network_interfaces, ordered_network_interfaces)");
        // setVersion writes SQLite's user_version, which Room reads as the schema version when it
        // opens the file.
        old.setVersion(3);
        old.close();
        // The old table has no rows, so this passes only if opening from version 3 succeeds and
        // leaves the accounts readable and empty.
        assertTrue(AppHost.accountTable(AccountDao::getAll).isEmpty());
    }
}
