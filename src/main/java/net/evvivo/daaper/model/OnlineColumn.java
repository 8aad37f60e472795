/*
 * Adds an "online" column to query projections and reads it back from a cursor, treating any
 * nonzero integer as online.
 */
package net.evvivo.daaper.model;

import android.database.Cursor;

import net.evvivo.lib.android.AppUtils;

public final class OnlineColumn {
	private final static String[] ONLINE_COLUMNS = new String[] { "online" };
    
    final static String[] withOnlineColumn(String[] columns) {
		return AppUtils.concatArrays(columns, ONLINE_COLUMNS);
	}
	
	public final static boolean isOnline(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex("online")) != 0;
	}
	
}
