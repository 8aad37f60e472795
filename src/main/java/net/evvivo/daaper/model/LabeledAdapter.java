/*
 * Shows a list of Labeled items as single-line text rows using the platform simple_list_item_1
 * layout, with each row's text taken from getLabel. getView reuses the recycled view when it is a
 * TextView. Otherwise it inflates a new row without attaching it to the parent, leaving that to
 * the list.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class LabeledAdapter<T extends Labeled> extends ArrayAdapter<T> {

  public LabeledAdapter(Context context, List<T> options) {
    super(context, android.R.layout.simple_list_item_1, options);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    TextView itemView = convertView instanceof TextView ? (TextView) convertView :
        (TextView) LayoutInflater.from(parent.getContext())
            .inflate(android.R.layout.simple_list_item_1, parent, false);
    itemView.setText(getItem(position).getLabel());

    return itemView;
  }
}
