package com.drabenia.eqall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    private static AccountEntity account(String accountId, String user) {
        AccountEntity account = new AccountEntity();
        account.accountId = accountId;
        account.userName = user;
        account.transport = "udp";
        account.enabled = true;
        account.networkType = PresenceStatus.Busy;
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
        alice.id = AppHost.accountTable(dao -> dao.insert(alice));
        AppHost.accountTable(dao -> dao.insert(account("b-1", "2002")));

        List<AccountEntity> rows = AppHost.accountTable(AccountDao::getAll);
        assertEquals(2, rows.size());
        AccountEntity read = rows.get(0);
        assertEquals(alice.id, read.id);
        assertEquals("2001", read.userName);
        assertEquals(PresenceStatus.Busy, read.networkType);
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
        assertEquals(1, (int) AppHost.accountTable(dao -> dao.update(alice)));
        AppHost.accountTable(dao -> { dao.setEnabled("b-1", false); return null; });
        List<AccountEntity> rows = AppHost.accountTable(AccountDao::getAll);
        assertEquals("Alice", rows.get(0).displayName);
        assertEquals(TypeMPK.SpeedDial, rows.get(0).mpkList.get(0).getType());
        assertTrue(rows.get(0).enabled);
        assertFalse(rows.get(1).enabled);

        AppHost.accountTable(dao -> { dao.deleteById("a-1"); return null; });
        rows = AppHost.accountTable(AccountDao::getAll);
        assertEquals(1, rows.size());
        assertEquals("b-1", rows.get(0).accountId);
    }
}
