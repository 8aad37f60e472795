/*
 * Drives the play queue tab of MainActivity under Robolectric, using a queue of three groups that
 * open builds fresh for each test, and reads what the screen lists through the LibraryScreen
 * helpers. Before every lookup, row measures and lays out the ExpandableListView, so its rows
 * exist as child views that can be clicked or dragged. Menus open through each row's options
 * button, and their items fire through the popup's shadow. Drags are replayed as DragEvents that
 * carry the drag state the long press stored.
 */
package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerToggleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

// The Play Queue tab: its groups and songs, their menus, drag and drop, a tap to play and the long
// press on the tabs that clears the queue.
@RunWith(RobolectricTestRunner.class)
public class PlayQueueTabTest {
	/**
	 * Created again for each test by open and released by close.
	 */
	private LibraryScreen screen;
	private MainActivity main;
	private ExpandableListView list;

	/** Two albums and an artist queued as their song selections queue them. */
	@Before
	public void open() throws Exception {
		screen = new LibraryScreen(true);
		// Each entry is a type, a name and the group title the queue shows, which the first test
		// checks against the second column.
		String[][] lists = {{"1", "First Light", "First Light (2021)"}, {"1", "Night Signals", "Night Signals (2022)"}, {"2", "Ada Tone", "Ada Tone"}};
		for (String[] group : lists) {
			int type = Integer.parseInt(group[0]);
			LibraryFixture.queue(screen.app, type, group[1], group[2]);
		}
		// The queue is filled before the screen opens, so the tab lists it on its first load.
		main = screen.open();
		main.selectTab("Play Queue");
		LibraryScreen.idle();
		list = (ExpandableListView) main.findViewById(R.id.playQueue);
	}

	@After
	public void close() throws Exception {
		screen.close();
	}

	/** The row of a group (child -1) or a song, laid out on the screen. */
	private View row(int group, int child) {
		// Changes such as expandGroup only reach the rows on the next layout, so the list is
		// measured and laid out at 320 by 400 pixels on each call.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 400);
		// A child of -1 asks for the group's own position. For example, with only group 1
		// expanded, child (1, 1) has flat position 3: group 0, group 1, child 0, child 1.
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
		// getChildAt counts only the rows on screen, so the flat position is offset by the first
		// visible one; a row below the 400 pixel height would come back null.
		return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
	}

	private PopupMenu menu(int group, int child) {
		// Groups and songs have separate option buttons; the click shows a PopupMenu that
		// Robolectric records as the latest one.
		row(group, child).findViewById(child < 0 ? R.id.groupOptionsButton : R.id.childOptionsButton).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private void choose(PopupMenu menu, int item) throws InterruptedException {
		// The test fails if the item is hidden for this row.
		assertTrue(menu.getMenu().findItem(item).isVisible());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		screen.waitForLists();
	}

	private static void confirm() {
		// This presses the dialog shown last, so it must follow the step that opened the
		// confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LibraryScreen.idle();
	}

	@Test
	public void showsGroupsWithTheirSongsAndPlaysATappedSong() throws Exception {
		assertEquals(Arrays.asList("First Light (2021): Morning, Noon", "Night Signals (2022): Dusk, Midnight", "Ada Tone: Morning, Noon"), screen.queue());
		assertEquals("First Light (2021)", LibraryScreen.texts(row(0, -1)));
		// A song has a row only while its group is expanded.
		list.expandGroup(1);
		assertTrue(LibraryScreen.texts(row(1, 1)).startsWith("Midnight | Ben Sine"));

		list.performItemClick(row(1, 1), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		assertEquals("Midnight", screen.playing());
		// while playing, a tap on another song plays it
		list.performItemClick(row(1, 0), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		// The switch to another song is not finished when the click returns, so the test waits on
		// the navigator.
		LibraryScreen.waitFor("the next song", () -> "Dusk".equals(screen.app.playerController.navigator.getSongName()));
		assertEquals("Dusk", screen.playing());
	}

	@Test
	public void songMenuBrowsesTheAlbumAndTheArtistAndFiltersTheArtist() throws Exception {
		list.expandGroup(1);
		choose(menu(1, 0), R.id.browseAlbum);
		assertEquals(Arrays.asList("Dusk | Ben Sine | [x]", "Midnight | Ben Sine | [x]"), screen.selection());
		// Going back returns to the play queue, so the same row's menu can be opened again.
		main.onBackPressed();
		choose(menu(1, 0), R.id.browseArtist);
		assertEquals(Arrays.asList("Dusk | Night Signals | [x]", "Midnight | Night Signals | [x]"), screen.selection());
		main.onBackPressed();

		choose(menu(1, 0), R.id.filterArtist);
		// filterArtist moves the pager to the Album tab, narrowed to that artist's single album.
		assertEquals("Album", main.tabs.get(main.listPager.getCurrentItem()));
		assertEquals(Arrays.asList("Night Signals | Ben Sine | 2022"), screen.rows("Album"));
	}

	@Test
	public void textFilterOpensAndMarksTheFirstSongOrGroupThatMatches() throws Exception {
		main.filterFab.performLongClick();
		EditText search = (EditText) main.findViewById(R.id.searchEdit);
		search.setText("noon");
		// "noon" matches only Noon, child 1 of group 0, so that group opens and Noon is marked but
		// Morning is not.
		LibraryScreen.waitFor("the first match", () -> list.isGroupExpanded(0));
		assertTrue(marked(row(0, 1), R.id.songName));
		assertFalse(marked(row(0, 0), R.id.songName));
		search.setText("signals");
		LibraryScreen.waitFor("the group that matches", () -> marked(row(1, -1), android.R.id.text1));
		assertFalse(marked(row(0, -1), android.R.id.text1));
		// Filtering only marks rows; all three groups stay queued.
		assertEquals(3, screen.queue().size());
	}

	/** Whether the text shows a match of the filter. */
	private static boolean marked(View row, int text) {
		CharSequence shown = ((TextView) row.findViewById(text)).getText();
		// A match shows as a ForegroundColorSpan, so plain text, or a Spanned without one, counts
		// as unmarked.
		return shown instanceof Spanned && ((Spanned) shown).getSpans(0, shown.length(), ForegroundColorSpan.class).length > 0;
	}

	@Test
	public void menusDeleteASongAndAGroup() throws Exception {
		list.expandGroup(0);
		// Morning is removed from group 0; then the whole Night Signals group goes.
		choose(menu(0, 0), R.id.deleteTrack);
		confirm();
		choose(menu(1, -1), R.id.deleteGroup);
		confirm();
		assertEquals(Arrays.asList("First Light (2021): Noon", "Ada Tone: Morning, Noon"), screen.queue());
	}

	@Test
	public void dragAndDropMovesAGroupAndASongAndDropOnItselfDeletes() throws Exception {
		// Group 0 dropped on group 2 moves to the end.
		drag(0, -1, 2, -1);
		assertEquals(Arrays.asList("Night Signals (2022): Dusk, Midnight", "Ada Tone: Morning, Noon", "First Light (2021): Morning, Noon"), screen.queue());
		list.expandGroup(0);
		drag(0, 0, 0, 1);
		assertEquals("Night Signals (2022): Midnight, Dusk", screen.queue().get(0));
		// After the swap, child 1 is Dusk; dropping it on itself removes it, leaving only
		// Midnight.
		drag(0, 1, 0, 1);
		assertEquals("Night Signals (2022): Midnight", screen.queue().get(0));
	}

	/** A long press on a row starts its drag; the drag ends on the other row. */
	private void drag(int group, int child, int toGroup, int toChild) throws Exception {
		View dragged = row(group, child);
		int position = list.getPositionForView(dragged);
		// The long click listener must start the drag and report the click as handled.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, dragged, position, list.getItemIdAtPosition(position)));
		// the system hands every drag event the state the drag was started with
		Field localState = ViewRootImpl.class.getDeclaredField("mLocalDragState");
		localState.setAccessible(true);
		Object state = localState.get(list.getViewRootImpl());
		assertNotNull("no drag started", state);
		View target = row(toGroup, toChild);
		float x = target.getWidth() / 2f;
		// getTop is relative to the list, so the drop lands at the target row's centre; for
		// example, a 48 pixel row at top 96 gives y 120.
		float y = target.getTop() + target.getHeight() / 2f;
		// All four actions go out in the order a real drag produces them, at the one target point.
		for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
			list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(state).build());
		}
		screen.waitForLists();
	}

	@Test
	public void aTappedSongOfAServerGoneOfflineLogsInToTheServersHoldingIt() throws Exception {
		// the server list finds the share offline and refreshes the lists
		screen.app.dataModel.setOnline(screen.server, false);
		ServerToggleHelper.toggleServers(screen.app.dataModel, main, DaaperApplication.getAppState(), Arrays.asList(screen.server.lastSeen));
		list.expandGroup(0);
		LibraryScreen.waitFor("the queue's refresh", () -> LibraryScreen.texts(row(0, 0)).startsWith("Morning (off)"));

		// Logins are counted before the tap, so exactly one new login can be detected.
		int logins = Collections.frequency(screen.share.getLog(), "GET /login 200");
		list.performItemClick(row(0, 0), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		// The tap on an offline song shows the server login dialog.
		AlertDialog login = LibraryScreen.shown(main.getString(R.string.server_login));
		LibraryScreen.waitFor("the login", () -> !login.isShowing() && Collections.frequency(screen.share.getLog(), "GET /login 200") == logins + 1);
		// After the login, the player state is -1 rather than a playing state.
		assertEquals(-1, DaaperApplication.getPlayerState());
	}

	@Test
	public void longPressOnTheTabsClearsTheQueue() throws Exception {
		// performLongClick returns true only when a listener handled the press.
		assertTrue(main.findViewById(R.id.tabStrip).performLongClick());
		assertEquals(main.getString(R.string.clear_play_queue), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		confirm();
		assertEquals(Arrays.asList(), screen.queue());
		assertTrue(screen.app.playerController.isEmpty());
	}
}
