/*
 * Runs the AppUtils SQLite helpers against real database files in a per-test temporary folder. A
 * script with backslash-escaped semicolons inside a trigger must still build a working trigger. A
 * database attached under an alias must be queryable through that alias until it is detached.
 */
package net.evvivo.lib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void scriptKeepsEscapedSemicolonsInsideTriggerBody() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(folder.newFile("view"), null);
		// The script mixes separators: a semicolon followed by spaces, statements ended by
		// newlines, and two statements on one line. The Java \\; is a backslash-semicolon in the
		// script and must stay inside the trigger body.
		AppUtils.executeSqlScript(db, ""
				+ "CREATE TABLE playqueue (playqueue_id INTEGER PRIMARY KEY, name TEXT);  "
				+ "CREATE TABLE playqueue_item (playqueue_id INTEGER, song_name TEXT);"
				+ "CREATE TABLE deleted (playqueue_id INTEGER);"
				+ "CREATE TRIGGER playqueue_item_cascade_delete AFTER DELETE ON playqueue "
				+ "BEGIN "
				+ "  DELETE FROM playqueue_item WHERE playqueue_id = OLD.playqueue_id\\; "
				+ "  INSERT INTO deleted VALUES (OLD.playqueue_id)\\; "
				+ "END;"
				+ "INSERT INTO playqueue VALUES (1, 'a');\nINSERT INTO playqueue VALUES (2, 'b');\n"
				+ "INSERT INTO playqueue_item VALUES (1, 'x'); INSERT INTO playqueue_item VALUES (2, 'y');");

		db.execSQL("DELETE FROM playqueue WHERE playqueue_id = ?", new Object[]{1});

		// One item left, the one for queue 2, shows that the trigger's DELETE ran. A row 1 in
		// deleted shows that its INSERT ran too, so the body was not cut at the first escaped
		// semicolon.
		assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM playqueue_item", null));
		assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT playqueue_id FROM deleted", null));
		db.close();
	}

	@Test
	public void attachedDatabaseIsReadableUnderItsAliasUntilDetached() throws Exception {
		File daaper = folder.newFile("daaper");
		SQLiteDatabase library = SQLiteDatabase.openOrCreateDatabase(daaper, null);
		library.execSQL("CREATE TABLE daap_server (daap_server_id INTEGER, in_view INTEGER)");
		library.execSQL("INSERT INTO daap_server VALUES (7, 1)");
		// Closed so the table and its row are on disk before another connection attaches the file.
		library.close();
		SQLiteDatabase view = SQLiteDatabase.openOrCreateDatabase(folder.newFile("album"), null);

		AppUtils.attachDatabase(view, daaper.getAbsolutePath(), "daaper");
		assertEquals(7, DatabaseUtils.longForQuery(view,
				"SELECT daap_server_id FROM daaper.daap_server WHERE in_view = 1", null));

		AppUtils.detachDatabase(view, "daaper");
		// After detaching, the alias-qualified table must be unknown, so the query has to throw
		// SQLiteException; returning a count fails the test.
		try {
			DatabaseUtils.longForQuery(view, "SELECT COUNT(*) FROM daaper.daap_server", null);
			fail("still attached");
		} catch (SQLiteException expected) {
		}
		view.close();
	}
}
