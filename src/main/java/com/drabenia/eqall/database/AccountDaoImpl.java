/*
 * Stores and loads AccountEntity rows in the `accounts` table through a single RoomDatabase handle
 * that every statement in the class shares. The constructor only builds four statement holders: an
 * insert adapter and an update adapter that write all 50 entity fields, and two shared statements
 * that delete rows or change the enabled flag by account_id. Each write method first checks it is
 * off the main thread, then binds and executes its statement inside a
 * beginTransaction/endTransaction bracket. getAll() runs one SELECT and turns each cursor row back
 * into a new entity. It reverses the adapters' JsonUtils conversions for the list, set and status
 * fields.
 */
package com.drabenia.eqall.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.drabenia.eqall.database.converter.JsonUtils;

import java.util.ArrayList;

/**
 * DAO over the `accounts` table. Inserts and updates bind entity fields by placeholder position,
 * so each SQL column list and the binding order in the matching bind() must stay in step. getAll()
 * looks columns up by name instead.
 */
public final class AccountDaoImpl implements AccountDao {
  /**
   * Shared by both adapters, both shared statements and getAll(). Every transaction and query in
   * this class goes through this one handle.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insert() call. Its compiled statement is
   * reused across calls.
   */
  private final EntityInsertionAdapter<AccountEntity> __insertionAdapterOfAccountEntity;

  /**
   * Used only by update(). Its WHERE clause matches on id, so the entity's id decides which row is
   * overwritten.
   */
  private final EntityDeletionOrUpdateAdapter<AccountEntity> __updateAdapterOfAccountEntity;

  /**
   * Reusable compiled DELETE keyed by account_id. deleteById() borrows it with acquire() and must
   * hand it back with release().
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Reusable compiled UPDATE of the enabled column, keyed by account_id in the same way as the
   * delete statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetEnabled;

  /**
   * Only stores the database and creates the holder objects. The SQL strings are returned by
   * createQuery() when Room compiles a statement, so constructing this DAO issues no SQL.
   */
  public AccountDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter. Its SQL names 50 columns, and bind() below fills exactly 50 placeholders in
    // that order.
    this.__insertionAdapterOfAccountEntity = new EntityInsertionAdapter<AccountEntity>(__db) {
      @Override
      public String createQuery() {
        // The id placeholder is wrapped in nullif(?, 0), so an entity whose id is still 0 sends
        // NULL for id instead of a literal 0; any other id, such as 7, is sent unchanged. The
        // remaining 49 placeholders map one to one onto the listed columns. OR ABORT makes a
        // constraint conflict, such as a duplicate key, fail the statement with an exception
        // instead of replacing the existing row.
        return "INSERT OR ABORT INTO `accounts` (`id`,`account_id`,`user_name`,`auth_id`,`display_name`,`password`,`nat_host_address`,`nat_port`,`wan_host_address`,`wan_port`,`lan_host_address`,`lan_port`,`pbx_hostname`,`pbx_extension`,`sip_registration_expires`,`sip_subscription_expires`,`transport`,`realm`,`ob_proxy_host`,`use_outbound_proxy`,`ob_proxy_port`,`ob_proxy_auth_username`,`ob_proxy_auth_pswd`,`enable_video`,`line_appearance`,`unit_id`,`provisioning_uri`,`dtmf_as_sip_info`,`dtmf_as_rfc2833`,`mandatorySecure`,`encryption`,`enabled`,`enable_stun`,`enable_ip6`,`stun_server`,`stun_port`,`enable_qos`,`sip_dscp`,`audio_dscp`,`video_dscp`,`last_missed_seen`,`presence_status_list`,`mpk_list`,`available_domains`,`preferred_network_interfaces`,`ordered_network_interfaces`,`configured_extension`,`presence_status`,`default_domain`,`default_port`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Room calls this for each entity just before executing the compiled insert. Positions are
      // 1-based and must follow the column order in createQuery(): position 1 is id, position 50
      // is default_port.
      @Override
      public void bind(SupportSQLiteStatement statement, AccountEntity entity) {
        // This value feeds nullif in the SQL, so binding 0 here ends up as NULL in the id column.
        statement.bindLong(1, entity.id);
        // Every nullable String field uses this pattern. A Java null is bound with bindNull and
        // stored as SQL NULL; any other value is bound as text. getAll() maps the NULL back to
        // null through its isNull checks.
        if (entity.accountId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.accountId);
        }
        if (entity.userName == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.userName);
        }
        if (entity.authId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.authId);
        }
        if (entity.displayName == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.displayName);
        }
        if (entity.password == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.password);
        }
        if (entity.natHostAddress == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.natHostAddress);
        }
        // Primitive numeric fields have no null case and are bound straight through bindLong. int
        // values widen to long without loss.
        statement.bindLong(8, entity.natPort);
        if (entity.wanHostAddress == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.wanHostAddress);
        }
        statement.bindLong(10, entity.wanPort);
        if (entity.lanHostAddress == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.lanHostAddress);
        }
        statement.bindLong(12, entity.lanPort);
        if (entity.pbxHostname == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.pbxHostname);
        }
        if (entity.pbxExtension == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.pbxExtension);
        }
        statement.bindLong(15, entity.sipRegistrationExpires);
        statement.bindLong(16, entity.sipSubscriptionExpires);
        if (entity.transport == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.transport);
        }
        if (entity.realm == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.realm);
        }
        if (entity.obProxyHost == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.obProxyHost);
        }
        // Booleans are stored as the integers 1 and 0. getAll() reads them back with a nonzero
        // test, so a stored 1 returns true and a stored 0 returns false.
        final int _tmp = entity.useOutboundProxy ? 1 : 0;
        statement.bindLong(20, _tmp);
        statement.bindLong(21, entity.obProxyPort);
        if (entity.obProxyAuthUsername == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.obProxyAuthUsername);
        }
        if (entity.obProxyAuthPswd == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.obProxyAuthPswd);
        }
        final int _tmp_1 = entity.enableVideo ? 1 : 0;
        statement.bindLong(24, _tmp_1);
        statement.bindLong(25, entity.lineAppearance);
        if (entity.unitId == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.unitId);
        }
        if (entity.provisioningUri == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.provisioningUri);
        }
        final int _tmp_2 = entity.dtmfAsSipInfo ? 1 : 0;
        statement.bindLong(28, _tmp_2);
        final int _tmp_3 = entity.dtmfAsRfc2833 ? 1 : 0;
        statement.bindLong(29, _tmp_3);
        final int _tmp_4 = entity.mandatorySecure ? 1 : 0;
        statement.bindLong(30, _tmp_4);
        if (entity.encryption == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.encryption);
        }
        final int _tmp_5 = entity.enabled ? 1 : 0;
        statement.bindLong(32, _tmp_5);
        final int _tmp_6 = entity.enableStun ? 1 : 0;
        statement.bindLong(33, _tmp_6);
        final int _tmp_7 = entity.enableIp6 ? 1 : 0;
        statement.bindLong(34, _tmp_7);
        if (entity.stunServer == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.stunServer);
        }
        statement.bindLong(36, entity.stunPort);
        final int _tmp_8 = entity.enableQos ? 1 : 0;
        statement.bindLong(37, _tmp_8);
        statement.bindLong(38, entity.sipDscp);
        statement.bindLong(39, entity.audioDscp);
        statement.bindLong(40, entity.videoDscp);
        if (entity.lastMissedSeen == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, entity.lastMissedSeen);
        }
        // Positions 42 through 48 hold fields that are first converted to a String by a JsonUtils
        // helper. If the helper returns null, the column gets NULL. getAll() runs the matching
        // parse method on the stored text, so each serializer and its parser must agree on the
        // format.
        final java.lang.String _tmp_9 = JsonUtils.serializeStrings(entity.presenceStatusList);
        if (_tmp_9 == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, _tmp_9);
        }
        // mpk_list is written with serializeMpks and read back with parseMpks.
        final java.lang.String _tmp_10 = JsonUtils.serializeMpks(entity.mpkList);
        if (_tmp_10 == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, _tmp_10);
        }
        // The three record-list columns (available_domains and both network-interface columns)
        // share serializeRecords here and parseRecords when read.
        final java.lang.String _tmp_11 = JsonUtils.serializeRecords(entity.availableDomains);
        if (_tmp_11 == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, _tmp_11);
        }
        final java.lang.String _tmp_12 = JsonUtils.serializeRecords(entity.preferredNetworkInterfaces);
        if (_tmp_12 == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, _tmp_12);
        }
        final java.lang.String _tmp_13 = JsonUtils.serializeRecords(entity.orderedNetworkInterfaces);
        if (_tmp_13 == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, _tmp_13);
        }
        // configured_extension is written with joinSet and read with parseSet, so those two must
        // agree on how the set is laid out as text.
        final java.lang.String _tmp_14 = JsonUtils.joinSet(entity.configuredExtension);
        if (_tmp_14 == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, _tmp_14);
        }
        // presence_status is written with describeStatus and restored with parseStatus in
        // getAll().
        final java.lang.String _tmp_15 = JsonUtils.describeStatus(entity.presenceStatus);
        if (_tmp_15 == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, _tmp_15);
        }
        if (entity.defaultDomain == null) {
          statement.bindNull(49);
        } else {
          statement.bindString(49, entity.defaultDomain);
        }
        // This is the last of the 50 positions. Adding or moving a column means changing the
        // insert SQL, this bind(), both parts of the update adapter and getAll() together.
        // Otherwise values land in the wrong columns, or a placeholder is left unbound.
        statement.bindLong(50, entity.defaultPort);
      }
    };
    // Update adapter. Its handle() binds the entity through bind() below, executes the statement
    // and returns the number of rows changed.
    this.__updateAdapterOfAccountEntity = new EntityDeletionOrUpdateAdapter<AccountEntity>(__db) {
      @Override
      public String createQuery() {
        // Fifty SET placeholders in the same order as the insert, plus a 51st in the WHERE clause,
        // for 51 in all. Unlike the insert, id is bound plainly without nullif, so an entity with
        // id 0 targets a row whose id is 0. OR ABORT stops the statement with an exception on a
        // constraint conflict.
        return "UPDATE OR ABORT `accounts` SET `id` = ?,`account_id` = ?,`user_name` = ?,`auth_id` = ?,`display_name` = ?,`password` = ?,`nat_host_address` = ?,`nat_port` = ?,`wan_host_address` = ?,`wan_port` = ?,`lan_host_address` = ?,`lan_port` = ?,`pbx_hostname` = ?,`pbx_extension` = ?,`sip_registration_expires` = ?,`sip_subscription_expires` = ?,`transport` = ?,`realm` = ?,`ob_proxy_host` = ?,`use_outbound_proxy` = ?,`ob_proxy_port` = ?,`ob_proxy_auth_username` = ?,`ob_proxy_auth_pswd` = ?,`enable_video` = ?,`line_appearance` = ?,`unit_id` = ?,`provisioning_uri` = ?,`dtmf_as_sip_info` = ?,`dtmf_as_rfc2833` = ?,`mandatorySecure` = ?,`encryption` = ?,`enabled` = ?,`enable_stun` = ?,`enable_ip6` = ?,`stun_server` = ?,`stun_port` = ?,`enable_qos` = ?,`sip_dscp` = ?,`audio_dscp` = ?,`video_dscp` = ?,`last_missed_seen` = ?,`presence_status_list` = ?,`mpk_list` = ?,`available_domains` = ?,`preferred_network_interfaces` = ?,`ordered_network_interfaces` = ?,`configured_extension` = ?,`presence_status` = ?,`default_domain` = ?,`default_port` = ? WHERE `id` = ?";
      }

      // Positions 1 to 50 mirror the insert adapter's bind() exactly, including the boolean and
      // JsonUtils conversions. Only the WHERE value at position 51 is extra.
      @Override
      public void bind(SupportSQLiteStatement statement, AccountEntity entity) {
        // This SET value for id is the same number later bound as the WHERE key at position 51. An
        // update therefore rewrites the row in place and never moves it to a different id.
        statement.bindLong(1, entity.id);
        if (entity.accountId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.accountId);
        }
        if (entity.userName == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.userName);
        }
        if (entity.authId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.authId);
        }
        if (entity.displayName == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.displayName);
        }
        if (entity.password == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.password);
        }
        if (entity.natHostAddress == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.natHostAddress);
        }
        statement.bindLong(8, entity.natPort);
        if (entity.wanHostAddress == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.wanHostAddress);
        }
        statement.bindLong(10, entity.wanPort);
        if (entity.lanHostAddress == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.lanHostAddress);
        }
        statement.bindLong(12, entity.lanPort);
        if (entity.pbxHostname == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.pbxHostname);
        }
        if (entity.pbxExtension == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.pbxExtension);
        }
        statement.bindLong(15, entity.sipRegistrationExpires);
        statement.bindLong(16, entity.sipSubscriptionExpires);
        if (entity.transport == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.transport);
        }
        if (entity.realm == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.realm);
        }
        if (entity.obProxyHost == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.obProxyHost);
        }
        final int _tmp = entity.useOutboundProxy ? 1 : 0;
        statement.bindLong(20, _tmp);
        statement.bindLong(21, entity.obProxyPort);
        if (entity.obProxyAuthUsername == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.obProxyAuthUsername);
        }
        if (entity.obProxyAuthPswd == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.obProxyAuthPswd);
        }
        final int _tmp_1 = entity.enableVideo ? 1 : 0;
        statement.bindLong(24, _tmp_1);
        statement.bindLong(25, entity.lineAppearance);
        if (entity.unitId == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.unitId);
        }
        if (entity.provisioningUri == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.provisioningUri);
        }
        final int _tmp_2 = entity.dtmfAsSipInfo ? 1 : 0;
        statement.bindLong(28, _tmp_2);
        final int _tmp_3 = entity.dtmfAsRfc2833 ? 1 : 0;
        statement.bindLong(29, _tmp_3);
        final int _tmp_4 = entity.mandatorySecure ? 1 : 0;
        statement.bindLong(30, _tmp_4);
        if (entity.encryption == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.encryption);
        }
        final int _tmp_5 = entity.enabled ? 1 : 0;
        statement.bindLong(32, _tmp_5);
        final int _tmp_6 = entity.enableStun ? 1 : 0;
        statement.bindLong(33, _tmp_6);
        final int _tmp_7 = entity.enableIp6 ? 1 : 0;
        statement.bindLong(34, _tmp_7);
        if (entity.stunServer == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.stunServer);
        }
        statement.bindLong(36, entity.stunPort);
        final int _tmp_8 = entity.enableQos ? 1 : 0;
        statement.bindLong(37, _tmp_8);
        statement.bindLong(38, entity.sipDscp);
        statement.bindLong(39, entity.audioDscp);
        statement.bindLong(40, entity.videoDscp);
        if (entity.lastMissedSeen == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, entity.lastMissedSeen);
        }
        final java.lang.String _tmp_9 = JsonUtils.serializeStrings(entity.presenceStatusList);
        if (_tmp_9 == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, _tmp_9);
        }
        final java.lang.String _tmp_10 = JsonUtils.serializeMpks(entity.mpkList);
        if (_tmp_10 == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, _tmp_10);
        }
        final java.lang.String _tmp_11 = JsonUtils.serializeRecords(entity.availableDomains);
        if (_tmp_11 == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, _tmp_11);
        }
        final java.lang.String _tmp_12 = JsonUtils.serializeRecords(entity.preferredNetworkInterfaces);
        if (_tmp_12 == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, _tmp_12);
        }
        final java.lang.String _tmp_13 = JsonUtils.serializeRecords(entity.orderedNetworkInterfaces);
        if (_tmp_13 == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, _tmp_13);
        }
        final java.lang.String _tmp_14 = JsonUtils.joinSet(entity.configuredExtension);
        if (_tmp_14 == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, _tmp_14);
        }
        final java.lang.String _tmp_15 = JsonUtils.describeStatus(entity.presenceStatus);
        if (_tmp_15 == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, _tmp_15);
        }
        if (entity.defaultDomain == null) {
          statement.bindNull(49);
        } else {
          statement.bindString(49, entity.defaultDomain);
        }
        statement.bindLong(50, entity.defaultPort);
        // The WHERE key comes from the same entity.id bound at position 1. If no row has that id,
        // nothing changes and update() returns 0.
        statement.bindLong(51, entity.id);
      }
    };
    // Shared DELETE statement, compiled from this query the first time it is acquired.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on account_id, not the id key, so every row carrying that account_id is removed
        // in one call.
        final String _query = "DELETE FROM accounts WHERE account_id = ?";
        return _query;
      }
    };
    // Shared statement for setEnabled(), compiled from this query on first acquire.
    this.__preparedStmtOfSetEnabled = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The first placeholder takes the 1 or 0 flag, the second the account_id. setEnabled()
        // binds them in that order, so swapping them would compare account_id against the flag.
        final String _query = "UPDATE accounts SET enabled = ? WHERE account_id = ?";
        return _query;
      }
    };
  }

  // This DAO needs no type converter classes.
  public static java.util.List<java.lang.Class<?>> getRequiredConverters() {
    return java.util.Collections.emptyList();
  }

  /**
   * The insert runs between beginTransaction() and endTransaction(). setTransactionSuccessful() is reached only when insertAndReturnId() returns normally, and endTransaction()
   * runs in every case, including when the insert throws on an OR ABORT conflict.
   */
  @Override
  public long insert(final AccountEntity account) {
    // Room throws IllegalStateException here if the call is on the main thread, unless the
    // database was built to allow main-thread queries. No transaction has been opened yet at that
    // point.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // Returns the SQLite row ID reported for the inserted row. When id was 0 and went in as
      // NULL, this is how the caller learns the key SQLite assigned, provided id is the table's
      // integer rowid key.
      final long _result = __insertionAdapterOfAccountEntity.insertAndReturnId(account);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same bracket as insert(). The result is the value from the single handle() call.
   */
  @Override
  public int update(final AccountEntity account) {
    // The same main-thread check as insert(); it fires before any transaction begins.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // _total starts at 0 and adds the row count from the one handle() call. The result is 0 when
      // no row had the entity's id, and otherwise the number of rows whose id matched.
      int _total = 0;
      _total += __updateAdapterOfAccountEntity.handle(account);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * A null accountId binds NULL, and since `account_id = NULL` is never true in SQL, the call then
   * deletes nothing. Binding happens before beginTransaction(). The statement is handed back with release() after endTransaction(),
   * even if the delete throws.
   */
  @Override
  public void deleteById(final String accountId) {
    __db.assertNotMainThread();
    // acquire() hands back the shared compiled statement if no other call holds it; otherwise Room
    // compiles a separate one for this call. Either way, the release() in finally must run.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    // The account_id value goes into placeholder 1, the only one in this DELETE.
    if (accountId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, accountId);
    }
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so the caller cannot tell whether zero, one or
      // several rows were deleted.
      _stmt.executeUpdateDelete();
      // Reached only when the delete did not throw. Without this mark, endTransaction() rolls the
      // delete back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction(), so the statement stays with this call until its
      // transaction is closed. If release were skipped, the shared statement would stay locked and
      // later calls would keep compiling new ones.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  /**
   * Writes the flag to every row whose account_id equals the argument. It uses the same order as
   * deleteById(): acquire, bind, begin, execute, end, release. A null accountId binds NULL, which
   * never matches, so no row changes. The count of changed rows is not returned.
   */
  @Override
  public void setEnabled(final String accountId, final boolean enabled) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetEnabled.acquire();
    // true binds 1 and false binds 0, the same encoding the insert and update adapters use for the
    // enabled column. getAll() then reads it back as true or false.
    int _tmp = enabled ? 1 : 0;
    _stmt.bindLong(1, _tmp);
    if (accountId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, accountId);
    }
    __db.beginTransaction();
    try {
      // If the execute throws, setTransactionSuccessful() is skipped and endTransaction() rolls
      // the change back.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Hands the shared statement back even on failure, so the next setEnabled() call can reuse
      // it instead of compiling another.
      __preparedStmtOfSetEnabled.release(_stmt);
    }
  }

  /**
   * Reads every row with no WHERE or ORDER BY, so the list follows whatever order SQLite returns.
   * An empty table gives an empty list, not null. Unlike the write methods, it runs without an
   * explicit transaction bracket.
   */
  @Override
  public java.util.List<AccountEntity> getAll() {
    final String _sql = "SELECT `accounts`.`id` AS `id`, `accounts`.`account_id` AS `account_id`, `accounts`.`user_name` AS `user_name`, `accounts`.`auth_id` AS `auth_id`, `accounts`.`display_name` AS `display_name`, `accounts`.`password` AS `password`, `accounts`.`nat_host_address` AS `nat_host_address`, `accounts`.`nat_port` AS `nat_port`, `accounts`.`wan_host_address` AS `wan_host_address`, `accounts`.`wan_port` AS `wan_port`, `accounts`.`lan_host_address` AS `lan_host_address`, `accounts`.`lan_port` AS `lan_port`, `accounts`.`pbx_hostname` AS `pbx_hostname`, `accounts`.`pbx_extension` AS `pbx_extension`, `accounts`.`sip_registration_expires` AS `sip_registration_expires`, `accounts`.`sip_subscription_expires` AS `sip_subscription_expires`, `accounts`.`transport` AS `transport`, `accounts`.`realm` AS `realm`, `accounts`.`ob_proxy_host` AS `ob_proxy_host`, `accounts`.`use_outbound_proxy` AS `use_outbound_proxy`, `accounts`.`ob_proxy_port` AS `ob_proxy_port`, `accounts`.`ob_proxy_auth_username` AS `ob_proxy_auth_username`, `accounts`.`ob_proxy_auth_pswd` AS `ob_proxy_auth_pswd`, `accounts`.`enable_video` AS `enable_video`, `accounts`.`line_appearance` AS `line_appearance`, `accounts`.`unit_id` AS `unit_id`, `accounts`.`provisioning_uri` AS `provisioning_uri`, `accounts`.`dtmf_as_sip_info` AS `dtmf_as_sip_info`, `accounts`.`dtmf_as_rfc2833` AS `dtmf_as_rfc2833`, `accounts`.`mandatorySecure` AS `mandatorySecure`, `accounts`.`encryption` AS `encryption`, `accounts`.`enabled` AS `enabled`, `accounts`.`enable_stun` AS `enable_stun`, `accounts`.`enable_ip6` AS `enable_ip6`, `accounts`.`stun_server` AS `stun_server`, `accounts`.`stun_port` AS `stun_port`, `accounts`.`enable_qos` AS `enable_qos`, `accounts`.`sip_dscp` AS `sip_dscp`, `accounts`.`audio_dscp` AS `audio_dscp`, `accounts`.`video_dscp` AS `video_dscp`, `accounts`.`last_missed_seen` AS `last_missed_seen`, `accounts`.`presence_status_list` AS `presence_status_list`, `accounts`.`mpk_list` AS `mpk_list`, `accounts`.`available_domains` AS `available_domains`, `accounts`.`preferred_network_interfaces` AS `preferred_network_interfaces`, `accounts`.`ordered_network_interfaces` AS `ordered_network_interfaces`, `accounts`.`configured_extension` AS `configured_extension`, `accounts`.`presence_status` AS `presence_status`, `accounts`.`default_domain` AS `default_domain`, `accounts`.`default_port` AS `default_port` FROM accounts";
    // The 0 tells Room the query has no bind arguments. The acquired query object goes back to
    // Room's pool through release() in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The thread check happens after the query object is acquired but before the cursor opens. A
    // failure here throws before the try, so release() in the finally block is never reached.
    __db.assertNotMainThread();
    // false tells DBUtil not to copy the cursor into memory, and null means no cancellation
    // signal. The live cursor stays open until the finally block closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is looked up once by its alias, before the loop. That is why the SELECT column
      // order need not match the entity's field order. A missing column throws
      // IllegalArgumentException here, before any entity is built.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_id");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfNatHostAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "nat_host_address");
      final int _cursorIndexOfNatPort = CursorUtil.getColumnIndexOrThrow(_cursor, "nat_port");
      final int _cursorIndexOfWanHostAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wan_host_address");
      final int _cursorIndexOfWanPort = CursorUtil.getColumnIndexOrThrow(_cursor, "wan_port");
      final int _cursorIndexOfLanHostAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "lan_host_address");
      final int _cursorIndexOfLanPort = CursorUtil.getColumnIndexOrThrow(_cursor, "lan_port");
      final int _cursorIndexOfPbxHostname = CursorUtil.getColumnIndexOrThrow(_cursor, "pbx_hostname");
      final int _cursorIndexOfPbxExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "pbx_extension");
      final int _cursorIndexOfSipRegistrationExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "sip_registration_expires");
      final int _cursorIndexOfSipSubscriptionExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "sip_subscription_expires");
      final int _cursorIndexOfTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "transport");
      final int _cursorIndexOfRealm = CursorUtil.getColumnIndexOrThrow(_cursor, "realm");
      final int _cursorIndexOfObProxyHost = CursorUtil.getColumnIndexOrThrow(_cursor, "ob_proxy_host");
      final int _cursorIndexOfUseOutboundProxy = CursorUtil.getColumnIndexOrThrow(_cursor, "use_outbound_proxy");
      final int _cursorIndexOfObProxyPort = CursorUtil.getColumnIndexOrThrow(_cursor, "ob_proxy_port");
      final int _cursorIndexOfObProxyAuthUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "ob_proxy_auth_username");
      final int _cursorIndexOfObProxyAuthPswd = CursorUtil.getColumnIndexOrThrow(_cursor, "ob_proxy_auth_pswd");
      final int _cursorIndexOfEnableVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_video");
      final int _cursorIndexOfLineAppearance = CursorUtil.getColumnIndexOrThrow(_cursor, "line_appearance");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfProvisioningUri = CursorUtil.getColumnIndexOrThrow(_cursor, "provisioning_uri");
      final int _cursorIndexOfDtmfAsSipInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "dtmf_as_sip_info");
      final int _cursorIndexOfDtmfAsRfc2833 = CursorUtil.getColumnIndexOrThrow(_cursor, "dtmf_as_rfc2833");
      final int _cursorIndexOfMandatorySecure = CursorUtil.getColumnIndexOrThrow(_cursor, "mandatorySecure");
      final int _cursorIndexOfEncryption = CursorUtil.getColumnIndexOrThrow(_cursor, "encryption");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfEnableStun = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_stun");
      final int _cursorIndexOfEnableIp6 = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_ip6");
      final int _cursorIndexOfStunServer = CursorUtil.getColumnIndexOrThrow(_cursor, "stun_server");
      final int _cursorIndexOfStunPort = CursorUtil.getColumnIndexOrThrow(_cursor, "stun_port");
      final int _cursorIndexOfEnableQos = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_qos");
      final int _cursorIndexOfSipDscp = CursorUtil.getColumnIndexOrThrow(_cursor, "sip_dscp");
      final int _cursorIndexOfAudioDscp = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_dscp");
      final int _cursorIndexOfVideoDscp = CursorUtil.getColumnIndexOrThrow(_cursor, "video_dscp");
      final int _cursorIndexOfLastMissedSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_missed_seen");
      final int _cursorIndexOfPresenceStatusList = CursorUtil.getColumnIndexOrThrow(_cursor, "presence_status_list");
      final int _cursorIndexOfMpkList = CursorUtil.getColumnIndexOrThrow(_cursor, "mpk_list");
      final int _cursorIndexOfAvailableDomains = CursorUtil.getColumnIndexOrThrow(_cursor, "available_domains");
      final int _cursorIndexOfPreferredNetworkInterfaces = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_network_interfaces");
      final int _cursorIndexOfOrderedNetworkInterfaces = CursorUtil.getColumnIndexOrThrow(_cursor, "ordered_network_interfaces");
      final int _cursorIndexOfConfiguredExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "configured_extension");
      final int _cursorIndexOfPresenceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "presence_status");
      final int _cursorIndexOfDefaultDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "default_domain");
      final int _cursorIndexOfDefaultPort = CursorUtil.getColumnIndexOrThrow(_cursor, "default_port");
      // Pre-sized to the cursor's row count, so a table with 3 rows yields a list whose initial
      // capacity is 3 and needs no growth.
      final java.util.List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
      // The cursor starts before the first row, and moveToNext() returns false after the last, so
      // each row is visited exactly once.
      while (_cursor.moveToNext()) {
        final AccountEntity _item;
        // A fresh entity per row, so the returned items share no mutable state with each other or
        // with the cursor.
        _item = new AccountEntity();
        // id is read as a long without a null check, matching the bindLong used when writing it.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // String columns are checked with isNull first, so a stored NULL becomes a Java null
        // instead of being passed through getString.
        if (_cursor.isNull(_cursorIndexOfAccountId)) {
          _item.accountId = null;
        } else {
          _item.accountId = _cursor.getString(_cursorIndexOfAccountId);
        }
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _item.userName = null;
        } else {
          _item.userName = _cursor.getString(_cursorIndexOfUserName);
        }
        if (_cursor.isNull(_cursorIndexOfAuthId)) {
          _item.authId = null;
        } else {
          _item.authId = _cursor.getString(_cursorIndexOfAuthId);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _item.displayName = null;
        } else {
          _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _item.password = null;
        } else {
          _item.password = _cursor.getString(_cursorIndexOfPassword);
        }
        if (_cursor.isNull(_cursorIndexOfNatHostAddress)) {
          _item.natHostAddress = null;
        } else {
          _item.natHostAddress = _cursor.getString(_cursorIndexOfNatHostAddress);
        }
        // Integer columns are read with getInt and no null check, the counterpart of the direct
        // bindLong calls in the adapters.
        _item.natPort = _cursor.getInt(_cursorIndexOfNatPort);
        if (_cursor.isNull(_cursorIndexOfWanHostAddress)) {
          _item.wanHostAddress = null;
        } else {
          _item.wanHostAddress = _cursor.getString(_cursorIndexOfWanHostAddress);
        }
        _item.wanPort = _cursor.getInt(_cursorIndexOfWanPort);
        if (_cursor.isNull(_cursorIndexOfLanHostAddress)) {
          _item.lanHostAddress = null;
        } else {
          _item.lanHostAddress = _cursor.getString(_cursorIndexOfLanHostAddress);
        }
        _item.lanPort = _cursor.getInt(_cursorIndexOfLanPort);
        if (_cursor.isNull(_cursorIndexOfPbxHostname)) {
          _item.pbxHostname = null;
        } else {
          _item.pbxHostname = _cursor.getString(_cursorIndexOfPbxHostname);
        }
        if (_cursor.isNull(_cursorIndexOfPbxExtension)) {
          _item.pbxExtension = null;
        } else {
          _item.pbxExtension = _cursor.getString(_cursorIndexOfPbxExtension);
        }
        _item.sipRegistrationExpires = _cursor.getInt(_cursorIndexOfSipRegistrationExpires);
        _item.sipSubscriptionExpires = _cursor.getInt(_cursorIndexOfSipSubscriptionExpires);
        if (_cursor.isNull(_cursorIndexOfTransport)) {
          _item.transport = null;
        } else {
          _item.transport = _cursor.getString(_cursorIndexOfTransport);
        }
        if (_cursor.isNull(_cursorIndexOfRealm)) {
          _item.realm = null;
        } else {
          _item.realm = _cursor.getString(_cursorIndexOfRealm);
        }
        if (_cursor.isNull(_cursorIndexOfObProxyHost)) {
          _item.obProxyHost = null;
        } else {
          _item.obProxyHost = _cursor.getString(_cursorIndexOfObProxyHost);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUseOutboundProxy);
        // Any nonzero stored value reads as true: 1 gives true, 0 gives false, and a stored 2
        // would also give true.
        _item.useOutboundProxy = _tmp != 0;
        _item.obProxyPort = _cursor.getInt(_cursorIndexOfObProxyPort);
        if (_cursor.isNull(_cursorIndexOfObProxyAuthUsername)) {
          _item.obProxyAuthUsername = null;
        } else {
          _item.obProxyAuthUsername = _cursor.getString(_cursorIndexOfObProxyAuthUsername);
        }
        if (_cursor.isNull(_cursorIndexOfObProxyAuthPswd)) {
          _item.obProxyAuthPswd = null;
        } else {
          _item.obProxyAuthPswd = _cursor.getString(_cursorIndexOfObProxyAuthPswd);
        }
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfEnableVideo);
        _item.enableVideo = _tmp_1 != 0;
        _item.lineAppearance = _cursor.getInt(_cursorIndexOfLineAppearance);
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _item.unitId = null;
        } else {
          _item.unitId = _cursor.getString(_cursorIndexOfUnitId);
        }
        if (_cursor.isNull(_cursorIndexOfProvisioningUri)) {
          _item.provisioningUri = null;
        } else {
          _item.provisioningUri = _cursor.getString(_cursorIndexOfProvisioningUri);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDtmfAsSipInfo);
        _item.dtmfAsSipInfo = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDtmfAsRfc2833);
        _item.dtmfAsRfc2833 = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfMandatorySecure);
        _item.mandatorySecure = _tmp_4 != 0;
        if (_cursor.isNull(_cursorIndexOfEncryption)) {
          _item.encryption = null;
        } else {
          _item.encryption = _cursor.getString(_cursorIndexOfEncryption);
        }
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfEnabled);
        _item.enabled = _tmp_5 != 0;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfEnableStun);
        _item.enableStun = _tmp_6 != 0;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfEnableIp6);
        _item.enableIp6 = _tmp_7 != 0;
        if (_cursor.isNull(_cursorIndexOfStunServer)) {
          _item.stunServer = null;
        } else {
          _item.stunServer = _cursor.getString(_cursorIndexOfStunServer);
        }
        _item.stunPort = _cursor.getInt(_cursorIndexOfStunPort);
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfEnableQos);
        _item.enableQos = _tmp_8 != 0;
        _item.sipDscp = _cursor.getInt(_cursorIndexOfSipDscp);
        _item.audioDscp = _cursor.getInt(_cursorIndexOfAudioDscp);
        _item.videoDscp = _cursor.getInt(_cursorIndexOfVideoDscp);
        if (_cursor.isNull(_cursorIndexOfLastMissedSeen)) {
          _item.lastMissedSeen = null;
        } else {
          _item.lastMissedSeen = _cursor.getString(_cursorIndexOfLastMissedSeen);
        }
        // Each converted column is first read into a temporary String, which is null when the
        // column is NULL. That value, null or not, is always passed to the JsonUtils parser, so
        // the parser alone decides what an empty column turns into.
        final java.lang.String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfPresenceStatusList)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfPresenceStatusList);
        }
        _item.presenceStatusList = JsonUtils.parseStrings(_tmp_9);
        final java.lang.String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfMpkList)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfMpkList);
        }
        // parseMpks reverses the serializeMpks call used by both adapters.
        _item.mpkList = JsonUtils.parseMpks(_tmp_10);
        final java.lang.String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfAvailableDomains)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfAvailableDomains);
        }
        // The three record-list columns all go through parseRecords, the read-side match of
        // serializeRecords.
        _item.availableDomains = JsonUtils.parseRecords(_tmp_11);
        final java.lang.String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfPreferredNetworkInterfaces)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfPreferredNetworkInterfaces);
        }
        _item.preferredNetworkInterfaces = JsonUtils.parseRecords(_tmp_12);
        final java.lang.String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfOrderedNetworkInterfaces)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfOrderedNetworkInterfaces);
        }
        _item.orderedNetworkInterfaces = JsonUtils.parseRecords(_tmp_13);
        final java.lang.String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfConfiguredExtension)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfConfiguredExtension);
        }
        // parseSet is the read-side partner of joinSet in both adapters.
        _item.configuredExtension = JsonUtils.parseSet(_tmp_14);
        final java.lang.String _tmp_15;
        if (_cursor.isNull(_cursorIndexOfPresenceStatus)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getString(_cursorIndexOfPresenceStatus);
        }
        // parseStatus turns the text written by describeStatus back into the status field.
        _item.presenceStatus = JsonUtils.parseStatus(_tmp_15);
        if (_cursor.isNull(_cursorIndexOfDefaultDomain)) {
          _item.defaultDomain = null;
        } else {
          _item.defaultDomain = _cursor.getString(_cursorIndexOfDefaultDomain);
        }
        _item.defaultPort = _cursor.getInt(_cursorIndexOfDefaultPort);
        // Rows are appended in cursor order, so the list keeps the sequence SQLite returned.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released. Both steps run even if building
      // an entity or a column lookup throws partway through.
      _cursor.close();
      _statement.release();
    }
  }
}
