/*
 * Inflates the app's layouts, menus and preference files under Robolectric and checks that they
 * still hold what the app's code looks up. LAYOUTS drives one loop: each row names a layout and
 * then pairs of view id and expected type, checked with findViewById and assertType. A second test
 * pins the child order and parent types that index-based or cast-based code depends on. Menus are
 * inflated into a fresh PopupMenu menu and searched by item id. The preference files are loaded
 * into one SettingsScreen, whose stored defaults and header fragments are then compared.
 */
package net.evvivo.daaper.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.LevelListDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import net.evvivo.daaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	/** Outside classes given by name, so this test does not depend on their stand-ins compiling. */
	private static final String RECYCLER = "android.support.v7.widget.RecyclerView";
	/**
	 * String entries are matched by exact class name in assertType, so unlike a Class entry, a
	 * subclass of SwitchCompat would not pass.
	 */
	private static final String SWITCH = "android.support.v7.widget.SwitchCompat";
	private static final String WHEEL = "kankan.wheel.widget.WheelView";

	/** Each layout, then the ids the code looks up in it, each with the type the code casts it to. */
	private static final Object[][] LAYOUTS = {
		{ R.layout.player_layout, R.id.controlsContainer, View.class, R.id.albumArtCreditLogoLayout, LinearLayout.class,
			R.id.albumArtCreditLogo, ImageView.class, R.id.albumArtCreditLayout, LinearLayout.class,
			R.id.songDetailContainer, FrameLayout.class, R.id.imageProgressBar, ProgressBar.class,
			R.id.songDetailViewSwitcher, ViewSwitcher.class, R.id.songDetailTextLinearLayout, LinearLayout.class,
			R.id.albumText, TextView.class, R.id.yearText, TextView.class, R.id.discNumberText, TextView.class,
			R.id.trackNumberText, TextView.class, R.id.sizeText, TextView.class, R.id.formatText, TextView.class,
			R.id.bitrateText, TextView.class, R.id.wifiText, TextView.class, R.id.serverNameText, TextView.class,
			R.id.serverText, TextView.class, R.id.lyricsContainer, FrameLayout.class, R.id.lyricsScrollView, ScrollView.class,
			R.id.lyricsTextView, TextView.class, R.id.lyricsButton, Button.class, R.id.backgroundLayer, FrameLayout.class,
			R.id.tintLayer, View.class, R.id.overlayTintLayer, View.class, R.id.seekBarFrame, ViewSwitcher.class,
			R.id.songSeekBar, SeekBar.class, R.id.song_current_time, BlinkingTextView.class, R.id.song_total_time, TextView.class,
			R.id.songFrame, LinearLayout.class, R.id.songName, CustomFontTextView.class, R.id.artistName, CustomFontTextView.class,
			R.id.liner, View.class, R.id.liner2, View.class, R.id.play_pause, ImageButton.class, R.id.next, ImageButton.class,
			R.id.previous, ImageButton.class, R.id.shuffleButton, ImageButton.class, R.id.repeatButton, ImageButton.class,
			R.id.infoButton, InfoPanelControlImageButton.class, R.id.creditContainer, RelativeLayout.class,
			R.id.albumCoverView, ImageView.class },
		{ R.layout.play_queue_layout, R.id.playQueue, ExpandableListView.class },
		{ R.layout.playqueue_group_item, android.R.id.text1, RotatableBackgroundTextView.class, R.id.groupOptionsButton, ImageButton.class },
		{ R.layout.playqueue_child_item, R.id.childItemContainer, FrameLayout.class, R.id.childItem, LinearLayout.class,
			R.id.cachedSymbol, ImageView.class, R.id.childOptionsButton, ImageButton.class,
			R.id.playingIndicatorSwitcher, ViewSwitcher.class, R.id.playingIndicator, View.class,
			R.id.childSingerItem, LinearLayout.class, R.id.childAlbumItem, LinearLayout.class, R.id.childAlbumPadding, View.class,
			R.id.songName, CustomFontTextView.class, android.R.id.text1, TextView.class, android.R.id.text2, TextView.class,
			R.id.songSymbol, ImageView.class, R.id.singerSymbol, ImageView.class, R.id.albumSymbol, ImageView.class },
		{ R.layout.list_item_frame, R.id.listItem, TextView.class, R.id.filterIndicator, ImageButton.class, R.id.filteredIndicator, View.class },
		{ R.layout.threeline_list_item_frame, android.R.id.text1, TextView.class, android.R.id.text2, TextView.class,
			R.id.text3, TextView.class, R.id.filteredIndicator, View.class, R.id.optionsButton, ImageButton.class },
		{ R.layout.twoline_list_item_frame, android.R.id.text1, TextView.class, android.R.id.text2, TextView.class,
			R.id.filteredIndicator, View.class, R.id.queueIndicator, View.class },
		{ R.layout.checkbox_list_item, android.R.id.text1, TextView.class, android.R.id.text2, TextView.class,
			R.id.playlistCheckBox, CompoundButton.class },
		{ R.layout.song_list_cursor_fragment, R.id.listHolder, LinearLayout.class, R.id.dropShadow, BlurredEdgeView.class,
			R.id.selectAllButton, ImageButton.class, R.id.invertButton, ImageButton.class, R.id.playSongListButton, ImageButton.class },
		{ R.layout.server_list_layout, android.R.id.list, RECYCLER, R.id.shareDurationLabel, TextView.class },
		{ R.layout.server_list_item_new, R.id.serverNameTextView, TextView.class, R.id.dotsMenu, ImageButton.class,
			R.id.updateButton, ImageButton.class, R.id.onlineTextView, TextView.class, R.id.loginTextView, TextView.class,
			R.id.sharedTextView, TextView.class, R.id.updatesTextView, TextView.class,
			R.id.countDownTimer, CountDownTimerTextView.class, R.id.overlayProgressLayer, LinearLayout.class,
			R.id.onlineViewSwitcher, ViewSwitcher.class, R.id.updatesViewSwitcher, ViewSwitcher.class,
			R.id.loginSwitch, SWITCH, R.id.sharedSwitch, SWITCH, R.id.sharedViewSwitcher, ViewSwitcher.class },
		{ R.layout.server_list_bonjour_layout, android.R.id.list, ListView.class },
		{ R.layout.share_period_picker_layout, R.id.digit1, WHEEL, R.id.digit2, WHEEL, R.id.timeUnit, WHEEL },
		{ R.layout.portmapper_layout, R.id.addButton, Button.class, R.id.removeButton, Button.class,
			R.id.progressLayout, View.class, R.id.progressBar, ProgressBar.class, R.id.progressTextView, TextView.class,
			R.id.checkBox0, CheckBox.class, R.id.checkBox1, CheckBox.class, R.id.checkBox2, CheckBox.class },
		{ R.layout.daapserver_entry_layout, R.id.intHostLabel, TextView.class, R.id.intHost, EditText.class,
			R.id.intPortLabel, TextView.class, R.id.intPort, EditText.class, R.id.extHostLabel, TextView.class,
			R.id.extHost, EditText.class, R.id.extPortLabel, TextView.class, R.id.extPort, EditText.class,
			R.id.passwordLabel, TextView.class, R.id.password, EditText.class,
			R.id.extHostRefreshImageButton, ImageButton.class, R.id.extHostProgressBar, ProgressBar.class },
		{ R.layout.daapserver_entry_public_layout, R.id.extHostLabel, TextView.class, R.id.extHost, EditText.class,
			R.id.extPortLabel, TextView.class, R.id.extPort, EditText.class, R.id.passwordLabel, TextView.class,
			R.id.password, EditText.class },
		{ R.layout.daaper_progress_dialog_layout, R.id.progress, ProgressBar.class, R.id.message, TextView.class },
		{ R.layout.daaper_progress_exit_dialog_layout, R.id.progress, ProgressBar.class, R.id.message, TextView.class,
			R.id.exitCheckBox, CheckedTextView.class },
		{ R.layout.wheel_text_item },
		{ R.layout.main_layout, R.id.listPager, "android.support.v4.view.ViewPager", R.id.tabStrip, View.class,
			R.id.libraryPanel, View.class, R.id.playerPanel, View.class, R.id.songListPanel, View.class,
			R.id.playerToggle, CompoundButton.class, R.id.libraryToggle, CompoundButton.class, R.id.filterFab, View.class,
			R.id.playerButton, View.class, R.id.searchEdit, EditText.class, R.id.browserQueryContainer, View.class,
			R.id.queryLabel1, TextView.class, R.id.queryLabel2, TextView.class, R.id.queryEdit1, EditText.class,
			R.id.queryEdit2, EditText.class, R.id.browserQueryClose, View.class, R.id.browserQuerySubmit, Button.class,
			R.id.browserQueryReset, Button.class },
	};

	/**
	 * JUnit makes a new test instance for each test method, so every test inflates against its own
	 * created activity, which supplies the theme, the resources and the menu inflater.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

	/**
	 * Passing a FrameLayout as the parent, with attachToRoot false, makes the inflater build the
	 * root's layout params from its layout_ attributes as FrameLayout params, which extend
	 * MarginLayoutParams. The layout's own root is returned, not the parent. Without a parent
	 * those attributes would be dropped and the root's getLayoutParams would be null.
	 */
	private View inflate(int layout) {
		return LayoutInflater.from(activity).inflate(layout, new FrameLayout(activity), false);
	}

	/**
	 * A Class entry passes for that type or any subclass, with the actual class name as the
	 * failure message. Any other entry must be a String equal to the view's exact class name.
	 */
	private static void assertType(Object type, View view) {
		if (type instanceof Class) {
			assertTrue(view.getClass().getName(), ((Class<?>) type).isInstance(view));
		} else {
			assertEquals(type, view.getClass().getName());
		}
	}

	@Test
	public void everyLayoutHoldsTheViewsTheCodeLooksUpWithTheirTypes() {
		for (Object[] row : LAYOUTS) {
			// row[0] is the layout, so every row must have odd length; an even-length row would
			// throw ArrayIndexOutOfBoundsException at row[i + 1].
			View root = inflate((Integer) row[0]);
			// Walks the id and type pairs from index 1. For the play_queue_layout row of length 3,
			// that is the single pass i = 1, which checks that playQueue is an ExpandableListView.
			// The one-entry wheel_text_item row only checks that the layout inflates.
			for (int i = 1; i < row.length; i += 2) {
				// findViewById searches the root itself and all of its descendants, and returns
				// null when the id is absent.
				View view = root.findViewById((Integer) row[i]);
				// Using the resource entry name as the message names the missing id, for example
				// songSeekBar, instead of a bare number.
				assertNotNull(activity.getResources().getResourceEntryName((Integer) row[i]), view);
				assertType(row[i + 1], view);
			}
		}
	}

	@Test
	public void layoutsKeepTheNestingTheCodeReliesOn() {
		View player = inflate(R.layout.player_layout);
		// Child order in each ViewSwitcher matters because a switcher shows its children by index:
		// here index 0 is the detail text and index 1 is the lyrics.
		ViewSwitcher details = player.findViewById(R.id.songDetailViewSwitcher);
		assertEquals(R.id.songDetailTextLinearLayout, details.getChildAt(0).getId());
		assertEquals(R.id.lyricsContainer, details.getChildAt(1).getId());
		// The lyrics text's direct parent must be the ScrollView; the cast throws
		// ClassCastException if another view sits between them.
		assertEquals(R.id.lyricsScrollView, ((ScrollView) player.findViewById(R.id.lyricsTextView).getParent()).getId());
		ViewSwitcher seekBars = player.findViewById(R.id.seekBarFrame);
		// Both children of the seek-bar switcher hold a view with the songSeekBar id, and only the
		// second holds song_current_time, so each child is searched on its own.
		assertEquals(2, seekBars.getChildCount());
		assertNotNull(seekBars.getChildAt(0).findViewById(R.id.songSeekBar));
		assertNotNull(seekBars.getChildAt(1).findViewById(R.id.songSeekBar));
		assertNotNull(seekBars.getChildAt(1).findViewById(R.id.song_current_time));
		// The liner backgrounds must be level lists, whose drawn image is picked by setLevel.
		assertTrue(player.findViewById(R.id.liner).getBackground() instanceof LevelListDrawable);
		assertTrue(player.findViewById(R.id.liner2).getBackground() instanceof LevelListDrawable);
		// MarginLayoutParams lets margins be changed by casting the view's layout params.
		assertTrue(player.findViewById(R.id.tintLayer).getLayoutParams() instanceof ViewGroup.MarginLayoutParams);
		assertTrue(player.findViewById(R.id.albumCoverView).getParent() instanceof RelativeLayout);
		assertNotNull(player.findViewById(R.id.albumArtCreditLogoLayout).findViewById(R.id.albumArtCreditLogo));

		// The same margin check, applied to the group row's text and the child row's item
		// container.
		assertTrue(inflate(R.layout.playqueue_group_item).findViewById(android.R.id.text1).getLayoutParams()
				instanceof ViewGroup.MarginLayoutParams);
		View child = inflate(R.layout.playqueue_child_item);
		assertTrue(child.findViewById(R.id.childItem).getLayoutParams() instanceof ViewGroup.MarginLayoutParams);
		assertEquals(R.id.playingIndicator, ((ViewSwitcher) child.findViewById(R.id.playingIndicatorSwitcher)).getChildAt(1).getId());

		View server = inflate(R.layout.server_list_item_new);
		ViewSwitcher shared = server.findViewById(R.id.sharedViewSwitcher);
		// In the server row, the share switch sits at index 0 and the countdown at index 1; the
		// online and updates switchers must have exactly two children each.
		assertEquals(R.id.sharedSwitch, shared.getChildAt(0).getId());
		assertEquals(R.id.countDownTimer, shared.getChildAt(1).getId());
		assertEquals(2, ((ViewGroup) server.findViewById(R.id.onlineViewSwitcher)).getChildCount());
		assertEquals(2, ((ViewGroup) server.findViewById(R.id.updatesViewSwitcher)).getChildCount());

		// inflate returns the layout's root element, so these check the top-level type: a bare
		// TextView for wheel items and a FrameLayout for both progress dialogs.
		assertTrue(inflate(R.layout.wheel_text_item) instanceof TextView);
		assertTrue(inflate(R.layout.daaper_progress_dialog_layout) instanceof FrameLayout);
		assertTrue(inflate(R.layout.daaper_progress_exit_dialog_layout) instanceof FrameLayout);
	}

	@Test
	public void menusHoldTheItemsTheCodeLooksUp() {
		// Each row is a menu resource followed by the item ids looked up in it.
		int[][] menus = {
			{ R.menu.daap_server_list_menu, R.id.menuAddLocalServer, R.id.menuAddPublicServer, R.id.menuBrowse,
				R.id.menuQRScan, R.id.menuUpdate, R.id.menuResetAccount, R.id.menuRefresh, R.id.menuSharePeriod },
			{ R.menu.main_menu, R.id.menuServers, R.id.menuVoiceSearch, R.id.menuClearFilters, R.id.menuClearQueue,
				R.id.menuPurchase, R.id.menuSettings },
			{ R.menu.options_group, R.id.deleteGroup, R.id.downloadGroup, R.id.deleteCacheGroup },
			{ R.menu.options_child, R.id.browseAlbum, R.id.browseArtist, R.id.filterArtist, R.id.deleteTrack,
				R.id.downloadTrack, R.id.deleteCache },
		};
		for (int[] row : menus) {
			// A new PopupMenu for each row gives an empty Menu to inflate into, so an id found in
			// an earlier menu cannot satisfy a later row's lookup.
			Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
			activity.getMenuInflater().inflate(row[0], menu);
			for (int i = 1; i < row.length; i++) {
				assertNotNull(menu.findItem(row[i]));
			}
		}
	}

	/**
	 * A concrete activity type that Robolectric builds to host the preference files for the last
	 * test.
	 */
	public static class SettingsScreen extends PreferenceActivity {
	}

	@Test
	@SuppressWarnings("deprecation")
	public void preferenceFilesHoldTheKeysTheCodeReadsWithItsDefaults() throws Exception {
		PreferenceActivity screen = Robolectric.buildActivity(SettingsScreen.class).create().get();
		// All six preference files go into the one screen, so findPreference can find a key from
		// any of them.
		for (int xml : new int[] { R.xml.pref_general, R.xml.pref_menu, R.xml.pref_hd_playback, R.xml.pref_voice,
				R.xml.pref_enhanced_playback, R.xml.pref_smartplaylist }) {
			// Attaching a CheckBoxPreference stores its XML default in the default
			// SharedPreferences when the key has no value yet; the checks below read those stored
			// values back.
			screen.addPreferencesFromResource(xml);
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(screen);
		// Pairs of a key and the default value its XML must give.
		Object[] checkBoxes = { "external_storage_checkbox", false, "wifi_checkbox", true, "hide_menu_checkbox", false,
				"hd_enabled_checkbox", false, "hd_mobile_checkbox", true, "hd_preferred_checkbox", false,
				"override_system_voice_preference", false, "smartplaylist_enabled", true };
		for (int i = 0; i < checkBoxes.length; i += 2) {
			String key = (String) checkBoxes[i];
			assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);
			// The fallback is the opposite of the expected value, so the check passes only if a
			// value was stored. For wifi_checkbox, whose expected value is true, a missing key
			// would yield false and fail.
			assertEquals(key, checkBoxes[i + 1], preferences.getBoolean(key, !(Boolean) checkBoxes[i + 1]));
		}
		assertEquals("-1", ((ListPreference) screen.findPreference("voice_recognizer_language")).getValue());
		assertTrue(screen.findPreference("smartplaylist_exclusions") instanceof SmartplaylistExclusionDialogPreference);

		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		// loadHeadersFromResource appends the headers in file order, which the loop below compares
		// position by position.
		screen.loadHeadersFromResource(R.xml.pref_headers, headers);
		// The $ is the binary-name separator for classes nested in SettingsActivity, which is the
		// form a header's fragment attribute holds.
		String prefix = "net.evvivo.daaper.settings.SettingsActivity$";
		String[] fragments = { "GeneralPreferenceFragment", "HDPlaybackPreferenceFragment", "VoicePreferenceFragment",
				"EnhancedPlaybackPreferenceFragment" };
		// Checking the count first makes an extra header fail, which the positional loop alone
		// would not catch.
		assertEquals(fragments.length, headers.size());
		for (int i = 0; i < fragments.length; i++) {
			assertEquals(prefix + fragments[i], headers.get(i).fragment);
		}
	}
}
