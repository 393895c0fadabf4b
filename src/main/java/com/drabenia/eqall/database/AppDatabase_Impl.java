/*
 * Implements the Room database for one table, accounts, at schema version 6. createOpenHelper
 * wraps a delegate that creates, drops, validates and opens the schema. Room's open helper
 * compares the identity hash stored in room_master_table with the one passed here to decide
 * whether the live table must be checked against the expected column list. onOpen stores the
 * database handle and starts invalidation tracking before user callbacks run. accountDao lazily
 * builds a single AccountDaoImpl, and clearAllTables empties accounts, then checkpoints and
 * vacuums the file.
 */
package com.drabenia.eqall.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * volatile lets the unlocked read in accountDao see only a fully built DAO once another thread
     * has published it.
     */
    private volatile AccountDao accountDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap hashMap = new HashMap(0);
        // The shadow-table map and the view map are both empty, and accounts is the only table
        // whose changes are tracked.
        return new InvalidationTracker(this, hashMap, new HashMap(0), "accounts");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 6 is the schema version this delegate describes; older files are brought up to it by the
        // migrations registered on the builder.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // This runs only for a brand-new file. Each DEFAULT clause mirrors a @ColumnInfo
                // defaultValue, booleans are INTEGER columns, and non-null Java primitives become
                // NOT NULL columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS `accounts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account_id` TEXT, `user_name` TEXT, `auth_id` TEXT, `display_name` TEXT, `password` TEXT, `nat_host_address` TEXT, `nat_port` INTEGER NOT NULL DEFAULT 5060, `wan_host_address` TEXT, `wan_port` INTEGER NOT NULL DEFAULT 5060, `lan_host_address` TEXT, `lan_port` INTEGER NOT NULL DEFAULT 5060, `pbx_hostname` TEXT, `pbx_extension` TEXT, `sip_registration_expires` INTEGER NOT NULL DEFAULT 1800, `sip_subscription_expires` INTEGER NOT NULL DEFAULT 1800, `transport` TEXT DEFAULT 'udp', `realm` TEXT DEFAULT 'voip', `ob_proxy_host` TEXT DEFAULT 'proxy.sip.voip.example', `use_outbound_proxy` INTEGER NOT NULL DEFAULT true, `ob_proxy_port` INTEGER NOT NULL DEFAULT 5060, `ob_proxy_auth_username` TEXT, `ob_proxy_auth_pswd` TEXT, `enable_video` INTEGER NOT NULL DEFAULT false, `line_appearance` INTEGER NOT NULL DEFAULT 8, `unit_id` TEXT, `provisioning_uri` TEXT, `dtmf_as_sip_info` INTEGER NOT NULL DEFAULT false, `dtmf_as_rfc2833` INTEGER NOT NULL DEFAULT true, `mandatorySecure` INTEGER NOT NULL DEFAULT false, `encryption` TEXT DEFAULT 'None', `enabled` INTEGER NOT NULL, `enable_stun` INTEGER NOT NULL DEFAULT false, `enable_ip6` INTEGER NOT NULL DEFAULT false, `stun_server` TEXT DEFAULT 'stun.voip.example', `stun_port` INTEGER NOT NULL DEFAULT 3478, `enable_qos` INTEGER NOT NULL DEFAULT true, `sip_dscp` INTEGER NOT NULL DEFAULT 24, `audio_dscp` INTEGER NOT NULL DEFAULT 46, `video_dscp` INTEGER NOT NULL DEFAULT 46, `last_missed_seen` TEXT DEFAULT CURRENT_TIMESTAMP, `presence_status_list` TEXT, `mpk_list` TEXT, `available_domains` TEXT, `preferred_network_interfaces` TEXT DEFAULT '[]', `ordered_network_interfaces` TEXT DEFAULT '[]', `configured_extension` TEXT NOT NULL DEFAULT '[]', `presence_status` TEXT DEFAULT 'Online', `default_domain` TEXT NOT NULL DEFAULT '', `default_port` INTEGER NOT NULL DEFAULT -1)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The single row with id 42 stores the schema identity hash; on later opens the
                // helper reads it back to decide whether validation is needed.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0dd48efa827f2fa88eb2b8479fb98358')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // This is used for destructive migrations; callbacks are told only after the table
                // is gone.
                db.execSQL("DROP TABLE IF EXISTS `accounts`");
                // mCallbacks is null when no callbacks were added to the builder, so each loop is
                // guarded.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase must be set before the invalidation tracker is initialized, and both
                // must be done before user callbacks run so that any queries they issue find a
                // ready database.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // This removes Room's FTS content-sync triggers before any migration changes the
                // schema.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each Column gives the name, SQL type, not-null flag, primary-key position (0 =
                // not part of the key), default and origin. The 50 entries must match the CREATE
                // statement exactly, or validation fails.
                HashMap hashMap = new HashMap(50);
                // id is the only key column, at position 1.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0, null, 1));
                hashMap.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, 1));
                hashMap.put("auth_id", new TableInfo.Column("auth_id", "TEXT", false, 0, null, 1));
                hashMap.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0, null, 1));
                hashMap.put("password", new TableInfo.Column("password", "TEXT", false, 0, null, 1));
                hashMap.put("nat_host_address", new TableInfo.Column("nat_host_address", "TEXT", false, 0, null, 1));
                hashMap.put("nat_port", new TableInfo.Column("nat_port", "INTEGER", true, 0, "5060", 1));
                hashMap.put("wan_host_address", new TableInfo.Column("wan_host_address", "TEXT", false, 0, null, 1));
                hashMap.put("wan_port", new TableInfo.Column("wan_port", "INTEGER", true, 0, "5060", 1));
                hashMap.put("lan_host_address", new TableInfo.Column("lan_host_address", "TEXT", false, 0, null, 1));
                hashMap.put("lan_port", new TableInfo.Column("lan_port", "INTEGER", true, 0, "5060", 1));
                hashMap.put("pbx_hostname", new TableInfo.Column("pbx_hostname", "TEXT", false, 0, null, 1));
                hashMap.put("pbx_extension", new TableInfo.Column("pbx_extension", "TEXT", false, 0, null, 1));
                hashMap.put("sip_registration_expires", new TableInfo.Column("sip_registration_expires", "INTEGER", true, 0, "1800", 1));
                hashMap.put("sip_subscription_expires", new TableInfo.Column("sip_subscription_expires", "INTEGER", true, 0, "1800", 1));
                hashMap.put("transport", new TableInfo.Column("transport", "TEXT", false, 0, "'udp'", 1));
                hashMap.put("realm", new TableInfo.Column("realm", "TEXT", false, 0, "'voip'", 1));
                hashMap.put("ob_proxy_host", new TableInfo.Column("ob_proxy_host", "TEXT", false, 0, "'proxy.sip.voip.example'", 1));
                hashMap.put("use_outbound_proxy", new TableInfo.Column("use_outbound_proxy", "INTEGER", true, 0, "true", 1));
                hashMap.put("ob_proxy_port", new TableInfo.Column("ob_proxy_port", "INTEGER", true, 0, "5060", 1));
                hashMap.put("ob_proxy_auth_username", new TableInfo.Column("ob_proxy_auth_username", "TEXT", false, 0, null, 1));
                hashMap.put("ob_proxy_auth_pswd", new TableInfo.Column("ob_proxy_auth_pswd", "TEXT", false, 0, null, 1));
                hashMap.put("enable_video", new TableInfo.Column("enable_video", "INTEGER", true, 0, "false", 1));
                hashMap.put("line_appearance", new TableInfo.Column("line_appearance", "INTEGER", true, 0, "8", 1));
                hashMap.put("unit_id", new TableInfo.Column("unit_id", "TEXT", false, 0, null, 1));
                hashMap.put("provisioning_uri", new TableInfo.Column("provisioning_uri", "TEXT", false, 0, null, 1));
                hashMap.put("dtmf_as_sip_info", new TableInfo.Column("dtmf_as_sip_info", "INTEGER", true, 0, "false", 1));
                hashMap.put("dtmf_as_rfc2833", new TableInfo.Column("dtmf_as_rfc2833", "INTEGER", true, 0, "true", 1));
                hashMap.put("mandatorySecure", new TableInfo.Column("mandatorySecure", "INTEGER", true, 0, "false", 1));
                hashMap.put("encryption", new TableInfo.Column("encryption", "TEXT", false, 0, "'None'", 1));
                // enabled is the one boolean with no expected default, matching its NOT NULL
                // column without DEFAULT.
                hashMap.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, 1));
                hashMap.put("enable_stun", new TableInfo.Column("enable_stun", "INTEGER", true, 0, "false", 1));
                hashMap.put("enable_ip6", new TableInfo.Column("enable_ip6", "INTEGER", true, 0, "false", 1));
                hashMap.put("stun_server", new TableInfo.Column("stun_server", "TEXT", false, 0, "'stun.voip.example'", 1));
                hashMap.put("stun_port", new TableInfo.Column("stun_port", "INTEGER", true, 0, "3478", 1));
                hashMap.put("enable_qos", new TableInfo.Column("enable_qos", "INTEGER", true, 0, "true", 1));
                hashMap.put("sip_dscp", new TableInfo.Column("sip_dscp", "INTEGER", true, 0, "24", 1));
                hashMap.put("audio_dscp", new TableInfo.Column("audio_dscp", "INTEGER", true, 0, "46", 1));
                hashMap.put("video_dscp", new TableInfo.Column("video_dscp", "INTEGER", true, 0, "46", 1));
                hashMap.put("last_missed_seen", new TableInfo.Column("last_missed_seen", "TEXT", false, 0, "CURRENT_TIMESTAMP", 1));
                hashMap.put("presence_status_list", new TableInfo.Column("presence_status_list", "TEXT", false, 0, null, 1));
                hashMap.put("mpk_list", new TableInfo.Column("mpk_list", "TEXT", false, 0, null, 1));
                hashMap.put("available_domains", new TableInfo.Column("available_domains", "TEXT", false, 0, null, 1));
                hashMap.put("preferred_network_interfaces", new TableInfo.Column("preferred_network_interfaces", "TEXT", false, 0, "'[]'", 1));
                hashMap.put("ordered_network_interfaces", new TableInfo.Column("ordered_network_interfaces", "TEXT", false, 0, "'[]'", 1));
                hashMap.put("configured_extension", new TableInfo.Column("configured_extension", "TEXT", true, 0, "'[]'", 1));
                hashMap.put("presence_status", new TableInfo.Column("presence_status", "TEXT", false, 0, "'Online'", 1));
                hashMap.put("default_domain", new TableInfo.Column("default_domain", "TEXT", true, 0, "''", 1));
                hashMap.put("default_port", new TableInfo.Column("default_port", "INTEGER", true, 0, "-1", 1));
                // The two empty sets mean no foreign keys and no indices are expected.
                TableInfo expected = new TableInfo("accounts", hashMap, new HashSet(0), new HashSet(0));
                // The live schema is read from the open file, so a migration that misses a column,
                // type, nullability or default shows up here as a mismatch.
                TableInfo existing = TableInfo.read(db, "accounts");
                if (expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                // On a mismatch the open helper fails the open with this message, which shows the
                // expected and found table descriptions side by side.
                return new RoomOpenHelper.ValidationResult(false, "accounts(com.drabenia.eqall.database.AccountEntity).\n Expected:\n" + expected + "\n Found:\n" + existing);
            }
        }, "0dd48efa827f2fa88eb2b8479fb98358", "542be0f17dfd595fbbbab321932ea7e6");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openHelper);
        // The Room configuration supplies the file name, the context and the SQLite helper
        // factory; the delegate above becomes the helper's callback.
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public void clearAllTables() {
        // This throws when called on the main thread unless the database allows main-thread
        // queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The transaction goes through RoomDatabase so that the invalidation tracker sees the
            // delete.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `accounts`");
            super.setTransactionSuccessful();
        } finally {
            // This is in finally so that a failed delete is rolled back rather than left open.
            super.endTransaction();
            // The full WAL checkpoint copies logged pages into the main file first; the cursor is
            // closed at once because only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while a caller's outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // This maps the DAO interface to the converter classes its implementation needs, so Room
        // can check that they were supplied.
        hashMap.put(AccountDao.class, AccountDaoImpl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public AccountDao accountDao() {
        // This is the fast path after the first call, with no lock taken.
        if (this.accountDao != null) {
            return this.accountDao;
        }
        synchronized (this) {
            // The second check inside the lock stops two threads that both saw null from creating
            // two DAOs.
            if (this.accountDao == null) {
                this.accountDao = new AccountDaoImpl(this);
            }
            return this.accountDao;
        }
    }
}
