/*
 * Runs the query a QueryBuilder describes and turns each result row into a ServerInfo through the
 * store's getServer. The first result column must be a server id, which serverIdColumns supplies
 * as l.daap_server_id; any other columns are ignored. An empty result gives an empty list, since
 * isAfterLast is already true after moveToFirst.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class ServerListQuery {
  public final static String[] serverIdColumns = new String[]{"l.daap_server_id"};

  private final DaapDatabaseHelper dbHelper;
  private final DaapServerStore store;

  public ServerListQuery(Context context, DaapServerStore store) {
    dbHelper = new DaapDatabaseHelper(new CacheContextWrapper(context));
    this.store = store;
  }

  public final List<ServerInfo> queryServers(QueryBuilder builder) {
    List<ServerInfo> servers = new ArrayList<ServerInfo>();
    dbHelper.open();
    SQLiteDatabase db = dbHelper.getDatabase();
    Cursor c = db.query(
        builder.distinct,
        builder.table,
        builder.columns,
        builder.where,
        builder.whereArgs,
        builder.groupBy,
        builder.having,
        builder.orderBy,
        null);
    c.moveToFirst();

    while (!c.isAfterLast()) {
      servers.add(store.getServer(c.getLong(0)));

      c.moveToNext();
    }

    c.close();
    dbHelper.close();

    return servers;
  }
}
