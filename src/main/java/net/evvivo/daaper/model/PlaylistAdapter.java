/*
 * Lists the playlists of servers that are in view, one row per playlist with its name, song count
 * and server display name. The delegate holds the join query built from projection. It counts the
 * same join with the same filter, so the row count matches the listed rows. Rows whose server is
 * offline or not authenticated are drawn disabled, and an indicator shows while the delegate
 * reports ready.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.evvivo.daaper.R;

public final class PlaylistAdapter extends ItemCursorAdapter
{
    /**
     * These columns are read back by their bare names (name, count, online, authenticated,
     * display_name) in getViewAt and isUnavailable.
     */
    private static final String[] projection = new String[] {
        "p.daap_server_id",
        "p.daap_playlist_id",
        "p.name",
        "p.count",
        "dss.online",
        "dss.authenticated",
        "dss.display_name"
    };
    
    private static final class PlaylistViewHolder
    {
        TextView titleView;
        TextView subtitleView;
        View indicatorView;
    }

    public PlaylistAdapter(Context context)
    {
        super(context);
    }
    
    @Override
    protected final View newView(ViewGroup parent) 
    {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.twoline_list_item_frame, parent, false);
        
        PlaylistViewHolder holder = new PlaylistViewHolder();
        holder.titleView = view.findViewById(android.R.id.text1);
        holder.subtitleView = view.findViewById(android.R.id.text2);
        holder.indicatorView = view.findViewById(R.id.filteredIndicator);
        
        // The holder lets getViewAt reach the child views of a recycled row without looking them
        // up again.
        view.setTag(holder);
        
        return view;
    }

    /**
     * Set by createDelegate; getViewAt reads its ready state.
     */
    public PlaylistCursorDelegate cursorDelegate;
    
    @Override
    final AbstractItemCursorDelegate createDelegate(Context context)
    {
    	return cursorDelegate = new PlaylistCursorDelegate(context);
    }

    /**
     * True when either flag is 0, so a row counts as available only when its server is both online
     * and authenticated.
     */
    public static boolean isUnavailable(Cursor cursor)
    {
        return cursor.getInt(cursor.getColumnIndex("online")) == 0
            || cursor.getInt(cursor.getColumnIndex("authenticated")) == 0;
    }

    @Override
    protected final View getViewAt(int position, View convertView) 
    {
        Cursor cursor = getItemCursor(position);
        PlaylistViewHolder holder = (PlaylistViewHolder) convertView.getTag();
        TextView titleView = holder.titleView;
        TextView subtitleView = holder.subtitleView;
        View indicatorView = holder.indicatorView;
        
        boolean unavailable = isUnavailable(cursor);
        titleView.setEnabled(!unavailable);
        subtitleView.setEnabled(!unavailable);

        // A name "Jazz" with count 12 gives the title "Jazz (12)". If the cursor cannot be read at
        // this position, both texts keep what the recycled view showed before.
        try
        {
        	titleView.setText(String.format("%s (%d)", 
        	    cursor.getString(cursor.getColumnIndex("name")),
        	    cursor.getInt(cursor.getColumnIndex("count"))));
        	subtitleView.setText(cursor.getString(cursor.getColumnIndex("display_name")));
        }
        catch (CursorIndexOutOfBoundsException x)
        {
        	String.format("position %d", position);
        }
        
        indicatorView.setVisibility(cursorDelegate.isReady() ? View.VISIBLE : View.INVISIBLE);
        
        return convertView;
    }
    
	public final class PlaylistCursorDelegate extends AbstractItemCursorDelegate
	{
		public PlaylistCursorDelegate(Context context)
		{
			super(new DaapDatabaseHelper(context));
	 		
	 		QueryBuilder.QueryBuilderConfig builder = QueryBuilder.builder();
	 		builder.from("playlist p INNER JOIN daap_server dss on p.daap_server_id = dss.daap_server_id and dss.in_view = 1")
	 		    .columns(projection);
	 		
	 		setQueryParams(builder.build());
	 	}
	
		/**
		 * Runs count(*) over the same join and the same where arguments as the list query; the
		 * single result row holds the total.
		 */
		@Override
		protected final int countRows() 
		{
			String[] columns = new String[] { "count(*)" };
			SQLiteDatabase db = getDatabase();
			QueryBuilder params = this.queryParams;
			
			Cursor cursor = db.query("playlist p INNER JOIN daap_server dss on p.daap_server_id = dss.daap_server_id and dss.in_view = 1",
			    columns, params.where, params.whereArgs, null, null, null);
			cursor.moveToFirst();
			int value = cursor.getInt(0);
			cursor.close();
			
			return value;
		}
	}
}
