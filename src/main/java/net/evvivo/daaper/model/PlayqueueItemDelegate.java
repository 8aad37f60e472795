/*
 * Serves the rows of one play queue from a database cursor, with an optional text search, and
 * builds the recycled row views that show them. The constructor sets up a query on playqueue_item
 * filtered by queue id and ordered by rowid, then applies the search constraint, which rebuilds
 * that query and resets the delegate; column indexes are looked up only after that. Callers read
 * fields either from a cursor or by row position. Row button clicks reach the row-menu listener
 * through one shared ChildClickListener, which relies on the ViewHolder tag set by getChildView.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import net.evvivo.daaper.R;
import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.view.CustomFontTextView;
import net.evvivo.daaper.view.fragment.PlayQueueFragment;
import net.evvivo.lib.android.AppUtils;

public class PlayqueueItemDelegate extends AbstractItemCursorDelegate
{
	private static final String TAG = PlayqueueItemDelegate.class.getSimpleName();

	/**
	 * Selected columns in order; user_rating must stay last, because foundIndex is taken as the
	 * position right after it.
	 */
	private static final String[] COLUMNS = new String[] {
		"i.playqueue_item_id",
		"i.daap_server_id",
		"i.daap_song_id",
		"i.song_name",
		"i.artist_name",
		"i.album_name",
		"i.year",
		"i.disc_number",
		"i.track_number",
		"i.size",
		"i.album_artist_name",
		"i.compilation",
		"i.format",
		"i.bitrate",
		"i.user_rating"
	};

	// Older API levels fall back to a simpler match over song, artist and album name
	private static final String SEARCH_SELECTION = AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD) ? (
		"(SELECT ii.song_name " +
			"FROM playqueue q, playqueue_item ii " +
			"WHERE ii.playqueue_item_id = i.playqueue_item_id " +
			"AND q.playqueue_id = ii.playqueue_id " +
			"AND ii.song_name || ' ' || " +
			"( CASE WHEN q.type_id = 2 THEN '' ELSE ii.artist_name END ) || ' ' || " +
			"( CASE WHEN q.type_id = 1 THEN '' ELSE ii.album_name END ) " +
			"LIKE ?) NOTNULL AS found"
	) : "(SELECT ii.song_name FROM playqueue_item ii WHERE ii.playqueue_item_id = i.playqueue_item_id AND "
		+ "song_name || ' ' || artist_name || ' ' || album_name LIKE ?) NOTNULL AS found";

	final AudioFileStore controller;
	final PlayQueueFragment.OnRowMenuListener listener;

	private final int songNameIndex;
	private final int artistNameIndex;
	private final int albumNameIndex;
	private final int playqueueItemIdIndex;
	final int daapSongIdIndex;
	final int daapServerIdIndex;
	public final int albumArtistNameIndex;
	public final int compilationIndex;
	final int formatIndex;
	public final int yearIndex;
	public final int discNumberIndex;
	public final int trackNumberIndex;
	public final int sizeIndex;
	public final int bitrateIndex;
	public final int userRatingIndex;
	final int foundIndex;

	View.OnClickListener clickListener;
	final int typeId;

	/**
	 * Trimmed text of the active search; empty means no search column is selected.
	 */
	CharSequence searchConstraint;

	public PlayqueueItemDelegate(AudioFileStore controller,
								 PlayQueueFragment.OnRowMenuListener listener,
								 DatabaseAccess access, long playqueueId, int typeId, CharSequence searchConstraint)
	{
		super(access);
		this.controller = controller;
		// Below API level 9 the type id is forced to -1.
		this.typeId = AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD) ? typeId : -1;

		// Base query: one queue's items in rowid order, with the queue id as its condition
		// argument.
		final QueryBuilder.QueryBuilderConfig query = QueryBuilder
			.builder()
			.from("playqueue_item i")
			.columns(COLUMNS)
			.addCondition("playqueueId", "playqueue_id = ?", String.valueOf(playqueueId))
			.orderBy("rowid");

		// Must be set before setSearchConstraint, which starts from a copy of the current query
		// params.
		super.setQueryParams(query.build());

		this.setSearchConstraint(searchConstraint);

		// The search column, when present, is appended after COLUMNS, so these named columns keep
		// the same positions whether or not a search is active.
		songNameIndex = getColumnIndex("song_name");
		artistNameIndex = getColumnIndex("artist_name");
		albumNameIndex = getColumnIndex("album_name");
		daapServerIdIndex = getColumnIndex("daap_server_id");
		daapSongIdIndex = getColumnIndex("daap_song_id");
		formatIndex = getColumnIndex("format");
		albumArtistNameIndex = getColumnIndex("album_artist_name");
		compilationIndex = getColumnIndex("compilation");
		playqueueItemIdIndex = getColumnIndex("playqueue_item_id");
		yearIndex = getColumnIndex("year");
		discNumberIndex = getColumnIndex("disc_number");
		trackNumberIndex = getColumnIndex("track_number");
		sizeIndex = getColumnIndex("size");
		bitrateIndex = getColumnIndex("bitrate");
		userRatingIndex = getColumnIndex("user_rating");
		// The appended search column is 1 when the item's song, artist and album text contains the
		// constraint and 0 otherwise; on API level 9 and up a type 2 queue leaves out the artist
		// and a type 1 queue the album, so song 'Blue' on album 'Y' in a type 2 queue is matched
		// against 'Blue  Y'. The column exists only while a search is active.
		foundIndex = userRatingIndex + 1;

		this.listener = listener;

		// One listener instance is shared by every row; it finds the row through the clicked
		// view's parent tag.
		clickListener = new ChildClickListener(this);
	}

	@Override
	protected final int countRows()
	{
		final SQLiteDatabase db = this.getDatabase();
		final QueryBuilder query = this.queryParams;

		// While searching, the first argument belongs to the search column, which the count query does not select
		final String[] whereArgs = (searchConstraint == null || searchConstraint.length() == 0) ? query.whereArgs
			: new String[]{query.whereArgs[1]};

		// Reuses the list query's table, condition, grouping and ordering but selects only
		// count(*); since the search adds a column rather than a condition, this counts every item
		// in the queue whether or not a search is active.
		final Cursor c = db.query(query.table, new String[]{"count(*)"}, query.where, whereArgs, query.groupBy,
			query.having,
			query.orderBy);
		// An aggregate count without grouping returns a single row, so the first row holds the
		// total.
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	public final void setSearchConstraint(CharSequence searchConstraint)
	{
		// Starting from a copy keeps the queue-id condition and ordering; only the column list and
		// extra arguments change below.
		final QueryBuilder.QueryBuilderConfig query = QueryBuilder.copyBuilder(this.queryParams);

		// Input that is only whitespace trims to empty and takes the unsearched branch.
		this.searchConstraint = ((String) searchConstraint).trim();

		if(this.searchConstraint == null || this.searchConstraint.length() == 0)
		{
			query.columns(COLUMNS);
			query.setExtraArgs(null);
		}
		else
		{
			final List<String> extraArgs = new ArrayList<String>();
			// Wraps the text for a substring LIKE match, e.g. 'rock' becomes '%rock%'.
			extraArgs.add("%" + this.searchConstraint.toString() + "%");

			query
				.columns(AppUtils.concatArrays(COLUMNS, new String[]{SEARCH_SELECTION}))
				.setExtraArgs(extraArgs);
		}

		super.setQueryParams(query.build());
		reset();
	}

	/**
	 * Returns a row view, inflating playqueue_child_item only when no recycled view is passed; the
	 * child views are looked up once and kept in a ViewHolder stored as the view's tag, and a
	 * recycled view gets its holder back from that tag.
	 */
	public static View getChildView(View convertView, ViewGroup parent)
	{
		Context context = parent.getContext();
		ViewHolder holder;

		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.playqueue_child_item, null);

			holder = new ViewHolder();
			holder.container = (FrameLayout) convertView.findViewById(R.id.childItemContainer);
			holder.item = (LinearLayout) holder.container.findViewById(R.id.childItem);
			holder.cachedSymbol = (ImageView) holder.container.findViewById(R.id.cachedSymbol);
			holder.playingIndicatorSwitcher = (ViewSwitcher) holder.item.findViewById(R.id.playingIndicatorSwitcher);
			holder.playingIndicator = holder.item.findViewById(R.id.playingIndicator);
			holder.singerItem = (LinearLayout) holder.item.findViewById(R.id.childSingerItem);
			holder.albumItem = (LinearLayout) holder.item.findViewById(R.id.childAlbumItem);
			holder.songName = (CustomFontTextView) holder.item.findViewById(R.id.songName);
			holder.singerName = (TextView) holder.item.findViewById(android.R.id.text1);
			holder.albumName = (TextView) holder.item.findViewById(android.R.id.text2);
			holder.songSymbol = (ImageView) holder.item.findViewById(R.id.songSymbol);
			holder.albumPadding = holder.item.findViewById(R.id.childAlbumPadding);
			holder.singerSymbol = (ImageView) holder.item.findViewById(R.id.singerSymbol);
			holder.albumSymbol = (ImageView) holder.item.findViewById(R.id.albumSymbol);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		return convertView;
	}

	final String getSongName(Cursor cursor)
	{
		return cursor.getString(songNameIndex);
	}

	final String getArtistName(Cursor cursor)
	{
		return cursor.getString(artistNameIndex);
	}

	public final String getAlbumName(Cursor cursor)
	{
		return cursor.getString(albumNameIndex);
	}

	/**
	 * True unless daap_server_id is SQL NULL in the cursor's current row.
	 */
	public final boolean hasServerId(Cursor cursor)
	{
		return !cursor.isNull(daapServerIdIndex);
	}

	public final String getSongName(int position)
	{
		// These return song, artist and format values for the row at the given position.
		return getSongName(getCursor(position));
	}

	public final String getArtistName(int position)
	{
		return getArtistName(getCursor(position));
	}

	public final String getFormat(int position)
	{
		return getCursor(position).getString(formatIndex);
	}

	/**
	 * Where daap_server_id may be NULL, check hasServerId on the row first, since this read
	 * returns a long either way.
	 */
	public final long getServerId(int position)
	{
		return getCursor(position).getLong(daapServerIdIndex);
	}

	public final long getPlayqueueItemId(int position)
	{
		return getCursor(position).getLong(playqueueItemIdIndex);
	}

	public final long getSongId(int position)
	{
		return getCursor(position).getLong(daapSongIdIndex);
	}

	/**
	 * Holds a row's child views so a recycled row skips repeated lookups; groupPosition and
	 * childPosition are the values ChildClickListener passes to the row-menu listener.
	 */
	static final class ViewHolder
	{
		FrameLayout container;
		LinearLayout item;
		ImageButton optionsButton;
		int groupPosition;
		int childPosition;

		ImageView cachedSymbol;
		ViewSwitcher playingIndicatorSwitcher;
		View playingIndicator;
		LinearLayout singerItem;
		LinearLayout albumItem;

		CustomFontTextView songName;
		TextView singerName;
		TextView albumName;
		ImageView songSymbol;
		View albumPadding;
		ImageView singerSymbol;
		ImageView albumSymbol;

		long serverId;
		long songId;
	}
}
