/*
 * Lists songs from the song table with a section index grouped by the initial column and a text
 * filter. The SongCursorDelegate holds the query and counts rows with the same where args. filter
 * copies that query, adds or removes the name condition, marks the delegate ready while a filter
 * applies, and refreshes. loadSections resets the delegate and, unless it is ready, builds the
 * index on a worker with its own SongDatabase. Each row shows the title, a marker image when count
 * exceeds one, the artist, and the queued and filtered indicators.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.evvivo.android.storage.DebugCursorFactory;
import net.evvivo.daaper.R;
import net.evvivo.daaper.database.SongHelper;
import net.evvivo.task.EventTracker;

public final class SongIndexAdapter extends SectionedCursorAdapter 
{
	private static final String[] projection = OnlineColumn.withOnlineColumn(
		new String[] { "rowid", "song_name", "artist_name", 
	        "count", "queued" });
	
	private static final class SongViewHolder
	{
	    TextView titleView;
        TextView subtitleView;
        View queueIndicator;
        View filteredIndicator;
	}
	
	private PlusSquareDrawable spanHelper;
	/**
	 * -1 means the column indexes have not been looked up yet; getViewAt fills in all four on its
	 * first call.
	 */
	private int songNameIndex = -1;
	private int artistNameIndex;
	private int onlineIndex;
	private int countIndex;
	
	public SongIndexAdapter(Context context) 
	{
		super(context);

		spanHelper = new PlusSquareDrawable(context);
	}
	
	@Override
	protected final String sectionQuery() 
	{
		// Each row is one section: section is the initial, count is how many songs share it, and
		// rows are ordered by the first letter of song_name ignoring case. queryIndex reads the
		// section and count columns.
		return "SELECT    count(initial) AS count,   substr(song_name, 1, 1) COLLATE NOCASE AS fc,   initial AS section FROM   song GROUP BY   section ORDER BY   fc";
	}
	
	@Override
	protected final View newView(ViewGroup parent) 
	{
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.twoline_list_item_frame, parent, false);
        
        SongViewHolder holder = new SongViewHolder();
        holder.titleView = view.findViewById(android.R.id.text1);
        holder.subtitleView = view.findViewById(android.R.id.text2);
        holder.queueIndicator = view.findViewById(R.id.queueIndicator);
        holder.filteredIndicator = view.findViewById(R.id.filteredIndicator);
        
        view.setTag(holder);
        
        return view;
	}

	public final void filter(CharSequence constraint)
    {
        SongCursorDelegate delegate = (SongCursorDelegate) super.getDelegate();
        QueryBuilder.QueryBuilderConfig builder = QueryBuilder.copyBuilder(
            delegate.queryParams);
        
        // The trimmed text is wrapped for a substring match, so " abc " becomes "%abc%". A null or
        // empty constraint drops the condition and clears ready.
        if (constraint != null && constraint.length() > 0)
        {
            builder.addCondition("song",  
                "song_name like ?",
                String.format("%%%s%%", constraint.toString().trim()));
            delegate.ready = true;
        }
        else
        {
            builder.removeCondition("song"); 
            delegate.ready = false;
        }
        
        delegate.setQueryParams(builder.build());
        refresh();
    }
	
	@Override
	final View getViewAt(int position, View convertView) 
	{
        Cursor cursor = getItemCursor(position);
        SongViewHolder holder = (SongViewHolder) convertView.getTag();
        TextView titleView = holder.titleView;
        TextView subtitleView = holder.subtitleView;
        
        // Filtering changes only the where clause, so the column set, and with it these indexes,
        // stays valid for later cursors.
        if (songNameIndex < 0)
        {
        	songNameIndex = cursor.getColumnIndex("song_name");
        	artistNameIndex = cursor.getColumnIndex("artist_name");
        	onlineIndex = cursor.getColumnIndex("online");
        	countIndex = cursor.getColumnIndex("count");
        }
        
        String songName = cursor.getString(songNameIndex);
        String artistName = cursor.getString(artistNameIndex);
        int count = cursor.getInt(countIndex);
        boolean online = cursor.getInt(onlineIndex) != 0;
        
        spanHelper.createSpan(titleView.getLineHeight());
        
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(songName);
        // A trailing space is appended and covered by the span, so the marker image is drawn in
        // its place; "Song" gets the span over characters 4 to 5.
        if (count > 1)
        {
            builder.append(" ");
            
            builder.setSpan(spanHelper.span, builder.length() - 1, builder.length(), 0);
        }
        
        titleView.setText(builder);
        subtitleView.setText(artistName);
        titleView.setEnabled(online);
        subtitleView.setEnabled(online);

        View queueIndicator = holder.queueIndicator;
        View filteredIndicator = holder.filteredIndicator;
        
        queueIndicator.setVisibility(cursor.getInt(
            cursor.getColumnIndex("queued")) != 0 ? View.VISIBLE : View.INVISIBLE);
        
        // filter sets ready while a filter text applies, so this indicator marks filtered rows.
        filteredIndicator.setVisibility(((SongCursorDelegate) super.getDelegate()).isReady()
            ? View.VISIBLE : View.INVISIBLE);

        return convertView;
	}

	public final void reload()
	{
		((SongCursorDelegate) super.getDelegate()).reset();
	}
	
	@Override
	final AbstractItemCursorDelegate createDelegate(Context context) 
	{
		return new SongCursorDelegate(context);
	}
	
    private final class SongCursorDelegate extends AbstractItemCursorDelegate
    {
        private SongCursorDelegate(Context context)
        {
            super(new SongDatabase(context));
            
            QueryBuilder.QueryBuilderConfig builder = QueryBuilder.builder();
            builder.from("song")
                .columns(projection);
            
            setQueryParams(builder.build());
        }

        /**
         * Counts the song table with the current where args, so the total follows the active
         * filter.
         */
        @Override
        protected final int countRows()
        {
            String[] columns = new String[] { "count(*)" };
            SQLiteDatabase db = getDatabase();
            QueryBuilder params = this.queryParams;
            
            Cursor cursor = db.query("song", columns, params.where,
                params.whereArgs, null, null, null);
            cursor.moveToFirst();
            int value = cursor.getInt(0);
            cursor.close();
            
            return value;
        }
    }
	
	public final void loadSections(String token, EventTracker eventTracker)
	{
	    SongCursorDelegate delegate = (SongCursorDelegate) super.getDelegate();
	    
	    delegate.reset();
	    
	    // The index is built only when isReady is false. The worker gets a new SongDatabase
	    // because queryIndex opens and closes whatever handle it is given.
	    if (!delegate.isReady())
	    {
    	    buildIndex(token, eventTracker, new SongIndexInvoker(this), new SongDatabase(delegate.getContext()));
	    }
	}

    public static final class SongDatabase extends DaapDatabaseHelper
    {
        private final DebugCursorFactory cursorFactory = new DebugCursorFactory();
        
        public SongDatabase(Context context)
        {
            super(context);
        }
        
        /**
         * open() uses this helper, which receives the debug cursor factory held by this instance.
         */
        @Override
        protected final SQLiteOpenHelper createHelper()
        {
            return new SongHelper(context, cursorFactory);
        }
    }
}
