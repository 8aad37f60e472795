/*
 * Shows each entry of a JSON array as one line of text in a list, using the platform's single-line
 * item layout.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONArray;

public class JsonStringAdapter extends BaseAdapter implements ListAdapter {
	private final JSONArray items;
	private final Context context;
	
	public JsonStringAdapter(Context context, JSONArray json) {
		assert (context != null);
		assert (json != null);
		
	    this.items = json;
	    this.context = context;
	}
	
	@Override
	public int getCount() {
		// A null array gives zero rows, since the asserts above do nothing unless assertions are
		// enabled.
		return items == null ? 0 : items.length();
	}
	
	private String getStringAt(int position) {
	    return items == null ? null : items.optString(position);
	}

	@Override
	public Object getItem(int position) {
		return getStringAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the string's hash, so equal strings at different positions share the same
		// id.
		return getStringAt(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
	    // A recycled view is reused as it is; only a new view is inflated, without a parent.
	    if (view == null) {
	        LayoutInflater inflater = LayoutInflater.from(context);
	        view = inflater.inflate(android.R.layout.simple_list_item_1, null);
	    }
	    
	    TextView tv = (TextView) view.findViewById(android.R.id.text1);
	    tv.setText(getStringAt(position));
		return view;
	}

}
