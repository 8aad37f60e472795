/*
 * Splits a database query into blocks of PAGE_SIZE rows, so a list can read any row without
 * loading the whole result. Block 0 stays in currentCursor. nextCursor and prevCursor are two
 * movable windows that getCursorAt shifts ahead of the reader and reloads through loadBlock and
 * queryBlock. queryParams must be set before reset, which counts the rows and loads the first
 * blocks. The owning adapter opens and closes the database around each use, and moves totalRows
 * into savedTotal while closed so getCount stays stable.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

public abstract class AbstractItemCursorDelegate {
	/**
	 * load calls loadBlock directly on the caller's thread, so a window reload in getCursorAt
	 * finishes before that method returns.
	 */
	private final class BlockLoader extends Thread {
		
		public final void load(int window) {
			loadBlock(window);
		}
	}
	protected final String tag = getClass().getSimpleName();
	private static int PAGE_SIZE = 50;
	public boolean ready;
	private Cursor currentCursor;
	private Cursor nextCursor;
	private Cursor prevCursor;
	private int nextCursorStart;
	private int prevCursorStart;
	private boolean nextLoaded;
	private boolean prevLoaded;
	public QueryBuilder queryParams;
	/**
	 * totalRows holds the live count while the source is open; savedTotal keeps it while the
	 * adapter has closed everything.
	 */
	int totalRows = 0;
	int savedTotal;
	
	final DatabaseAccess owner;
	public Context getContext() {
		return owner.getContext();
	}
	
	public boolean isReady() {
		return ready;
	}
	
	DatabaseAccess getOwner() {
		return owner;
	}
	
	public SQLiteDatabase getDatabase() {
		return owner.getDatabase();
	}
	
	public final boolean isSourceReady() {
		return owner.isOpen();
	}
	
	public final int getColumnIndex(String columnName) {
		// Only a missing or closed current cursor throws here. An unknown column on an open cursor
		// returns -1 from Cursor.getColumnIndex.
		if (currentCursor != null && !currentCursor.isClosed())
			return currentCursor.getColumnIndex(columnName);
		else throw new IllegalArgumentException(String.format("column '%s' does not exist", columnName));
	}
	
	public final void closeCursors() {
		if (currentCursor != null && !currentCursor.isClosed())
			currentCursor.close();
		if (nextCursor != null && !nextCursor.isClosed())
			nextCursor.close();
		if (prevCursor != null && !prevCursor.isClosed())
			prevCursor.close();
	}
	
	AbstractItemCursorDelegate(DatabaseAccess owner) {
		this.owner = owner;
	}
	
	public final void reset() {
		closeCursors();
		// Both windows start after block 0. With the default page size, next starts at row 50 and
		// prev at row 100.
		nextCursorStart = PAGE_SIZE;
		prevCursorStart = PAGE_SIZE * 2;
		
		totalRows = countRows();
		new StringBuilder("reset: totalRows: ").append(totalRows);
		loadCursors();
	}
	
	protected abstract int countRows();
	
	public void setQueryParams(QueryBuilder query) {
		this.queryParams = query;
	}
	
	public final void loadCursors() {
		currentCursor = queryBlock(0);
		currentCursor.moveToPosition(0);
		
		// A short first block means every row fits in it, so no further windows are queried.
		if (currentCursor.getCount() == PAGE_SIZE) {
			loadBlock(1);
			loadBlock(2);
		}
	} 
	
	private Cursor queryBlock(int offset) {
		SQLiteDatabase db = getDatabase();
		Cursor ret = null;
		
		// Appends WHERE, GROUP BY and ORDER BY text to customQuery in that order before the LIMIT.
		// whereArgs are bound to any placeholders.
		if (queryParams.customQuery != null) {
			String queryString = queryParams.customQuery;
			
			if (queryString == null) {
				queryString =
		                SQLiteQueryBuilder.buildQueryString(
		                		queryParams.distinct, queryParams.table, queryParams.columns, queryParams.where,
		                		queryParams.groupBy,
		                		queryParams.having, queryParams.orderBy, null);
			} else {
				String addition = "";
				if (queryParams.where != null && queryParams.where.length() != 0)
					addition += " WHERE " + queryParams.where;
				if (queryParams.groupBy != null)
					addition = String.format("%s GROUP BY %s", addition, queryParams.groupBy);
				
				if (queryParams.orderBy != null)
					addition = String.format("%s ORDER BY %s", addition, queryParams.orderBy);
				queryString += addition;
			}
			
			ret = db.rawQuery(String.format("%s LIMIT %s", queryString, limitClause(offset)), queryParams.whereArgs);
		} else {
			ret = db.query(
					queryParams.distinct, queryParams.table, queryParams.columns,
					queryParams.where, queryParams.whereArgs, queryParams.groupBy, queryParams.having, queryParams.orderBy, limitClause(offset)
					);
		}
		return ret;
	}
	
	private static String limitClause(int offset) {
		// Offset 0 gives "50" and offset 100 gives "100,50", which is SQLite's offset,count form
		// of LIMIT.
		return offset > 0 ? String.format("%d,%d", offset, PAGE_SIZE) : String.valueOf(PAGE_SIZE);
	}
	
	// 1 reloads the next block, any other value the previous block
	private void loadBlock(int window) {
		if (window == 1) {
			if (nextCursor != null) {
				nextCursor.close();
				nextLoaded = false;
			}
			nextCursor = queryBlock(nextCursorStart);
			nextLoaded = true;
			
			nextCursor.moveToPosition(0);
			
		} else {
			if (prevCursor != null) {
				prevCursor.close();
				prevLoaded = false;
			}
			prevCursor = queryBlock(prevCursorStart);
			prevLoaded = true;
			
			prevCursor.moveToPosition(0);
		}
	}
	
	
	final Cursor getCursorAt(int position) {
		if (position < PAGE_SIZE) {
			currentCursor.moveToPosition(position);
			return currentCursor;
		} else if (nextCursorStart < prevCursorStart) {
			if (position >= nextCursorStart && position < prevCursorStart) {
				// Reading the first quarter of the lower window moves the other window to the
				// block just below it, so rows are already loaded when scrolling upward.
				if (position < nextCursorStart + PAGE_SIZE * 0.25 && prevLoaded) {
					prevCursorStart = nextCursorStart - PAGE_SIZE;
					prevLoaded = false;
					new BlockLoader().load(2);
				}
			} else if (position > prevCursorStart + PAGE_SIZE * 0.75 && nextLoaded) {
				nextCursorStart = prevCursorStart + PAGE_SIZE;
				nextLoaded = false;
				new BlockLoader().load(1);
			}
		} else {
			if (position >= prevCursorStart && position < nextCursorStart) {
				if (position < prevCursorStart + PAGE_SIZE * 0.25 && nextLoaded) {
					nextCursorStart = prevCursorStart - PAGE_SIZE;
					nextLoaded = false;
					new BlockLoader().load(1);
				}
			} else if (position > nextCursorStart  + PAGE_SIZE * 0.75 && prevLoaded) {
				prevCursorStart = nextCursorStart + PAGE_SIZE;
				prevLoaded = false;
				new BlockLoader().load(2);
			}
		}
		
		if (nextLoaded && position >= nextCursorStart && position < nextCursorStart + PAGE_SIZE) {
			nextCursor.moveToPosition(position - nextCursorStart);
			return nextCursor;
		} else if (prevLoaded && position >= prevCursorStart && position < prevCursorStart + PAGE_SIZE) {
			prevCursor.moveToPosition(position - prevCursorStart);
			return prevCursor;
		} else {
			// When no window holds the row, the next window jumps to the block containing it. For
			// example, row 437 loads rows 400-449 and returns index 37.
			nextCursorStart = (position / PAGE_SIZE) * PAGE_SIZE;
			loadBlock(1);
			nextCursor.moveToPosition(position - nextCursorStart);
			return nextCursor;
		}
	}
	
	public final int getCount() {
		// Taking the larger value keeps the list size after endLoading has set totalRows to zero.
		return Math.max(totalRows, savedTotal);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public final Cursor getCursor(int position) {
		// Rejects negative or out-of-range positions before any cursor moves.
		if (position < 0) {
			throw new NegativePositionArgumentException();
		}
		if (position >= getCount())
			throw new ExceedingArgumentException();
		return getCursorAt(position);
	}

	
	public static class NegativePositionArgumentException extends IllegalArgumentException {
		public NegativePositionArgumentException() {
			super("negative position");
		}
	}
}
