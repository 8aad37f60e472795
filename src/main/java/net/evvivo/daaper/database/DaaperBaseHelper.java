/*
 * Shared base of the album, artist and song helpers. It attaches the daaper library database under
 * the alias daaper, so queries can name daaper.library and daaper.daap_server. It also keeps its
 * own daap_server_status table with the id and last_modified value of each in-view server, which
 * the subclasses' populate steps use as their server filter.
 */
package net.evvivo.daaper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.evvivo.lib.android.AppUtils;

public abstract class DaaperBaseHelper extends SchemaHelper {

	private final String databasePath;

	DaaperBaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory cursorFactory) {
		super(context, databaseName, cursorFactory);
		databasePath = context.getDatabasePath("daaper").getAbsolutePath();
	}

	@Override
	public final void attach(SQLiteDatabase db) {
		AppUtils.attachDatabase(db, databasePath, "daaper");
	}

	@Override
	public final void detach(SQLiteDatabase db) {
		AppUtils.detachDatabase(db, "daaper");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final String sql = "CREATE TABLE daap_server_status ( "
				+ "daap_server_id  INTEGER NOT NULL, "
				+ "timestamp  INTEGER NOT NULL, "
				+ "PRIMARY KEY (daap_server_id)" + " )";
		db.execSQL(sql);
	}

	@Override
	protected void dropTables(SQLiteDatabase db) {
		// Qualified with main because rebuild drops tables while daaper is attached.
		db.execSQL("DROP TABLE IF EXISTS main.daap_server_status");
	}

	@Override
	protected void populate(SQLiteDatabase db) {
		// There is no column list, so the two selected values fill daap_server_id and timestamp in
		// declared order.
		final String sql = "INSERT INTO daap_server_status "
				+ "SELECT "
				+ "  ds.daap_server_id, "
				+ "  ds.last_modified "
				+ "FROM "
				+ "  daaper.daap_server ds "
				+ "WHERE ds.in_view = 1";
		db.execSQL(sql);
	}
}
