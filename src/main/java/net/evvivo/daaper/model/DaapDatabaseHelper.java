/*
 * Supplies the library database handle for the server store. createHelper builds a LibraryHelper
 * with a DebugCursorFactory, and hasChangedServers compares the attached daaper server table with
 * daap_server_status. The two static helpers attach and detach the credential database on a given
 * connection under the schema name credential. Callers attach before any statement that names
 * credential.* and detach afterwards.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.evvivo.android.storage.DebugCursorFactory;
import net.evvivo.daaper.database.DaaperBaseHelper;
import net.evvivo.daaper.database.LibraryHelper;
import net.evvivo.lib.android.AppUtils;

public class DaapDatabaseHelper extends AbstractDatabaseHandle {
  private static final String TAG = DaapDatabaseHelper.class.getSimpleName();

  public DaapDatabaseHelper(Context context) {
    super(context);
  }

  @Override
  protected SQLiteOpenHelper createHelper() {
    return new LibraryHelper(context, new DebugCursorFactory((byte) 0));
  }

  /**
   * True when some (daap_server_id, timestamp) pair appears in only one of two sources: the
   * in-view rows of daaper.daap_server using last_modified, or daap_server_status. Example: server
   * 5 with last_modified 100 and a status timestamp of 100 forms one group of two rows and is not
   * reported; if the status says 90, both pairs stand alone and the result is true.
   */
  public final boolean hasChangedServers(SQLiteDatabase db) {
    ((DaaperBaseHelper) helper).attach(db);
    Cursor c = db.rawQuery("SELECT " +
        "  MIN(TableName) AS TableName, " +
        "  daap_server_id, " +
        "  timestamp " +
        "FROM " +
        "  ( " +
        "    SELECT " +
        "      'server' AS TableName, " +
        "      daap_server_id, " +
        "      last_modified as timestamp " +
        "    FROM " +
        "      daaper.daap_server " +
        "    WHERE in_view = 1 " +
        "    UNION ALL " +
        "    SELECT " +
        "      'view' AS TableName, " +
        "      daap_server_id, " +
        "      timestamp " +
        "    FROM " +
        "      daap_server_status " +
        "  ) " +
        "GROUP BY " +
        "  daap_server_id, timestamp " +
        "HAVING " +
        "  COUNT(*) = 1 " +
        "ORDER BY " +
        "  daap_server_id, timestamp", null);
    // Only whether any row survived the HAVING filter matters; the rows themselves are never read.
    boolean changed = c.getCount() > 0;
    c.close();
    AppUtils.detachDatabase(db, "daaper");

    return changed;
  }

  public static void attachCredential(SQLiteDatabase db, Context context) {
    AppUtils.attachDatabaseFromContext(db, context.getApplicationContext(), "credential");
  }

  public static void detachCredential(SQLiteDatabase db) {
    AppUtils.detachDatabase(db, "credential");
  }
}
