/*
 * Drives an audio screen that lists tracks, plays them through a bound AudioService and keeps
 * per-track cache state in a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks Audio366392_PlaylistManager to load or expand it; the manager's
 * broadcasts later swap the result into the playlist field. onStart binds both services and
 * registers local receivers. The player connection reconciles this screen's playlist with the
 * service's and fires any pending auto-play, while player broadcasts drive the seek bar, buttons
 * and title. Shuffle and repeat choices persist in shared preferences, track info comes from
 * background tasks through two managed dialogs, and setting a track as a ringtone passes through
 * write-settings and storage permission steps. onStop undoes the binds and registrations, so each
 * start and stop pair stays balanced.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as both the item-click and item-context-menu
 * listener of PlaylistAdapter; refreshAdapter passes this object for all three roles when it
 * creates the adapter.
 */
public class Audio366392 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * "material".
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Index of the app source used for the app name in share text; -1 until onCreate fills in
     * AppInfo's default, and a value already set is kept.
     */
    int sourceIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu; true for playlists that
     * can be expanded from resources, and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; the dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. It may become the very object held by the service, when
     * onServiceConnected finds the two are the same playlist, after which a change to one shows in
     * the other.
     */
    private Playlist playlist;
    private CacheStatusListener cacheStatusListener;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Replaced in each onStart by the stored playback mode preference.
     */
    private PlaybackMode playlistMode = PlaybackMode.STREAM;
    /**
     * Created on first use by showToast and reused, so each new message replaces the text of the
     * one toast.
     */
    private Toast toast = null;
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set when the cache-service bind is issued and cleared in onStop, so onStart does not bind
     * twice while the first bind is still waiting for its connection.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and a disconnect or onStop; audioService itself is not
     * cleared on disconnect.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu entries and the share action; they start true and are read by
     * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next run; it alternates after every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread, and used to post dialog and callback work back onto
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both a playlist and the service exist; -1 means none. It comes from the
     * launch intent's AutoPlayTrack extra and is reset to -1 as soon as it is acted on.
     */
    private int autoPlayIndex = -1;

    /**
     * Player connection. Connecting adopts the service's playlist or hands it ours, then runs any
     * pending auto-play; disconnecting only clears the bound flag.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef; if that yields null, the
            // playlist steps below are skipped by their null checks and bindPlayerUi shows the
            // idle state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls now that the service is known, so the seek bar, title and
            // buttons match its current state.
            bindPlayerUi();
            isDebugLogEnabled();
            // A track of this playlist paused before the screen connected makes the current time
            // blink at once, as a Paused broadcast would.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Reconciling the two playlists: a service with a non-empty playlist that isSameAs
            // ours wins and its object replaces ours, in the adapter too; a service with no or an
            // empty playlist receives ours; a service on some other non-empty playlist is left as
            // it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(isCacheStatusEnabled());
                        isCacheStatusEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes this screen's playlist with
                    // resume turned off, since isCacheStatusEnabled returns false.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(isCacheStatusEnabled());
                }
                isCacheStatusEnabled();
                // An explicit index wins over the pending flag. Both are cleared once used, so a
                // later reconnect does not start the track again; for example an AutoPlayTrack of
                // 2 plays track 2 and leaves autoPlayIndex at -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored modes after every connection, even when no playlist exists
            // yet.
            updateShuffleButton(getShuffleMode());
            onRepeatChanged(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection, bound in onStart and unbound in onStop with the same flag pattern as the
     * player connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // As with the player, the service comes from the binder's serviceRef, and the bound
            // flag is set before the two cache file names are passed to it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio366392_cache.dat");
            isCacheStatusEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The listener is dropped with the connection; audioCacheService keeps its last value.
            cacheStatusListener = null;
            isCacheStatusEnabled();
        }
    };

    // Blinks the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each run flips the current-time label between VISIBLE and INVISIBLE. INVISIBLE keeps the
        // label's space, so the row does not shift while blinking. Nothing happens until
        // setCurrentTime has looked the label up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it is playing. It reposts itself only when isPlaying is
     * true, so a pause or stop ends the loop until bindPlayerUi posts it again; a null seekBar, as
     * after onStop, ends it too.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the player has no position; the seek bar clamps that progress to
                    // its minimum and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                    return;
                }
                isDebugLogEnabled();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Result comes from the shared static checker, given this activity and a fixed key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioPlaylistLoadTask metadataTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask metadataAsyncTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Builds the view, restores saved state, then gets a playlist by one of three routes: wait for
     * a load or expansion the manager is already running, ask the manager to load or expand, or
     * build one directly from resource arrays. The service is not bound here; onStart does that,
     * so auto-play chosen here is carried out later.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // True when restored state shows the track-info dialog open or its fetch pending; it only
        // chooses the load age passed to loadPlaylist.
        boolean showTrackInfo;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio366392_activity_title);
        // The control bar sits behind a ViewStub and is inflated here, before any of its buttons
        // are looked up below.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout gives it.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // On a fresh activity these fields are null; updatePlayButtons repeats the same lazy
        // lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when only its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceIndex == -1) {
            sourceIndex = AppInfo.getDefaultSourceIndex(this);
        }
        if (savedInstance != null) {
            showTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // Read under the key LastBad7Html, the same key onSaveInstanceState writes.
            lastBadHtml = savedInstance.getString("LastBad7Html");
            // A saved item means a track-info fetch was under way; that counts as showing track
            // info when picking the load age below.
            pendingTrackInfoItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            // The title text is restored and shown at once, so it survives recreation before the
            // service reconnects and redraws it.
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so a spinner requested before the menu existed still starts when
            // onCreateOptionsMenu runs.
            startProgressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The index is acted on only once both a playlist and the bound service exist, in
            // refreshAdapter or onServiceConnected. A recreated screen takes the index it saved,
            // which is -1 once the track was started.
            autoPlayIndex = savedInstance == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstance.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so only autoPlayIndex can start a track through
        // refreshAdapter or onServiceConnected.
        autoPlayPending = false;
        // While the manager is busy no new request is sent; its broadcast will deliver the
        // playlist. Only a first creation recomputes expandability here, a recreated screen keeps
        // the restored flags, and the spinner is shown only for an expansion.
        if (Audio366392_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio366392_track_types, R.array.Audio366392_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio366392_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else {
            // Expandable playlists go through the manager, whose answer arrives in
            // PlaylistManagerReceiver, and the playlist field stays null until then. Other
            // playlists are built here from the four resource arrays with the stored shuffle and
            // repeat modes.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio366392_track_types, R.array.Audio366392_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When track info is showing or being fetched, 0 is passed instead of one day.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio366392/playlist_833389_647135_366392";
                Playlist.PlaylistBuilder audioTracks = playlistBuilder.addTracks(this, R.array.Audio366392_track_files, R.array.Audio366392_track_titles, R.array.Audio366392_track_descriptions, R.array.Audio366392_track_types);
                audioTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                audioTracks.shuffleMode = getShuffleMode();
                audioTracks.repeatMode = getRepeatMode();
                audioTracks.ownerClass = getClass().getName();
                playlist = audioTracks.build();
                // The playlist exists synchronously here, so the adapter is filled without waiting
                // for any broadcast.
                refreshAdapter();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation of the default display at creation time, when the window service returns one.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take its tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * color -1 means use the primary colour of the toolbar theme; any other value is used as
     * given. The secondary tint is the theme's secondary colour computed from the active tint.
     * Play, pause, previous, next and the three text views take the active tint; shuffle and
     * repeat start with the secondary tint until their own update methods recolour them.
     */
    private void applyToolbarColors(int color) {
        // With no toolbar theme and color -1, activeTint keeps whatever value it had, at first its
        // field default.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.wrapContext(this, themeResId));
            }
        } else {
            activeTint = color;
        }
        // The secondary tint starts equal to the active tint and is replaced only when a toolbar
        // theme exists.
        inactiveTint = activeTint;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, toolbarThemeResId), activeTint);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTint);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeTint);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeTint);
        }
    }

    /**
     * Tints used by the controls until applyToolbarColors sets them; updateShuffleButton and
     * onRepeatChanged read them to show on and off states.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * A background of -1 leaves the controls' background unchanged. The tint is still reapplied
     * with tint, which may itself be -1.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int tint) {
        if (background != -1) {
            toolbarBackgroundColor = background;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(tint);
    }
    /**
     * Last background colour given by onToolbarSwatchReady; stays 0 until a swatch other than -1
     * arrives.
     */
    private int toolbarBackgroundColor;

    /**
     * Lower-cases the fixed prefix and appends _event, giving audio_event on every call.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each guarded
     * against being done twice, then draws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The mode preference is re-read on every start, so a change made elsewhere while this
        // screen was stopped takes effect.
        playlistMode = PodcastPreferences.getPlaybackMode(this);
        // bindRequested blocks a second bind while the first connection is still pending; onStop
        // clears both flags. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and a PLAYER_TYPE of 0, the same type the
            // play button and the context-menu play intent send; BIND_AUTO_CREATE creates the
            // service if needed.
            Intent intent = new Intent("com.mivorio.laguost.cilikkokikoki.bioskopsinema.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service follows the same bind-once pattern, guarded by its own pair of flags.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // Five player broadcasts are listened for; AudioServiceReceiver tells them apart by
            // action.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.laguost.cilikkokikoki.bioskopsinema.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.laguost.cilikkokikoki.bioskopsinema.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager results for this screen's playlist; PlaylistManagerReceiver acts on loaded,
            // not loaded, expanded and error, and ignores saved.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Runs before the service connection arrives; with no service yet, or one on another
        // playlist, the controls show the idle no-track state until onServiceConnected redraws
        // them.
        bindPlayerUi();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed: an EXPANDED status
     * re-runs the expansion, a SAVED status reloads the saved file with a one-day age, and any
     * other status leaves it alone. Playlists built directly from resources get nothing here.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            status = Audio366392_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are written with a synchronous commit on every pause,
        // so they are stored before onStop runs.
        savePlaybackState();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance, which runs when
        // the activity is kept across a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds both services and unregisters the
     * receivers that onStart set up, then forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved through the manager unless the manager is already saving or
        // expanding; an expansion saves on its own, since expandPlaylist asks for
        // SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio366392_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache refresh task is cancelled before the services are unbound; its loop checks
        // isCancelled on each item and stops early.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinding also clears bindRequested, so the next onStart binds again. A bind still
        // waiting for its connection is undone too.
        if (serviceBound || bindRequested) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views forces fresh lookups: setTrackTitle finds the title view
        // again, bindPlayerUi re-finds the seek bar, and seekUpdater stops reposting because it
        // finds seekBar null.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears the pending request; a restart learns the
        // manager's state again through onRestart.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A track-info fetch still running is cancelled, and the references to the pending item
        // and the service are dropped with the activity.
        if (metadataAsyncTask != null) {
            metadataAsyncTask.cancel(true);
            metadataAsyncTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back, so the keys here must match those read there exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is pending; onCreate treats its presence as track
        // info being shown.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Saved so a recreated screen does not replay the launch track: after use the value is -1.
        outState.putInt("AutoPlayTrack", autoPlayIndex);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366392_activity_title);
    }

    /**
     * Asks the manager service to load this screen's playlist file, passing maxAge in
     * milliseconds, for example 86,400,000 for one day. Results come back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and a not-loaded answer leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.action.LOAD", null, this, Audio366392_PlaylistManager.class);
        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.FILENAME", "Audio366392_playlist.json");
        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist itself goes through the manager's static current-playlist slot, set before the
     * service starts, while the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.action.SAVE", null, this, Audio366392_PlaylistManager.class);
        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.FILENAME", "Audio366392_playlist.json");
        Audio366392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores a shell playlist with path, source, modes and owner in the manager's slot, then asks
     * the manager to fill it from the four resource arrays and save it to the playlist file
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio366392_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio366392/playlist_833389_647135_366392";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Audio366392_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366392_track_files);
        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366392_track_titles);
        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366392_track_descriptions);
        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366392_track_types);
        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.FILENAME", "Audio366392_playlist.json");
        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners, and only
     * swaps the playlist on later calls. It then scrolls to the row saved by savePlaybackState
     * and, when both a playlist and the service exist, carries out a pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366392));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // listIndex lives in this activity's own preferences, apart from the mode file of
        // getPrefs, and reads as 0 when never saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // The launch track plays only if the service is stopped, or paused on another
            // playlist; a paused track of this playlist stays paused. Either way the index is
            // cleared, so it fires at most once: with the service paused on this playlist and
            // index 3, nothing plays and the index becomes -1.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Called by the adapter for a tapped row. Negative positions, such as RecyclerView.NO_POSITION
     * (-1), are ignored.
     */
    @Override
    public final void onItemPicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the index on our playlist first, then plays only when the adapter returns an item
     * and a service exists; otherwise only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service is handed our playlist with resume off, so the track starts from its
            // beginning, and the play intent carries the index.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes bindPlayerUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // Without a live connection the same play intent is used to bind, setting
            // bindRequested so onStart does not bind again; onStop undoes this bind like the one
            // from onStart.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindPlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat are kept in this named file, apart from the per-activity list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to our playlist, updates the repeat icon, and stores the
     * name with a synchronous commit for getRepeatMode to read back. A toast appears only for a
     * non-empty message, which the buttons pass and the menu does not.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        onRepeatChanged(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, shuffling each when SHUFFLE is
     * chosen. Choosing SEQUENTIAL only sets the mode; the order is not restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when matchesOrder says its order differs from
            // ours, or when we have no playlist, so a service list already in our order keeps it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matchesOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name wins, with OFF as default. Enum.valueOf throws IllegalArgumentException when
     * the stored text names no constant. The playlist and service fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode valueOf = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (valueOf == null) {
            if (playlist != null) {
                valueOf = playlist.repeatMode;
            } else if (audioService != null) {
                valueOf = audioService.getRepeatMode();
            } else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }

    /**
     * Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode valueOf = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (valueOf == null) {
            if (playlist != null) {
                valueOf = playlist.shuffleMode;
            } else if (audioService != null) {
                valueOf = audioService.getShuffleMode();
            } else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is completely visible, and position 0 is stored in that
            // case. commit writes synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    // Player state and current track are added only when a playlist exists; the
                    // list position is written regardless.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, pins the share item with its icon or removes it, and keeps the
     * refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // Held so showRefreshing and hideRefreshing can expand and collapse its action view; a
            // spinner asked for before the menu existed starts here.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display of the menu and checks the submenu entry matching the stored mode:
     * for example ONE_TRACK checks repeat_mode_single, and OFF falls to the default
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleChoice = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries count as handled only when a playlist exists. The shuffle entries change the
     * mode yet report false, so the base class also sees them; handled is combined with the base
     * result at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        String shareText;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the service's stop action; the item counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the playlist is rebuilt from resources, so
            // refreshAdapter can scroll back to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // A prepared service supplies the text: its now-playing text wrapped in listening_to,
            // with the current item's uri appended after a space when shareable. Otherwise our
            // playlist's current item is formatted by buildNowPlayingText. Empty text falls back
            // to listening to the app name, as when there is neither a service nor a playlist.
            case R.id.share:
                if (audioService == null || !audioService.isPrepared()) {
                    shareText = (playlist == null || playlist.getCurrentIndex() == -1) ? "" : buildNowPlayingText(playlist.getCurrentItem());
                } else {
                    shareText = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text.
                    if (shareText == null || shareText.length() <= 0 || shareText.equals(getString(R.string.no_track))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.listening_to, new Object[]{shareText});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, sourceIndex)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True when the service is on a playlist that isSameAs ours. The controls and the service
     * receiver check this so this screen does not react to playback of another playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names its action (1 ringtone, 2 notification sound, 3 alarm, 4 share,
     * 6 track info) and its item id carries the track position; onContextItemSelected decodes
     * both. Positions outside the playlist get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, which hasTelephony also assumes when there is no
            // TelephonyManager.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id, reading the track position from the item id; an item id of -1 goes
     * straight to the base class. Known groups return true even when their feature switch is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first need permission to write system settings: when held, the flow
            // moves on to the storage permission step; otherwise a dialog offers the settings
            // page, which returns through onActivityResult with request code 50.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Shares the text for one track, falling back to listening to the app name when empty;
            // a missing item or playlist shows an error toast instead.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, sourceIndex)});
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            shareIntent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Remembers the track and opens the progress dialog; onPrepareDialog for dialog 3
            // starts the fetch, and its callback later opens the info dialog.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.trackType.isStream();
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            default:
                // Groups 11 to 19 are handled here; onCreateItemContextMenu above does not add
                // them.
                switch (menuItem.getGroupId()) {
                    // Downloads a remote, non-stream track and plays it when done: a PendingIntent
                    // for the player's PLAY action, carrying the index, playlist id, manager
                    // prefix, title and a PendingIntent that reloads the playlist file, goes to
                    // the cache service as the autoplay target.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isRemote() && !item.trackType.isStream()) {
                                // Fresh request codes from NotificationIds.next keep this
                                // download's PendingIntents apart from those made for earlier
                                // downloads, whose intents could otherwise match.
                                int requestCode = NotificationIds.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.mivorio.laguost.cilikkokikoki.bioskopsinema.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.PLAYLIST_MANAGER_PREFIX", Audio366392_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.TITLE", title);
                                }
                                Intent createLoadIntent = Audio366392_PlaylistManager.createLoadIntent(this, "Audio366392_playlist.json");
                                // Flags 0 return an existing matching PendingIntent unchanged or
                                // create a new one.
                                playIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), createLoadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    // A bound cache service is called directly; otherwise it is
                                    // started with a DOWNLOAD intent carrying the same uri and
                                    // autoplay target.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    getEventAction();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                        return true;
                    // Queues a download without autoplay, with the same remote, non-stream check
                    // and the same direct-or-intent choice.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isRemote() && !item.trackType.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        return true;
                    // Cancelling needs the bound cache service; there is no intent route here.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        return true;
                    // 14 and 15 both play the track.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventAction();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only when the service is on our playlist and this track
                    // is its current one, so the entry on another row does not touch the playing
                    // track.
                    case 16:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        return true;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        return true;
                    // Rewinds the current track to 0 and resets its cached size to 0; for other
                    // tracks only the size is reset, and only with the cache service bound. The
                    // list redraws when anything changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (isCurrent) {
                                audioService.resumePosition = 0;
                                audioService.setResumeEnabled(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUriAt(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUriAt(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    // Deletes the cached file through the bound cache service, or starts the
                    // service with a DELETE intent for the uri.
                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItemFile(item.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
        }
    }

    /**
     * Group and track of the ringtone request awaiting a permission answer; -1 means none. They
     * carry the choice through the permission dialog and the settings page, and the paths that end
     * the request reset them.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * group is the menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission
     * request code; track is the track index. When the permission is already held, the group maps
     * straight to a ringtone type, the same mapping onRequestPermissionsResult uses.
     */
    private void requestStoragePermission(int group, int track) {
        // Stored before the check, so the dialog and permission callbacks can read the choice
        // later.
        this.pendingRequestType = group;
        this.pendingRequestTrack = track;
        // Without storage permission either a rationale dialog or a direct request is shown, and
        // the work resumes in onRequestPermissionsResult, with the group as request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than the positive one drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored group, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio366392.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
                return;
            }
        }
        switch (group) {
            case 1:
                setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Group 3 maps to TYPE_ALARM.
                setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Once the ringtone work is handed off, the pending choice is cleared.
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by which; the cancel listener
     * covers dismissal by back or a touch outside.
     */
    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm types, as in
     * requestStoragePermission. An empty grantResults, as for an interrupted request, counts as a
     * denial. The pending choice is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Records the choice, then asks whether to open the system page where this app can be allowed
     * to write settings; OK opens it with request code 50.
     */
    private void requestSettingsPermission(int group, int track) {
        this.pendingRequestType = group;
        this.pendingRequestTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The page is scoped to this package by a package: URI.
                        intent.setData(Uri.parse("package:com.mivorio.laguost.cilikkokikoki.bioskopsinema"));
                        Audio366392.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Below API level M the settings permission is granted at install, so true is returned without
     * a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Refreshes the cache state of the playlist items in the background.
    final class AudioPlaylistLoadTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it.
         */
        Audio366392 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list redraws only when the task was not cancelled and some
         * cache state changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs off the main thread, reading the activity's fields directly. It needs both a
         * playlist and the cache service, else returns false. Each item's cache record is checked
         * against the file on storage and, with a service, the current track's state is set from
         * the player. Returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean downloadAllowed = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is tested against an
                    // empty placeholder item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked per item, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached loses the mark when storage is
                                // unavailable or the file is gone; a DOWNLOADED record gains it
                                // when the file exists and otherwise falls back to NONE. For
                                // example a cached item whose file was deleted gets
                                // setItemFlag(uri, false) and sets changed.
                                if (cacheItem.isCached) {
                                    if (!(storageAvailable && cachedFileExists(activity, cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item is queued again when downloads are allowed and it
                                // is remote and not a stream; a PLAYING or STREAMING mark on a
                                // track that is not current becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other player state it is skipped without
                            // marking a change.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; records whose state already
                    // matches the storage are skipped with continue and do not count as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    if (storageAvailable && cachedFileExists(activity, cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * With the menu item present the spinner starts now; otherwise the request is stored for
     * onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service, and does nothing when the seek bar is missing. When
     * the service is on our playlist, a prepared track sets maximum, title, position and total and
     * starts the once-a-second updater while playing; an unprepared one only zeroes progress.
     * Otherwise the controls go to the idle no-track state, blinking stops and the list redraws.
     */
    private void bindPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view is not cached, as after playTrack or
                    // onStop, or when it holds nothing or the no_track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 rather than a formatted negative time.
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the updater one second from now.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is still on our playlist; the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // updatePlayButtons checks isPlaylistPlaying again, so only the playing flag is
                // passed.
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Play, pause and stop send the service's matching action and do nothing without a service.
     * Previous and next go to the service when it plays our playlist; otherwise they only move our
     * playlist's selection. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK and
     * ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts our current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // No playback here: only the selected row changes, and play later starts from
                    // it.
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Example: from ONE_TRACK a tap selects ALL_TRACKS and shows
                    // repeating_all_songs; from ALL_TRACKS it returns to OFF.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only while playing with the service on this playlist. The other button is
        // GONE, so exactly one of the two takes space.
        boolean showPause = playing && isPlaylistPlaying();
        // Buttons not found earlier are looked up again here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE only recolours the button with the active tint and keeps its current image; any
     * other mode resets the shuffle image with the secondary tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the active-tint filter.
     */
    private void onRepeatChanged(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one toast, so quick taps replace its text instead of queueing several toasts; null
     * and empty text are ignored.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    // Hands the freshly loaded playlist to the player service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already stored the new playlist in the playlist field. When the service
        // holds a playlist with other content that isSameAs the new one, the playing track's index
        // is worked out: the service's index if that row still holds its current item, else a
        // search of the new list by item and then by uri. Example: service index -1 and the
        // current item at 5 in the new list makes 5 current. A service playlist that is not the
        // same one is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearPending();
                if (!servicePlaylist.sameContentAs(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state before it is handed to the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isDebugLogEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheStatusEnabled() {
        return false;
    }

    /**
     * Receives the manager's results for this screen's playlist and swaps loaded or expanded
     * playlists into the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // && binds tighter than ||: the service is updated unless it is missing or holds a
                // non-null playlist other than ours, and this is judged before the field is
                // replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The stored modes override those read back with the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio366392_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    onRepeatChanged(getRepeatMode());
                    // The loaded playlist is written back through the manager straight away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isUiRefreshEnabled();
                    bindPlayerUi();
                    isDebugLogEnabled();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                    isCacheStatusEnabled();
                }
            } else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the result is not saved here, the controls are not
                // redrawn, and the spinner stops at the end.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist ourPlaylist = Audio366392_PlaylistManager.getCurrentPlaylist();
                if (ourPlaylist != null) {
                    playlist = ourPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    onRepeatChanged(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isCacheStatusEnabled();
                }
                hideRefreshing();
            } else if (!"com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.laguost.cilikkokikoki.bioskopsinema.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.laguost.cilikkokikoki.bioskopsinema.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheStatusEnabled();
        }
    }

    /**
     * Updates the controls from player broadcasts, ignoring all of them while the service is not
     * on our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String title;
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.STATE");
                intent.getIntExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; Enum.valueOf rejects anything
                // else.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Stopped zeroes the position, shows play, stops blinking and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the new title and the pause button, with the
                    // position at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing does a full redraw, which sets the new duration and restarts the
                    // seek updater.
                    case Playing:
                        isUiRefreshEnabled();
                        bindPlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so its rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                    return;
                }
                isDebugLogEnabled();
            } else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Otherwise the text is shown, except when the service
                // is stopped and the title already shows something other than no_track; then it is
                // blanked. Example: stopped with the title Song A gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = (audioService == null || audioService.getPlayerState() != AudioService.PlayerState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track))) ? nowPlayingText : "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.broadcast.ERROR".equals(action)) {
                    // A player error replaces the title with its message; a missing message leaves
                    // the title as it was.
                    String errorMessage = intent.getStringExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Clears the fetch state first, so the progress dialog's cancel handler finds no task, then
     * posts the dialog work to handler so it runs on the activity's thread whichever thread calls
     * this.
     */
    void showMetadata(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        metadataAsyncTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compared by identity with StreamMetadata.empty(), so only that object or
                    // null counts as no metadata.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // The song title goes two line separators below the track title.
                            trackInfoTitle = audioItem.title + property + property + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status lines: online when streamStatus is non-zero, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = new StringBuilder().append(getString(streamMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)})).append(property).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamMetadata.peakListeners)})).append(property).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamMetadata.maxListeners)})).append(property).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamMetadata.bitrate)})).toString();
                    }
                    // Tag fields are blanked so their sections stay hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog for dialog 2 fills the views from these fields.
                    showDialog(2);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null uri, and false when the uri equals lastBadHtml, in which case
     * onPrepareDialog skips the stream fetch.
     */
    private boolean isNewTrackInfo(String str) {
        return str != null && !str.equals(lastBadHtml);
    }

    /**
     * Dialog 2 shows track info and dialog 3 the fetch progress; the activity creates each once
     * and reuses it until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept for updateTrackInfoViews and for saving its scroll
                // offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Indeterminate, as the fetch reports no progress.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog only when a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataAsyncTask != null) {
                            metadataAsyncTask.cancel(true);
                            metadataAsyncTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, so each show of dialog 3 starts a fresh fetch. Dialog 2 is filled
     * from the fields only while showingTrackInfo is set. For dialog 3, streams get a metadata
     * task unless their uri equals lastBadHtml, which shows empty metadata at once; other tracks
     * get a tag task reading the asset file or the uri. With no pending item a failure toast is
     * posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            updateTrackInfoViews();
            return;
        }
        if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataTask streamTask = new MetadataTask(new StreamInfoListener(this, audioItem));
                        this.metadataAsyncTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showMetadata(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TrackTagsCallback resultListener = new TrackTagsCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackTask assetTrackTask = new AssetTrackTask(resultListener);
                    this.metadataAsyncTask = assetTrackTask;
                    try {
                        String path = audioItem.uri;
                        // Assets sit under the playlist folder when it is set: folder music and
                        // uri a.mp3 open music/a.mp3.
                        if (playlist.folder != null && !"".equals(playlist.folder)) {
                            path = playlist.folder + "/" + path;
                        }
                        // AssetManager.openFd throws an IOException for an asset it cannot open,
                        // such as a compressed one, which leads to the catch below.
                        assetTrackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and the track
                        // info is shown as for a track without tags.
                        e.printStackTrace();
                        this.metadataAsyncTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            // Posted so the callback runs after onPrepareDialog has returned.
                            this.handler.post(() -> resultListener.onTrackInfo(null));
                        }
                        return;
                    }
                }
                // Tracks that are not assets are read from their uri.
                TrackUrlTask trackUrlTask = new TrackUrlTask(resultListener);
                this.metadataAsyncTask = trackUrlTask;
                trackUrlTask.execute(new String[]{audioItem.uri});
            } else if (this.handler != null) {
                // With no remembered item a failure toast is posted instead of a fetch.
                this.handler.post(new TrackInfoFailedToast(this));
            }
        }
    }

    /**
     * Writes the track-info fields into the dialog's views when they exist, with the rules given
     * in onPrepareDialog.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the no-title text.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(this.trackInfoTitle);
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional section, with heading, line and text together, is hidden when its
            // field is null or empty and shown with the text otherwise.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved scroll offset is restored only when there is a description; it is
                // posted so it runs after layout, when the content height is known.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Clears the track-info fields, so nothing of the last track shows in the next dialog.
     */
    void resetTrackInfoState() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Brings an open track-info dialog up to date with the fields.
     */
    void refreshTrackInfoPanel() {
        updateTrackInfoViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings page the result code is ignored and the permission checked
        // again. If it is now held and a choice is pending, the storage step runs next; otherwise
        // the choice is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestTrack != -1) {
                    requestStoragePermission(this.pendingRequestType, this.pendingRequestTrack);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int index, int type) {
        // type is TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. External storage must be
        // mounted, streams are refused, and a ringtone needs telephony. SetRingtoneService does
        // the work and reports through the receiver registered in onStart.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index is treated like a missing item.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isStream()) {
                        // Streams are refused for every type; the toast names the kind through
                        // getRingtoneLabel.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneLabel(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.SetRingtoneService.RINGTONE_TYPE", type);
                        // SetRingtoneService receives the item, the playlist folder and the type.
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneLabel(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int type) {
        // Accepts TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value, 3 included,
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Formats title (artist, album, year), listing only non-empty parts with comma separators,
     * then appends the uri after a space when shareable. An item without a title uses its uri. The
     * result is wrapped in listening_to in every case, a null item included. Example: title Rain,
     * no artist, album Sky, year 1999 gives Rain (Sky, 1999).
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear = true;
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    text = title + ")";
                } else {
                    text = title;
                }
                if (audioItem.isShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    result = text + audioItem.uri;
                } else {
                    result = text;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * Last text passed to setTrackTitle, kept even without a title view; saved across recreation
     * and compared with no_track.
     */
    private String statusText;

    /**
     * False for a null or empty path or with no cache service; otherwise the path is resolved by
     * the cache service and checked on disk.
     */
    private static boolean cachedFileExists(Audio366392 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Views looked up lazily by the setters below; trackTitleView is cleared by onStop and
     * playTrack to force a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTrackTitle(String str) {
        // The text is recorded before the view lookup, so it is remembered even while no title
        // view exists.
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Does nothing until the current-time label has been looked up; otherwise it stops the blinker
     * and makes the label visible, in case a blink left it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
