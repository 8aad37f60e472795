/*
 * Feeds an ExpandableListView with play queue groups and their items, and lets the list be
 * searched. Group rows come from a PlayQueueCursor. Child rows come from one PlayqueueItemDelegate
 * per group position, created lazily and kept in either the unfiltered or the filtered map,
 * depending on whether a filter cursor is active. getFilter runs a LIKE query on a second database
 * helper and publishes a cursor of group and child positions, which nextPackedPosition walks; an
 * empty query closes that cursor and switches back to the unfiltered map. The drag-and-drop target
 * set by setDndTarget changes row backgrounds, and counts stay zero until load() has opened the
 * default database.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.R;
import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.controller.PlayQueueController;
import net.evvivo.daaper.view.CustomFontTextView;
import net.evvivo.daaper.view.RotatableBackgroundTextView;
import net.evvivo.daaper.view.fragment.PlayQueueFragment;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.lib.android.text.DrawableSpan;
import net.evvivo.lib.util.TypefaceCache;

public class PlayQueueAdapter extends BaseExpandableListAdapter implements Filterable {
	private final static String TAG = PlayQueueAdapter.class.getSimpleName();
	/**
	 * Columns used by the pre-API-9 query in queryItems; each count turns an id into a zero-based
	 * ordinal, e.g. groups with ids 3, 7 and 9 give id 7 the group_position 1.
	 */
	private static final String[] PROJECTION = new String[]{
			// position of group within the playqueue table
			"(SELECT count(*) FROM playqueue qq WHERE qq.playqueue_id < q.playqueue_id) AS group_position",
			// position of child within it's playqueue_item table
			"(SELECT count(*) FROM playqueue_item ii WHERE ii.playqueue_item_id < i.playqueue_item_id AND ii.playqueue_id = q.playqueue_id) AS child_position"
	};
	private final Context context;
	private final PlayQueueController player;
	public PlayQueueFragment.OnRowMenuListener listener;
	public int currentGroup = -1;
	/**
	 * A dndGroup of -1 means no drop target (see hasDndTarget); a dndChild of -1 with a valid
	 * dndGroup marks the group row itself.
	 */
	public int dndGroup = -1;
	public int dndChild = -1;
	/**
	 * Delegates per group position for the unfiltered list; filteredGroupItems holds the ones
	 * built while a filter cursor exists, so each side keeps its own cursors.
	 */
	public final Map<Integer, PlayqueueItemDelegate> groupItems;
	public final Map<Integer, PlayqueueItemDelegate> filteredGroupItems;
	/**
	 * Points at groupItems or filteredGroupItems; getGroupItem reads and fills whichever is
	 * current, and publishResults switches it.
	 */
	private Map<Integer, PlayqueueItemDelegate> visibleItems;
	public final DaapDatabaseHelper defaultDatabase;
	/**
	 * Separate helper, opened on the first non-empty filter and closed and nulled when the filter
	 * is cleared.
	 */
	public DaapDatabaseHelper database;
	public final AudioFileStore itemLoader;
	/**
	 * Set only by load(); while false, group and child counts are 0 and ids are 0.
	 */
	public boolean loaded;
	/**
	 * Negative marks a drop above the target, positive a drop below, and zero a delete, as the
	 * backgrounds chosen in the row views show.
	 */
	private int dndDirection;
	public boolean unfiltered;
	public CharSequence constraint;
	/**
	 * Result of the last filter query, with group_position and child_position as its first two
	 * columns; null when no filter is active.
	 */
	public Cursor cursor;
	public PlayQueueCursor playQueueCursor;

	public PlayQueueAdapter(Context context, PlayQueueController playQueue,
	                        PlayQueueFragment.OnRowMenuListener menuListener, boolean disableCachedSymbols) {
		this.context = context;
		player = playQueue;
		groupItems = new HashMap<>();
		filteredGroupItems = new HashMap<>();
		visibleItems = groupItems;
		unfiltered = true;
		defaultDatabase = new DaapDatabaseHelper(context);
		constraint = "";
		ExternalFilesLocator musicDirectory = ((DaaperApplication) context.getApplicationContext()).musicDirectory;
		// When cached symbols are disabled the store gets 0 instead of 25 as its last argument.
		itemLoader = new AudioFileStore(context, musicDirectory, disableCachedSymbols ? 0 : 25);
		listener = menuListener;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildCursor(groupPosition, childPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupCursor(groupPosition);
	}

	/**
	 * Only closes the filtered delegates' cursors; the map itself is emptied separately in
	 * publishResults.
	 */
	public final void releaseFilteredItems() {
		releaseItems(filteredGroupItems.values());
	}

	public final void resetGroupItems() {
		recycleItems(groupItems.values());
		unfiltered = true;
	}

	/**
	 * Reloads each delegate's cursors instead of discarding the delegates, so existing group
	 * positions keep their objects.
	 */
	public static void recycleItems(Collection<PlayqueueItemDelegate> items) {
		for (PlayqueueItemDelegate item : items) {
			item.loadCursors();
		}
	}
	// filtering stuff

	@Override
	public final Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				PlayQueueAdapter.this.constraint = constraint.toString();
				FilterResults results = new FilterResults();
				if (constraint.length() != 0) {
					// The filter gets its own helper, opened once and reused for later queries
					// until the filter is cleared.
					if (database == null) {
						database = new DaapDatabaseHelper(defaultDatabase.context);
						database.open();
					}
					final SQLiteDatabase db = database.getDatabase();
					Cursor c = queryItems(db);
					results.values = c;
					results.count = c.getCount();
					Strings.format("cursor count %d ", results.count);
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (cursor != null) {
					cursor.close();
				}
				cursor = (Cursor) results.values;
				// Clearing the filter closes the filtered delegates' cursors and the filter
				// database, empties the filtered map, and reloads the unfiltered delegates if
				// unfiltered is false. It then switches back to groupItems.
				if (results.values == null) {
					releaseFilteredItems();
					if (database != null) {
						database.close();
					}
					database = null;
					filteredGroupItems.clear();
					if (!unfiltered) {
						resetGroupItems();
					}
					visibleItems = groupItems;
				} else {
					visibleItems = filteredGroupItems;
				}
				// The group cursor keeps the constraint so group names can be highlighted;
				// playQueueCursor must already be assigned when results arrive.
				playQueueCursor.setFilter(constraint);
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public final int getGroupCount() {
		return !loaded ? 0 : playQueueCursor.getCount();
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		// Calling getGroupItem here creates and caches the group's delegate the first time its
		// children are counted.
		return !loaded ? 0 : getGroupItem(groupPosition).getCount();
	}

	public final Cursor getGroupCursor(int groupPosition) {
		return playQueueCursor.getCursorAt(groupPosition);
	}

	public final Cursor getChildCursor(int groupPosition, int childPosition) {
		return getGroupItem(groupPosition).getCursorAt(childPosition);
	}

	@Override
	public final long getGroupId(int groupPosition) {
		// Returns the row's playqueue_id, or 0 before load().
		long id = 0;
		if (loaded) {
			final Cursor cursor = getGroupCursor(groupPosition);
			id = cursor.getLong(cursor.getColumnIndex("playqueue_id"));
		}
		return id;
	}

	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		long id = 0;
		if (loaded) {
			final Cursor cursor = getChildCursor(groupPosition, childPosition);
			id = cursor.getLong(cursor.getColumnIndex("playqueue_item_id"));
		}
		return id;
	}

	@Override
	public final boolean hasStableIds() {
		// Ids are the database keys from getGroupId and getChildId, not list positions.
		return true;
	}

	@Override
	public final View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final PlayQueueCursor groupCursor = playQueueCursor;
		// A group row is highlighted only when it is the drop target and no child of it is
		// targeted.
		final boolean isDndTarget = groupPosition == dndGroup && dndChild == -1;
		final int direction = dndDirection;
		// New rows get a GroupHolder tag and the cursor's shared click listener.
		// GroupOptionsClickListener finds that tag through the button's parent, so the button must
		// stay a direct child of the row root.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.playqueue_group_item, null);
			final PlayQueueCursor.GroupHolder newHolder = new PlayQueueCursor.GroupHolder();
			newHolder.label = (RotatableBackgroundTextView) convertView.findViewById(android.R.id.text1);
			newHolder.optionsButton = (ImageButton) convertView.findViewById(R.id.groupOptionsButton);
			newHolder.optionsButton.setOnClickListener(groupCursor.clickListener);
			convertView.setTag(newHolder);
		}
		final PlayQueueCursor.GroupHolder holder = (PlayQueueCursor.GroupHolder) convertView.getTag();
		final RotatableBackgroundTextView label = holder.label;
		final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
		final boolean hasBackground = label.getBackground() != null;
		// Layout is redone only when the wanted look differs; an expanded row needs the rotated,
		// top-rounded background, no bottom margin and 12dp bottom padding.
		if (isExpanded) {
			if (!hasBackground || !label.rotated) {
				label.setRotated(true);
				label.setBackgroundDrawable(label.getResources().getDrawable(R.drawable.rounded_border_top_playqueue));
				layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);
				label.setLayoutParams(layoutParams);
				label.setPadding(label.getPaddingLeft(), label.getPaddingTop(), label.getPaddingRight(),
						AppUtils.dpToPx(convertView.getContext(), 12.0F));
			}
		} else {
			// The collapsed look is rebuilt if no background is set yet, if the row was last shown
			// expanded, or if its highlight changed. For example, a drag moving onto this
			// collapsed group flips highlighted to true and swaps in the top, bottom or delete
			// background according to the direction.
			final boolean highlightChanged = isDndTarget != holder.highlighted;
			if (highlightChanged) {
				holder.highlighted = isDndTarget;
			}
			if (!hasBackground || label.rotated || highlightChanged) {
				final int background = isDndTarget
						? direction < 0 ? R.drawable.rounded_border_playlist_list_dnd_top
						: direction > 0 ? R.drawable.rounded_border_playlist_list_dnd_bottom
						: R.drawable.rounded_border_playlist_list_dnd_delete : R.drawable.rounded_border_playlist_list;
				label.setRotated(false);
				// Padding is captured before the background changes, since setting a drawable
				// background can replace a view's padding; afterwards only the bottom padding is
				// changed, to 6dp.
				final int[] padding = PlayQueueCursor.getPadding(label);
				label.setBackgroundDrawable(label.getResources().getDrawable(background));
				layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
						AppUtils.dpToPx(convertView.getContext(), 6.0F));
				label.setLayoutParams(layoutParams);
				label.setPadding(padding[0], padding[1], padding[2], AppUtils.dpToPx(convertView.getContext(), 6.0F));
			}
		}
		// Without a ready source the label is blanked and the holder keeps its previous id and
		// position.
		if (!groupCursor.isSourceReady()) {
			label.setText("");
		} else {
			final Cursor cursor = groupCursor.getCursorAt(groupPosition);
			holder.groupId = cursor.getLong(groupCursor.idColumn);
			holder.groupPosition = groupPosition;
			final String name = cursor.getString(groupCursor.nameColumn);
			// symbol shown in front of the name depends on the queue type
			DrawableSpan symbol = null;
			// Symbols are created once per PlayQueueCursor on first use, sized to the label's line
			// height, and shared by every row of that type.
			switch (groupCursor.getTypeId(groupPosition)) {
				case 0:
					if (groupCursor.listSymbol == null) {
						groupCursor.listSymbol = new ListSymbolDrawable(convertView.getContext());
						groupCursor.listSymbol.createSpan(label.getLineHeight());
					}
					symbol = groupCursor.listSymbol;
					break;
				case 1:
					if (groupCursor.starSymbol == null) {
						groupCursor.starSymbol = new StarSymbolIcon(convertView.getContext());
						groupCursor.starSymbol.createSpan(label.getLineHeight());
					}
					symbol = groupCursor.starSymbol;
					break;
				case 2:
					if (groupCursor.discSymbol == null) {
						groupCursor.discSymbol = new DiscSymbolIcon(convertView.getContext());
						groupCursor.discSymbol.createSpan(label.getLineHeight());
					}
					symbol = groupCursor.discSymbol;
					break;
				case 4:
					if (groupCursor.librarySymbol == null) {
						groupCursor.librarySymbol = new LibrarySymbolDrawable(convertView.getContext());
						groupCursor.librarySymbol.createSpan(label.getLineHeight());
					}
					symbol = groupCursor.librarySymbol;
					break;
				default:
					break;
			}
			// A single space carries the symbol span and the name follows it, so name offsets in
			// builder are shifted by one.
			final SpannableStringBuilder builder = new SpannableStringBuilder(" ");
			builder.setSpan(symbol.span, builder.length() - 1, builder.length(), 0);
			builder.append(name);
			if (groupCursor.filter != null && groupCursor.filter.length() != 0) {
				final String filter = groupCursor.filter.toString();
				// the name is preceded by the symbol placeholder
				final int start = indexOfLowerCase(" " + name, filter.toLowerCase(Locale.getDefault()));
				// Offsets are found in the lowercased " " + name, so a name of "Rock Mix" with
				// filter "mix" gives start 6 and end 9, which spans "Mix" in builder; a miss gives
				// -1 and no highlight.
				final int end = matchEnd(start, filter.length());
				if (start >= 0) {
					SearchHighlighter.applyHighlight(builder, convertView.getContext(), start, end);
				}
			}
			label.setText(builder);
			label.setTypeface(TypefaceCache.getInstance().getTypeface(convertView.getContext(), "fonts/Raleway-Light.ttf"));
		}
		return convertView;
	}

	@Override
	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The delegate is fetched, and created if needed, even before load(); an unloaded list
		// gets the delegate's static placeholder view instead.
		final PlayqueueItemDelegate groupItem = getGroupItem(groupPosition);
		if (!loaded) {
			convertView = PlayqueueItemDelegate.getChildView(convertView, parent);
		} else {
			final Cursor cursor = groupItem.getCursor(childPosition);
			// A row shows as playing only if the queue is non-empty and the controller reports
			// this group and child as the current item.
			final boolean isPlaying = !player.isEmpty() && player.isCurrentItem(groupPosition, childPosition);
			final int state = player.getPlayerState();
			final boolean isDndTarget = groupPosition == dndGroup && childPosition == dndChild;
			final int direction = dndDirection;
			final Context context = parent.getContext();
			final PlayqueueItemDelegate.ViewHolder holder;
			// The holder caches every sub-view and wires the options button once, at inflation;
			// recycled views reuse it, so each field shown below must be set again on every bind.
			if (convertView == null) {
				convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.playqueue_child_item, null);
				holder = new PlayqueueItemDelegate.ViewHolder();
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
				holder.optionsButton = (ImageButton) holder.container.findViewById(R.id.childOptionsButton);
				holder.optionsButton.setOnClickListener(groupItem.clickListener);
				convertView.setTag(holder);
			} else {
				holder = (PlayqueueItemDelegate.ViewHolder) convertView.getTag();
			}
			// Ids and positions are written on every bind, so later reads of the holder see the
			// row that is currently bound.
			holder.serverId = cursor.getLong(groupItem.daapServerIdIndex);
			holder.songId = cursor.getLong(groupItem.daapSongIdIndex);
			holder.groupPosition = groupPosition;
			holder.childPosition = childPosition;
			final LinearLayout item = holder.item;
			final CustomFontTextView songName = holder.songName;
			final ImageView songSymbol = holder.songSymbol;
			final CharSequence songText = groupItem.getSongName(cursor);
			CharSequence singerText = null;
			CharSequence albumText = null;
			TextView singerName;
			TextView albumName;
			ImageView singerSymbol;
			ImageView albumSymbol;
			// the queue type decides whether artist and album rows are shown
			switch (groupItem.typeId) {
				// Any type other than -1, 1 and 2 first makes both the artist and album rows
				// visible, then falls through to case -1 to fill both; case -1 fills both without
				// touching visibility.
				default:
					if (holder.albumItem.getVisibility() == View.GONE) {
						holder.albumItem.setVisibility(View.VISIBLE);
						holder.albumPadding.setVisibility(View.GONE);
					}
					if (holder.singerItem.getVisibility() == View.GONE) {
						holder.singerItem.setVisibility(View.VISIBLE);
					}
				case -1:
					singerName = holder.singerName;
					albumName = holder.albumName;
					singerText = groupItem.getArtistName(cursor);
					albumText = groupItem.getAlbumName(cursor);
					singerSymbol = holder.singerSymbol;
					albumSymbol = holder.albumSymbol;
					break;
				// Type 1 hides the album row and shows the padding in its place, leaving only the
				// artist. Type 2 hides the artist row instead. The views left null are skipped by
				// the null checks below.
				case 1:
					if (holder.albumItem.getVisibility() != View.GONE) {
						holder.albumItem.setVisibility(View.GONE);
						holder.albumPadding.setVisibility(View.VISIBLE);
					}
					if (holder.singerItem.getVisibility() == View.GONE) {
						holder.singerItem.setVisibility(View.VISIBLE);
					}
					singerName = holder.singerName;
					singerText = groupItem.getArtistName(cursor);
					singerSymbol = holder.singerSymbol;
					albumName = null;
					albumSymbol = null;
					break;
				case 2:
					if (holder.singerItem.getVisibility() != View.GONE) {
						holder.singerItem.setVisibility(View.GONE);
					}
					if (holder.albumItem.getVisibility() == View.GONE) {
						holder.albumItem.setVisibility(View.VISIBLE);
						holder.albumPadding.setVisibility(View.GONE);
					}
					albumName = holder.albumName;
					albumText = groupItem.getAlbumName(cursor);
					albumSymbol = holder.albumSymbol;
					singerName = null;
					singerSymbol = null;
					break;
			}
			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
			holder.cachedSymbol.setVisibility(groupItem.controller.isTrackCached(holder.serverId, holder.songId) ? View.VISIBLE : View.GONE);
			// A recycled row may have been a last child before, so the bottom margin is set both
			// ways: 6dp for the group's last child, 0 otherwise.
			if (isLastChild) {
				layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
						AppUtils.dpToPx(item.getContext(), 6.0F));
				item.setLayoutParams(layoutParams);
			} else {
				layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);
				item.setLayoutParams(layoutParams);
			}
			// Player state 2 shows the switcher's first child and any other state shows the
			// second; state 5 also selects the indicator.
			if (isPlaying) {
				holder.playingIndicatorSwitcher.setVisibility(View.VISIBLE);
				holder.playingIndicatorSwitcher.setDisplayedChild(state == 2 ? 0 : 1);
				holder.playingIndicator.setSelected(state == 5);
			} else {
				holder.playingIndicatorSwitcher.setVisibility(View.INVISIBLE);
			}
			songName.setSelected(isPlaying);
			songSymbol.setSelected(isPlaying);
			if (singerName != null) {
				singerName.setSelected(isPlaying);
				singerSymbol.setSelected(isPlaying);
			}
			if (albumName != null) {
				albumName.setSelected(isPlaying);
				albumSymbol.setSelected(isPlaying);
			}
			// Text is enabled only when the item has a server id; the symbols are enabled
			// separately, and only for FLAC or WAV formats.
			final boolean available = groupItem.hasServerId(cursor);
			songName.setEnabled(available);
			if (singerName != null) {
				singerName.setEnabled(available);
			}
			if (albumName != null) {
				albumName.setEnabled(available);
			}
			final Resources resources = context.getResources();
			final String format = cursor.getString(groupItem.formatIndex);
			final boolean lossless = "FLAC".equals(format) || "WAV".equals(format);
			songSymbol.setEnabled(lossless);
			if (singerSymbol != null) {
				singerSymbol.setEnabled(lossless);
			}
			if (albumSymbol != null) {
				albumSymbol.setEnabled(lossless);
			}
			// The target row's background shows the drop direction: top for negative, bottom for
			// positive, delete for zero.
			if (isDndTarget) {
				AppUtils.setBackground(item,
						resources.getDrawable(direction < 0 ? R.drawable.dnd_target_top
								: direction > 0 ? R.drawable.dnd_target_bottom : R.drawable.dnd_target_delete));
			} else {
				AppUtils.setBackground(item,
						ResourcesCompat.getDrawable(resources, R.drawable.playqueue_item_background_selector, null));
			}
			SpannableStringBuilder songBuilder;
			SpannableStringBuilder albumBuilder;
			SpannableStringBuilder singerBuilder;
			// Highlighting needs a non-empty search constraint on the delegate and a found column
			// of 1 for this row. Otherwise the builders stay null and plain text is set, which
			// also drops spans left on a recycled view.
			if (groupItem.searchConstraint != null && groupItem.searchConstraint.length() != 0
					&& cursor.getInt(groupItem.foundIndex) == 1) {
				final String filter = groupItem.searchConstraint.toString();
				songBuilder = new SpannableStringBuilder(songText);
				if (singerName != null) {
					singerBuilder = new SpannableStringBuilder(singerText);
				} else {
					singerBuilder = null;
				}
				if (albumName != null) {
					albumBuilder = new SpannableStringBuilder(albumText);
				} else {
					albumBuilder = null;
				}
				final String lowerFilter = filter.toLowerCase(Locale.getDefault());
				// Each field is matched on its own, case-insensitively in the default locale; the
				// casts require the delegate's texts to be Strings.
				final int songStart = indexOfLowerCase((String) songText, lowerFilter);
				final int length = filter.length();
				final int songEnd = matchEnd(songStart, length);
				if (songStart >= 0) {
					SearchHighlighter.applyHighlight(songBuilder, context, songStart, songEnd);
				}
				if (singerName != null) {
					final int start = indexOfLowerCase((String) singerText, lowerFilter);
					final int end = matchEnd(start, length);
					if (start >= 0) {
						SearchHighlighter.applyHighlight(singerBuilder, context, start, end);
					}
				}
				if (albumName != null) {
					final int start = indexOfLowerCase((String) albumText, lowerFilter);
					final int end = matchEnd(start, length);
					if (start >= 0) {
						SearchHighlighter.applyHighlight(albumBuilder, context, start, end);
					}
				}
			} else {
				albumBuilder = null;
				singerBuilder = null;
				songBuilder = null;
			}
			songName.setText(songBuilder != null ? songBuilder : songText);
			if (singerName != null) {
				singerName.setText(singerBuilder != null ? singerBuilder : singerText);
			}
			if (albumName != null) {
				albumName.setText(albumBuilder != null ? albumBuilder : albumText);
			}
		}
		return convertView;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Only stores the target, with dragMode becoming dndDirection; rows show the new backgrounds
	 * once the list rebinds them.
	 */
	public final void setDndTarget(int dragMode, int group, int child) {
		dndGroup = group;
		dndChild = child;
		dndDirection = dragMode;
		Strings.format("setCurrentDnDTarget %d %d %d", dragMode, group, child);
	}

	public final boolean hasDndTarget() {
		// A negative group, such as the initial -1, means there is no target.
		return dndGroup >= 0;
	}

	public static void releaseItems(Collection<PlayqueueItemDelegate> items) {
		for (PlayqueueItemDelegate item : items) {
			item.closeCursors();
		}
	}

	public final void load() {
		// Opens the default database only when the group cursor isn't loading and the database
		// isn't open yet; loaded becomes true only when it is opened here.
		if ((playQueueCursor == null || !playQueueCursor.loading) && !defaultDatabase.isOpen()) {
			defaultDatabase.open();
			loaded = true;
		}
	}

	public final boolean hasCursor() {
		return cursor != null;
	}

	/**
	 * Unlike releaseItems, this also empties both maps, so later calls to getGroupItem build fresh
	 * delegates.
	 */
	public final void clearItems() {
		for (PlayqueueItemDelegate item : groupItems.values()) {
			item.closeCursors();
		}
		groupItems.clear();
		for (PlayqueueItemDelegate item : filteredGroupItems.values()) {
			item.closeCursors();
		}
		filteredGroupItems.clear();
	}

	/**
	 * Walks the filter results one row at a time from the cursor's current position; -1 means
	 * there is no filter cursor or no further match.
	 */
	public final long nextPackedPosition() {
		long packedPosition = -1;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				packedPosition = currentPackedPosition();
			}
		}
		return packedPosition;
	}

	public final long currentPackedPosition() {
		// Columns 0 and 1 are group_position and child_position in both query forms. A
		// child_position of -1 comes from the group-name half of the UNION and yields a group
		// packed position.
		final int groupPosition = cursor.getInt(0);
		final int childPosition = cursor.getInt(1);
		final long packedPosition;
		if (childPosition < 0) {
			packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
		} else {
			packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
		}
		return packedPosition;
	}

	/**
	 * Returns the cached delegate for the position in whichever map is visible, building and
	 * caching one on first access.
	 */
	public final PlayqueueItemDelegate getGroupItem(int groupPosition) {
		final PlayqueueItemDelegate item;
		final boolean hasCursor = hasCursor();
		if (visibleItems.containsKey(groupPosition)) {
			item = visibleItems.get(groupPosition);
			// A cached delegate gets the current constraint only while a filter cursor exists and
			// the text has changed.
			if (hasCursor && !constraint.equals(item.searchConstraint)) {
				item.setSearchConstraint(constraint);
			}
		} else {
			// A new delegate reads from the filter database with the constraint while filtering,
			// or from the default database with an empty constraint.
			final DaapDatabaseHelper db = hasCursor ? database : defaultDatabase;
			final int typeId = playQueueCursor.getTypeId(groupPosition);
			item = new PlayqueueItemDelegate(itemLoader, listener, db, getGroupId(groupPosition), typeId, hasCursor ? constraint : "");
			visibleItems.put(groupPosition, item);
		}
		return item;
	}

	public final Cursor queryItems(final SQLiteDatabase db) {
		// The trimmed constraint is wrapped for a substring LIKE, e.g. " mix " becomes "%mix%",
		// and bound as an argument: twice on API 9+, once below.
		final String argument = Strings.format("%%%s%%", ((String) constraint).trim());
		final Cursor c;
		// Items match on song, artist and album joined by spaces, with the artist blanked for type
		// 2 queues and the album for type 1, mirroring which rows getChildView shows.
		if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
			// inner join for item, union for group
			c = db.rawQuery("SELECT\n" +
					"( SELECT count(*) FROM playqueue qq WHERE qq.playqueue_id < q.playqueue_id ) AS group_position,\n" +
					"( SELECT count(*) FROM playqueue_item ii WHERE ii.playqueue_item_id < i.playqueue_item_id AND ii.playqueue_id = q.playqueue_id ) AS child_position\n" +
					"FROM  playqueue q\n" +
					"INNER JOIN playqueue_item i ON q.playqueue_id = i.playqueue_id\n" +
					"AND i.song_name || ' ' || ( CASE WHEN q.type_id = 2 THEN '' ELSE i.artist_name END ) || ' ' || ( CASE WHEN q.type_id = 1 THEN '' ELSE i.album_name END ) LIKE ?\n" +
					"UNION\n" +
					"SELECT( SELECT count(*) FROM playqueue qq WHERE qq.playqueue_id < q.playqueue_id ) AS group_position, -1\n" +
					"FROM  playqueue q\n" +
					"WHERE q.name like ?",
					new String[]{argument, argument});
		} else {
			// below API level 9 only items are matched, group names are not
			c = db.query("playqueue q" +
							" INNER JOIN playqueue_item i" +
							" on q.playqueue_id = i.playqueue_id" +
							" AND i.song_name || ' ' || ( CASE WHEN q.type_id = 2 THEN '' ELSE i.artist_name END ) || ' ' || ( CASE WHEN q.type_id = 1 THEN '' ELSE i.album_name END ) LIKE ?",
					PROJECTION,
					null,
					new String[]{argument},
					null,
					null,
					null);
		}
		return c;
	}

	private static int matchEnd(int start, int length) {
		// -1 marks no match; otherwise the end is exclusive, e.g. start 6 and length 3 give 9.
		return start < 0 ? -1 : start + length;
	}

	private static int indexOfLowerCase(String text, String lowerCaseQuery) {
		// Only the text is lowercased here; callers must pass an already lowercased query.
		return text.toLowerCase(Locale.getDefault()).indexOf(lowerCaseQuery);
	}
}
