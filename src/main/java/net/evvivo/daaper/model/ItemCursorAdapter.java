/*
 * Supplies list rows from an AbstractItemCursorDelegate created by the subclass. If the source is
 * not open, getView opens the database and loads cursors, binds the row through getViewAt, then
 * closes everything again. The row count is kept in savedTotal while the source is closed.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ItemCursorAdapter extends BaseAdapter  {
	protected final String tag = getClass().getSimpleName();
	final AbstractItemCursorDelegate delegate;
	
	ItemCursorAdapter(Context context) {
		CacheContextWrapper wrapper = new CacheContextWrapper(context);
		// createDelegate runs inside this constructor, before any subclass field initialisers have
		// run, so implementations must not rely on subclass fields.
		delegate = createDelegate(wrapper);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Only the call that opened the source closes it again, so a source that was already open
		// stays open.
		boolean justOpen = !delegate.isSourceReady();
		if (justOpen)
			startLoading();
		
		View view = convertView;
		if (view == null)
			view = newView(parent);
		
		View ret = getViewAt(position, view);
		
		if (justOpen) {
			endLoading();
		}
		return ret;
	}
	
	public final void refresh() {
		getDelegate().reset();
		notifyDataSetChanged();
	}
	
	public final Cursor getItemCursor(int position) {
		return delegate.getCursor(position);
	}
	
	@Override
	public Object getItem(int position) {
		return getItemCursor(position);
	}
	
	@Override
	public long getItemId(int position) {
		return delegate.getItemId(position);
	}
	
	@Override
	public int getCount() {
		return delegate.getCount();
	}
	
	public final void startLoading() {
		delegate.owner.open();

		// Restoring savedTotal avoids a recount. Setting it back to zero lets getCount follow
		// totalRows again.
		if (delegate.savedTotal != 0) {
			delegate.totalRows = delegate.savedTotal;
				delegate.savedTotal = 0;
		} 
		delegate.loadCursors();
	}
	
	public final void endLoading() {
		delegate.closeCursors();
		delegate.owner.close();
		delegate.savedTotal = delegate.totalRows;
		delegate.totalRows = 0;
	}
	
	protected abstract View newView(ViewGroup parent);
	abstract AbstractItemCursorDelegate createDelegate(Context context);
	abstract View getViewAt(int position, View newView);
	
	AbstractItemCursorDelegate getDelegate() {
		return delegate;
	}
}
