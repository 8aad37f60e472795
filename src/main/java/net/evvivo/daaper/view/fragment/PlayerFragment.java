/*
 * Runs the now-playing screen. It reads playback state from the shared AppServices store through a
 * PropertyBinder, sends user actions to the MediaPlayerController and PlayQueueController, and
 * draws the song panel as cover art, a details page or a lyrics page, depending on the info button
 * state. onCreate sets up the bindings and reads saved state, onCreateView finds the views and
 * installs listeners, onResume attaches the binder and redraws from the store, and onPause
 * detaches it and saves the enlarged-cover choice. While playerState is 4, a Handler loop
 * refreshes the seek position every 500 ms. displayMode, the info button state and flag keys
 * consumed from the store decide when a redraw can be skipped.
 */
package net.evvivo.daaper.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;
import net.evvivo.daaper.controller.MediaPlayerController;
import net.evvivo.daaper.controller.PlayQueueController;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.SongDetails;
import net.evvivo.daaper.service.ArtworkLoader;
import net.evvivo.daaper.service.LyricsService;
import net.evvivo.daaper.view.BlinkingTextView;
import net.evvivo.daaper.view.CustomFontTextView;
import net.evvivo.daaper.view.InfoPanelControlImageButton;
import net.evvivo.lib.DebugLog;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.lib.util.TypefaceCache;
import net.evvivo.network.client.http.artwork.ArtworkProviderManager;
import net.evvivo.network.client.http.lyrics.LyricsCache;
import net.evvivo.task.PropertyBinder;
import net.evvivo.util.KeyValue;

public class PlayerFragment extends Fragment {
    private static final String TAG = PlayerFragment.class.getSimpleName();
    /**
     * Source id of the current album art, read from albumCoverArtSourceId. Ids 1 to 3 pick a
     * credit logo; ids 4 and up are drawn as a tiled or filled background instead of a cover, and
     * only ids below 4 let the detail pages load the stored background art. Kept across recreation
     * through the saved Bundle.
     */
    int albumCoverSourceId;
    /**
     * Last known player state, tested only by numeric range: 4 runs the progress loop, 0 to 4 show
     * the pause icon, and 0 and below fall back to the song's stored seek position.
     */
    int playerState;

    /**
     * Set by onPause while voice search is active, so the next onResume returns at once; the
     * binder and progress loop were never stopped in that case.
     */
    private boolean skipRefresh;
    public TextView lyricsTextView;
    public FrameLayout lyricsContainer;
    public Button lyricsButton;
    public FrameLayout songDetailContainer;
    private ViewSwitcher songDetailViewSwitcher;
    public ImageView albumCoverView;
    private FrameLayout backgroundLayer;
    private View tintLayer;
    private View overlayTintLayer;
    /**
     * Layer height restored from the Bundle. When non-zero, setVerticalFilledBackground uses it in
     * place of the live height.
     */
    private int backgroundLayerHeight;
    /**
     * Becomes true once computeCreditOffsetTop runs or a non-zero height is restored;
     * onSaveInstanceState saves the layer height only when it is set.
     */
    private boolean hasBackgroundHeight;
    private ImageView albumArtCreditLogo;
    LinearLayout creditLogoLayout;
    private Runnable creditHider;
    private ProgressBar imageProgressBar;
    public RelativeLayout creditContainer;
    View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;
    public MediaPlayerController mediaPlayerController;
    private PropertyBinder stateObserver;

    public ViewSwitcher seekBarFrame;
    public SeekBar songSeekBar;
    public SongDetails mediaBean;
    private CustomFontTextView songName;
    private CustomFontTextView artistName;
    ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private PlayQueueController playbackSettings;
    ImageButton shuffleButton;
    private ImageButton repeatButton;
    InfoPanelControlImageButton infoButton;
    private LinearLayout albumArtCreditLayout;
    LinearLayout songFrame;
    AppServices preferences;
    /**
     * Cached server identity. serverChanged compares against this pair and updates it, and the
     * details page shows both values.
     */
    String serverName = "";
    String serverAddress = "";
    /**
     * Lyrics scroll offset from the Bundle. The lyrics page applies it once after layout and then
     * resets it to 0.
     */
    int lyricsScrollY;
    LevelListDrawable linerDrawable;
    LevelListDrawable linerDrawable2;
    private TypeToken<Bitmap> albumCoverArtSource;
    private TypeToken<SongDetails> mediaBeanSource;
    /**
     * True when onCreate received a Bundle; onCreateView then reads the info button state back
     * from it.
     */
    public boolean restoredFromState;
    int lastState;
    /**
     * Whether art fills the panel height. It is read from the userInterface preferences with a
     * default of true, written back in onPause, and toggled by vertical flings in
     * SongDetailTouchListener.
     */
    public boolean enlargedCoverArt;
    public boolean coverFillAllowed;
    /**
     * While true, ClickHandler drops every click.
     */
    boolean ignoreClicks;
    /**
     * Forces the details page to rebuild on the next refresh even if it is already shown. Set when
     * the server changes or when the duration-ready flag is consumed.
     */
    private boolean songDetailChanged;
    private Handler handler;
    private ProgressUpdater progressUpdater;

    private SeekBarHandler seekBarListener;

    public boolean paused;
    private boolean timeDisplayPaused;
    /**
     * Set when songDurationReadyFlag is consumed; makes the lyrics page rebuild and scroll to the
     * top once.
     */
    boolean songDurationReady;
    /**
     * Non-null only while the time seek bar is shown. showNormalSeekBar clears both time views, so
     * a null check on them means the plain bar is up.
     */
    BlinkingTextView currentTimeText;
    TextView totalTimeText;
    /**
     * Screen width minus 2 dp, used as the cover size and as the base for background tile size.
     */
    public int displayWidth;
    /**
     * Panel content currently drawn: 0 after showDefaultInfo, 1 cover art from updateAlbumCover, 2
     * the details page, 3 the lyrics page. Refresh paths compare it with the requested mode to
     * skip repeated work, and the progress wheel and tint colour depend on it.
     */
    int displayMode = 0;

    static final boolean isFeatureEnabled() {
        return true;
    }

    public final DaaperApplication getDaaperApplication() { return (DaaperApplication) getActivity().getApplication(); }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved Bundle means the fragment is being recreated; layout height, art source and
        // lyrics scroll are restored so the first refresh can reuse them.
        if (savedInstanceState != null) {
            restoredFromState = true;
            backgroundLayerHeight = savedInstanceState.getInt("backgroundLayerHeight");
            hasBackgroundHeight = backgroundLayerHeight != 0;
            albumCoverSourceId = savedInstanceState.getInt("albumCoverSourceId");
            lyricsScrollY = savedInstanceState.getInt("lyricsScrollView.y");
        }

        preferences = DaaperApplication.getAppState();

        // The anonymous subclasses capture the generic type. Interning lets the same token
        // instances key the typed reads of albumCoverArt and mediaPlayerBean.
        albumCoverArtSource = TypeInterner.intern(new TypeToken<Bitmap>(){});
        mediaBeanSource = TypeInterner.intern(new TypeToken<SongDetails>(){});

        // Each store key is routed to a listener object holding this fragment. The binder is
        // attached in onResume and detached in onPause.
        stateObserver = new PropertyBinder(preferences);
        stateObserver.bind("backendAuthentication", preferences.intType, new ToggleFlagListener(this));
        stateObserver.bindConsumable("networkState", preferences.intType, new NetworkStateListener(this));
        stateObserver.bind("onProgressWheel", preferences.intType, new RefreshListener(this));
        stateObserver.bind("bufferProgress", preferences.intType, new BufferProgressListener(this));
        stateObserver.bind("mediaPlayerBean", mediaBeanSource, new MediaStateListener(this));
        stateObserver.bind("playerState", preferences.intType, new PlaybackStateListener(this), -1);
        stateObserver.bind("shuffled", preferences.booleanType, new SelectedStateListener(this));
        stateObserver.bind("playerErrorState", preferences.intType, new ToastCallback(this));
        stateObserver.bind("albumCoverArt", albumCoverArtSource, new ReloadPlayerCallback(this));
        stateObserver.bind("lyricsText", preferences.stringType, new LyricsTextCallback(this));
        // Created on the thread running onCreate, so the progress loop and the credit hider are
        // posted back to that thread.
        handler = new Handler();
        progressUpdater = new ProgressUpdater();
        creditHider = new HideViewRunnable(this);
        touchListener = TouchConsumer.INSTANCE;

        DaaperApplication application = getDaaperApplication();
        mediaPlayerController = application.mediaPlayer;
        playbackSettings = application.playerController;

        Activity activity = getActivity();
        // Screen width minus 2 dp; for example 1080 px at density 3 gives 1074. The same value is
        // handed to the controller and its artwork loader.
        displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - AppUtils.dipToPx(activity, 2.0F);
        mediaPlayerController.albumArtSize = displayWidth;
        mediaPlayerController.stateTracker.artworkLoader.artworkWidth = displayWidth;
        // Falls back to the shared defaultSong instance, which the rest of the class tests by
        // identity to mean no song.
        mediaBean = preferences.getOrDefault("mediaPlayerBean", mediaBeanSource, MediaPlayerController.defaultSong);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInterface", Context.MODE_PRIVATE);
        enlargedCoverArt = sharedPreferences.getBoolean("enlargedCoverArt", true);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The height is written only when hasBackgroundHeight is set; otherwise the key is absent
        // and restores as 0.
        if(hasBackgroundHeight) {
            int height = backgroundLayer.getHeight();
            outState.putInt("backgroundLayerHeight", height);
        }
        outState.putInt("albumCoverSourceId", albumCoverSourceId);
        // Read back in onCreateView when restoredFromState is true.
        outState.putInt("infoButton.state", infoButton.getState());
        // A non-null creditContainer serves as the check that the detail views exist. The lyrics
        // ScrollView is reached as the parent of the lyrics text view.
        if(creditContainer != null) {
            ScrollView scrollView = (ScrollView) lyricsTextView.getParent();
            int scrollY = scrollView.getScrollY();
            outState.putInt("lyricsScrollView.y", scrollY);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses touchListener, playbackSettings and restoredFromState, so onCreate must have run
        // first.
        View view = inflater.inflate(R.layout.player_layout, container, false);
        View controlContainer = view.findViewById(R.id.controlsContainer);
        // The controls container gets the same shared touchListener that updateSeekBarTouch puts
        // on the seek bar.
        controlContainer.setOnTouchListener(touchListener);

        creditLogoLayout = (LinearLayout) view.findViewById(R.id.albumArtCreditLogoLayout);
        albumArtCreditLogo = (ImageView) creditLogoLayout.findViewById(R.id.albumArtCreditLogo);

        songDetailContainer = (FrameLayout) view.findViewById(R.id.songDetailContainer);
        imageProgressBar = (ProgressBar) songDetailContainer.findViewById(R.id.imageProgressBar);
        songDetailViewSwitcher = (ViewSwitcher) songDetailContainer.findViewById(R.id.songDetailViewSwitcher);

        lyricsContainer = (FrameLayout) songDetailContainer.findViewById(R.id.lyricsContainer);
        lyricsTextView = (TextView) songDetailContainer.findViewById(R.id.lyricsTextView);
        lyricsButton = (Button) songDetailContainer.findViewById(R.id.lyricsButton);
        backgroundLayer = (FrameLayout) songDetailContainer.findViewById(R.id.backgroundLayer);
        tintLayer = songDetailContainer.findViewById(R.id.tintLayer);
        overlayTintLayer = songDetailContainer.findViewById(R.id.overlayTintLayer);

        seekBarFrame = (ViewSwitcher) view.findViewById(R.id.seekBarFrame);
        // The incoming child slides in from 480 px to the left and the outgoing one slides out 480
        // px to the right, 250 ms each.
        TranslateAnimation animation = new TranslateAnimation(-480, 0, 0, 0);
        animation.setDuration(250);
        seekBarFrame.setInAnimation(animation);
        animation = new TranslateAnimation(0, 480, 0, 0);
        animation.setDuration(250);
        seekBarFrame.setOutAnimation(animation);

        // Starts as the first child's bar; showTimeSeekBar and showNormalSeekBar repoint it.
        songSeekBar = (SeekBar) seekBarFrame.findViewById(R.id.songSeekBar);
        songName = (CustomFontTextView) view.findViewById(R.id.songName);
        artistName = (CustomFontTextView) view.findViewById(R.id.artistName);
        songFrame = (LinearLayout) view.findViewById(R.id.songFrame);

        linerDrawable = (LevelListDrawable) view.findViewById(R.id.liner).getBackground();
        linerDrawable2 = (LevelListDrawable) view.findViewById(R.id.liner2).getBackground();

        albumArtCreditLayout = (LinearLayout) view.findViewById(R.id.albumArtCreditLayout);


        seekBarListener = new SeekBarHandler();
        clickListener = new ClickHandler();

        playPauseButton = (ImageButton) view.findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(clickListener);
        playPauseButton.setOnLongClickListener(new LongClickHandler());
        nextButton = (ImageButton) view.findViewById(R.id.next);
        nextButton.setOnClickListener(clickListener);
        previousButton = (ImageButton) view.findViewById(R.id.previous);
        previousButton.setOnClickListener(clickListener);
        previousButton.setOnLongClickListener(new ResetLongClickListener(this));
        shuffleButton = (ImageButton) view.findViewById(R.id.shuffleButton);
        shuffleButton.setOnClickListener(clickListener);
        repeatButton = (ImageButton) view.findViewById(R.id.repeatButton);
        repeatButton.setOnClickListener(clickListener);
        infoButton = (InfoPanelControlImageButton) view.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(clickListener);

        // Initial selection mirrors the current queue settings; later shuffle changes arrive
        // through the shuffled binding.
        shuffleButton.setSelected(playbackSettings.isShuffled());
        repeatButton.setSelected(playbackSettings.isRepeat());
        // savedInstanceState is only read here when onCreate saw a Bundle.
        if(restoredFromState) {
            infoButton.setState(savedInstanceState.getInt("infoButton.state"));
        } else {
            infoButton.setState(0);
        }
        bindSeekBarListener();
        songFrame.setOnClickListener(new PlayClickListener(this));
        songFrame.setOnLongClickListener(new QueueLongClickListener(this));
        songFrame.setOnTouchListener(new View.OnTouchListener() {
            // flingTriggered is set by scrolling past the threshold, not by onFling. While it is
            // true, every gesture callback claims the event.
            boolean flingTriggered;
            private boolean scrollHandled;
            float scrollDistance;
            final float scrollThreshold = AppUtils.dipToPx(getActivity(), 20.0F);
            // Horizontal flings skip tracks; a longer scroll cancels the pending click
            private final GestureDetector gestureDetector = new GestureDetector(songFrame.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                            // Only flings more horizontal than vertical change tracks: a leftward
                            // fling (start x greater than end x) moves to the next song and a
                            // rightward one to the previous. The method returns true either way.
                            if (!(Math.abs(velocityY) >= Math.abs(velocityX))) {
                                if (start.getX() > end.getX()) {
                                    mediaPlayerController.next();
                                } else {
                                    mediaPlayerController.previous();
                                }
                            }
                            return true;
                        }

                        @Override
                        public final boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
                            // Adds up absolute horizontal scroll across the gesture. With a 20 dp
                            // threshold at density 2 (40 px), scrolls of 15, 15 and 12 px cross it
                            // on the third call.
                            float distance = distanceX < 0.0F ? -distanceX : distanceX;
                            scrollDistance = scrollDistance + distance;
                            if (scrollDistance > scrollThreshold) {
                                flingTriggered = true;
                            }
                            return flingTriggered;
                        }

                        @Override
                        public final boolean onDown(MotionEvent event) {
                            return flingTriggered;
                        }

                        @Override
                        public final boolean onSingleTapConfirmed(MotionEvent event) {
                            return flingTriggered;
                        }

                        @Override
                        public final boolean onDoubleTap(MotionEvent event) {
                            return flingTriggered;
                        }

                        @Override
                        public final boolean onDoubleTapEvent(MotionEvent event) {
                            return flingTriggered;
                        }

                        @Override
                        public final boolean onSingleTapUp(MotionEvent event) {
                            return flingTriggered;
                        }
                    });

            @Override
            public final boolean onTouch(View touchedView, MotionEvent event) {
                // scrollHandled limits cancelTouch to one call per gesture, and ACTION_UP clears
                // all three fields for the next touch.
                boolean handled = gestureDetector.onTouchEvent(event);
                if (flingTriggered && !scrollHandled) {
                    AppUtils.cancelTouch(touchedView, event);
                    scrollHandled = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    flingTriggered = false;
                    scrollHandled = false;
                    scrollDistance = 0.0F;
                }
                return handled;
            }
        });
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The matching onPause skipped detaching, so there is nothing to reattach or redraw.
        if(skipRefresh) {
            skipRefresh = false;
            return;
        }
        updateBufferProgress();
        // The bean is reread and both keys delivered before the playerState checks below read
        // them.
        stateObserver.attach();
        mediaBean = preferences.getOrDefault("mediaPlayerBean", mediaBeanSource, MediaPlayerController.defaultSong);
        stateObserver.deliver("networkState");
        stateObserver.deliver("playerState");
        updateTimeBlinking();
        resetSeekBar();
        startProgressUpdates();

        // State 5 takes the live position from the controller, 0 and below take the song's stored
        // seek position, and other states leave the time text unchanged.
        if(playerState == 5) {
            updateCurrentTime(mediaPlayerController.getCurrentPosition());
        } else if(playerState <= 0) {
            updateCurrentTime(mediaBean.seekPosition);
        }

        // defaultSong is compared by identity and stands for "no song loaded".
        if (mediaBean != MediaPlayerController.defaultSong) {
            int duration = mediaBean.songDuration;
            if(totalTimeText != null && duration != 0) {
                totalTimeText.setText(DialogUtils.formatTime(duration));
            }
            // A changed server address or name forces the details page to rebuild.
            if(serverChanged()) {
                songDetailChanged = true;
                refreshSongDetails();
            }
        } else {
            showDefaultInfo();
        }

        // With no cached address yet, serverChanged is called only for its side effect of caching
        // the current server.
        if(playerState >= 4) {
            if (serverAddress == null || serverAddress.length() == 0) {
                serverChanged();
            }
        }

        // States 0 to 4 show the pause icon; all others show the play icon.
        if(playerState >= 0 && playerState <= 4) {
            playPauseButton.setImageResource(R.drawable.pause_control);
        } else {
            playPauseButton.setImageResource(R.drawable.play_control);
        }
        if(playerState <= 0)
            songSeekBar.setProgress(mediaBean.seekPosition);

        if(mediaBean != MediaPlayerController.defaultSong) {
            updateSongInfo();
        }

        if(preferences.hasValue("onProgressWheel"))
            updateProgressWheel();

        // With art in the store, the panel is redrawn; without it, the controller is asked for
        // artwork with argument 0.
        if(hasAlbumCover()) {
            refreshSongDetails();
        } else {
            mediaPlayerController.loadArtwork(0);
        }

        stateObserver.deliver("backendAuthentication");
    }

    @Override
    public final void onPause() {
        super.onPause();
        // During voice search the binder and progress loop are left running, and the next onResume
        // is told to skip its refresh.
        if(((MainActivity) getActivity()).voiceSearchActive) {
            skipRefresh = true;
            return;
        }
        stopProgressUpdates();
        stateObserver.detach();
        // commit writes synchronously, so the choice is stored before the method returns.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("userInterface", Context.MODE_PRIVATE).edit();
        editor.putBoolean("enlargedCoverArt", enlargedCoverArt);
        editor.commit();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    final void updateSongInfo() {
        Context context = getActivity();
        Typeface typeface_latoBold = TypefaceCache.getInstance().getTypeface(context, "fonts/Lato-Bold.ttf");
        songName.setTypeface(typeface_latoBold);
        songName.setText(mediaBean.songName);
        Typeface typeface_ralewayLight = TypefaceCache.getInstance().getTypeface(context, "fonts/Raleway-Light.ttf");
        artistName.setTypeface(typeface_ralewayLight);
        artistName.setText(mediaBean.artistName);
    }

    /**
     * The current time blinks in every state except 4, where any running animation is cleared.
     */
    final void updateTimeBlinking() {
        if (currentTimeText != null) {
            if (playerState == 4) {
                currentTimeText.clearAnimation();
            } else {
                currentTimeText.startBlinking();
            }
        }
    }

    /**
     * Returns true and caches the new values when either the stored address or the stored name
     * differs from the cached pair. With both stored values empty, the first call matches the
     * initial empty strings and returns false.
     */
    final boolean serverChanged() {
        String address = preferences.getString("currentServerAddress", "");
        String name = preferences.getString("currentServerName", "");
        boolean changed;
        if (address.equals(serverAddress) && name.equals(serverName)) {
            changed = false;
        } else {
            serverAddress = address;
            serverName = name;
            changed = true;
        }
        return changed;
    }

    /**
     * Negative values are removed after being read, so a hide request acts once; positive values
     * stay and are reapplied on each refresh. Only ±1 and ±3 have an effect, and only when
     * displayMode equals their magnitude; for example, -3 hides the wheel only on the lyrics page.
     */
    final void updateProgressWheel() {
        if (creditContainer != null) {
            int value = preferences.getInteger("onProgressWheel", Integer.valueOf(0));
            if (value < 0) {
                preferences.remove("onProgressWheel");
            }
            // Positive values show the wheel for the matching display mode, negative values hide it
            switch (value) {
                case -3:
                    if (displayMode == 3) {
                        hideLoading();
                    }
                    break;
                case -1:
                    if (displayMode == 1) {
                        hideLoading();
                    }
                    break;
                case 1:
                    if (displayMode == 1) {
                        showLoading();
                    }
                    break;
                case 3:
                    if (displayMode == 3) {
                        showLoading();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dragging is left to the seek bar only when the time bar is showing, a real song is loaded
     * and the controller reports its format seekable. Otherwise touchListener receives the bar's
     * touches first.
     */
    final void updateSeekBarTouch() {
        if (currentTimeText != null && mediaBean != MediaPlayerController.defaultSong
                && mediaPlayerController.isSeekable(mediaBean.format)) {
            songSeekBar.setOnTouchListener(null);
        } else {
            songSeekBar.setOnTouchListener(touchListener);
        }
    }

    private void bindSeekBarListener() {
        songSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Max is the song duration. In states 0 and above, progress and buffer come from the live
     * player and the store; below 0, progress comes from the stored seek position and the buffer
     * is cleared.
     */
    private void resetSeekBar() {
        songSeekBar.setMax(mediaBean.songDuration);
        if (playerState >= 0) {
            songSeekBar.setProgress(mediaPlayerController.getCurrentPosition());
            updateBufferProgress();
        } else {
            songSeekBar.setProgress(mediaBean.seekPosition);
            songSeekBar.setSecondaryProgress(0);
        }
        updateSeekBarTouch();
    }

    /**
     * A missing bufferProgress key reads as 0.
     */
    private void updateBufferProgress() {
        int progress = preferences.getInteger("bufferProgress", Integer.valueOf(0));
        songSeekBar.setSecondaryProgress(progress);
    }

    /**
     * Unhooks the seek listener from the time bar, points songSeekBar at the plain bar and clears
     * both time views before resetSeekBar runs.
     */
    public final void showNormalSeekBar() {
        seekBarFrame.setDisplayedChild(0);
        ((SeekBar) seekBarFrame.getChildAt(1).findViewById(R.id.songSeekBar)).setOnSeekBarChangeListener(null);
        songSeekBar = (SeekBar) seekBarFrame.getChildAt(0).findViewById(R.id.songSeekBar);
        currentTimeText = null;
        totalTimeText = null;
        resetSeekBar();
    }

    /**
     * Unhooks the plain bar, switches to the time bar, looks up the time views in the activity
     * layout, fills them, and binds the seek listener to the new bar last.
     */
    public final void showTimeSeekBar() {
        ((SeekBar) seekBarFrame.getChildAt(0).findViewById(R.id.songSeekBar)).setOnSeekBarChangeListener(null);
        seekBarFrame.setDisplayedChild(1);
        songSeekBar = (SeekBar) seekBarFrame.getChildAt(1).findViewById(R.id.songSeekBar);
        currentTimeText = (BlinkingTextView) getActivity().findViewById(R.id.song_current_time);
        Typeface typeface = TypefaceCache.getInstance().getTypeface(getActivity(), "fonts/Lato-Bold.ttf");
        currentTimeText.setTypeface(typeface);
        totalTimeText = (TextView) getActivity().findViewById(R.id.song_total_time);
        totalTimeText.setTypeface(typeface);
        int duration = mediaBean.songDuration;
        if (duration != 0) {
            totalTimeText.setText(DialogUtils.formatTime(duration));
        } else {
            totalTimeText.setText("");
        }
        // States 4 and up show the live position; lower states show the stored seek position.
        if (playerState >= 4) {
            updateCurrentTime(mediaPlayerController.getCurrentPosition());
        } else {
            updateCurrentTime(mediaBean.seekPosition);
        }
        updateTimeBlinking();
        resetSeekBar();
        bindSeekBarListener();
    }

    /**
     * Runs only in state 4. Removing pending callbacks first keeps a single update loop no matter
     * how often this is called. When paused, the loop is not posted but position tracking still
     * starts.
     */
    public final void startProgressUpdates() {
        if (playerState == 4) {
            handler.removeCallbacks(progressUpdater);
            if (!paused) {
                handler.post(progressUpdater);
            }
            mediaPlayerController.startPositionTracking();
        }
    }

    /**
     * The buffering listener is cleared only when the controller reports connected; the update
     * loop is removed in every case.
     */
    public final void stopProgressUpdates() {
        MediaPlayerController controller = mediaPlayerController;
        if (controller.connected) {
            controller.playerService.setBufferingUpdateListener(null);
        }
        handler.removeCallbacks(progressUpdater);
    }

    public final void hideCredit() {
        albumArtCreditLayout.setVisibility(View.INVISIBLE);
    }

    public final void showCredit() {
        albumArtCreditLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The lyrics page uses a different tint colour from the other modes.
     */
    private void showTint() {
        if (displayMode == 3) {
            tintLayer.setBackgroundColor(-1124073472);
        } else {
            tintLayer.setBackgroundColor(-1660944384);
        }
        tintLayer.setVisibility(View.VISIBLE);
    }

    private void hideTint() {
        tintLayer.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the bottom margin changes; the other three are kept.
     */
    public final void setTintLayerBottomMargin(int margin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tintLayer.getLayoutParams();
        DebugLog.log("calculateTintLayerBottomMargin %d", Integer.valueOf(margin));
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, margin);
        tintLayer.setLayoutParams(layoutParams);
    }

    /**
     * Sets creditContainer's top margin and keeps the other three.
     */
    public final void setSongDetailBottomMargin(int margin) {
        DebugLog.log("adjustSongDetailLayoutBottomMargin %d", Integer.valueOf(margin));
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) creditContainer.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, margin, layoutParams.rightMargin, layoutParams.bottomMargin);
        creditContainer.setLayoutParams(layoutParams);
    }

    public final void resetSongDetailHeight() {
        songDetailContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Distance from the credit layout's top to the bottom of songDetailContainer, in window
     * coordinates. A container at y 200 with height 600 ends at 800, so a credit top at 760 gives
     * 40.
     */
    public final int computeCreditOffset() {
        int[] creditLocation = getLocationInWindow(albumArtCreditLayout);
        return getLocationInWindow(songDetailContainer)[1] + songDetailContainer.getHeight() - creditLocation[1];
    }

    /**
     * Gap between the bottom of creditContainer and the top of seekBarFrame; a container at 100
     * with height 500 and a seek frame at 650 give 50. Also sets hasBackgroundHeight so the layer
     * height is saved.
     */
    public final int computeCreditOffsetTop() {
        hasBackgroundHeight = true;
        String.format("lastFMCredit height %d", Integer.valueOf(albumArtCreditLayout.getHeight()));
        int[] detailLocation = getLocationInWindow(creditContainer);
        return getLocationInWindow(seekBarFrame)[1] - (detailLocation[1] + creditContainer.getHeight());
    }

    private static int[] getLocationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /**
     * Looks up the background entry (a resource name and a scale percent) under the app's files
     * directory, and tiles that bitmap across the layer at that percent of displayWidth.
     */
    public final void loadBackgroundArt() {
        ArtworkLoader loader = mediaPlayerController.stateTracker.artworkLoader;
        KeyValue entry = ArtworkProviderManager.getBackgroundEntry(loader.context.getFilesDir());
        Bitmap bitmap = ArtworkLoader.loadResourceBitmap(loader.context, (String) entry.getKey());
        KeyValue result = new KeyValue<>(bitmap, entry.getValue());
        setTiledBackground((Bitmap) result.getKey(), displayWidth, ((Integer) result.getValue()).intValue());
    }

    /**
     * Tile side is width times scalePercent / 100; 1074 at 50 gives 537 px squares. Bitmap
     * filtering is on only at medium density and below.
     */
    private void setTiledBackground(Bitmap bitmap, int width, int scalePercent) {
        Resources resources = getResources();
        boolean filter;
        if (resources.getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            filter = true;
        } else {
            filter = false;
        }
        DebugLog.log("setViewTiledBackground filter %b", Boolean.valueOf(filter));
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        int tileSize = (int) (width * (scalePercent / 100.0F));
        BitmapDrawable tile = (BitmapDrawable) AppUtils.scaleDrawable(getActivity(), drawable, tileSize, tileSize, filter);
        tile.setTileModeX(Shader.TileMode.REPEAT);
        tile.setTileModeY(Shader.TileMode.REPEAT);
        AppUtils.setBackground(backgroundLayer, tile);
    }

    /**
     * Back closes the artist overlay first, then the title overlay, and collapses the extended
     * controls only when neither is shown.
     */
    public static final void handleBackPress(MainActivity activity) {
        if (activity.isArtistOverlayShown())
            activity.hideArtistOverlay();
        else if (activity.isTitleOverlayShown())
            activity.hideTitleOverlay();
        else
            activity.toggleExtendedControls(false);
    }

    private void clearLongClick() {
        songDetailContainer.setOnLongClickListener(null);
    }

    /**
     * The overlay tint is shown together with the spinner; the visibility check makes repeat calls
     * do nothing.
     */
    private void showLoading() {
        if (imageProgressBar.getVisibility() != View.VISIBLE) {
            overlayTintLayer.setVisibility(View.VISIBLE);
            imageProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until creditContainer is set. The spinner is hidden with GONE and the overlay
     * tint with INVISIBLE.
     */
    final void hideLoading() {
        if (creditContainer != null && imageProgressBar.getVisibility() != View.GONE) {
            imageProgressBar.setVisibility(View.GONE);
            overlayTintLayer.setVisibility(View.INVISIBLE);
        }
    }

    private void hideCoverImage() {
        albumCoverView.setVisibility(View.INVISIBLE);
    }

    private void hideSongDetail() {
        songDetailViewSwitcher.setVisibility(View.INVISIBLE);
    }

    private void showSongDetail() {
        songDetailViewSwitcher.setVisibility(View.VISIBLE);
    }

    /**
     * The previous bitmap is captured before the new one is set and recycled only afterwards, so
     * the view never holds a recycled bitmap. A null bitmap hides the cover; the detail switcher
     * is hidden either way, and a shown cover is centred at size by size pixels.
     */
    private void showCoverImage(Bitmap bitmap, int size, boolean recyclePrevious) {
        Drawable drawable;
        Bitmap previous;
        if (recyclePrevious && (drawable = albumCoverView.getDrawable()) != null && drawable instanceof BitmapDrawable) {
            previous = ((BitmapDrawable) drawable).getBitmap();
        } else {
            previous = null;
        }
        hideSongDetail();
        if (bitmap != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            albumCoverView.setLayoutParams(params);
            albumCoverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            albumCoverView.setImageBitmap(bitmap);
            albumCoverView.setVisibility(View.VISIBLE);
        } else {
            hideCoverImage();
        }
        if (previous != null) {
            previous.recycle();
        }
    }

    /**
     * Redraws the panel for the info button state: 0 hands off to updateAlbumCover, 1 builds the
     * details page, 2 builds the lyrics page. Does nothing until creditContainer is set, and ends
     * by reapplying the progress wheel.
     */
    public final void refreshSongDetails() {
        if (creditContainer != null) {
            // Popping the flag consumes it once; it forces both detail pages to rebuild on this
            // refresh or a later one.
            if (preferences.hasKey("songDurationReadyFlag")) {
                preferences.pop("songDurationReadyFlag", preferences.voidType);
                songDurationReady = true;
                songDetailChanged = true;
            }
            switch (infoButton.getState()) {
                case 0:
                    updateAlbumCover(false);
                    break;
                case 1:
                    {
                        // Already on the details page with nothing changed: only the tint is
                        // refreshed.
                        if (displayMode == 2 && !songDetailChanged) {
                            showTint();
                            break;
                        }
                        displayMode = 2;
                        showTint();
                        songDetailChanged = false;
                        showSongDetail();
                        hideCoverImage();
                        showDetailPage(0);
                        // Art ids 4 and up already paint backgroundLayer, so only lower ids load
                        // the stored background.
                        if (albumCoverSourceId < 4) {
                            loadBackgroundArt();
                        }
                        clearLongClick();
                        infoButton.setState(1);
                        LinearLayout layout = (LinearLayout) songDetailContainer.findViewById(R.id.songDetailTextLinearLayout);
                        TextView albumText = (TextView) layout.findViewById(R.id.albumText);
                        TextView yearText = (TextView) layout.findViewById(R.id.yearText);
                        TextView discNumberText = (TextView) layout.findViewById(R.id.discNumberText);
                        TextView trackNumberText = (TextView) layout.findViewById(R.id.trackNumberText);
                        TextView sizeText = (TextView) layout.findViewById(R.id.sizeText);
                        TextView formatText = (TextView) layout.findViewById(R.id.formatText);
                        TextView bitrateText = (TextView) layout.findViewById(R.id.bitrateText);
                        TextView wifiText = (TextView) layout.findViewById(R.id.wifiText);
                        TextView serverNameText = (TextView) layout.findViewById(R.id.serverNameText);
                        TextView serverText = (TextView) layout.findViewById(R.id.serverText);
                        // With no song loaded, every field reads NA.
                        if (mediaBean == MediaPlayerController.defaultSong) {
                            albumText.setText("NA");
                            yearText.setText("NA");
                            discNumberText.setText("NA");
                            trackNumberText.setText("NA");
                            sizeText.setText("NA");
                            formatText.setText("NA");
                            bitrateText.setText("NA");
                            wifiText.setText("NA");
                            serverNameText.setText("NA");
                            serverText.setText("NA");
                            break;
                        }
                        albumText.setText(mediaBean.albumName);
                        yearText.setText(String.valueOf(mediaBean.year));
                        discNumberText.setText(String.valueOf(mediaBean.discNumber));
                        trackNumberText.setText(String.valueOf(mediaBean.trackNumber));
                        long size = mediaBean.size;
                        String sizeLabel;
                        // Decimal units: 1,500,000 bytes gives a base-1000 log of about 2.06, so
                        // exponent 2, prefix M, and 1.5 MB; anything under 1000 stays in bytes,
                        // such as 999 B.
                        if (size < 1000L) {
                            sizeLabel = size + " B";
                        } else {
                            int exponent = (int) (Math.log(size) / Math.log(1000.0));
                            String prefix = "" + "kMGTPE".charAt(exponent - 1);
                            sizeLabel = String.format("%.1f %sB", Double.valueOf(size / Math.pow(1000.0, exponent)), prefix);
                        }
                        sizeText.setText(sizeLabel);
                        formatText.setText(mediaBean.format);
                        // VBR songs show VBR instead of a numeric bitrate.
                        bitrateText.setText(mediaBean.vbr ? "VBR" : String.valueOf(mediaBean.bitrate));
                        wifiText.setText(getDaaperApplication().isConnected() ? "Yes" : "No");
                        serverNameText.setText(serverName);
                        serverText.setText(serverAddress);
                        break;
                    }
                case 2:
                    {
                        // Already on the lyrics page with no new duration: only the tint is
                        // refreshed.
                        if (displayMode == 3 && !songDurationReady) {
                            showTint();
                            break;
                        }
                        displayMode = 3;
                        showTint();
                        showSongDetail();
                        hideCoverImage();
                        showDetailPage(1);
                        if (albumCoverSourceId < 4) {
                            loadBackgroundArt();
                        }
                        clearLongClick();
                        infoButton.setState(2);
                        if (mediaBean == MediaPlayerController.defaultSong) {
                            lyricsTextView.setText("");
                            break;
                        }
                        LyricsService lyricsService = new LyricsService(getActivity(), preferences, getDaaperApplication().musicDirectory);
                        // Without a lyrics file, the scroll container is hidden and lyricsButton
                        // is shown in its place.
                        if (!lyricsService.getLyricsFile(mediaBean.songName, mediaBean.artistName).getFile().exists()) {
                            ((View) lyricsTextView.getParent()).setVisibility(View.GONE);
                            lyricsButton.setVisibility(View.VISIBLE);
                            break;
                        }
                        ((View) lyricsTextView.getParent()).setVisibility(View.VISIBLE);
                        lyricsButton.setVisibility(View.GONE);
                        LyricsCache lyrics = lyricsService.getLyricsFile(mediaBean.songName, mediaBean.artistName);
                        String text = lyrics.data != null && "Not found".equalsIgnoreCase(lyrics.getLyrics()) ? lyrics.getLyrics()
                                : lyrics.data.optString("fullLyrics");
                        lyricsTextView.setText(text);
                        // A new song scrolls to the top and clears the flag; otherwise a restored
                        // offset is applied after layout.
                        if (songDurationReady) {
                            songDurationReady = false;
                            songDetailContainer.findViewById(R.id.lyricsScrollView).scrollTo(0, 0);
                            break;
                        }
                        if (lyricsScrollY != 0) {
                            // Restore the saved scroll position once the lyrics are laid out
                            final View scrollView = songDetailContainer.findViewById(R.id.lyricsScrollView);
                            // Runs after the next layout pass, then removes itself using the
                            // method available for the running API level.
                            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public final void onGlobalLayout() {
                                    scrollView.scrollTo(0, lyricsScrollY);
                                    lyricsScrollY = 0;
                                    if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });
                        }
                        break;
                    }
                default:
                    break;
            }
            updateProgressWheel();
        }
    }

    private void showDetailPage(int index) {
        songDetailViewSwitcher.setDisplayedChild(index);
    }

    /**
     * Draws the album art. Consuming albumCoverArtFlag means new art and always redraws; without
     * the flag, the call returns when cover mode is already shown unless force is true. Old
     * bitmaps are recycled only for new art on API levels below 18.
     */
    public final void updateAlbumCover(boolean force) {
        boolean recyclePrevious;
        if (preferences.hasKey("albumCoverArtFlag")) {
            preferences.remove("albumCoverArtFlag");
            if (!AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                recyclePrevious = true;
            } else {
                recyclePrevious = false;
            }
        } else {
            if (displayMode == 1 && !force) {
                return;
            }
            recyclePrevious = false;
        }
        displayMode = 1;
        // Remote-controlled playback gets no long click on the panel; otherwise
        // ArtistAlbumLongClickListener handles it.
        if (mediaPlayerController.isRemoteControlled()) {
            clearLongClick();
        } else {
            songDetailContainer.setOnLongClickListener(new ArtistAlbumLongClickListener(this));
        }
        infoButton.setState(0);
        if (hasAlbumCover()) {
            Bitmap bitmap = preferences.get("albumCoverArt", albumCoverArtSource);
            albumCoverSourceId = preferences.getInteger("albumCoverArtSourceId");
            // Source ids from 4 upwards are shown as a background instead of a cover image
            if (albumCoverSourceId >= 4) {
                int padding = preferences.getInteger("albumCoverArtPadding", Integer.valueOf(100));
                // A padding of 100 (the default) with enlarged and filled art allowed fills the
                // panel height; any other value tiles the art at that percent of displayWidth.
                if (padding == 100 && enlargedCoverArt && coverFillAllowed) {
                    setVerticalFilledBackground(bitmap);
                } else {
                    setTiledBackground(bitmap, displayWidth, padding);
                }
                showCoverImage(null, 0, recyclePrevious);
                hideTint();
            } else {
                // Lower ids fill the height when enlarged art is allowed, or else draw the square
                // cover under the tint; the credit logo follows in both cases.
                if (enlargedCoverArt && coverFillAllowed) {
                    setVerticalFilledBackground(bitmap);
                } else {
                    showTint();
                    showCoverImage(bitmap, displayWidth, recyclePrevious);
                }
                showCreditLogo();
            }
        }
    }

    /**
     * Shows a credit logo only while the credit layout is visible in cover mode; ids 1 to 3 choose
     * a logo and any other id clears it. Reposting creditHider restarts the 800 ms countdown on
     * every call.
     */
    public final void showCreditLogo() {
        if (albumArtCreditLayout.getVisibility() == View.VISIBLE && displayMode == 1) {
            creditLogoLayout.setVisibility(View.VISIBLE);
            switch (albumCoverSourceId) {
                case 1:
                    albumArtCreditLogo.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.coverart_archive_credit));
                    break;
                case 2:
                    albumArtCreditLogo.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.albumart_org_credit));
                    break;
                case 3:
                    albumArtCreditLogo.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.lastfm_credit));
                    break;
                default:
                    albumArtCreditLogo.setImageDrawable(null);
                    break;
            }
            handler.removeCallbacks(creditHider);
            handler.postDelayed(creditHider, 800L);
        }
    }

    private boolean hasAlbumCover() {
        return preferences.hasValue("albumCoverArt");
    }

    /**
     * A zero position leaves the text unchanged unless playerState is 0 or below, in which case
     * the text is blanked.
     */
    final void updateCurrentTime(int position) {
        if (currentTimeText != null && !timeDisplayPaused) {
            if (position != 0) {
                currentTimeText.setText(DialogUtils.formatTime(position));
            } else if (playerState <= 0) {
                currentTimeText.setText("");
            }
        }
    }

    /**
     * Resets the screen for no loaded song: product name, blank times and bar, and stored art
     * removed. Setting displayMode to 0 keeps the refresh that follows from taking the
     * already-in-cover-mode shortcut.
     */
    final void showDefaultInfo() {
        Typeface typeface = TypefaceCache.getInstance().getTypeface(getActivity(), "fonts/Comfortaa-Regular.ttf");
        songName.setTypeface(typeface);
        songName.setText(R.string.product_name);
        artistName.setText(R.string.product_sub_name);
        if (totalTimeText != null) {
            totalTimeText.setText("");
        }
        if (currentTimeText != null) {
            currentTimeText.setText("");
        }
        songSeekBar.setProgress(0);
        songSeekBar.setSecondaryProgress(0);
        if (hasAlbumCover()) {
            preferences.remove("albumCoverArt");
        }
        displayMode = 0;
        refreshSongDetails();
        updateSeekBarTouch();
    }

    /**
     * Scales the art to the layer height, keeping its aspect ratio, anchored top-centre; a 500 by
     * 400 bitmap on a 900 px layer becomes 1125 by 900. A non-zero saved height wins over the live
     * one. Then the cover image, tint and detail switcher are hidden.
     */
    private void setVerticalFilledBackground(Bitmap bitmap) {
        Resources resources = getResources();
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        int height;
        if (backgroundLayerHeight == 0) {
            height = backgroundLayer.getHeight();
        } else {
            height = backgroundLayerHeight;
        }
        int width = (int) (aspectRatio * height);
        DebugLog.log("setVerticalFilledBackground backgroundLayer height %d width %d th %d tw %d", Integer.valueOf(height),
                Integer.valueOf(width), Integer.valueOf(bitmap.getHeight()), Integer.valueOf(bitmap.getWidth()));
        BitmapDrawable scaled = (BitmapDrawable) AppUtils.scaleDrawable(getActivity(), drawable, width, height, true);
        scaled.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        AppUtils.setBackground(backgroundLayer, scaled);
        albumCoverView.setImageBitmap(null);
        hideTint();
        hideCoverImage();
        hideSongDetail();
    }

    /**
     * One listener shared by all six control buttons, dispatched by view id.
     */
    private final class ClickHandler implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            if (ignoreClicks) {
                String tag = TAG;
            } else {
                switch (view.getId()) {
                    case R.id.infoButton:
                        // Hides any spinner before redrawing the panel for the info button's
                        // current state.
                        if (imageProgressBar.getVisibility() == View.VISIBLE) {
                            hideLoading();
                        }
                        refreshSongDetails();
                        break;
                    case R.id.next:
                        mediaPlayerController.next();
                        break;
                    case R.id.play_pause:
                        mediaPlayerController.togglePlayPause(true);
                        break;
                    case R.id.previous:
                        mediaPlayerController.previous();
                        break;
                    // toggleRepeat's result sets the selection directly; the shuffle button's
                    // selection is not set here.
                    case R.id.repeatButton:
                        repeatButton.setSelected(playbackSettings.toggleRepeat());
                        break;
                    case R.id.shuffleButton:
                        playbackSettings.toggleShuffle();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the position, updates the bar and the time text, and reposts itself every 500 ms until
     * stopProgressUpdates or startProgressUpdates removes it.
     */
    private final class ProgressUpdater implements Runnable {
        @Override
        public final void run() {
            int position = mediaPlayerController.getCurrentPosition();
            songSeekBar.setProgress(position);
            updateCurrentTime(position);
            handler.postDelayed(progressUpdater, 500L);
        }
    }

    /**
     * Keeps the last user-chosen value during a drag and seeks there on release. A seek is sent
     * only if startSeeking ran at touch start (seekLocked false) and seekBlocked is false at
     * release; the state is reset either way.
     */
    private final class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {
        int progress;
        boolean trackingStarted;

        @Override
        public final void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
            if (fromUser) {
                progress = value;
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar) {
            String tag = TAG;
            if (!mediaPlayerController.seekLocked) {
                mediaPlayerController.startSeeking();
                trackingStarted = true;
            }
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar) {
            String tag = TAG;
            if (trackingStarted && !mediaPlayerController.seekBlocked) {
                mediaPlayerController.seekTo(progress);
            }
            progress = 0;
            trackingStarted = false;
        }
    }

    /**
     * A long press on play/pause stops playback in states above 0 and restarts it otherwise.
     */
    private final class LongClickHandler implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            PlayerFragment fragment = PlayerFragment.this;
            if (fragment.playerState > 0) {
                fragment.mediaPlayerController.stopPlayback();
            } else {
                fragment.mediaPlayerController.restartPlayback();
            }
            return true;
        }
    }
}
