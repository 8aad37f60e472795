/*
 * Keeps server passwords in a separate database named credential, one row per daap_server_id,
 * opened with the shared LibraryHelper.VERSION.
 */
package net.evvivo.daaper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CredentialHelper extends SQLiteOpenHelper {
	@SuppressWarnings("unused")
	private static final String tag = CredentialHelper.class.getSimpleName();

	private CredentialHelper(Context context) {
		super(context, "credential", null, LibraryHelper.VERSION);
	}

	/**
	 * The byte argument is not read; this only delegates to the private constructor.
	 */
	public CredentialHelper(Context context, byte forCreateAndOrUpdate) {
		this(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run over an existing table without losing stored passwords.
		final String sql =
				"CREATE TABLE IF NOT EXISTS " +
						"daap_server_credential (" +
						"daap_server_id INTEGER PRIMARY KEY, " +
						"password TEXT" +
						");";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) {
		default:
			if (newVersion > LibraryHelper.VERSION) {
				db.execSQL("drop table if exists daap_server_credential");
				onCreate(db);
			}
		}
	}
}
