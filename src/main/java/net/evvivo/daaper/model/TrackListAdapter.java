/*
 * Lists tracks with a checkbox each, either for a playlist (listType 0) or for library rows of one
 * album (1), one artist (2) or one song of an artist (4). Each constructor builds its QueryBuilder
 * and hands it to listDelegate. countRows then counts the same source in the way that fits the
 * list type. In library lists, every column except song, artist and album comes from a subquery
 * that picks one format row of the same track. A checkbox shows selectAll, flipped for each key in
 * selectedIds, and clicks or checks flip that key's membership.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.evvivo.daaper.R;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.util.DialogUtils;

public final class TrackListAdapter extends ItemCursorAdapter
{
	private static final String[] projection = new String[] {
		"l.daap_server_id",
		"l.daap_song_id",
		"l.song_name",
		"l.artist_name",
		"l.album_name",
		"l.year",
		"l.disc_number",
		"l.track_number",
		"l.size",
		"l.album_artist_name",
	    "l.compilation",
        "l.format",
        "l.bitrate",
        "l.user_rating"
	};
	
	private static final class CheckboxViewHolder
	{
	    TextView titleView;
	    TextView subtitleView;
	    CompoundButton checkBox;
	}
	
	public final class LibraryCursorDelegate extends AbstractItemCursorDelegate
	{
		public LibraryCursorDelegate(Context context)
		{
			super(new DaapDatabaseHelper(context));
		}
	
		@Override
		protected final int countRows() 
		{
			QueryBuilder params = this.queryParams;
			SQLiteDatabase db = getDatabase();
			Cursor cursor;
			// Playlist lists count the joined rows. The grouped library lists count distinct
			// concatenations of the grouped columns instead: song with album and year for types 2
			// and 4, where the artist is fixed by a condition, and song with artist otherwise.
			if (listType == 0)
			{
				cursor = db.query("playlist_item AS i INNER JOIN library AS l ON i.daap_server_id = l.daap_server_id AND i.daap_song_id = l.daap_song_id", new String[] { "count(*)" }, params.where, params.whereArgs, null, null, null);
			}
			else if (listType == 2 || listType == 4)
			{
				cursor = db.query("library_audio_format l", new String[] { "count(DISTINCT song_name || album_name COLLATE NOCASE || year)" }, params.where, params.whereArgs, null, null, null);
			}
			else
			{
				cursor = db.query("library_audio_format l", new String[] { "count(DISTINCT song_name || artist_name COLLATE NOCASE)" }, params.where, params.whereArgs, null, null, null);
			}
			
			cursor.moveToFirst();
			int value = cursor.getInt(0);
			cursor.close();
	
			return value;
		}
	}

    /**
     * -1 until a constructor sets it; it picks the count query in countRows and the subtitle
     * column in getViewAt.
     */
    private int listType = -1;
	/**
	 * Keys from joinKey that are exceptions to selectAll: with selectAll true they are the
	 * unchecked tracks, with it false they are the checked ones.
	 */
	public final Set<String> selectedIds = new HashSet<String>();
	public boolean selectAll = true;
	/**
	 * Cursor column indexes read by getViewAt.
	 */
	public int serverIdColumn;
	public int songIdColumn;
	public int titleColumn;
	public int artistColumn;
	public int albumColumn;
	public LibraryCursorDelegate listDelegate;
	
	public TrackListAdapter(Context context, String daapServerId, String daapPlaylistId)
	{
		super(context);
		
		listType = 0;
		
		String.format("received daapPlaylistId %s", daapPlaylistId);
		
		QueryBuilder.QueryBuilderConfig builder = QueryBuilder.builder();

		builder.from("playlist_item AS i INNER JOIN library AS l ON i.daap_server_id = l.daap_server_id AND i.daap_song_id = l.daap_song_id");
		builder.columns(projection);
	
	    // The two ids fill the two markers in order, which limits rows to this server's playlist.
	    builder.addCondition(
	        "playlistFilter", "i.daap_server_id = ? AND i.daap_playlist_id = ?",
	        daapServerId, daapPlaylistId);
	    
	    listDelegate.setQueryParams(builder.build());
	}
	
	public TrackListAdapter(Context context, String[] listConstraint, String year, String[] artistNames, int listType)
	{
		super(context);
		
		this.listType = listType;
		
		String.format("received listConstraint %s", 
			Strings.join(", ", Arrays.asList(listConstraint)));
		
		QueryBuilder.QueryBuilderConfig builder = QueryBuilder.builder();
		
		boolean sdOnly = DialogUtils.isHdStreamingAllowed(context);
		boolean hdPreferred = DialogUtils.isHdPreferred(context);
		
		switch (listType)
		{
			case 1:
				builder.from("library_audio_format l");		
				builder.columns(buildProjection(sdOnly, hdPreferred));
				// Every element of listConstraint becomes an argument of this one-marker
				// condition.
				builder.addCondition("album", "l.album_name = ?", listConstraint);
				
				if (year != null) 
				{
					builder.addCondition("year", "l.year = ?", year);
				}
				// The IN list is built from the number of artist names, and the names themselves
				// are its arguments.
				if (artistNames != null)
				{
				    builder.addCondition("artist", 
    				    String.format("l.artist_name in (%s)", 
        				AppUtils.placeholders(artistNames.length)), artistNames);
				}
				
				// Compilation tracks sort under an empty artist key, so they come ahead of other
				// artists in the same year and are ordered by disc and track alone.
				builder.orderBy("l.year, (CASE WHEN compilation = 1 THEN '' ELSE artist_name END), l.disc_number, l.track_number");
				builder.groupBy("l.song_name, l.artist_name");
				break;
				
			case 4:
				// Here listConstraint holds the artist at 0 and the song at 1. With selectAll
				// false, every row starts unchecked.
				builder.addCondition("song", "l.song_name = ?", listConstraint[1]);
				selectAll = false;
				// falls through to the artist query
				
			case 2:
				builder.from("library_audio_format l");
				builder.columns(buildProjection(sdOnly, hdPreferred));
				builder.addCondition("artist", "l.artist_name = ?", listConstraint[0]);
				builder.orderBy("l.year, l.album_name, l.disc_number, l.track_number");
				builder.groupBy("l.song_name, l.artist_name, l.album_name, l.year");
				break;
				
			// Any other type, 0 included, is rejected here; playlist lists use the other
			// constructor.
			default:
				throw new IllegalArgumentException("listType is not neither 'ARTIST' nor 'ALBUM'");
		}
		
		if (sdOnly)
		{
			// isHdStreamingAllowed answers true when only SD may play (HD off in the settings, or SD
			// on mobile data), so the rows are then limited to SD class.
			builder.addCondition("disableHD", "l.class = ?", "SD");
		}
		
		listDelegate.setQueryParams(builder.build());
	}
	
	public TrackListAdapter(
		Context context, String[] listConstraint, String year, int listType)
	{
		this(context, listConstraint, year, null, listType);
	}

	@Override
	final AbstractItemCursorDelegate createDelegate(Context context)
	{
	    return listDelegate = new LibraryCursorDelegate(context);
	}
	
	@Override
	protected final View newView(ViewGroup parent) 
	{
	    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.checkbox_list_item, null);
	    
	    CheckboxViewHolder holder = new CheckboxViewHolder();
	    holder.titleView = view.findViewById(android.R.id.text1);
	    holder.subtitleView = view.findViewById(android.R.id.text2);
	    holder.checkBox = view.findViewById(R.id.playlistCheckBox);
	    // A row click toggles the checkbox, and this listener then flips the key's membership, so
	    // tapping the row and tapping the box do the same thing.
	    holder.checkBox.setOnCheckedChangeListener(checkListener);
	    
	    view.setTag(holder);
	    view.setOnClickListener(rowClickListener);
	    
        return view;
	}
	
	private SelectionChangeListener checkListener = new SelectionChangeListener();
	
	private final class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public final void onCheckedChanged(CompoundButton button, boolean checked) 
		{
			// The key is the one getViewAt stored on the button for the row it currently shows.
			String cacheKey = (String) button.getTag();
			if (selectedIds.contains(cacheKey))
			{
				selectedIds.remove(cacheKey);
			}
			else
			{
				selectedIds.add(cacheKey);
			}
		}
	}
	
	public static String joinKey(int daapServerId, int daapSongId)
	{
	    // Server 3 and song 17 give "3.17".
	    return String.format("%s.%s", String.valueOf(daapServerId), String.valueOf(daapSongId));
	}
	
	private View.OnClickListener rowClickListener = 
		v -> ((CheckboxViewHolder) v.getTag()).checkBox.toggle();
	
	@Override
	protected final View getViewAt(int position, View convertView) 
	{
		Cursor cursor = getItemCursor(position);
		CheckboxViewHolder holder = (CheckboxViewHolder) convertView.getTag();
		TextView titleView = holder.titleView;
		TextView subtitleView = holder.subtitleView;
		CompoundButton checkBox = holder.checkBox;

		String cacheKey = joinKey(
			cursor.getInt(serverIdColumn), cursor.getInt(songIdColumn));
		
		checkBox.setTag(cacheKey);
		// The listener is detached while the recycled box is set, so binding a row never changes
		// selectedIds.
		checkBox.setOnCheckedChangeListener(null);
		// The box shows selectAll flipped for listed keys: with selectAll true, a listed key shows
		// unchecked.
		if (selectedIds.contains(cacheKey))
		{
			checkBox.setChecked(!selectAll);
		}
		else
		{
			checkBox.setChecked(selectAll);
		}
		
		checkBox.setOnCheckedChangeListener(checkListener);

		String subtitle;
		String title = cursor.getString(titleColumn);

		// Lists of types 2 and 4 fix the artist by a condition, so they show the album under the
		// title; the other types show the artist.
		switch (listType) 
		{
            case 2:
            case 4:
                subtitle = cursor.getString(albumColumn);
                break;
                
            default:
                subtitle = cursor.getString(artistColumn);
                break;
		}
		
		titleView.setText(title);
		subtitleView.setText(subtitle);
		
		return convertView;
	}
	
	private static String[] buildProjection(boolean sdOnly, boolean hdPreferred) 
	{
		// Song, artist and album come straight from the grouped row l; the other columns are taken
		// from one format row of the same track.
		return AppUtils.arrayOf(new String[] {
                buildAliasedColumn("ll.daap_server_id", "daap_server_id", sdOnly, hdPreferred),
                buildAliasedColumn("ll.daap_song_id", "daap_song_id", sdOnly, hdPreferred),
                "l.song_name AS song_name",
                "l.artist_name AS artist_name",
                "l.album_name AS album_name",
                buildAliasedColumn("ll.year", "year", sdOnly, hdPreferred),
                buildAliasedColumn("ll.disc_number", "disc_number", sdOnly, hdPreferred),
                buildAliasedColumn("ll.track_number", "track_number", sdOnly, hdPreferred),
                buildAliasedColumn("ll.size", "size", sdOnly, hdPreferred),
                buildAliasedColumn("ll.album_artist_name", "album_artist_name", sdOnly, hdPreferred),
                buildAliasedColumn("ll.compilation", "compilation", sdOnly, hdPreferred),
                buildAliasedColumn("ll.format", "format", sdOnly, hdPreferred),
                buildAliasedColumn("ll.bitrate", "bitrate", sdOnly, hdPreferred),
                buildAliasedColumn("ll.user_rating", "user_rating", sdOnly, hdPreferred)
		        });
	}
	
	// Correlated subquery taking the column from the first matching format row of the same song.
	private static String buildAliasedColumn(String column, String alias, boolean sdOnly, boolean hdPreferred) 
	{
	    QueryBuilder.QueryBuilderConfig builder = QueryBuilder.builder();
	    builder.from("library_audio_format ll")
	        .columns(AppUtils.arrayOf(new String[] { column }))
	        .addCondition("join",
                "ll.song_name = l.song_name AND ll.artist_name = l.artist_name AND ll.album_name = l.album_name AND ll.year = l.year", 
                AppUtils.arrayOf(new String[] { "" }));

	    // With sdOnly, only SD rows qualify, taken in format_id order; otherwise hdPreferred sorts
	    // by class before format_id.
	    if (sdOnly)
	    {
	        builder.addCondition("disableHD", "ll.class = 'SD'", AppUtils.arrayOf(new String[] { "" })).orderBy("ll.format_id");
	    }
	    else
	    {
	        builder.orderBy(hdPreferred ? "ll.class, ll.format_id" : "ll.format_id");
	    }

	    // Only the SQL text is used, so the arguments that build derives are dropped; the join
	    // clauses have no markers to bind.
	    return Strings.parenthesize(builder.build().buildQuery()) + Strings.format(" AS %s", new Object[] { alias });
	}
}
