/*
 * Persists DAAP server records in the daap_server table and their passwords in a separate
 * credential database, and keeps ServerInfo objects in a keyed cache. Reads go through getServer,
 * which defers to the KeyedCache base; load fetches one joined server and credential row. Writes
 * open the helper, change the rows and close it, then put or remove the cache entry under the row
 * id held in lastSeen. Every statement that touches credential.* runs between attachCredential and
 * detachCredential, and writes to both tables run in one transaction.
 */
package net.evvivo.daaper.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.evvivo.daaper.database.CredentialHelper;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;

public class DaapServerStore extends KeyedCache<Long, ServerInfo> {
  private static final String TAG = DaapServerStore.class.getSimpleName();

  /**
   * Static, so every store instance hands the same map to the base class through createCache and
   * sees the same cached servers.
   */
  private static final LRULinkedHashMap<Long, ServerInfo> cache = new LRULinkedHashMap<Long, ServerInfo>();
  /**
   * Schema-qualified name credential.daap_server_credential, which resolves only while the
   * credential database is attached.
   */
  private static final String credentialTable = Strings.format("%s.%s", "credential", "daap_server_credential");

  /**
   * Inner join, so a server row without a matching credential row is not found by load.
   */
  public static final String serverJoinSql = Strings.format(
      "%s d INNER JOIN %s c ON d.daap_server_id = c.daap_server_id",
      "daap_server", credentialTable);

  /**
   * Projection for load; only the password comes from the credential side, and all other columns
   * come from daap_server.
   */
  public static final String[] serverColumns = new String[]{
      "d.daap_server_id",
      "d.home_network",
      "d.host_name",
      "d.port",
      "d.external_host_name",
      "d.external_port",
      "c.password",
      "d.display_name",
      "d.database_id",
      "d.authenticated",
      "d.session_id",
      "d.online",
      "d.in_view",
      "d.update_found",
      "d.invalid_password",
      "d.sync_disabled",
      "d.shared",
      "d.expiration",
      "d.last_modified",
      "d.password_required"
  };

  public Context context;
  public DaapDatabaseHelper dbHelper;


  /**
   * Both this store and its DaapDatabaseHelper use the same CacheContextWrapper. When given a
   * ContextWrapper, the constructor makes sure the credential database file exists before any
   * attachCredential call, by opening and closing a readable CredentialHelper database.
   */
  private DaapServerStore(Context context) {
    CacheContextWrapper contextWrap = new CacheContextWrapper(context);
    this.context = contextWrap;
    dbHelper = new DaapDatabaseHelper(contextWrap);

    if (context instanceof ContextWrapper) {
      ContextWrapper applicationContext = (ContextWrapper) context.getApplicationContext();
      if (!AppUtils.databaseExists(applicationContext, "credential")) {
        new CredentialHelper(applicationContext, (byte) 0).getReadableDatabase().close();
      }
    }
  }

  /**
   * Public entry point; the byte argument is ignored.
   */
  public DaapServerStore(Context context, byte unused) {
    this(context);
  }

  public final ServerInfo getServer(long serverId) {
    return super.get(serverId);
  }

  /**
   * Returns null when no joined row has this id, and otherwise builds a ServerInfo from the first
   * row. The credential database is attached for the join and detached before the helper is
   * closed.
   */
  @Override
  protected final ServerInfo load(Long key) {
    long serverId = key.longValue();
    ServerInfo server = null;

    dbHelper.open();
    SQLiteDatabase db = dbHelper.getDatabase();
    DaapDatabaseHelper.attachCredential(db, context);
    Cursor c = db.query(serverJoinSql,
        serverColumns, "d.daap_server_id = ?",
        AppUtils.arrayOf(new String[]{String.valueOf(serverId)}), null, null, null);
    // Found or not, the credential database is detached and the helper closed after the cursor.
    if (c.getCount() == 0) {
      c.close();
    } else {
      c.moveToFirst();

      // Each column lands in the field the write paths read it back from: daap_server_id to
      // lastSeen, home_network to serverId, external_host_name to path, external_port to
      // dbVersion, password to libraryName, database_id to version, and authenticated to remote.
      ServerInfo.ServerInfoBuilder builder =
          ServerInfo.builder().setLastSeen(c.getLong(c.getColumnIndex("daap_server_id")))
              .setServerId(c.getString(c.getColumnIndex("home_network")))
              .setHost(c.getString(c.getColumnIndex("host_name")))
              .setPort(c.getInt(c.getColumnIndex("port")))
              .setPath(c.getString(c.getColumnIndex("external_host_name")))
              .setDbVersion(c.getInt(c.getColumnIndex("external_port")))
              .setLibraryName(c.getString(c.getColumnIndex("password")))
              .setDisplayName(c.getString(c.getColumnIndex("display_name")))
              .setVersion(c.getInt(c.getColumnIndex("database_id")))
              .setRemote(c.getInt(c.getColumnIndex("authenticated")) != 0);
      Long sessionId = c.getLong(c.getColumnIndex("session_id"));
      // createdTime 0 means no session, which matches updateStatus writing NULL for 0. The
      // remaining flags map online to persistent, in_view to hidden, update_found to visible and
      // invalid_password to enabled.
      builder = builder.setCreatedTime(sessionId == null ? 0L : sessionId)
              .setPersistent(c.getInt(c.getColumnIndex("online")) != 0)
              .setHidden(c.getInt(c.getColumnIndex("in_view")) != 0)
              .setVisible(c.getInt(c.getColumnIndex("update_found")) != 0)
              .setEnabled(c.getInt(c.getColumnIndex("invalid_password")) != 0);
      // sync_disabled has no builder call here, so it is written straight onto the server being
      // built.
      builder.server.active = c.getInt(c.getColumnIndex("sync_disabled")) != 0;
      server = builder.setSecure(c.getInt(c.getColumnIndex("shared")) != 0)
              .setSize(c.getLong(c.getColumnIndex("expiration")))
              .setExpires(c.getLong(c.getColumnIndex("last_modified")))
              .setLocal(c.getInt(c.getColumnIndex("password_required")) != 0)
              .server;

      c.close();
    }
    DaapDatabaseHelper.detachCredential(db);
    dbHelper.close();

    return server;
  }

  @Override
  protected final LRULinkedHashMap<Long, ServerInfo> createCache() {
    return cache;
  }

  /**
   * Sets the in-memory flag first, then persists only the in_view column for the row in lastSeen.
   * The cache is not touched; a cached entry changes only if it is this same object.
   */
  public final void setInView(ServerInfo server, boolean visible) {
    String.format("updateServerOnlineStatus online %b authenticated %b",
        server.persistent, server.remote);

    server.hidden = visible;

    dbHelper.open();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues(1);
    values.put("in_view", server.hidden ? 1 : 0);
    db.update("daap_server",
        values,
        "daap_server_id = ?",
        idArgs(server));
    dbHelper.close();
  }

  /**
   * Same pattern as setInView, for the update_found column.
   */
  public final void setUpdateFound(ServerInfo server, boolean updateFound) {
    server.visible = updateFound;

    dbHelper.open();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues(1);
    values.put("update_found", server.visible ? 1 : 0);
    db.update("daap_server",
        values,
        "daap_server_id = ?",
        idArgs(server));
    dbHelper.close();
  }

  /**
   * Same pattern, for the online column. Unlike updateStatus, this does not add the server to the
   * cache or remove it.
   */
  public final void setOnline(ServerInfo server, boolean online) {
    server.persistent = online;

    dbHelper.open();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues(1);
    values.put("online", server.persistent ? 1 : 0);
    db.update("daap_server",
        values,
        "daap_server_id = ?",
        idArgs(server));
    dbHelper.close();
  }

  /**
   * Requires a saved row (lastSeen nonzero). Writes session_id, authenticated and
   * invalid_password. When primary is true, it then makes in_view follow remote through setInView.
   * Last, it caches the server if persistent and drops it otherwise. Example: with remote true,
   * persistent false and primary true, in_view ends as 1 and no cache entry remains.
   */
  public final void updateStatus(ServerInfo server, boolean primary) {
    if (context == null) {
      throw new IllegalStateException("status DB context is not set");
    } else if (server.lastSeen == 0) {
      throw new IllegalArgumentException("daap server primary key not found");
    }

    dbHelper.open();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues(3);
    // A zero createdTime is stored as NULL, which the cursor reads back as 0 in load.
    values.put("session_id", server.createdTime != 0 ?
        server.createdTime : null);
    values.put("authenticated", server.remote ? 1 : 0);
    values.put("invalid_password", server.enabled ? 1 : 0);
    db.update("daap_server",
        values,
        "daap_server_id = ?",
        idArgs(server));
    dbHelper.close();

    if (primary) {
      setInView(server, server.remote);
    }

    if (server.persistent) {
      put(server.lastSeen, server);
    } else {
      remove(server.lastSeen);
    }
  }

  /**
   * Binds serverId, key and port, in that order, to the three ? parameters and returns true when
   * the first column of the first row is nonzero. Both callers pass count(*) queries, which always
   * return one row, so moveToFirst has a row to read.
   */
  private static boolean hasMatchingServer(SQLiteDatabase db, String sql, String serverId, String key, int port) {
    Cursor c = db.rawQuery(sql,
        AppUtils.arrayOf(new String[]{serverId, key, String.valueOf(port)}));
    c.moveToFirst();
    boolean retval = c.getInt(0) != 0;
    c.close();

    return retval;
  }

  // flags: 1 checks the local address for duplicates, 2 the external one, 3 both
  public final boolean addServer(ServerInfo server, int flags) {
    dbHelper.open();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // A duplicate check that matches closes the helper and returns false before anything is
    // written, and a flags value outside 1 to 3 skips both checks. With flags 3 the local address
    // is checked first, so a local match returns without running the external query.
    if ((flags == 1 || flags == 3) &&
        hasMatchingServer(db, "SELECT count(*) " +
                "FROM daap_server " +
                "WHERE home_network = ? AND " +
                "host_name = ? AND " +
                "port = ?",
            server.serverId, server.host, server.port)) {
      dbHelper.close();
      return false;
    } else if ((flags == 2 || flags == 3) &&
        hasMatchingServer(db, "SELECT count(*) " +
                "FROM daap_server " +
                "WHERE home_network = ? AND " +
                "external_host_name = ? AND " +
                "external_port = ?",
            server.serverId, server.path, server.dbVersion)) {
      dbHelper.close();
      return false;
    }

    // From here the server row and its credential row are inserted in one transaction, with the
    // credential database attached for the second insert.
    DaapDatabaseHelper.attachCredential(db, context);
    db.beginTransaction();

    // The new row id becomes lastSeen before toCredentialValues runs, because the credential row
    // is keyed by it; insert returns -1 on failure.
    long serverId = db.insert("daap_server", null, toServerValues(server));
    Strings.format("insertDaapServer %d", serverId);
    server.lastSeen = serverId;

    db.insert(credentialTable, null, toCredentialValues(server));

    db.setTransactionSuccessful();
    db.endTransaction();
    DaapDatabaseHelper.detachCredential(db);
    dbHelper.close();

    // A server that already carries a session gets its status columns and in_view written through
    // updateStatus. That call may remove the server from the cache, but the put below adds it back
    // either way.
    if (server.createdTime != 0) {
      updateStatus(server, true);
    }

    put(serverId, server);

    // False only when the server insert returned -1.
    return serverId >= 0;
  }

  /**
   * Throws before touching the database when lastSeen is 0. Otherwise it deletes the server row
   * and its credential row in one transaction and then drops the cache entry.
   */
  public final void deleteServer(ServerInfo server) {
    Strings.format("deleteDaapServer %d", server.lastSeen);

    if (server.lastSeen == 0) {
      throw new IllegalArgumentException("daap server primary key not found");
    }

    dbHelper.open();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    DaapDatabaseHelper.attachCredential(db, context);
    db.beginTransaction();
    String[] id = idArgs(server);
    db.delete("daap_server", "daap_server_id = ?", id);
    db.delete(credentialTable, "daap_server_id = ?", id);
    db.setTransactionSuccessful();
    db.endTransaction();
    dbHelper.close();

    remove(server.lastSeen);
  }

  /**
   * Rewrites all server columns and the password for the row in lastSeen inside one transaction.
   * The finally ends the transaction even when an update throws, and because
   * setTransactionSuccessful was not reached, it rolls back. The result reflects only the
   * daap_server update, and the server is cached even when no row matched.
   */
  public final boolean updateServer(ServerInfo server) {
    dbHelper.open();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    DaapDatabaseHelper.attachCredential(db, context);
    db.beginTransaction();
    
    int updated;
    try {
      updated = db.update("daap_server",
          toServerValues(server),
          "daap_server_id = ?",
          DaapServerStore.idArgs(server));
      db.update(credentialTable,
          toCredentialValues(server),
          "daap_server_id = ?",
          DaapServerStore.idArgs(server));
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    
    DaapDatabaseHelper.detachCredential(db);
    dbHelper.close();
    put(server.lastSeen, server);
    
    return updated > 0;
  }

  /**
   * database_id is included only when version is nonzero, so a zero version leaves the stored
   * value unchanged on update and omits it on insert. Status columns such as session_id,
   * authenticated, invalid_password and sync_disabled are left to updateStatus and the one-column
   * helpers.
   */
  private static ContentValues toServerValues(ServerInfo server) {
    ContentValues values = new ContentValues(13);

    values.put("home_Network", server.serverId);
    values.put("host_name", server.host);
    values.put("port", server.port);
    values.put("external_host_name", server.path);
    values.put("external_port", server.dbVersion);
    values.put("display_name", server.displayName);
    values.put("online", server.persistent ? 1 : 0);
    values.put("in_view", server.hidden ? 1 : 0);
    values.put("update_found", server.visible ? 1 : 0);
    values.put("shared", server.secure ? 1 : 0);
    values.put("expiration", server.size);
    values.put("last_modified", server.expires);
    values.put("password_required", server.local ? 1 : 0);

    if (server.version != 0) {
      values.put("database_id", server.version);
    }

    return values;
  }

  /**
   * Keyed by lastSeen, so it must run after the server row id is known; libraryName is the value
   * stored as the password.
   */
  private static ContentValues toCredentialValues(ServerInfo server) {
    ContentValues cv = new ContentValues(2);
    cv.put("daap_server_id", server.lastSeen);
    cv.put("password", server.libraryName);

    return cv;
  }

  /**
   * One-column ContentValues for updating a single field; sync_disabled is written only through
   * this helper, while the others mirror the matching entry of toServerValues.
   */
  public static ContentValues syncDisabledValues(ServerInfo server) {
    ContentValues values = new ContentValues(1);
    values.put("sync_disabled", server.active ? 1 : 0);

    return values;
  }

  public static ContentValues lastModifiedValues(ServerInfo server) {
    ContentValues values = new ContentValues(1);
    values.put("last_modified", server.expires);

    return values;
  }

  public static ContentValues sharedValues(ServerInfo server) {
    ContentValues values = new ContentValues(1);
    values.put("shared", server.secure ? 1 : 0);

    return values;
  }

  public static ContentValues expirationValues(ServerInfo server) {
    ContentValues values = new ContentValues(1);
    values.put("expiration", server.size);

    return values;
  }

  public static ContentValues homeNetworkValues(ServerInfo server) {
    ContentValues values = new ContentValues(1);
    values.put("home_network", server.serverId);

    return values;
  }

  /**
   * Single where-argument for daap_server_id = ?, for example lastSeen 42 gives {"42"}.
   */
  public static String[] idArgs(ServerInfo server) {
    return AppUtils.arrayOf(new String[]{String.valueOf(server.lastSeen)});
  }
}
