/*
 * A started and bound service that owns one MediaPlayer, reused with reset between tracks, and a
 * Playlist whose current index decides what plays. Commands arrive as intents in onStartCommand.
 * playCurrent loads the current item and prepares it asynchronously, onPrepared starts it, and
 * onCompletion or onError moves on or stops. Each state change is mirrored into the playlist and
 * sent as a local broadcast. A reloaded list waits in Playlist's pending slot and is swapped in
 * only at the next play, skip or track end, keeping the current track and modes.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the playlist's folder, remote files and
 * live streams. Screens bind to it and drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running instance, so the playlist managers can keep it in step with their lists. */
    private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** Where the next prepared track starts, in milliseconds, when resume is enabled. */
    public int resumePosition;
    private boolean resumeEnabled;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;

    /**
     * A freshly loaded list that is the one this service plays is taken over at the next track
     * change, so the service follows the list the screens show.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running.get();
        // Any list that isSameAs does not match is ignored. Nothing changes at once; the list
        // waits in the pending slot.
        if (service != null && loaded != null && loaded.isSameAs(service.playlist)) {
            Playlist.setPending(loaded);
        }
    }

    /** An expanded list is taken over the same way, in place of a load that was waiting. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared only if the field still points at this instance, so a newer service's entry
        // survives.
        if (running.get() == this) {
            running = new WeakReference<AudioService>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The pending list is taken first, so the skip happens in the list the screens show.
            takePendingPlaylist();
            // A manual skip that the playlist refuses leaves the current track playing.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            takePendingPlaylist();
            if (playlist != null) {
                // PREVIOUS always restarts playback, from the top of whatever track is current
                // after the move.
                playlist.moveToPrevious();
                playCurrent();
            }
        }
        // If the process is killed, the system does not recreate the service just to deliver a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the playlist: the given one, else the current one, else the first. When
     * paused on that very track, it resumes.
     */
    private void play(int index) {
        takePendingPlaylist();
        if (playlist == null) {
            return;
        }
        // An invalid index falls back to the current index, and a negative current index gives 0.
        // For example, play(-1) with current 3 plays track 3; with current -1 it plays track 0.
        int target = playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0);
        // Playback resumes in place only when paused on this exact track; otherwise the track is
        // reloaded.
        if (state == PlayerState.Paused && playlist.isCurrentIndex(target) && AudioItem.areSame(playlist.getItem(target), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(target);
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // With no current item, playback stops.
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // The player is created once, with this service listening for all three events; after that
        // it is reset so it can take a new data source.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            if (item.isAsset()) {
                // Asset tracks come from the playlist's folder in the app's assets, and the
                // descriptor is closed once setDataSource has taken it.
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation is asynchronous, and onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        } catch (RuntimeException e) {
            fail();
            return;
        }
        // Reached only after preparing has begun, so a failure above reports an error and no track
        // change.
        setState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            // Saved so that a later reload can start here when resume is enabled.
            resumePosition = player.getCurrentPosition();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // reset drops the loaded track and is skipped when already stopped. A Stopped broadcast is
        // still sent every time.
        if (player != null && state != PlayerState.Stopped) {
            player.reset();
        }
        setState(PlayerState.Stopped);
    }

    /** Stops, then reports the track that could not be played. */
    private void fail() {
        // Read before stop, showing the title, or the uri when the title is empty.
        String name = currentItem == null ? "" : currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, name)));
    }

    private void takePendingPlaylist() {
        Playlist loaded = Playlist.getPending();
        // Only a pending list that matches the current one is taken; any other stays pending.
        if (loaded == null || !loaded.isSameAs(playlist)) {
            return;
        }
        Playlist.clearPending();
        // The playing track carries over, its index looked up in the new list, along with the old
        // list's repeat and shuffle modes.
        if (currentItem != null) {
            loaded.setCurrentIndex(loaded.indexOf(currentItem));
        }
        loaded.repeatMode = playlist.repeatMode;
        loaded.shuffleMode = playlist.shuffleMode;
        setPlaylist(loaded);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // When resume is on, the prepared track moves to resumePosition before it starts; a
        // position of 0 starts at the beginning.
        if (resumeEnabled && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /** What follows a finished track is up to the playlist's repeat mode. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A pending list takes over first. Then the playlist picks the automatic next step, and a
        // refusal stops playback.
        takePendingPlaylist();
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    PlayerState getPlayerState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Prepared: the track's length and position are known. */
    boolean isPrepared() {
        // Preparing counts as not prepared, so position and duration are not read from the player
        // until onPrepared has run.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** The current track comes over the network rather than from the app. */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** In milliseconds; -1 when no track is prepared. */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when no track is prepared. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // Without a prepared track, the call does nothing and sends no broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept here too, so a mode set before any playlist exists is still reported by
        // getRepeatMode; setPlaylist does not copy it into a later list.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
