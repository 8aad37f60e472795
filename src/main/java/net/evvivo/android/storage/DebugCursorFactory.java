/*
 * Cursor factory that builds a plain SQLiteCursor for every query; when logQueries is on,
 * newCursor first calls the query's toString.
 */
package net.evvivo.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public final class DebugCursorFactory implements SQLiteDatabase.CursorFactory {

    private boolean logQueries = false;

    public DebugCursorFactory() {
        logQueries = false;
    }

    /**
     * Any byte value, 0 included, turns logging on; only the no-argument constructor leaves it
     * off.
     */
    public DebugCursorFactory(byte logQueries) {
        this.logQueries = true;
    }

    @Override
    public final Cursor newCursor(
            SQLiteDatabase db,
            SQLiteCursorDriver masterQuery,
            String editTable,
            SQLiteQuery query) {
        if (logQueries) {
            query.toString();
        }
        return new SQLiteCursor(db, masterQuery, editTable, query);
    }

}
