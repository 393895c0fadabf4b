/*
 * Declares the Room database's account DAO accessor and the schema migrations for the accounts
 * table from version 1 up to 6. Each Migration object runs raw SQL for one version step. When
 * registered, Room chains them across several versions, so an upgrade from 2 to 5 runs the 2-3,
 * 3-4 and 4-5 steps in that order. Most steps add columns with ALTER TABLE, while the 3-to-4 step
 * rebuilds the table by copying it into a new one and renaming that.
 */
package com.drabenia.eqall.database;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract AccountDao accountDao();
    static final Migration MIGRATION_1_2 = new Migration(1,2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite requires a non-null default when adding a NOT NULL column, and it fills
            // existing rows with that default, so each existing account gets '[]'.
            database.execSQL("ALTER TABLE accounts "+
                             "ADD COLUMN preferred_network_interfaces TEXT NOT NULL DEFAULT '[]'");
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2,3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Same pattern as the step before: existing rows receive '[]' for the new column.
            database.execSQL("ALTER TABLE accounts "+
                             "ADD COLUMN ordered_network_interfaces TEXT NOT NULL DEFAULT '[]'");
        }
    };

    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Rebuilding through a second table lets every column's type, constraint and default
            // be redefined, which SQLite's ALTER TABLE cannot do in place. The column names stay
            // the same as before, so the data can be copied across by name.
            database.execSQL("CREATE TABLE IF NOT EXISTS accounts_new ("
                    +"id INTEGER PRIMARY KEY NOT NULL,"
                    +"account_id TEXT,"
                    +"user_name TEXT,"
                    +"auth_id TEXT,"
                    +"display_name TEXT,"
                    +"password TEXT,"
                    +"nat_host_address TEXT,"
                    +"nat_port INTEGER NOT NULL DEFAULT 5060,"
                    +"wan_host_address TEXT,"
                    +"wan_port INTEGER NOT NULL DEFAULT 5060,"
                    +"lan_host_address TEXT,"
                    +"lan_port INTEGER NOT NULL DEFAULT 5060,"
                    +"pbx_hostname TEXT,"
                    +"pbx_extension TEXT,"
                    +"sip_registration_expires INTEGER NOT NULL DEFAULT 1800,"
                    +"sip_subscription_expires INTEGER NOT NULL DEFAULT 1800,"
                    +"transport TEXT DEFAULT 'udp',"
                    +"realm TEXT DEFAULT 'voip',"
                    +"ob_proxy_host TEXT DEFAULT 'proxy.sip.voip.example',"
                    +"use_outbound_proxy INTEGER NOT NULL DEFAULT true,"
                    +"ob_proxy_port INTEGER NOT NULL DEFAULT 5060,"
                    +"ob_proxy_auth_username TEXT,"
                    +"ob_proxy_auth_pswd TEXT,"
                    +"enable_video INTEGER NOT NULL DEFAULT false,"
                    +"line_appearance INTEGER NOT NULL DEFAULT 8,"
                    +"unit_id TEXT,"
                    +"provisioning_uri TEXT,"
                    +"dtmf_as_sip_info INTEGER NOT NULL DEFAULT false,"
                    +"dtmf_as_rfc2833 INTEGER NOT NULL DEFAULT true,"
                    +"mandatorySecure INTEGER NOT NULL DEFAULT false,"
                    +"encryption TEXT DEFAULT 'None',"
                    +"enabled INTEGER NOT NULL,"
                    +"enable_stun INTEGER NOT NULL DEFAULT false,"
                    +"enable_ip6 INTEGER NOT NULL DEFAULT false,"
                    +"stun_server TEXT DEFAULT 'stun.voip.example',"
                    +"stun_port INTEGER NOT NULL DEFAULT 3478,"
                    +"enable_qos INTEGER NOT NULL DEFAULT true,"
                    +"sip_dscp INTEGER NOT NULL DEFAULT 24,"
                    +"audio_dscp INTEGER NOT NULL DEFAULT 46,"
                    +"video_dscp INTEGER NOT NULL DEFAULT 46,"
                    +"last_missed_seen TEXT DEFAULT CURRENT_TIMESTAMP,"
                    +"presence_status_list TEXT,"
                    +"mpk_list TEXT,"
                    +"available_domains TEXT,"
                    +"preferred_network_interfaces TEXT DEFAULT '[]',"
                    +"ordered_network_interfaces TEXT DEFAULT '[]')");

            // The column list and the SELECT list must match position for position; adding or
            // moving a name in one list and not the other shifts values into the wrong columns.
            // Every listed column is copied explicitly, so the defaults declared above apply only
            // to rows inserted later, not to copied ones, and enabled, which has no default, must
            // be supplied by later inserts.
            database.execSQL("INSERT INTO accounts_new (id, account_id, user_name, auth_id, display_name, "+
                    "password, nat_host_address, nat_port, wan_host_address, wan_port, lan_host_address, " +
                    "lan_port, pbx_hostname, pbx_extension, sip_registration_expires, sip_subscription_expires, " +
                    "transport, realm, ob_proxy_host, use_outbound_proxy, ob_proxy_port, " +
                    "ob_proxy_auth_username, ob_proxy_auth_pswd, " +
                    "enable_video, line_appearance, unit_id, provisioning_uri, dtmf_as_sip_info, " +
                    "dtmf_as_rfc2833, mandatorySecure, encryption, enabled, enable_stun, enable_ip6, " +
                    "stun_server, stun_port, enable_qos, sip_dscp, audio_dscp, video_dscp, " +
                    "last_missed_seen, presence_status_list, mpk_list, available_domains, " +
                    "preferred_network_interfaces, ordered_network_interfaces) SELECT id, " +
                    "account_id, user_name, auth_id, display_name, password, nat_host_address, " +
                    "nat_port, wan_host_address, wan_port, lan_host_address, lan_port, pbx_hostname, " +
                    "pbx_extension, sip_registration_expires, sip_subscription_expires, transport, realm, " +
                    "ob_proxy_host, use_outbound_proxy, ob_proxy_port, ob_proxy_auth_username, " +
                    "ob_proxy_auth_pswd, enable_video, line_appearance, " +
                    "unit_id, provisioning_uri, dtmf_as_sip_info, dtmf_as_rfc2833, mandatorySecure, " +
                    "encryption, enabled, enable_stun, enable_ip6, stun_server, stun_port, enable_qos, " +
                    "sip_dscp, audio_dscp, video_dscp, last_missed_seen, presence_status_list, mpk_list, " +
                    "available_domains, preferred_network_interfaces, ordered_network_interfaces FROM accounts");
            // presence_status did not exist in the old table, so it is added separately, and every
            // copied row receives 'Online'.
            database.execSQL("ALTER TABLE accounts_new ADD COLUMN presence_status TEXT DEFAULT 'Online'");
            // The old table is dropped only after its rows are copied; doing these steps in the
            // other order would lose every account.
            database.execSQL("DROP TABLE IF EXISTS accounts");
            // Renaming last gives the rebuilt table the name accounts, which the 4-to-5 and 5-to-6
            // steps alter.
            database.execSQL("ALTER TABLE accounts_new RENAME TO accounts");
        }
    };
    static final Migration MIGRATION_4_5 = new Migration(4,5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Adds a NOT NULL column, and existing rows receive '[]'.
            database.execSQL("ALTER TABLE accounts "+
                    "ADD COLUMN configured_extension TEXT NOT NULL DEFAULT '[]'");
        }
    };
    static final Migration MIGRATION_5_6 = new Migration(5,6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Both columns arrive in the same version step, so a version-6 schema always has both,
            // and existing rows get their declared defaults.
            database.execSQL("ALTER TABLE accounts "+
                    "ADD COLUMN default_domain TEXT NOT NULL DEFAULT ''");
            database.execSQL("ALTER TABLE accounts "+
                    "ADD COLUMN default_port INTEGER NOT NULL DEFAULT -1");
        }
    };
}
