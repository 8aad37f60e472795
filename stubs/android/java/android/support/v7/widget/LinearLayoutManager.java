/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager (recyclerview-v7, not served): the
 * layout manager the RecyclerView stand-in waits for before it shows rows.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public static final int VERTICAL = 1;

	public LinearLayoutManager(Context context) {
	}

	/**
	 * The ListView behind the stand-in always lays rows out vertically, which is VERTICAL, so
	 * there is nothing to set.
	 */
	public void setOrientation(int orientation) {
	}
}
