/*
 * Commands come as start intents handled in onStartCommand, from the bound screens, and from the
 * cache receiver, and all end in play, pause, stop or load. load frees any earlier MediaPlayer,
 * picks the data source (cached file first, then asset, then URL), announces the track and
 * prepares asynchronously. onPrepared starts playback, and onCompletion or onError moves on or
 * fails. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it. The cache service is bound in onCreate and may still be null while tracks load.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it was handed with a MediaPlayer: an asset track from the playlist folder,
 * a remote file or stream by its URL, a cached remote file from the audio cache. Bound by the playlist screens (ServiceBinder) and driven by
 * the intents whose actions it hands out; every change goes out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into Playlist.playerState and broadcast by name in STATE_CHANGED.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.evlanex.kicaumasterburungmantenan.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /** Index played when PLAY names no track and the playlist has no current one. */
    public int startIndex;

    private Playlist playlist;
    /**
     * Used when there is no playlist, or the playlist has no repeat mode of its own.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Taken from the extra of each action intent, keeping the previous value when the extra is
     * absent, and sent in every STATE_CHANGED.
     */
    private int playerType;

    private MediaPlayer player;
    private boolean prepared;
    /**
     * Set only when the data source is the track's URL; cleared by release.
     */
    private boolean streaming;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    /** The audio cache, bound for the cached files of remote tracks. */
    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cache is null and getCachedPath plays every remote track from its
            // URL.
            cache = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** "Download and play": the item a DOWNLOADED or ALREADY_IN_CACHE broadcast names plays when its AUTOPLAY is set. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with AUTOPLAY set whose uri is in the current playlist start
            // playback; all others are ignored.
            if (playlist != null && intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)) {
                int index = playlist.indexOfUri(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
                if (index >= 0) {
                    play(index);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From TIRAMISU on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            if (ACTION_PLAY.equals(action)) {
                // Without TRACK_INDEX, -1 makes play fall back to the playlist's current track or
                // to startIndex.
                play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
                playlist.previous();
                playCurrent();
            } else if (ACTION_NEXT.equals(action) && playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after killing it when no
        // commands are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is freed first, then the receiver and the cache binding made in onCreate are
        // undone.
        release();
        unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public String getNextAction() { return ACTION_NEXT; }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist does not stop or change the track already loaded.
        this.playlist = playlist;
    }

    /** The screens hand their playlist over with autoplay off; nothing in the app turns it on. */
    public void setAutoPlay(boolean autoPlay) {
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /** True once the current track is loaded and ready to play. */
    public boolean isPrepared() { return player != null && prepared; }

    /** True while the current track comes from the network rather than an asset or a cached file. */
    public boolean isStreaming() { return player != null && streaming; }

    /** Position in ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Seeking before the track is prepared does nothing and sends no POSITION_CHANGED.
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null || currentItem.title == null || currentItem.title.length() == 0) {
            return getString(R.string.no_track);
        }
        return currentItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in the service as well, so a playlist set later without a repeat mode of its own
        // still gets this one.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist or no shuffle mode set; the service keeps no
        // shuffle mode of its own.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index (-1 = the playlist's current track, else startIndex). A paused
     * current track resumes; a track already preparing or playing carries on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: PLAY without a TRACK_INDEX while the playlist's current index is -1 and
        // startIndex is 2 plays item 2; an index with no item returns without any broadcast.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (index == -1) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The current index moves before the same-item check, so it is updated even when the track
        // carries on.
        playlist.setCurrentIndex(index);
        // Same item means the same type and uri; a stopped service has no player, so it always
        // reloads.
        if (player != null && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        load(item);
    }

    private void pause() {
        // Only a Playing track pauses; a pause while Preparing is ignored.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Loads item into a new player and starts it once prepared. */
    private void load(AudioItem item) {
        // The old player is freed first, so there is never more than one.
        release();
        // currentItem is set before the source is opened, so a failure message names this track.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedPath(item);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder audio and uri a.mp3 open audio/a.mp3; a null or empty folder
                // opens the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once its file descriptor has been handed to the player.
                fd.close();
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            sendBroadcast(broadcast("TRACK_CHANGED"));
            Intent nowPlaying = broadcast("NOW_PLAYING_TEXT_CHANGED");
            nowPlaying.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
            sendBroadcast(nowPlaying);
            // Preparing is announced before prepareAsync, and onPrepared later moves the state to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set or opened ends in fail() rather than an exception to the
            // caller.
            fail();
        }
    }

    /** Path of the item's cached copy to play instead of its uri, or null when it is not cached. */
    String getCachedPath(AudioItem item) {
        if (cache != null && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            // A cached flag whose file is gone is ignored, so the track plays from its uri
            // instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the repeat mode: ONE_TRACK replays, ALL_TRACKS wraps, OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK reloads the item into a new player instead of seeking, and leaves the
            // playlist index alone.
            load(currentItem);
        } else {
            // Completion advances with the same reason as the NEXT command.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
    }

    /** Loads the playlist's current track, or stops when it has none (past the end). */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            load(item);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call onCompletion
        // and advance the playlist.
        return true;
    }

    /** The current track cannot be played: ERROR with a message, then Stopped. */
    private void fail() {
        // The player is released before the error is reported, and unlike stop() the service keeps
        // running, so a new PLAY can follow.
        release();
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText()));
        sendBroadcast(intent);
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // The flags are cleared even when there is no player, so isPrepared and isStreaming start
        // false for the next load.
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps playlist.playerState equal to state.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // currentItem travels as a Parcelable extra and is null before any track is loaded.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // Example: STATE_CHANGED gives the action
        // com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED in the default category.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
