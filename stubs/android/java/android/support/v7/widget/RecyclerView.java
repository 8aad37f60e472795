/*
 * Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7, not served): a ListView
 * whose rows are the item views of the adapter's view holders. A holder is created when the list
 * has no row view to reuse and is bound each time its row shows a position. As in the library,
 * rows show once both an adapter and a layout manager are set.
 */
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ListView {

	private Adapter<ViewHolder> adapter;
	private LayoutManager layoutManager;
	private final Rows rows = new Rows();

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("unchecked")
	public void setAdapter(Adapter<? extends ViewHolder> adapter) {
		if (this.adapter != null) {
			this.adapter.observable.unregisterObserver(rows.observer);
		}
		this.adapter = (Adapter<ViewHolder>) adapter;
		rows.holders.clear();
		if (adapter != null) {
			adapter.observable.registerObserver(rows.observer);
		}
		show();
	}

	public void setLayoutManager(LayoutManager layout) {
		this.layoutManager = layout;
		show();
	}

	/**
	 * The library uses the hint to skip relayouts; a ListView lays its rows out the same way
	 * either way, so there is nothing to do here.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	private void show() {
		super.setAdapter(adapter != null && layoutManager != null ? rows : null);
	}

	/**
	 * Serves the adapter's item views to the ListView.
	 */
	private final class Rows extends BaseAdapter {
		final List<ViewHolder> holders = new ArrayList<>();
		final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		};

		@Override
		public int getCount() {
			return adapter.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			for (ViewHolder made : holders) {
				if (made.itemView == convertView) {
					holder = made;
					break;
				}
			}
			if (holder == null) {
				// The view type is always 0; the library passes the adapter's getItemViewType for
				// the position.
				holder = adapter.onCreateViewHolder(parent, 0);
				holders.add(holder);
			}
			adapter.onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}

	public static abstract class Adapter<VH extends ViewHolder> {
		private final DataSetObservable observable = new DataSetObservable();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			observable.notifyChanged();
		}
	}

	public static abstract class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public static abstract class LayoutManager {
	}
}
