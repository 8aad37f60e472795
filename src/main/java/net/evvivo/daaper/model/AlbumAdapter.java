/*
 * Shows albums in a sectioned list, reading either the per-album table "album" or grouped rows of
 * "library" when artists are selected. applyArtistConstraint switches between the two. It rewrites
 * the delegate's query, flips AlbumHelper.showingAll, attaches or detaches the "daaper" database,
 * then resets the delegate and redraws. getViewAt binds each row: a marker after the name when the
 * album has more than one song, the artist, the year, the enabled state from the online column,
 * and a filtered indicator. buildList snapshots the selection into sectionArtists, and
 * sectionQuery and sectionArgs read that snapshot so section counts match the listed rows.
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
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.evvivo.android.storage.DebugCursorFactory;
import net.evvivo.daaper.R;
import net.evvivo.daaper.view.fragment.IndexListener;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.task.EventTracker;

public final class AlbumAdapter extends SectionedCursorAdapter {

  /**
   * Columns of the "album" table, plus whatever OnlineColumn.withOnlineColumn adds, used while no
   * artist is selected.
   */
  private static final String[] albumColumns;

  /**
   * Columns for the grouped library query. artist_name prefers album_artist_name when non-empty,
   * else 'Various Artists' when the group has several distinct artists. song_count counts distinct
   * track_number||song_name in the selection, online counts in-view servers holding the row, and
   * full_song_count fetches the album table's count for the same name and year.
   */
  private static final String[] albumSelectColumns;

  /**
   * Artists chosen as filters; a non-empty set puts the adapter in library mode. It is created by
   * AlbumDelegate's constructor, and ArtistAdapter reads it through isSelected.
   */
  public Set<String> selectedArtists;

  /**
   * Not looked up by name: getViewAt sets it to onlineIndex + 1, relying on full_song_count
   * following online in albumSelectColumns.
   */
  private int fullSongCountIndex;

  private int onlineIndex;

  private int songCountIndex;

  private int yearIndex;

  private int artistNameIndex;

  /**
   * -1 means the cursor column positions are not known yet; the first getViewAt fills this and the
   * other five indexes once.
   */
  private int albumNameIndex = -1;

  /**
   * Cast from the superclass delegate; helper is that delegate's owner, whose showingAll flag
   * tracks the current mode.
   */
  public final AlbumDelegate albumDelegate;
  public final AlbumHelper helper;

  /**
   * Receives onPageSelected with the row position when a row's options button is clicked.
   */
  IndexListener fragment;

  /**
   * Supplies the span drawn on the trailing space after names of albums with more than one song.
   */
  private PlusSquareDrawable highlighter;

  /**
   * One listener shared by every row; it finds the row from the holder tag rather than from a
   * captured position.
   */
  private View.OnClickListener optionsClickListener;

  /**
   * The artists selected when the section index was last built; empty for all albums.
   */
  private String[] sectionArtists = new String[0];

  static {
    albumColumns = OnlineColumn.withOnlineColumn(new String[] {"album_name", "year",
        "artist_name", "song_count"});
    albumSelectColumns = new String[] {
        "album_name",
        "year",
        "CASE  " +
            "  WHEN album_artist_name != '' THEN album_artist_name " +
            "  WHEN count(DISTINCT artist_name) > 1 THEN 'Various Artists' ELSE artist_name " +
            "END AS artist_name",
        "count(DISTINCT track_number||song_name) AS song_count",
        "(SELECT count(*) FROM daap_server dss " +
            "WHERE dss.in_view = 1 AND library.daap_server_id = dss.daap_server_id) as online",
        "(SELECT song_count FROM main.album a " +
            "WHERE a.album_name = library.album_name AND a.year = library.year) AS full_song_count",
    };
  }

  public AlbumAdapter(Context context, IndexListener indexListener) {
    super(context);

    this.fragment = indexListener;
    this.albumDelegate = (AlbumDelegate) getDelegate();
    this.helper = (AlbumHelper) albumDelegate.getOwner();

    this.highlighter = new PlusSquareDrawable(context);
    this.optionsClickListener = new OptionsClickListener(this);
  }

  @Override
  final AbstractItemCursorDelegate createDelegate(Context context) {
    return new AlbumDelegate(context);
  }

  public static DatabaseAccess createHelper(Context context) {
    return new AlbumHelper(context);
  }

  /**
   * Builds the section index in the background; the result is stored under token.
   */
  public final void buildList(String token, EventTracker eventTracker) {
    // Snapshot taken here, so the background build and later sectionQuery calls use the same
    // artists even if the selection changes meanwhile.
    sectionArtists = getSelectedArtists();
    // A separate helper for the build, whose showingAll is set from the snapshot rather than from
    // the adapter's own helper.
    final AlbumHelper database = (AlbumHelper) createHelper(helper.context);
    // The selected artists' albums are counted in the library, which the open then attaches.
    database.showingAll = sectionArtists.length == 0;
    // AlbumAdapterCallback runs queryIndex as the worker for this build.
    buildIndex(token, eventTracker, new AlbumAdapterCallback(this), database);
  }

  /* ------------- SELECTION -------------*/

  public final void clearSelection() {
    // Only empties the set; the query still filters until applyArtistConstraint is called.
    selectedArtists.clear();
  }

  public final boolean isSelected(String artist) {
    return selectedArtists.contains(artist);
  }

  /**
   * Order follows the HashSet's iteration order, which is unspecified.
   */
  public final String[] getSelectedArtists() {
    return selectedArtists.toArray(new String[selectedArtists.size()]);
  }

  public final boolean hasSelection() {
    return selectedArtists.size() > 0;
  }

  public final void applyArtistConstraint() {
    final AlbumDelegate delegate = albumDelegate;
    // The new query is built on this builder and installed only at setQueryParams.
    final QueryBuilder.QueryBuilderConfig queryParams = QueryBuilder.copyBuilder(delegate.queryParams);
    
    if (selectedArtists.size() > 0) {
      // Library mode: rows are grouped by album_name, year, so one album matching two selected
      // artists stays a single row.
      queryParams.from("library").columns(albumSelectColumns);
      // Added only when absent, so an existing daapServerFilter condition is kept rather than
      // replaced.
      if (!queryParams.query.conditions.containsKey("daapServerFilter"))
        queryParams.addCondition(

            "daapServerFilter", "daap_server_id IN ( " + "  SELECT " + "    daap_server_id "
                + "  FROM " + "    daap_server " + "  WHERE " + "    in_view = 1)", (Collection) null);
      // AppUtils.placeholders supplies the IN list for the selected artists, which are bound as
      // the condition's arguments.
      queryParams.addCondition("artist", String.format("artist_name IN (%s)",
          AppUtils.placeholders(selectedArtists.size())), selectedArtists).groupBy(
          "album_name, year");

      // Attach happens only on the switch into library mode, when showingAll was still true, so
      // repeated calls with a selection attach once.
      if (this.helper.showingAll) {
        this.helper.showingAll = false;
        ((net.evvivo.daaper.database.AlbumHelper) this.helper.helper).attach(this.helper.getDatabase());
      }
    } else {
      // Back to the album table; dropping both conditions and the grouping undoes every
      // library-mode change.
      queryParams.from("album").columns(albumColumns)
          .removeCondition("daapServerFilter").removeCondition("artist")
          .groupBy(null);

      // Detach pairs with the attach above and runs only when leaving library mode.
      if (!this.helper.showingAll) {
        this.helper.showingAll = true;
        AppUtils.detachDatabase(this.helper.getDatabase(), "daaper");
      }
    }

    delegate.setQueryParams(queryParams.build());
    
    new StringBuilder("applyArtistConstraint ").append(selectedArtists.size());

    // Reset before notifying so the list requeries with the new parameters instead of redrawing
    // stale rows.
    delegate.reset();
    notifyDataSetChanged();
  }

  /* ------------- VIEWS -------------*/

  @Override
  protected final View newView(ViewGroup parent) {
    // Inflates the three-line row and caches its child views in an AlbumViewHolder set as the
    // view's tag.
    View view = LayoutInflater.from(parent.getContext()).inflate(
        R.layout.threeline_list_item_frame, parent, false);

    AlbumViewHolder holder = new AlbumViewHolder();
    holder.primaryText = (TextView) view.findViewById(android.R.id.text1);
    holder.secondaryText = (TextView) view.findViewById(android.R.id.text2);
    holder.tertiaryText = (TextView) view.findViewById(R.id.text3);
    holder.filteredIndicator = view.findViewById(R.id.filteredIndicator);
    holder.optionsButton = (ImageButton) view.findViewById(R.id.optionsButton);
    holder.optionsButton.setOnClickListener(this.optionsClickListener);
    view.setTag(holder);

    return view;
  }

  @Override
  final View getViewAt(int position, View view) {
    final Cursor cursor = getItemCursor(position);
    final AlbumViewHolder holder = (AlbumViewHolder) view.getTag();
    // Updated on every bind, so the shared options listener reports the row currently shown by
    // this recycled view.
    holder.position = position;

    final TextView primaryText = holder.primaryText;
    final TextView secondaryText = holder.secondaryText;
    final TextView tertiaryText = holder.tertiaryText;
    final View filteredIndicator = holder.filteredIndicator;
    final ImageButton optionsButton = holder.optionsButton;

    if (albumNameIndex < 0) {
      albumNameIndex = cursor.getColumnIndex("album_name");
      artistNameIndex = cursor.getColumnIndex("artist_name");
      songCountIndex = cursor.getColumnIndex("song_count");
      yearIndex = cursor.getColumnIndex("year");
      onlineIndex = cursor.getColumnIndex("online");
      // Only valid when full_song_count comes right after online, as in albumSelectColumns.
      fullSongCountIndex = onlineIndex + 1;
    }

    final String albumName = cursor.getString(albumNameIndex);
    final String artistName = cursor.getString(artistNameIndex);
    // Rows whose online value is 0 have all three texts disabled.
    final boolean online = cursor.getInt(onlineIndex) != 0;
    primaryText.setEnabled(online);
    secondaryText.setEnabled(online);
    tertiaryText.setEnabled(online);

    final int songCount = cursor.getInt(songCountIndex);
    final int year = cursor.getInt(yearIndex);

    // The span is rebuilt on every bind, sized to the primary text's line height.
    highlighter.createSpan(primaryText.getLineHeight());

    final SpannableStringBuilder b = new SpannableStringBuilder();
    b.append(albumName);
    // Example: an album with 12 songs becomes "Blue " with the span on the trailing space; a
    // one-song album gets no marker.
    if (songCount > 1) {
      b.append(" ");
      b.setSpan(highlighter.span, b.length() - 1, b.length(), 0);
    }
    
    primaryText.setText(b);
    secondaryText.setText(artistName);
    tertiaryText.setText(String.valueOf(year));

    if (selectedArtists.size() > 0 || albumDelegate.isReady()) {
      // Filtered means library mode and the selection holds fewer songs than the album. Example:
      // song_count 3 against full_song_count 12 gives true. The showingAll check short-circuits,
      // so full_song_count is read only in library mode.
      final boolean filtered = !helper.showingAll && 
          cursor.getInt(songCountIndex) != cursor.getInt(fullSongCountIndex);

      // A partial album under an artist filter gets the artist indicator and the options button;
      // every other case gets the plain indicator with the button hidden.
      if (selectedArtists.size() > 0 && filtered) {
        filteredIndicator.setBackgroundResource(R.drawable.filtered_artist_indicator);
        optionsButton.setVisibility(View.VISIBLE);
      } else {
        filteredIndicator.setBackgroundResource(R.drawable.filtered_indicator);
        optionsButton.setVisibility(View.INVISIBLE);
      }
      filteredIndicator.setVisibility(View.VISIBLE);
    } else {
      filteredIndicator.setVisibility(View.INVISIBLE);
      optionsButton.setVisibility(View.INVISIBLE);
    }
      
    return view;
  }

  @Override
  protected final String sectionQuery() {
    // With artists selected the sections count their albums in the library, as the rows do.
    if (sectionArtists.length > 0)
      return String.format("SELECT count(DISTINCT album_name COLLATE NOCASE || year) AS count, "
          + "  substr(album_name, 1, 1) COLLATE NOCASE AS fc, substr(initial, 2, 1) AS section "
          + "FROM library WHERE daap_server_id IN (SELECT daap_server_id FROM daap_server WHERE in_view = 1) "
          + "  AND artist_name IN (%s) GROUP BY section ORDER BY fc", AppUtils.placeholders(sectionArtists.length));
    // Without a selection each album table row is one album, so count(initial) gives the albums
    // per section, ordered by first character ignoring case.
    return String.format("SELECT " + "  count(initial) AS count, "
        + "  substr(album_name, 1, 1) COLLATE NOCASE AS fc, "
        + "  initial AS section " + "FROM " + "  album " + "GROUP BY "
        + "  section " + "ORDER BY " + "  fc", albumDelegate.queryParams.where);
  }

  @Override
  protected final String[] sectionArgs() {
    // Binds the snapshot to the library query's IN list; the album-table query has no
    // placeholders, hence null.
    return sectionArtists.length > 0 ? sectionArtists : null;
  }

  /* ------------- HOLDER -------------*/

  static final class AlbumViewHolder {

    View filteredIndicator;
    TextView primaryText;
    TextView secondaryText;
    TextView tertiaryText;
    ImageButton optionsButton;
    /**
     * Row position written by getViewAt and read by OptionsClickListener.
     */
    int position;

    private AlbumViewHolder() {
    }
  }

  /* ------------- DELEGATE -------------*/

  public final class AlbumDelegate extends AbstractItemCursorDelegate {

    /**
     * Starts in album mode on the plain album table, matching showingAll being true in a new
     * AlbumHelper.
     */
    AlbumDelegate(Context context) {
      super(AlbumAdapter.createHelper(context));

      final QueryBuilder.QueryBuilderConfig queryParams = QueryBuilder.builder();
      queryParams.from("album").columns(albumColumns);
      setQueryParams(queryParams.build());

      // The adapter's selection set is created here, so the selection methods need this
      // constructor to have run.
      selectedArtists = new HashSet<String>();
    }

    @Override
    protected final int countRows() {
      // Counts the same rows the query lists, using its where and whereArgs, which carry the
      // artist condition in library mode.
      final SQLiteDatabase db = getDatabase();
      final String table;
      final String[] columns;
      if (selectedArtists.size() == 0) {
        table = "album";
        columns = new String[] { "count(*)" };
      } else {
        table = "library";
        // Matches the grouping and the section count: "Blue"/2001 and "blue"/2001 count as one
        // album.
        columns = new String[] { "count(distinct album_name COLLATE NOCASE || year)" };
      }
      
      final QueryBuilder params = queryParams;
      final Cursor cursor = db.query(table, columns, params.where, params.whereArgs, null, null, null);

      // An aggregate query without GROUP BY returns exactly one row, so moveToFirst lands on the
      // count.
      cursor.moveToFirst();
      int n = cursor.getInt(0);
      cursor.close();
      
      return n;
    }

    @Override
    public final boolean isReady() {
      // A selection makes the delegate ready even when the superclass is not, which keeps the
      // filtered indicator drawn.
      return super.isReady() || hasSelection();
    }
  }

  /* ------------- HELPER  -------------*/

  public static final class AlbumHelper extends DaapDatabaseHelper {

    /**
     * True while the album table is shown; false means library mode, in which every open attaches
     * the daaper database.
     */
    public boolean showingAll;

    public AlbumHelper(Context context) {
      super(context);
      showingAll = true;
    }

    /**
     * Marks the library query as in use, so the next open attaches the daaper database.
     */
    public static void invalidate(AlbumHelper helper) {
      helper.showingAll = false;
    }

    @Override
    protected final SQLiteOpenHelper createHelper() {
      // The SQLiteOpenHelper built here is the one whose attach method the adapter and open()
      // call.
      return new net.evvivo.daaper.database.AlbumHelper(
          context, new DebugCursorFactory());
    }

    @Override
    public final void open() {
      super.open();
      // Attach after super.open so a reopened connection in library mode gets the daaper database
      // back.
      if (!showingAll)
        ((net.evvivo.daaper.database.AlbumHelper) this.helper).attach(getDatabase());
    }
  }
}
