/*
 * Shows one playlist of audio tracks in a scrolling list with playback controls, and drives
 * playback through a bound player service while a separate cache service keeps track of downloaded
 * files. The playlist is either built straight from resource arrays in onCreate or requested from
 * a playlist manager service, which answers with broadcasts that PlaylistManagerReceiver turns
 * into the current playlist and hands to the player. Player broadcasts reach AudioServiceReceiver,
 * which updates the seek bar, time labels, title text and play/pause buttons, but only while the
 * player holds this screen's playlist. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the screen's and the service's playlist. onStart binds the services and
 * registers the receivers, and onStop undoes both, so the receivers are active only between those
 * two calls; per-track context menus add sound settings, sharing, track info dialogs and cache
 * actions.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Passes itself to PlaylistAdapter three times, as context, item-click listener and context-menu
 * listener, and is also the click listener of each play, pause, skip, shuffle and repeat button
 * that onCreate wires up.
 */
public class Audio276088 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //region Fields
    //region Configuration
    private static final String APP_ASSET_FOLDER = "Audio276088";
    /**
     * Id given to each playlist this class builds, both in expandPlaylist and in the
     * non-expandable branch of onCreate.
     */
    private static final String PLAYLIST_KEY = APP_ASSET_FOLDER + "/playlist_760240_633959_276088";
    /**
     * Name of the saved playlist file, passed to the playlist manager on every load, expand and
     * save request.
     */
    private static final String PLAYLIST_FILENAME = APP_ASSET_FOLDER + "_playlist.json";
    /**
     * Requested from the cache service as soon as it connects, before the first cache sync runs.
     */
    private static final String CACHE_DB_FILENAME = APP_ASSET_FOLDER + "_cache.dat";
    /**
     * Delay in milliseconds, as postDelayed takes it, between runs of progressUpdater while a
     * track plays.
     */
    private static final int POSITION_CHANGED_INTERVAL = 1000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day, well inside the int range; passed as
     * the allowed age of the saved playlist on normal loads.
     */
    private static final int LOAD_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * apart from the codes 1 to 3 that the storage permission requests use.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
    //endregion

    //region Parent Checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    //endregion

    //region Broadcast receivers
    private static boolean firstRun = true;
    /**
     * Null whenever the receiver is not registered; onStart registers only when it is null, and
     * onStop unregisters it and clears it, so it is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Mirrors player broadcasts onto this screen. State changes update buttons, seek bar and
     * blinking and then trigger a cache sync and a list redraw; position changes move the seek
     * bar; text changes update the title; errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts that arrive while the player holds another playlist, or before any
            // service reference exists, are dropped here, so they never touch this screen's
            // controls.
            if (! isPlayingThisPlaylist()) { return; }

            if ("com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.STATE");
                intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException if the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing asks for the pause button and resets time and seek bar to zero
                    // while the new track loads; updatePlayPauseButtons still checks that this
                    // playlist is the one playing.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before use.
                        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already reads no_track, which
                        // stays visible; a null status text is left alone.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setStatusText("");
                        break;

                    case Playing:
                        // updateSeekBar reads duration and position from the service and restarts
                        // the once-a-second progressUpdater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the current time blinks until the next Preparing, Stopped
                        // or Playing state stops it.
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change reruns the cache sync, so the list's playing, paused or
                // streaming marks follow the player.
                runCacheSync();

                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evlanex.kicaumasterburungmantenan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra is in the same units as the seek bar's max, which updateSeekBar
                    // takes from getDuration; 0 is used when the extra is absent.
                    int position = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.evlanex.kicaumasterburungmantenan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // When stopped, clear the text unless the status already shows "no track".
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setStatusText(text);
            } else if (! "com.evlanex.kicaumasterburungmantenan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evlanex.kicaumasterburungmantenan.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered and unregistered alongside the other receivers in onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evlanex.kicaumasterburungmantenan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the playlist manager's answers. A loaded or expanded playlist is taken from the
     * manager's static slot, given the stored shuffle and repeat modes, synced with the player and
     * shown; a failed load starts an expansion; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service only gets the playlist if it has none or already plays this one
                boolean serviceTakesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // serviceTakesPlaylist above is worked out before currentPlaylist is replaced, so
                // it compares the player's playlist with the one this screen showed until now. The
                // stored shuffle and repeat modes then override whatever modes the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes the playlist through a static field rather than the intent; a
                // null there means the broadcast changes nothing on screen.
                Playlist loaded = Audio276088_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    currentPlaylist = loaded;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncWithService keeps the player on its current track when it already plays
                    // an equal playlist, and hands the new object to the service.
                    syncWithService(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager, which also puts it into the manager's static slot.
                    savePlaylist();

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // If the player is paused on this playlist, the current time starts blinking
                    // again for the new list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();

            } else if ("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover test as in the loaded case, again taken before currentPlaylist is
                // replaced. Unlike that case, the expanded playlist is not saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean serviceTakesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded = Audio276088_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    currentPlaylist = expanded;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithService(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner does not stay on after
                // an expansion finishes.
                stopRefreshSpinner();

            } else if (! "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING acts, and a name
                // that is not a constant makes valueOf throw.
                String statusString = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Track info
    int trackInfoScrollY;
    /**
     * The track info fields hold what dialog 2 shows; showTrackInfo and the info callbacks write
     * them, onSaveInstanceState stores them and onCreate reads them back, so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch for this item is in progress; callbacks check it and drop
     * results that arrive after it was cleared.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, cancelled by onDestroy and by cancelling progress dialog 3.
     */
    BaseInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled;
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused for every later showing of that dialog.
     */
    private View trackInfoView;
    /**
     * Uri whose metadata fetch last failed with error code -1 or -3; shouldFetchMetadata refuses
     * that uri, so the next info request for it skips the network.
     */
    volatile String lastBadStatusUri;
    //endregion

    private boolean playlistExpandable;
    /**
     * Checked by refreshList and onServiceConnected, each of which clears it after deciding
     * whether to play track 0; onCreate resets it to false.
     */
    private boolean pendingAutoplay;

    // set in onRetainCustomNonConfigurationInstance
    private boolean configurationChanging;
    /**
     * -1 means not resolved yet; onCreate resolves it once, and the share actions pass it to
     * AppInfo.getAppName.
     */
    int appNameResId = -1;

    /**
     * Together with the next field, remembers a sound request while a permission prompt is open:
     * the type is 1 for ringtone, 2 for notification and 3 for alarm, the item is a playlist
     * position, and -1 in either means none pending. Both are saved with the instance state.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //region Menu
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it for expandable
     * playlists and it is kept across recreation.
     */
    private boolean needRefreshAction;
    //endregion

    private Playlist currentPlaylist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheClient playlistLoadHolder;
    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    //region Initial values
    private int activeColor = -536870913;
    /**
     * Both colors are replaced by applyTheme, which onCreate calls last and onToolbarSwatchReady
     * calls again; the active color tints play, pause, skip and enabled modes, the inactive one
     * tints shuffle and repeat when they are off.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected, while bindingRequested turns true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    /**
     * Each context-menu flag gates one entry in onCreateItemContextMenu and the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped by each blink tick; the tick sets visibility from the old value, so with the flag
     * false the first tick hides the time label.
     */
    private boolean blinkOn = false;
    //endregion

    // the handler used by the UI thread
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when the activity was created.
     */
    private int displayRotation = -1;
    //endregion

    //region Media Controls
    private ImageButton playButton;
    /**
     * The view fields here are looked up lazily and reused; onStop clears seekBar, and titleView
     * is cleared by onStop and playTrackAt, so they are looked up again afterwards.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    //endregion

    //region Services
    // The player service
    private AudioService audioService;
    /**
     * On connect, takes the AudioService out of the binder, reconciles the player's playlist with
     * this screen's, refreshes the seek bar and mode indicators, and plays track 0 if autoplay is
     * pending.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService. A different binder type throws ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar and buttons now that duration and position can be read from
            // the player.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                // see if the service is playing this playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle player with no tracks is given this screen's playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // if the service isn't playing anything, assign the service the activity's playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // if the service is already playing something, see if it's this playlist.
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // if it is, assign the service's playlist to the activity.
                        currentPlaylist = servicePlaylist;
                        // From here the screen uses the service's own playlist object, so both
                        // sides share one current index and one order, and the adapter is switched
                        // to that object.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                }

                // play the first track if autoplay is pending
                if (pendingAutoplay) {
                    // Autoplay is consumed here only when a playlist exists; otherwise refreshList
                    // consumes it later.
                    playTrackAt(0);
                    pendingAutoplay = false;
                }
            }
            // Indicators are drawn from the stored modes, not from the service's playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // The cache service
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Connects the cache service, which keeps download and play states per uri; on connect it
     * opens the cache file and runs the first sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache file is requested first, then runCacheSync checks every playlist item
            // against the cache.
            audioCacheService.requestFile(CACHE_DB_FILENAME);
            runCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoadHolder = null;
        }
    };

    //region Timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick swaps the current time label between visible and hidden; the tick interval is
        // set inside BlinkTimer, and stopBlinking restores visibility afterwards.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the player's position and reposts itself after
     * POSITION_CHANGED_INTERVAL for as long as the player reports isPlaying, so the loop ends by
     * itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is available; the seek bar clamps -1 to its minimum and
                    // the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, POSITION_CHANGED_INTERVAL);
                    }
                }
            }
        }
    };
    //endregion
    //endregion

    private void startBlinking() {
        // Nothing happens without a timer; the label itself is hidden and shown by the timer's
        // runnable.
        if (blinkTimer != null) { blinkTimer.start(); }
    }

    /**
     * The label is made visible after stopping so it is not left hidden by a half-finished blink;
     * if the label was never found the timer keeps running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First step of setting a sound when the app may not write system settings: asks the user,
     * then opens the system screen for this package. onActivityResult picks the pending request up
     * again when the user returns.
     */
    private void requestWriteSettingsFor(final int permissionType, final int position) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = position;

        // Ok opens the system screen for the WRITE_SETTINGS permission; cancel clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.evlanex.kicaumasterburungmantenan"));
                            startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel, or any other button, drops the pending request.
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            }
        );
    }

    /**
     * Second step: if writing storage is allowed, sets the sound right away; otherwise asks for
     * the permission, with an explanation dialog first when Android recommends one. The permission
     * type doubles as the request code, so onRequestPermissionsResult can map 1, 2 and 3 back to
     * ringtone, notification and alarm.
     */
    private void requestWriteStorageFor(final int permissionType, final int position) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio276088.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Example: type 2 with position 5 sets track 5 as the notification sound; a type
            // outside 1 to 3 sets nothing.
            switch (permissionType) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, because no prompt is pending any more.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Builds the share text as title (artist, album, year), leaving out empty parts, followed by
     * the uri for web items. Example: title "Pagi", artist "Budi", year "2010" gives "Pagi (Budi,
     * 2010)". Without a title the uri alone is used, and a null item, or one with neither title
     * nor uri, gives an empty string. Any other result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;
                boolean haveArtist = artistString != null && artistString.length() > 0;
                boolean haveAlbum = albumString != null && albumString.length() > 0;
                boolean haveYear = yearString != null && yearString.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artistString;
                        if (haveAlbum) { nowPlaying += ", " + albumString; }
                        if (haveYear) { nowPlaying += ", " + yearString; }
                    } else if (haveAlbum) {
                        nowPlaying += albumString;
                        if (haveYear) { nowPlaying += ", " + yearString; }
                    } else if (haveYear) {
                        nowPlaying += yearString;
                    }
                    nowPlaying += ")";
                }
                // The uri is appended, after a space, only when the item reports a shareable uri.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) { nowPlaying += " "; }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        // Example: the text Pagi (Budi, 2010) comes back inside the listening_to string; an empty
        // result is returned unwrapped, and the callers replace it with the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing maxAge in milliseconds as
     * the allowed age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.action.LOAD",
                null, this, Audio276088_PlaylistManager.class);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the stream info fetch with fetched content, or with null or empty content. It
     * clears the task and item first, so the progress dialog's cancel listener and any later
     * callback find nothing to act on, then does the dialog work on the UI thread through the
     * handler.
     */
    void showTrackInfo(final AudioItem item, final PlaylistContent result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds a fresh one.
                    removeDialog(3);
                    if (result == null || result == PlaylistContent.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title Radio A and song title Lagu B give Radio A, a
                            // blank line, then Lagu B.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status block lists online or offline (a status other than 0 counts
                        // as online), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are emptied, so their sections stay hidden for this
                    // kind of track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog copies these fields into the views of dialog 2 because
                    // showingTrackInfo is now true.
                    showDialog(2);

                    Audio276088.this.shouldFetchMetadata(item.uri);
                }
            });
        }
    }
    /**
     * Blanks every info text and the scroll offset.
     */
    void resetTrackInfo() { trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = ""; trackInfoScrollY = 0; }
    void updateTrackInfoViews() { } // views are filled by onPrepareDialog(2) when showDialog(2) runs
    void clearTrackInfoTask() { trackInfoTask = null; trackInfoItem = null; }

    /**
     * Cancels any running info fetch and drops the references to the fetched item and the service;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Shows the shuffle state: SHUFFLE only retints the current drawable with the active color,
     * while other modes set the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist, then to the service's playlist, then stores it
     * under PLAYLIST_MODE and shows the toast if one was given. When both refer to one object it
     * is already reordered, and hasSameOrder stops a second shuffle; a separate service playlist
     * gets its own shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? ! servicePlaylist.hasSameOrder(currentPlaylist) : true )) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode sees the new value right after.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) { showToast(toastText); }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the active tint, OFF
     * and unknown modes the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorPrimary);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the screen's playlist, stores it under REPEAT_MODE and
     * shows the toast if given; the indicators and the options menu read it back from the stored
     * value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (currentPlaylist != null) { currentPlaylist.repeatMode = repeatMode; }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) { showToast(toastText); }
    }

    /**
     * False for a null uri and for the uri that last failed, so info for such a stream is shown
     * without fetching.
     */
    private boolean shouldFetchMetadata(String uri) { return uri != null && ! uri.equals(lastBadStatusUri); }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for the
     * uri.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands the given playlist to the service, keeping the track the service is on.
    private void syncWithService(Playlist playlist) {
        // When the player holds another object for this playlist, moves the new playlist's current
        // index to the track the player is on, copies the player state and then gives the service
        // the new playlist. A player busy with a different playlist is left untouched, and with no
        // player playlist the new one is simply handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // matches compares with the screen's current playlist, not the parameter; a match
                // skips the index transfer but still copies the player state.
                if (! servicePlaylist.matches(currentPlaylist)) {
                    if (! servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the player
                    // is on; otherwise that item is searched in the new playlist, first as an item
                    // and then by uri. Example: player on b.mp3 and a new list of a.mp3, b.mp3,
                    // c.mp3 gives index 1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Refreshes the seek bar from the player: enabled only while the player holds this playlist,
     * with max, position and both time labels set once the player is prepared. It also restarts
     * progressUpdater while playing and installs the listener that seeks on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is cleared by playTrackAt and onStop, so after either the title is
                    // read from the player again.
                    if (titleView == null)
                        setStatusText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // -1 from getDuration shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // keep the position updated once a second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, POSITION_CHANGED_INTERVAL);
                    }
                } else
                    seekBar.setProgress(0); // player isn't loaded yet

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code does not.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) { audioService.seekTo(progress); }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled while another playlist or nothing plays, so the user cannot seek a
                // track this screen does not own.
                seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Looked up once and kept, so later calls skip findViewById; the call does nothing if the
     * layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    //region Methods for subclasses
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * vibrantColor -1 means no swatch color; otherwise the toolbar color also fills the playback
     * controls bar. textColor is passed on, and -1 there makes applyTheme use the toolbar theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout playbackControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControlsContainer != null) {
                playbackControlsContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276088_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    //endregion

    private void applyTheme(int textColor) {
        // Picks the active color from textColor, or from the toolbar theme's primary text color
        // when textColor is -1, derives the inactive color as the theme's secondary color for it,
        // and tints each control. With no toolbar theme and textColor -1, the active color keeps
        // its previous value and the inactive color equals it.
        if (textColor == -1) {
            // no color given: use the accent color of the toolbar theme
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else
            this.activeColor = textColor;

        this.inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) { playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) { pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) { trackTitleView.setTextColor(activeColor); }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) { timeView.setTextColor(activeColor); }

        ImageView skipBackButton = (ImageView) findViewById(R.id.prev);
        if (skipBackButton!= null) { skipBackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        ImageView skipForwardButton = (ImageView) findViewById(R.id.next);
        if (skipForwardButton!= null) { skipForwardButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) { shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) { repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }

        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) { durationView.setTextColor(activeColor); }
    }

    /**
     * Play and pause switch visibility together: pause shows only when play is true and the player
     * holds this playlist. Example: play true while another playlist plays still shows the play
     * button.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean showPause = play && isPlayingThisPlaylist();

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //region Data management
    private void refreshList() {
        // Shows currentPlaylist in the list, creating the adapter on first use and swapping its
        // playlist later, then scrolls to the row saved by savePreferences. If autoplay is pending
        // and the service is known, track 0 plays when the player is stopped, or paused on another
        // playlist, and the flag is cleared either way.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, currentPlaylist, R.layout.audio_list_row_audio276088
                ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) { adapter.setPlaylist(currentPlaylist); }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
            }

            if (pendingAutoplay && currentPlaylist != null && audioService != null) {
                boolean playingThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldAutoplay = audioService.isStopped() || (audioService.isPaused() && ! playingThis);
                if (shouldAutoplay) {
                    playTrackAt(0);
                }
                pendingAutoplay = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared settings with OFF as default. The fallback to the
     * playlist, the service or OFF runs only if the settings object is null, and a stored name
     * that is not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) { repeatMode = currentPlaylist.repeatMode; }
            else if (audioService != null) { repeatMode = audioService.getRepeatMode(); }
            else { repeatMode = Playlist.RepeatMode.OFF; }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) { shuffleMode = currentPlaylist.shuffleMode; }
            else if (audioService != null) { shuffleMode = audioService.getShuffleMode(); }
            else { shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 if none, into this activity's own preferences, plus
     * the playlist's player state and current index; refreshList reads listIndex back. Nothing is
     * saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }

            // Save preferences
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    //endregion

    //region Track playback
    private void playTrackAt(int index) {
        // Makes index current on the screen's playlist, hands the playlist to the service and
        // sends a play intent with TRACK_INDEX. Nothing is sent without a service reference or an
        // adapter item at that index. titleView is cleared so updateSeekBar refreshes the title,
        // and if the connection was lost the same intent is used to bind again.
        if (currentPlaylist != null) { currentPlaylist.setCurrentIndex(index); }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TRACK_INDEX", index);

                startService(intent);
                titleView = null;

                if (! serviceBound) {
                    bindingRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateSeekBar();
            }
        }
    }

    /**
     * False while no service or playlist exists; otherwise compares with isSamePlaylist, not by
     * object identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group id picks the action and item id carries the position, the pair that
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Invalid positions get no menu, and the ringtone entry appears only when isCellular reports a
     * phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null item gets the generic header.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isCellular())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    //endregion

    //region Menu
    private void startRefreshSpinner() {
        // Replaces the refresh item with an indeterminate progress view; without the item yet, it
        // only records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // start it once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops a deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null); }
        startProgressWhenReady = false;
    }

    /**
     * Puts an empty playlist with this screen's id, modes and owner class into the manager's
     * static slot, then asks the manager to fill it from the four resource arrays and save it. The
     * slot is set before startService so the manager finds it; the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio276088_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_KEY;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio276088_PlaylistManager.setPlaylist(playlistBuilder.build());

        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276088_track_files);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276088_track_titles);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276088_track_descriptions);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276088_track_types);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The playlist goes into the manager's static slot before startService, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.action.SAVE",
                null, this, Audio276088_PlaylistManager.class);

        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio276088_PlaylistManager.setPlaylist(currentPlaylist);

        startService(intent);
    }
    //endregion

    //region Utilities
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener that tells them apart by its which argument; closing the
        // dialog with back goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClickListener)
                .setNegativeButton(android.R.string.cancel, onButtonClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Writing system settings needs explicit user approval from Android 6.0 (API 23); older
     * versions allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else
            return true;
    }

    /**
     * Counts as cellular unless the device reports PHONE_TYPE_NONE; a missing telephony service
     * also counts as cellular.
     */
    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int typeId) {
        String type = null;
        switch (typeId) {
            case RingtoneManager.TYPE_RINGTONE: { type = getString(R.string.ringtone); break; }
            case RingtoneManager.TYPE_NOTIFICATION: { type = getString(R.string.notification_sound); break; }
            case RingtoneManager.TYPE_ALARM: { type = getString(R.string.alarm_sound); break; }
            default: throw new IllegalArgumentException("Invalid type: " + typeId);
        }
        return type;
    }

    /**
     * statusText keeps the text so onSaveInstanceState can carry it across recreation.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) { titleView = (TextView) findViewById(R.id.track_title); }
        if (titleView != null) { titleView.setText(text); }
    }
    private String statusText;

    /**
     * Checks in order that external storage is mounted, that a playlist and an item at position
     * exist, that the item is not a live stream and, for ringtones, that the device has a phone;
     * each failure shows a long toast. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int typeId) {
        boolean error = false;
        String storageState = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(storageState)) {
            // getTypeLabel throws for a type outside ringtone, notification and alarm.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(typeId)), Toast.LENGTH_LONG).show();
            error = true;
        }

        if (! error) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position))
                    item = currentPlaylist.getItem(position);
                if (item != null) {
                    if (! item.type.isLiveStream()) {
                        if (! isCellular()) {
                            if (typeId == RingtoneManager.TYPE_RINGTONE) {
                                error = true;
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (! error) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_TYPE", typeId);
                            startService(intent);
                        }

                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(typeId)), Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    ///////////////////////////////////////////////////////
    // Callbacks
    ///////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Handles the transport and mode buttons. Play hands this playlist to the service and
        // plays its current index; pause and stop go to the service; prev and next go to the
        // service when it plays this playlist and otherwise only move the list's current entry;
        // shuffle and repeat cycle the stored modes.
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the track index sent is 0.
                    intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (view.getId() == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (currentPlaylist != null) {
                    // The player is not involved here; the redraw shows the moved selection.
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (view.getId() == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // indicator's look.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (view.getId() == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step stores the new mode
                // and toasts it.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Groups 1 to 3 start the permission flow for a sound type, 4 shares, 6 fetches track info,
     * and 11 to 19 act on the cache or the player for that position. onCreateItemContextMenu adds
     * groups 1, 2, 3, 4 and 6; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the playlist position set in onCreateItemContextMenu, and -1 skips all
        // handling. The group id selects the action.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The settings permission is checked first; only with it does the flow
                        // move on to the storage permission.
                        if (canWriteSettings()) {
                            requestWriteStorageFor(1, index);
                        } else {
                            requestWriteSettingsFor(1, index);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageFor(2, index);
                        } else {
                            requestWriteSettingsFor(2, index);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageFor(3, index);
                        } else {
                            requestWriteSettingsFor(3, index);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlaying = formatNowPlaying(selectedItem);
                                // An item that gives no text, such as one with neither title nor
                                // uri, is shared as listening to the app name.
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            trackInfoItem = track;
                            // Opening dialog 3 starts the metadata fetch in onPrepareDialog.
                            // trackInfoItem must be set before this call.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Download with autoplay; the third download argument matches the AUTOPLAY extra
                // of the intent branch. Without a bound cache service the request goes to that
                // service as an intent.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // startService keeps the download running after the activity is gone.
                                Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Same as group 11, without autoplay.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Both groups play the track at the position.
                case 14:
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause here, and stop in the next group, act only when the position is the
                // current track of the playlist the player holds.
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThis = currentPlaylist.isSamePlaylist(servicePlaylist);
                        if (playingThis && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThis = currentPlaylist.isSamePlaylist(servicePlaylist);
                        if (playingThis && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // Rewinds: the playing track seeks to 0 and its saved progress resets; another
                // track only has its saved progress reset, which needs the cache service. The list
                // redraws when something changed.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThis = currentPlaylist.isSamePlaylist(servicePlaylist);
                        boolean changed;

                        if (playingThis && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                            changed = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached file, through the bound service or by an intent when unbound.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Unknown groups return the superclass's answer directly.
                default:
                    return super.onContextItemSelected(item);
            } // end switch
        }

        // An item id of -1 skips the switch and leaves the decision to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Shuffle choices leave handled false, so the superclass also sees them; repeat choices act
     * only with a playlist; refresh saves the scroll position and re-expands; goto_current_track
     * shows a toast; stop and share act on the player.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text priority: the player's now-playing text plus a shareable uri when it
                // is prepared, else the playlist's current item, else listening to the app name.
                // Example: player text Lagu A with no shareable uri gives the listening_to string
                // filled with Lagu A.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (nowPlaying.length() > 0) { nowPlaying += " "; }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////
    // Activity
    ///////////////////////////////////////////////////////
    //region Activity methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls bar, wires the buttons and list, restores saved state, then gets a
        // playlist. If the manager is idle, an expandable playlist is requested through
        // loadPlaylist and arrives later by broadcast, while a plain one is built here from the
        // resource arrays and shown at once; if the manager is already loading, its broadcast
        // delivers the result and a running expansion shows the spinner.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276088_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) { stub.setVisibility(View.GONE); }
        }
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

        ImageButton skipBackButton = (ImageButton) findViewById(R.id.prev);
        if (skipBackButton != null) {
            skipBackButton.setOnClickListener(this);
        }
        ImageButton skipForwardButton = (ImageButton) findViewById(R.id.next);
        if (skipForwardButton != null) {
            skipForwardButton.setOnClickListener(this);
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
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an appNameResId that is not yet resolved.
        if (appNameResId == -1) { appNameResId = AppInfo.getAppNameResId(this); }

        // True when track info was being fetched or shown before recreation.
        boolean trackInfoChanging;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Values are read back under the keys that onSaveInstanceState writes.
            this.lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoChanging = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put on screen right away.
            if (statusText != null) { setStatusText(statusText); }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionItem = savedInstanceState.getInt("PendingPermissionItem", -1);
        } else {
            trackInfoChanging = false;
        }

        // Autoplay is reset on each creation.
        pendingAutoplay = false;
        if (!Audio276088_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276088_track_types, R.array.Audio276088_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload without a cache age limit while track info is shown or being fetched.
                long age = !showingTrackInfo && !trackInfoChanging
                        ? LOAD_MAX_AGE_MILLISECONDS
                        : 0;
                // The allowed age is one day normally and 0 while the info dialog is showing or
                // its fetch is pending.
                loadPlaylist(age);

            } else {
                // build the playlist straight from the resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The plain path builds and shows the playlist here with no manager round trip.
                playlistBuilder.id = PLAYLIST_KEY;
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio276088_track_files
                        , R.array.Audio276088_track_titles
                        , R.array.Audio276088_track_descriptions
                        , R.array.Audio276088_track_types
                );
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                currentPlaylist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // A fresh start during loading works the flags out again; a recreation keeps the ones
            // restored above.
            if (savedInstanceState == null) {
                // The playlist is loading.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio276088_track_types, R.array.Audio276088_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio276088_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) { displayRotation = display.getRotation(); }

        // -1 selects the toolbar theme's text colors until a swatch color arrives.
        applyTheme(-1);
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds the player and cache services, registers the three
        // receivers and refreshes the seek bar; onStop reverses these steps.
        super.onStart();
        // Load the player type from preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so it is bound only when the player
            // binding is new as well.
            bindService(new Intent("com.evlanex.kicaumasterburungmantenan.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.POSITION_CHANGED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.TRACK_CHANGED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) { registerReceiver(audioReceiver, filter); }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Without a service reference this just disables the seek bar; onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds, unregisters the receivers and clears cached views, spinner and blinking.
        super.onStop();

        // Save an expandable playlist unless a save is already running.
        if (playlistExpandable) {
            if (!Audio276088_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind only when bound or still binding, because unbindService on a connection that is
        // not bound throws IllegalArgumentException.
        if (serviceBound || bindingRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // The cache connection is unbound only once onServiceConnected has marked it bound.
        if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start looks these views up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
        stopBlinking();
    }

    @Override
    protected void onPause() {
        // Saves the list position and current track on every pause.
        super.onPause();
        savePreferences();
        configurationChanging = false;
    }

    @Override
    protected void onRestart() {
        // After a stop, an expandable playlist is refreshed according to the manager's status:
        // EXPANDED triggers a new expansion, SAVED a reload with the one-day age, and other states
        // do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio276088_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LOAD_MAX_AGE_MILLISECONDS);
            }
        }
    }
    //endregion

    //region Instance state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores everything onCreate reads back; the info dialog's scroll offset is taken from the
        // live view only while the dialog shows.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) { outState.putParcelable("GettingTrackInfo", trackInfoItem); }
        outState.putString("LastBad7Html", lastBadStatusUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        // A spinner still waiting for its menu item is started again after recreation through
        // this flag. A running one has already cleared it.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionItem", pendingPermissionItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    //endregion

    //region Activity callbacks
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pins share to the action bar when enabled and removes it otherwise, keeps refresh only when
     * needRefreshAction is set, and starts a deferred spinner now that the refresh item exists.
     * The base class's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This method updates the menu items to reflect the current options state.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) { item.setChecked(true); }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: menuItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                    default: menuItemId = R.id.repeat_mode_off; break;
                }
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the permission types from requestWriteStorageFor; on a grant the
     * pending item gets that sound. The pending request is cleared afterwards for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } // end switch

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On return from the system write-settings screen, a granted permission continues with the
     * storage step for the pending request, and a refused one drops it. Nothing happens if either
     * pending value is -1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // the WRITE_SETTINGS permission is granted in the system settings screen
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    requestWriteStorageFor(pendingPermissionType, pendingPermissionItem);
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info box built over trackInfoView, dialog 3 the spinner shown
        // while info loads. Each is created once and reused until removeDialog discards it.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // the fields are filled in onPrepareDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag keeps onSaveInstanceState from recording the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clears the task and item so a result that still arrives is dropped, and
                        // removes the dialog so the next request builds a new one; with no task
                        // running the dialog is only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2, copies the info fields into the views, showing each optional section with its
     * heading and rule only when its text is non-empty. For dialog 3, starts the fetch that suits
     * trackInfoItem: stream metadata, asset file info or local file info.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView showTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (showTitleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            showTitleText.setText(trackInfoTitle);
                        else {
                            showTitleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView showArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (showArtistText != null) {
                            showArtistText.setText(trackInfoArtist);
                            showArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (showArtistText != null) {
                            showArtistText.setVisibility(View.GONE);
                        }
                    }

                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView showAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (showAlbumText != null) {
                            showAlbumText.setText(trackInfoAlbum);
                            showAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (showAlbumText != null) {
                            showAlbumText.setVisibility(View.GONE);
                        }
                    }

                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView showYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (showYearText != null) {
                            showYearText.setText(trackInfoYear);
                            showYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (showYearText != null) {
                            showYearText.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView showShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (showShoutcastText != null) {
                            showShoutcastText.setText(trackInfoShoutcast);
                            showShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (showShoutcastText != null) {
                            showShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView showDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (showDescriptionText != null) {
                            showDescriptionText.setText(trackInfoDescription);
                            showDescriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is applied through post, after layout, because
                            // scrollTo before layout has no content height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the scroll position once the layout has been done
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio276088.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (showDescriptionText != null) {
                            showDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == 3) {
            // Copied into a final local so the callbacks keep the item even after the field is
            // cleared.
            AudioItem trackInfoTrack = trackInfoItem;
            if (trackInfoTrack != null) {
                if (trackInfoTrack.type.isLiveStream()) {
                    // Remote Stream Item
                    if (shouldFetchMetadata(trackInfoTrack.uri)) {
                        // Streams with a uri that has not failed fetch their metadata in the
                        // background.
                        trackInfoItem = trackInfoTrack;
                        MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(PlaylistContent result) {
                                // A result arriving after the dialog was cancelled
                                // (trackInfoItem cleared) is dropped.
                                if (trackInfoItem != null)
                                    showTrackInfo(trackInfoTrack, result);
                            }
                            @Override
                            public void onError(String message, int code) { if (code == -1 || code == -3) lastBadStatusUri = trackInfoTrack.uri; onLoaded(PlaylistContent.empty()); }
                        };
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackInfoTrack.uri});

                    } else {
                        // A uri that failed before skips the fetch and shows the dialog at once.
                        showTrackInfo(trackInfoTrack, PlaylistContent.empty());
                    }
                } else {
                    // Asset and Local Item
                    trackInfoItem = trackInfoTrack;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (trackInfoItem != null)
                                new TrackInfoReadyCallback(Audio276088.this, trackInfoTrack).onTrackInfo(info);
                        }
                        
                        public void onReportProgress(int progress) {}
                    };
                    // Asset tracks open a descriptor on the file under the playlist folder.
                    // Example: folder tracks and uri a.mp3 give tracks/a.mp3; a null or empty
                    // folder gives a.mp3 alone.
                    if (trackInfoTrack.isAsset()) {
                        // asset item
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String trackName = trackInfoTrack.uri;
                            String assetFolder = currentPlaylist.folder;
                            String assetPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + trackName
                                    : trackName;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the spinner removed
                            // through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // asset open failed, dismiss dialog
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // local item
                        RemoteInfoTask localInfoTask = new RemoteInfoTask(callback);
                        // Other tracks are read by their uri.
                        trackInfoTask = localInfoTask;
                        localInfoTask.execute(new String[]{trackInfoTrack.uri});
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // no track to fetch info for, dismiss dialog
                        removeDialog(3);
                    }
                });

        }
    }
    //endregion

    //region Background tasks
    private CacheSyncTask cacheSyncTask;

    // Reconciles the cache states with the player in the background; a running sync is replaced.
    private void runCacheSync() {
        // The old task is cancelled and replaced; host is set before execute because
        // doInBackground reads every field through it.
        if (cacheSyncTask != null) { cacheSyncTask.cancel(true); }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.host = this;
        cacheSyncTask.execute();
    }
    /**
     * Set by onToolbarSwatchReady and used as the controls bar's background.
     */
    private int toolbarColor;

    /**
     * Background pass over the playlist that brings the cache entries in line with the files on
     * disk and the player's state, then asks the list to redraw if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio276088 host;

        // Returns true if the list has to be redrawn.
        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns a Boolean that is true when an entry changed and the list should redraw, and
            // false without a playlist or a cache service.
            boolean refresh;
            if (host.currentPlaylist != null && host.audioCacheService != null) {
                boolean cacheEnabled = ConnectionPrefs.isCachingEnabled();
                boolean autoDownload = ConnectionPrefs.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    boolean playingThis = host.currentPlaylist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is used as the
                    // current item, and the playingThis checks keep the current-track branch from
                    // running.
                    AudioItem currentItem = playingThis
                            ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = host.currentPlaylist.size();
                    refresh = false;
                    // The loop stops early once cancelled, and onPostExecute then ignores the
                    // partial result.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = host.currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (host.audioCacheService.contains(path)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(path);

                                // a downloaded item whose file can't be used any more is marked as not downloaded
                                if (cacheItem.cached && !(cacheEnabled && host.cachedFileExists(path))) {
                                    host.audioCacheService.setCached(path, false);
                                    refresh = true;
                                }

                                // With auto-download on, queued cacheable non-stream items start
                                // downloading; otherwise a PLAYING or STREAMING entry that is not
                                // the current track of this playlist is set to STOPPED.
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        host.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playingThis || !currentTrack)) {
                                    // only the current track of this playlist can be playing
                                    host.audioCacheService.setState(path, CacheItem.CacheItemState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // the current track takes the state of the player
                            if (playingThis && currentTrack) {
                                // The current track takes STREAMING or PLAYING from the player, or
                                // PAUSED; a stopped player leaves the entry as it is.
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setState(path, CacheItem.CacheItemState.STREAMING);
                                        refresh = true;
                                    } else {
                                        host.audioCacheService.setState(path, CacheItem.CacheItemState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setState(path, CacheItem.CacheItemState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    } // end for each song

                } else {
                    // no player: only check the downloaded files
                    int listSize = host.currentPlaylist.size();
                    // Without a player only the cached flags are checked.
                    refresh = false;
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = host.currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (host.audioCacheService.contains(path)
                                    && host.audioCacheService.getItem(path).cached
                                    && !(cacheEnabled && host.cachedFileExists(path))) {
                                host.audioCacheService.setCached(path, false);
                                refresh = true;
                            }
                        }
                    } // end for each song
                } // end if service exists
            } else {
                refresh = false;
            }

            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object b) {
            Boolean refresh = (Boolean) b;
            if (! isCancelled() && refresh && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }

    } // end CacheSyncTask
    //endregion
}
