/*
 * Supplies the play queue's group rows (the playqueue table's id, type and name) to
 * PlayQueueAdapter through the AbstractItemCursorDelegate paging methods. It also holds state
 * shared by the adapter's group rows: the trimmed filter used to highlight names, symbol drawables
 * built lazily per queue type, the row menu listener, and one GroupOptionsClickListener reused by
 * every options button.
 */
package net.evvivo.daaper.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import net.evvivo.daaper.view.RotatableBackgroundTextView;
import net.evvivo.daaper.view.fragment.PlayQueueFragment;
import net.evvivo.lib.android.AppUtils;

public final class PlayQueueCursor extends AbstractItemCursorDelegate {
	private static final String[] COLUMNS = new String[]{
			"q.playqueue_id",
			"q.type_id",
			"q.name"
	};
	CharSequence filter;
	private final int typeColumn;
	final int idColumn;
	final int nameColumn;
	public boolean loading;
	ListSymbolDrawable listSymbol;
	DiscSymbolIcon discSymbol;
	StarSymbolIcon starSymbol;
	LibrarySymbolDrawable librarySymbol;
	PlayQueueFragment.OnRowMenuListener listener;
	View.OnClickListener clickListener;

	public PlayQueueCursor(DatabaseAccess db, PlayQueueFragment.OnRowMenuListener listener) {
		super(db);
		QueryBuilder.QueryBuilderConfig builder = QueryBuilder.builder();
		builder.from("playqueue q")
				.columns(COLUMNS);
		setQueryParams(builder.build());
		reset();
		nameColumn = getColumnIndex("name");
		idColumn = getColumnIndex("playqueue_id");
		typeColumn = getColumnIndex("type_id");
		this.listener = listener;
		clickListener = new GroupOptionsClickListener(this);
	}

	public final void setFilter(CharSequence filter) {
		// Below API 9 the filter is never stored, so group names are not highlighted there; this
		// matches queryItems, which only matches group names on API 9+. The cast requires a
		// String.
		if(AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
			this.filter = ((String) filter).trim();
		}
	}

	static int[] getPadding(View view) {
		return new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
	}

	/**
	 * Counts with count(*) over the same table and clauses as the row query, so the row count
	 * comes from a single query that is closed straight away.
	 */
	@Override
	protected final int countRows() {
		int count = 0;
		final SQLiteDatabase database = getDatabase();
		final QueryBuilder query = queryParams;

		final Cursor cursor = database.query(query.table,
				new String[]{"count(*)"},
				query.where,
				query.whereArgs,
				query.groupBy,
				query.having,
				query.orderBy);
		cursor.moveToFirst();
		count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	public final int getTypeId(int position) {
		return getCursor(position).getInt(typeColumn);
	}

	/**
	 * Tagged on each group row view; groupId and groupPosition are refreshed on bind and read back
	 * by GroupOptionsClickListener.
	 */
	static final class GroupHolder {
		int groupPosition;
		long groupId;
		RotatableBackgroundTextView label;
		ImageButton optionsButton;
		boolean highlighted;
	}
}
