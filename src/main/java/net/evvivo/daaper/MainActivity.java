/*
 * Builds and drives the main screen. onCreate reuses or creates the five tab fragments and the
 * player fragment, wires the panels and the search field, and binds callbacks to stored
 * properties. It also starts the file-system upgrade and, when the media player exists, posts
 * StartServiceRunnable. The property binder is attached and flushed in onResume and detached in
 * onPause. onActivityResult routes by request code: 0 from the server list, 3 to the billing
 * helper, 7 from voice recognition, and any other to the account session. The query panel's two
 * fields feed either fetchLyrics or updateArtworkSearch, and its first label decides which overlay
 * counts as shown.
 */
package net.evvivo.daaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evvivo.android.lifecycle.ActivityLifeCycleNotifier;
import net.evvivo.daaper.controller.MediaPlayerController;
import net.evvivo.daaper.controller.PlayQueueController;
import net.evvivo.daaper.model.AlbumAdapter;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.model.SongDetails;
import net.evvivo.daaper.model.SongIndexAdapter;
import net.evvivo.daaper.service.DatabaseUpdater;
import net.evvivo.daaper.service.FileSystemUpgrader;
import net.evvivo.daaper.service.FutureCanceller;
import net.evvivo.daaper.service.LyricsService;
import net.evvivo.daaper.service.PermissionChecker;
import net.evvivo.daaper.service.ServerRequests;
import net.evvivo.daaper.settings.SettingsActivity;
import net.evvivo.daaper.view.fragment.AlbumFragment;
import net.evvivo.daaper.view.fragment.ArtistFragment;
import net.evvivo.daaper.view.fragment.BaseListFragment;
import net.evvivo.daaper.view.fragment.BrowserLongClickListener;
import net.evvivo.daaper.view.fragment.BundleConsumer;
import net.evvivo.daaper.view.fragment.ConstraintHolder;
import net.evvivo.daaper.view.fragment.PlayQueueFragment;
import net.evvivo.daaper.view.fragment.PlayerFragment;
import net.evvivo.daaper.view.fragment.PlayerOpenClickListener;
import net.evvivo.daaper.view.fragment.PlaylistFragment;
import net.evvivo.daaper.view.fragment.SearchClickListener;
import net.evvivo.daaper.view.fragment.SongDetailTouchListener;
import net.evvivo.daaper.view.fragment.SongListFragment;
import net.evvivo.daaper.view.fragment.SongSelectionFragment;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.network.client.http.artwork.ArtworkProviderManager;
import net.evvivo.task.PropertyBinder;

/**
 * The launcher and main screen: the library tabs (Artist, Album, Songs, Playlists, Play Queue) in
 * a pager, the song selection panel over them, the player panel below them and the query panel
 * that corrects a lyrics or cover art search. Its menu opens the server list, the settings and
 * voice search.
 */
public class MainActivity extends SessionActivity implements BundleConsumer, ActivityLifeCycleNotifier {

    /**
     * The application object: the source of the media player, play-queue controller, data model,
     * service manager and music directory used throughout.
     */
    public DaaperApplication application;
    /**
     * Its iabHelper, when present, receives the purchase results that arrive with request code 3.
     */
    LicenseManager billingHelper;

    /**
     * Fixed order: a tab's index here is its pager position and the suffix of its fragment tag.
     */
    public List<String> tabs;
    /**
     * Maps tab name to fragment. The search code casts every value to ConstraintHolder, so each
     * tab fragment must implement it.
     */
    public Map<String, Fragment> fragments;
    public ViewPager listPager;
    /**
     * Its mediaBean is the playing song, whose title and artist the lyrics search reads.
     */
    public PlayerFragment playerFragment;

    /**
     * While checked, opening a list from the library (playerToggle) or from the play queue
     * (libraryToggle) keeps the player open.
     */
    public CompoundButton playerToggle;
    public CompoundButton libraryToggle;
    /**
     * One button under both names: while it is selected, a tap on an artist toggles the artist
     * filter.
     */
    public View filterToggle;
    public View filterFab;

    /**
     * The query panel; the layout listener set in onCreate copies its visibility into
     * overlay.visible.
     */
    public View browserQueryContainer;
    /**
     * queryLabel1's text tells which search the panel serves: the artist label means cover art,
     * the title label means lyrics.
     */
    public TextView queryLabel1;
    public TextView queryLabel2;
    /**
     * These hold title and artist for a lyrics search, or artist and album for a cover art search.
     */
    public EditText queryEdit1;
    public EditText queryEdit2;
    public final Overlay overlay = new Overlay();

    /**
     * Written by the "playerState" binding, which maps a null value to -1.
     */
    final PlayerState playerState = new PlayerState();
    /**
     * True while the recognizer runs, so that the fragments keep their cursors open.
     */
    public boolean voiceSearchActive;
    /**
     * Set once createSongDetailFrame has wired the player's cover frame.
     */
    boolean songDetailCreated;
    AlertDialog dialog;
    AlertDialog newFeatureDialog;

    private View libraryPanel;
    private View playerPanel;
    private View songListPanel;
    private EditText searchEdit;
    /**
     * A single panel object, returned by both getSlidingPanel and getPlayerPanel.
     */
    private final PlayerPanel panel = new PlayerPanel();
    /**
     * Bindings are registered once in onCreate; the binder is attached only between onResume and
     * onPause.
     */
    private PropertyBinder stateBinder;
    /**
     * Created in onCreate on the main thread, so posted runnables run after the current lifecycle
     * call returns.
     */
    private Handler handler;

    public static AppServices getServices() {
        return AppServices.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (DaaperApplication) getApplication();
        handler = new Handler();
        setContentView(R.layout.main_layout);

        // After a recreation the fragment manager still holds the tabs under the pager's tags.
        tabs = Arrays.asList("Artist", "Album", "Songs", "Playlists", "Play Queue");
        fragments = new HashMap<>();
        final FragmentManager manager = getSupportFragmentManager();
        for (int i = 0; i < tabs.size(); i++) {
            // FragmentPagerAdapter tags position i on this pager with this string, so position 2
            // finds the restored Songs fragment. Reusing it keeps a recreation from adding a
            // second copy.
            Fragment fragment = manager.findFragmentByTag("android:switcher:" + R.id.listPager + ":" + i);
            fragments.put(tabs.get(i), fragment != null ? fragment : createTab(tabs.get(i)));
        }
        listPager = (ViewPager) findViewById(R.id.listPager);
        // Every tab stays resumed: the listeners refresh the song list and filter the albums from
        // any tab.
        listPager.setOffscreenPageLimit(tabs.size() - 1);
        // TabAdapter hands the pager the fragments collected above, so the pager never builds its
        // own.
        listPager.setAdapter(new TabAdapter(manager));
        final View tabStrip = findViewById(R.id.tabStrip);
        // A tap and a long press on the tab strip go to two separate listeners built on this
        // activity.
        tabStrip.setOnClickListener(new PlayQueueClickListener(this));
        tabStrip.setOnLongClickListener(new TabLongClickListener(this));

        // The player fragment restored into the player panel is reused; only a first start adds
        // one. That add is committed asynchronously, so the new fragment has no view until the
        // transaction runs.
        playerFragment = (PlayerFragment) manager.findFragmentById(R.id.playerPanel);
        if (playerFragment == null) {
            playerFragment = new PlayerFragment();
            manager.beginTransaction().add(R.id.playerPanel, playerFragment).commit();
        }

        libraryPanel = findViewById(R.id.libraryPanel);
        playerPanel = findViewById(R.id.playerPanel);
        songListPanel = findViewById(R.id.songListPanel);
        // A song selection fragment restored into its panel makes the panel visible again;
        // otherwise the panel starts hidden.
        songListPanel.setVisibility(manager.findFragmentById(R.id.songListPanel) != null ? View.VISIBLE : View.GONE);

        playerToggle = (CompoundButton) findViewById(R.id.playerToggle);
        libraryToggle = (CompoundButton) findViewById(R.id.libraryToggle);
        filterFab = findViewById(R.id.filterFab);
        filterToggle = filterFab;
        filterFab.setOnClickListener(new ToggleSelectedClickListener(this));
        filterFab.setOnLongClickListener(new SearchToggleLongClickListener(this));
        // The tap only posts DeferredUpdateRunnable, so that work runs after the click has been
        // handled.
        findViewById(R.id.playerButton).setOnClickListener(view -> handler.post(new DeferredUpdateRunnable(this)));

        searchEdit = (EditText) findViewById(R.id.searchEdit);
        // Typing reaches the tabs only through this watcher, and it filters whichever tab the
        // pager shows.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every change, including one made by setText, sets the whole text as the current
            // tab's constraint. Other tabs keep theirs until toggleSearch clears them.
            @Override
            public void afterTextChanged(Editable s) {
                ((ConstraintHolder) fragments.get(tabs.get(listPager.getCurrentItem()))).setConstraint(s.toString());
            }
        });

        browserQueryContainer = findViewById(R.id.browserQueryContainer);
        queryLabel1 = (TextView) findViewById(R.id.queryLabel1);
        queryLabel2 = (TextView) findViewById(R.id.queryLabel2);
        queryEdit1 = (EditText) findViewById(R.id.queryEdit1);
        queryEdit2 = (EditText) findViewById(R.id.queryEdit2);
        findViewById(R.id.browserQueryClose).setOnClickListener(new PlayerOpenClickListener(this));
        // The player's long-click listeners show the panel directly; overlay.visible follows it.
        browserQueryContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> overlay.visible = browserQueryContainer.getVisibility() == View.VISIBLE);

        final AppServices services = getServices();
        billingHelper = new LicenseManager(this, services);
        stateBinder = new PropertyBinder(services);
        // Each binding names a stored property, its value type and the callback that receives it.
        stateBinder.bind("catalogRefresh", services.booleanType, new CatalogRefreshCallback(this));
        stateBinder.bind("backendAuthentication", services.intType, new AuthorizationStatusCallback(this));
        stateBinder.bind("serverResponseHTML", services.stringType, new ServerResponseCallback(this));
        stateBinder.bind("productOwned", services.booleanType, new StateChangeListener(this, services));
        stateBinder.bind("playerState", services.intType, state -> playerState.state = state != null ? state : -1);

        new PermissionChecker(this).requestPermissions();
        final FileSystemUpgrader upgrader = new FileSystemUpgrader(this, services, application.musicDirectory);
        // The upgrade task is started with the file-system version currently found on disk.
        upgrader.upgradeTask.execute(upgrader.getFileSystemVersion(), 2);

        // Without the media controllers (no storage on an old platform) nothing can play.
        if (application.mediaPlayer == null) {
            // Not cancelable, so the back key does not close it; only its button does.
            final AlertDialog storageDialog = DialogUtils.createDialogBuilder(this)
                    .setMessage(R.string.storage_unavailable)
                    .setPositiveButton(android.R.string.ok, DismissClickListener.instance)
                    .setCancelable(false)
                    .create();
            // exitApp reads this owner back through getOwnerActivity when it finishes a dialog's
            // owner.
            storageDialog.setOwnerActivity(this);
            storageDialog.show();
        } else {
            // mediaReady is true only from a successful onCreate until onDestroy. The service
            // start is posted, so it runs after onCreate returns.
            application.mediaReady = true;
            handler.post(new StartServiceRunnable(this));
        }

        final SharedPreferences preferences = getSharedPreferences("userInterface", MODE_PRIVATE);
        // Shown on every start until newFeatureDismissed is stored true, which
        // setNewFeatureDismissed does when the box becomes checked.
        if (!preferences.getBoolean("newFeatureDismissed", false)) {
            final CheckedTextView checkbox = new CheckedTextView(this);
            checkbox.setText(R.string.do_not_show_again);
            checkbox.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
            checkbox.setOnClickListener(new PreferenceToggleListener(checkbox, preferences));
            newFeatureDialog = DialogUtils.createDialogBuilder(this)
                    .setTitle(R.string.new_feature)
                    .setMessage(R.string.new_feature_message)
                    .setView(checkbox)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            newFeatureDialog.setOnDismissListener(new DismissListener(this));
            newFeatureDialog.show();
        }
    }

    /**
     * Any name other than the first four, including "Play Queue", yields a PlayQueueFragment.
     */
    private static Fragment createTab(String tab) {
        switch (tab) {
            case "Artist":
                return new ArtistFragment();
            case "Album":
                return new AlbumFragment();
            case "Songs":
                return new SongListFragment();
            case "Playlists":
                return new PlaylistFragment();
            default:
                return new PlayQueueFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values stored while the screen was away are handed to the callbacks now.
        stateBinder.attach();
        stateBinder.deliverAll();
        // The service check is posted, so it runs after onResume returns.
        handler.post(new ServiceStatusCheckRunnable(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here mirrors the attach in onResume.
        stateBinder.detach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so the application stops reporting the media as ready once this screen is
        // destroyed.
        application.mediaReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final AlbumAdapter albums = getAlbumAdapter();
        // The album adapter is null until AlbumFragment sets its list adapter, and that hides
        // Clear Filters. onFragmentReady rebuilds the menu later.
        menu.findItem(R.id.menuClearFilters).setVisible(albums != null && albums.hasSelection());
        // Purchase stays visible until "productOwned" is stored true.
        menu.findItem(R.id.menuPurchase).setVisible(!getServices().getBoolean("productOwned", false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuServers:
                // The NFC list works without an adapter too: it alone opens guest passwords.
                startActivityForResult(new Intent(this, NFCDaapServerListActivity.class), 0);
                break;

            case R.id.menuVoiceSearch:
                // Case 7 of onActivityResult clears this flag again, whatever the result.
                voiceSearchActive = true;
                startVoiceRecognition();
                break;

            case R.id.menuClearFilters:
                // The filter button is deselected first, then the album filter is dropped, then
                // the song list is rebuilt.
                filterToggle.setSelected(false);
                clearFilters();
                getSongListAdapter().refresh();
                break;

            case R.id.menuClearQueue:
                showClearQueueDialog();
                break;

            case R.id.menuPurchase: {
                final String account = application.getUserAccount();
                // An empty stored account sends the user through the account picker; a null or
                // empty pick starts nothing.
                if (account.length() == 0) {
                    accountSession.pickAccount(name -> {
                        if (name != null && name.length() != 0) {
                            launchPurchaseFlow(name);
                        }
                    });
                } else {
                    launchPurchaseFlow(account);
                }
                break;
            }

            case R.id.menuSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The licence check ends in a productOwned notice; StateChangeListener then starts the
     * purchase when the product is not owned.
     */
    private void launchPurchaseFlow(String account) {
        // The flag is stored first, so it is already set when the licence check's productOwned
        // notice arrives.
        getServices().putBoolean("launchPurchaseFlow", true);
        billingHelper.checkAccess(null, account, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The server list answers 2 when it rebuilt the library lists.
            case 0:
                if (resultCode == 2) {
                    // Lists are marked for rebuild first, and the playlist and list refreshes are
                    // posted to run after this result is handled.
                    markFragmentsForRefresh();
                    handler.post(new RefreshPlaylistsTask(this));
                    handler.post(new RefreshRunnable(this));
                }
                break;

            case 3:
                // Without a billing helper the result is dropped; handleActivityResult itself
                // ignores codes other than its own.
                if (billingHelper.iabHelper != null) {
                    billingHelper.iabHelper.handleActivityResult(requestCode, resultCode, data);
                }
                break;

            // The first recognized phrase filters the current tab.
            case 7:
                // Cleared before the result is checked, so a cancelled recognition also ends the
                // flag.
                voiceSearchActive = false;
                if (resultCode == RESULT_OK && data != null) {
                    final List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && !matches.isEmpty()) {
                        // Showing the field and setting its text triggers the watcher, which
                        // filters the current tab with the phrase.
                        searchEdit.setVisibility(View.VISIBLE);
                        searchEdit.setText(matches.get(0));
                    }
                }
                break;

            default:
                // Every request code not handled above goes to the account session.
                accountSession.handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the song selection first, then the player, and only then leaves the screen.
        if (isSongListShown()) {
            hideSongList();
        } else if (playerPanel.getVisibility() == View.VISIBLE) {
            PlayerFragment.handleBackPress(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Null for a name not in tabs.
     */
    public final Fragment getFragment(String tab) {
        return fragments.get(tab);
    }

    public final void selectTab(String tab) {
        // The name must be one of tabs; indexOf gives -1 otherwise.
        listPager.setCurrentItem(tabs.indexOf(tab));
    }

    /**
     * The library fragments and the play queue report here once created; the menu depends on
     * them.
     */
    public final void onFragmentReady() {
        // Rebuilds the menu, which reruns onPrepareOptionsMenu now that the album adapter may
        // exist.
        invalidateOptionsMenu();
    }

    public final void onPlayQueueReady() {
        invalidateOptionsMenu();
    }

    /**
     * Opens the song selection panel over the tabs for the list the bundle describes.
     */
    @Override
    public final void onRestore(Bundle bundle) {
        // replace keeps at most one selection fragment in the panel, each built from its bundle.
        final SongSelectionFragment fragment = new SongSelectionFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.songListPanel, fragment).commit();
        songListPanel.setVisibility(View.VISIBLE);
    }

    public final boolean isSongListShown() {
        return songListPanel.getVisibility() == View.VISIBLE;
    }

    public final void hideSongList() {
        // The fragment is removed as well as hidden; otherwise onCreate would make the panel
        // visible again after a recreation.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.songListPanel);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        songListPanel.setVisibility(View.GONE);
    }

    public final PlayerPanel getSlidingPanel() {
        return panel;
    }

    public final PlayerPanel getPlayerPanel() {
        return panel;
    }

    public final PlayQueueController getController() {
        return application.playerController;
    }

    /**
     * Null when the media controllers could not be created, which onCreate checks for.
     */
    public final MediaPlayerController getMediaPlayer() {
        return application.mediaPlayer;
    }

    /**
     * Null until SongListFragment has set its adapter; the Clear Filters menu path calls refresh
     * on it directly.
     */
    public final SongIndexAdapter getSongListAdapter() {
        return (SongIndexAdapter) ((SongListFragment) fragments.get("Songs")).getListAdapter();
    }

    private AlbumAdapter getAlbumAdapter() {
        return (AlbumAdapter) ((AlbumFragment) fragments.get("Album")).getListAdapter();
    }

    /**
     * Drops the artist filter of the album list.
     */
    public final void clearFilters() {
        final AlbumAdapter albums = getAlbumAdapter();
        // Without an album selection nothing is cleared, but the menu is still rebuilt below.
        if (albums != null && albums.hasSelection()) {
            albums.clearSelection();
            // The album list is filtered again and refreshed, then the artist list is redrawn to
            // show the cleared selection.
            albums.applyArtistConstraint();
            ((AlbumFragment) fragments.get("Album")).refresh();
            final BaseAdapter artists = (BaseAdapter) ((ArtistFragment) fragments.get("Artist")).getListAdapter();
            if (artists != null) {
                artists.notifyDataSetChanged();
            }
        }
        // Rebuilding the menu hides Clear Filters once no selection remains.
        invalidateOptionsMenu();
    }

    /**
     * Shows or hides the search field, which filters the current tab; hiding it clears the
     * filter of every tab.
     */
    public final boolean toggleSearch() {
        // Each call flips the field's visibility and returns true, so callers can treat it as a
        // handled event.
        final boolean show = searchEdit.getVisibility() != View.VISIBLE;
        searchEdit.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            searchEdit.requestFocus();
        } else {
            // Clearing the text first lets the watcher reset the tab on screen. The loop then
            // resets only tabs still holding text, so a tab whose constraint is already empty is
            // not queried again.
            searchEdit.setText("");
            // the field's watcher has cleared the tab shown; only tabs still filtered query again
            for (Fragment fragment : fragments.values()) {
                final ConstraintHolder tab = (ConstraintHolder) fragment;
                if (!TextUtils.isEmpty(tab.getConstraint())) {
                    tab.setConstraint("");
                }
            }
            hideKeyboard(searchEdit);
        }
        return true;
    }

    /**
     * The lists are rebuilt when each of them resumes next.
     */
    public final void markFragmentsForRefresh() {
        // Only BaseListFragment tabs carry the rebuild flag; other fragments are skipped.
        for (Fragment fragment : fragments.values()) {
            if (fragment instanceof BaseListFragment) {
                ((BaseListFragment) fragment).needsRebuild = true;
            }
        }
    }

    public final void showClearQueueDialog() {
        // The queue is cleared and the player re-initialized only on confirmation; cancelling runs
        // NoOpRunnable.
        DialogUtils.showConfirmDialog(this, getString(R.string.clear_play_queue), () -> {
            application.playerController.clear();
            getMediaPlayer().initialize();
        }, new NoOpRunnable(this));
    }

    /**
     * Logs in to the servers holding an item the user tapped while they were offline; the
     * progress dialog's cancel button stops the attempt.
     */
    public final void pollServers(List<ServerInfo> servers) {
        // One ServerRequests serves every login started here.
        final ServerRequests requests = new ServerRequests(this, application.serviceManager);
        for (ServerInfo server : servers) {
            // Each server gets its own task, callback and progress dialog, so cancelling one login
            // leaves the others running.
            final ServerRequests.RequestTask task = new FutureCanceller();
            final LoginCallback callback = new LoginCallback(this);
            final AlertDialog progress = DialogUtils.showProgress(this, getString(R.string.server_login), server.displayName).dialog;
            progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new LoginCancelClickListener(task));
            // Only the cancel button or the back key closes the dialog, not a tap outside it.
            progress.setCanceledOnTouchOutside(false);
            // The callback keeps the dialog and dismisses it in onHide.
            callback.setProgressDialog(progress);
            progress.show();
            // The handle is set only once login has returned, so the cancel button reaches the
            // request from then on.
            task.setHandle(requests.login(server, callback, true));
        }
    }

    /**
     * Runs the lyrics search again with the title and artist typed into the query panel.
     */
    public final void fetchLyrics(ExternalFilesLocator locator) {
        // The player's song keeps its title in songName and its artist in artistName.
        final SongDetails song = playerFragment.mediaBean;
        final LyricsService service = new LyricsService(this, getServices(), locator);
        // The lyrics file is looked up from the playing song's title and artist, while the search
        // itself uses the typed fields.
        service.fetchLyrics(1, service.getLyricsFile(song.songName, song.artistName),
                queryEdit1.getText().toString(), queryEdit2.getText().toString());
        // The query panel and keyboard are hidden once the search has been started.
        hideTitleOverlay();
    }

    /**
     * Loads the cover art again with the artist and album typed into the query panel.
     */
    public final void updateArtworkSearch() {
        // The typed artist and album go into the artwork provider of the media player's loader.
        final ArtworkProviderManager provider = getMediaPlayer().stateTracker.artworkLoader.provider;
        provider.artistQuery = queryEdit1.getText().toString();
        provider.albumQuery = queryEdit2.getText().toString();
        // The next load stores the queries and asks the current source again, then those after it.
        provider.hasArtistOverride = true;
        // The panel closes before the reload is requested.
        hideArtistOverlay();
        getMediaPlayer().loadArtwork(0);
    }

    public final boolean isArtistOverlayShown() {
        // The label text tells the two overlays apart; both checks are false while the panel is
        // hidden.
        return overlay.visible && getString(R.string.artist).contentEquals(queryLabel1.getText());
    }

    public final boolean isTitleOverlayShown() {
        return overlay.visible && getString(R.string.title).contentEquals(queryLabel1.getText());
    }

    public final void hideArtistOverlay() {
        // Both hide methods close the same panel.
        hideOverlay();
    }

    public final void hideTitleOverlay() {
        hideOverlay();
    }

    public final void hideOverlay() {
        browserQueryContainer.setVisibility(View.GONE);
        // Set here directly, not left to the layout listener, so the overlay checks answer false
        // at once.
        overlay.visible = false;
        hideKeyboard(queryEdit1);
        hideKeyboard(queryEdit2);
    }

    /**
     * The open player shows the times beside its seek bar, which can then be dragged.
     */
    public final void slideToPlayer() {
        // Only shows the player; unlike collapsePlayer it leaves the library panel as it is.
        playerPanel.setVisibility(View.VISIBLE);
        playerFragment.showTimeSeekBar();
    }

    public final void collapsePlayer() {
        playerPanel.setVisibility(View.GONE);
        libraryPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The player's back press closes it; its only caller passes false.
     */
    public final void toggleExtendedControls(boolean show) {
        collapsePlayer();
    }

    /**
     * Hands the player its cover frame and wires the gestures and the lyrics search on it; the
     * player shows no cover, details or lyrics before this has run.
     */
    final void createSongDetailFrame() {
        // Needs the player fragment's view to exist; a null view throws here.
        final View view = playerFragment.getView();
        playerFragment.creditContainer = (RelativeLayout) view.findViewById(R.id.creditContainer);
        playerFragment.albumCoverView = (ImageView) view.findViewById(R.id.albumCoverView);
        playerFragment.creditContainer.setOnTouchListener(new SongDetailTouchListener(playerFragment));
        playerFragment.lyricsButton.setOnClickListener(new SearchClickListener(playerFragment, this, application.musicDirectory));
        playerFragment.lyricsTextView.setOnLongClickListener(new BrowserLongClickListener(playerFragment, this, application.musicDirectory));
        // The flag is set and the details refreshed, so the new frame shows the current song.
        songDetailCreated = true;
        playerFragment.refreshSongDetails();
    }

    static void exitApp(DialogInterface dialog) {
        // The dialog is dismissed first; its owner is finished only if one was set with
        // setOwnerActivity.
        dialog.dismiss();
        final Activity owner = ((Dialog) dialog).getOwnerActivity();
        if (owner != null) {
            owner.finish();
        }
    }

    /**
     * Asks the request task to cancel itself through onCancel.
     */
    static void cancelLogin(ServerRequests.RequestTask task) {
        task.onCancel();
    }

    static void setNewFeatureDismissed(CheckedTextView checkbox, SharedPreferences preferences) {
        // Toggles before reading, so the stored value is the new state: an unchecked box tapped
        // once shows the checked drawable and stores true.
        checkbox.toggle();
        checkbox.setCheckMarkDrawable(checkbox.isChecked() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        // apply writes the preference in the background.
        preferences.edit().putBoolean("newFeatureDismissed", checkbox.isChecked()).apply();
    }

    /**
     * The query panel over the player; visible follows browserQueryContainer.
     */
    public static final class Overlay {
        public boolean visible;
    }

    /**
     * The last value stored under "playerState", -1 while none is.
     */
    static final class PlayerState {
        /**
         * Stays -1 until the binder delivers a value.
         */
        int state = -1;
    }

    /**
     * The player panel under the library tabs.
     */
    public final class PlayerPanel {
        /**
         * Same effect as calling collapsePlayer directly.
         */
        public final void collapse() {
            collapsePlayer();
        }

        public final void refresh() {
            playerFragment.refreshSongDetails();
        }
    }

    /**
     * Ends a login started from the main screen: it closes the progress dialog and, once the
     * server is logged in, rebuilds the library lists.
     */
    public static final class LoginCallback extends ServerRequests.DefaultServerCallback {
        private final MainActivity activity;

        public LoginCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onStatusChanged(int state) {
            // 5 is logged in.
            if (state == 5) {
                // DatabaseUpdater rebuilds every library list with a progress dialog and is given
                // a RefreshRunnable for this activity; any other state is ignored.
                new DatabaseUpdater(activity.application.dataModel, activity).refreshAll(true,
                        new UpdateProgressDialog(activity, getServices(), 1), new RefreshRunnable(activity));
            }
        }

        @Override
        public void onHide() {
            // progressDialog is the one set through setProgressDialog; clearing it makes a second
            // hide do nothing.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private final class TabAdapter extends FragmentPagerAdapter {
        TabAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragments built in onCreate. FragmentPagerAdapter calls this only when
            // no fragment with the position's tag exists.
            return fragments.get(tabs.get(position));
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The page title is the tab name itself.
            return tabs.get(position);
        }
    }
}
