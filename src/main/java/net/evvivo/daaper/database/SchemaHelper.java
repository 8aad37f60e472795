package net.evvivo.daaper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base for the per-view helpers. Each opens its own database file but reads the shared "daaper"
 * database through an attachment made per operation.
 */
abstract class SchemaHelper extends SQLiteOpenHelper {

	protected final String tag = this.getClass().getSimpleName();

	SchemaHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory cursorFactory) {
		super(context, databaseName, cursorFactory, LibraryHelper.VERSION);
	}

	/**
	 * Full rebuild. The attach must come first because populate reads daaper.* tables, and the
	 * drop must come before onCreate because the CREATE TABLE statements have no IF NOT EXISTS.
	 */
	public void rebuild(SQLiteDatabase db) {
		attach(db);
		dropTables(db);
		onCreate(db);
		populate(db);
		detach(db);
	}

	/**
	 * Flips the online flags in place without rebuilding, both ways; first is the way flipped first.
	 * The daaper database stays attached only for the duration of the update.
	 */
	public void refresh(SQLiteDatabase db, boolean first) {
		attach(db);
		updateOnline(db, first);
		updateOnline(db, !first);
		detach(db);
	}

	public abstract void attach(SQLiteDatabase db);
	public abstract void detach(SQLiteDatabase db);

	protected abstract void dropTables(SQLiteDatabase db);
	protected abstract void populate(SQLiteDatabase db);
	protected abstract void updateOnline(SQLiteDatabase db, boolean first);
}
