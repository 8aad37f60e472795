/*
 * Shows artists from the "artist" table in a sectioned list. A row shows the name, with a marker
 * when the artist has more than one song, is disabled when offline, and shows a filter icon when
 * the album list has that artist selected. The AlbumAdapter is reached through MainActivity's
 * "Album" fragment on the first bind and kept. buildList builds the section index in the
 * background on a fresh helper, and findArtistsByPrefix lists names that begin with a given word.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;
import net.evvivo.daaper.view.fragment.AlbumFragment;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.task.EventTracker;
import net.evvivo.android.storage.DebugCursorFactory;

public final class ArtistAdapter extends SectionedCursorAdapter {

  /**
   * Artist table columns, plus whatever OnlineColumn.withOnlineColumn adds.
   */
  private static final String[] artistColumns;

  private int songCountIndex;

  private int onlineIndex;

  /**
   * -1 marks the column indexes as not yet read; the first getViewAt sets all three.
   */
  private int artistNameIndex = -1;

  public final ArtistDelegate artistDelegate;

  private final ArtistHelper helper;

  /**
   * Null until the first bind, which fetches it from the Album fragment.
   */
  private AlbumAdapter albumAdapter;

  private PlusSquareDrawable highlighter;

  static {
    artistColumns = OnlineColumn.withOnlineColumn(new String[] {"artist_name", "song_count", "queued"});
  }

  public ArtistAdapter(Context context) {
    super(context);

    this.artistDelegate = (ArtistDelegate) getDelegate();
    this.helper = (ArtistHelper) artistDelegate.getOwner();

    this.highlighter = new PlusSquareDrawable(context);
  }

  @Override
  final AbstractItemCursorDelegate createDelegate(Context context) {
    return new ArtistDelegate(context);
  }

  public static DatabaseAccess createHelper(Context context) {
    return new ArtistHelper(context);
  }

  /**
   * Builds the section index in the background; the result is stored under token.
   */
  public final void buildList(String token, EventTracker eventTracker) {
    // ArtistAdapterCallback runs queryIndex on the new helper, leaving the adapter's own helper
    // untouched.
    buildIndex(token, eventTracker, new ArtistAdapterCallback(this), createHelper(helper.context));
  }

  public final boolean isArtistSelected(int position) {
    // Returns the row's online state from OnlineColumn.isOnline; the album selection is not
    // consulted.
    return OnlineColumn.isOnline(getItemCursor(position));
  }

  /* ------------- VIEWS -------------*/

  @Override
  protected final View newView(ViewGroup parent) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_frame, parent, false);

    ArtistViewHolder holder = new ArtistViewHolder();
    // Caches the row's views in a holder set as the view's tag, so getViewAt needs no lookups.
    holder.nameText = (TextView) view.findViewById(R.id.listItem);
    holder.filterButton = (ImageButton) view.findViewById(R.id.filterIndicator);
    holder.filteredIndicator = view.findViewById(R.id.filteredIndicator);
    view.setTag(holder);

    return view;

  }

  @Override
  final View getViewAt(int position, View view) {
    final Cursor cursor = getItemCursor(position);
    final ArtistViewHolder holder = (ArtistViewHolder) view.getTag();

    final TextView nameText = holder.nameText;
    final ImageView filterIndicator = holder.filterButton;
    final View filteredIndicator = holder.filteredIndicator;

    if (artistNameIndex < 0) {
      artistNameIndex = cursor.getColumnIndex("artist_name");
      songCountIndex = cursor.getColumnIndex("song_count");
      onlineIndex = cursor.getColumnIndex("online");
    }

    // Rebuilt every bind at the name's line height; a trailing space carries it when song_count is
    // above 1.
    highlighter.createSpan(nameText.getLineHeight());
    
    final String name = cursor.getString(artistNameIndex);
    final int songCount = cursor.getInt(songCountIndex);
    final boolean online = cursor.getInt(onlineIndex) != 0;
    
    final SpannableStringBuilder b = new SpannableStringBuilder();
    b.append(name);
    if (songCount > 1) {
      b.append(" ");
      b.setSpan(highlighter.span, b.length() - 1, b.length(), 0);
    }
    
    nameText.setText(b);
    // Offline artists stay listed but are drawn disabled.
    nameText.setEnabled(online);

    // Requires helper.context to be a ContextWrapper whose base is MainActivity, and the "Album"
    // fragment to be an AlbumFragment holding an AlbumAdapter; any other type fails the cast.
    if (albumAdapter == null)
      albumAdapter = (AlbumAdapter) ((AlbumFragment) ((MainActivity) 
          ((ContextWrapper) helper.context).getBaseContext()).getFragment("Album")).getListAdapter();
    if (albumAdapter.isSelected(name))
      filterIndicator.setVisibility(View.VISIBLE);
    else
      filterIndicator.setVisibility(View.INVISIBLE);

    // The filtered indicator follows the delegate's ready state, not the artist's selection.
    filteredIndicator.setVisibility(artistDelegate.isReady() ? View.VISIBLE : View.INVISIBLE);

    return view;
  }

  @Override
  protected final String sectionQuery() {
    // Counts artists per initial, ordered by first character ignoring case.
    return String.format("SELECT " +
        "  count(initial) AS count, " +
        "  substr(artist_name, 1, 1) COLLATE NOCASE AS fc, " +
        "  initial AS section " +
        "FROM " +
        "  artist " +
        "GROUP BY " +
        "  section " +
        "ORDER BY " +
        "  fc",
        getDelegate().queryParams.where);
  }
  
  public final List<String> findArtistsByPrefix(String name) {
    final SQLiteDatabase db = delegate.getOwner().getDatabase();
    // The pattern name + " %" matches names that start with the given word and a space. Example:
    // "Tom" matches "Tom Band" but neither "Tom" alone nor "Tomas".
    final Cursor cursor = db.query("artist", 
        AppUtils.arrayOf(new String[] {"artist_name"}), "artist_name like ?",
        AppUtils.arrayOf(new String[] {name + " %"}), null, null, null);
    try {
      final int count = cursor.getCount();
      // No match gives the shared immutable empty list, so callers must not add to it.
      if (count == 0)
        return Collections.emptyList();
      
      final List<String> values = new ArrayList<String>(count);
      cursor.moveToFirst();
      do {
        values.add(cursor.getString(0));
      } while (cursor.moveToNext());
      return values;
    } finally {
      cursor.close();
    }
  }

  /* ------------- HOLDER -------------*/

  private static final class ArtistViewHolder {

    TextView nameText;

    ImageButton filterButton;

    View filteredIndicator;

    private ArtistViewHolder() {
    }
  }

  /* ------------- DELEGATE -------------*/

  public final class ArtistDelegate extends AbstractItemCursorDelegate {

    public ArtistDelegate(Context context) {
      super(ArtistAdapter.createHelper(context));

      final QueryBuilder.QueryBuilderConfig queryParams = QueryBuilder.builder();
      queryParams.from("artist").columns(artistColumns);
      setQueryParams(queryParams.build());
    }

    @Override
    protected final int countRows() {
      final SQLiteDatabase db = getDatabase();
      final QueryBuilder params = queryParams;
      // count(*) on the artist table under the current where clause; the aggregate always returns
      // one row.
      final Cursor cursor = db.query("artist", new String[] {"count(*)"}, 
          params.where, params.whereArgs, null, null, null);
      
      cursor.moveToFirst();
      int n = cursor.getInt(0);
      cursor.close();

      return n;
    }
  }
  
  /* ------------- HELPER -------------*/

  public static final class ArtistHelper extends DaapDatabaseHelper {

    public ArtistHelper(Context context) {
      super(context);
    }

    @Override
    protected final SQLiteOpenHelper createHelper() {
      // Opens the artist database with a DebugCursorFactory for its cursors.
      return new net.evvivo.daaper.database.ArtistHelper(
          context, 
          new DebugCursorFactory());
    }
  }
}
