/*
 * Shows one audio playlist in a RecyclerView, with a bar of play, pause, previous, next, shuffle
 * and repeat controls, and leaves the playing itself to a bound AudioService. The list is built at
 * once from resource arrays, or, when those arrays call for expansion, is loaded or expanded by
 * the Audio276085_PlaylistManager service, which reports back through broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers; onStop unbinds and unregisters them, so service state reaches the screen only between
 * those two calls. Shuffle and repeat modes live in a shared preferences file and are copied into
 * both this activity's playlist and the service's. Row context menus lead to ringtone setting
 * through a permission flow, to sharing, to a track info dialog fed by background tasks, and to
 * cache actions.
 */
package com.evlanex.kicaumasterburungmantenan;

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
 * Acts as the click listener for its own control buttons and as the adapter's row click and row
 * context menu listener, so list taps and the transport bar both reach the methods below.
 */
public class Audio276085
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the file asked of the cache service each time it connects, just before the first
     * cache sync starts.
     */
    private static final String CACHE_FILENAME = "Audio276085_cache.dat";

    /**
     * Age limit handed to loadPlaylist from onCreate and onRestart: one day, from DateUtils.
     * onCreate passes 0 instead while track info is on screen or being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    private static boolean sDefaultEnabled = true;

    /**
     * Static, so one checker is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when the toolbar swatch reports a background other than -1, and then painted onto
     * the music controls layout.
     */
    private int controlsBackgroundColor;

    /**
     * Last text written to the track title view. It is saved and restored with the instance state,
     * and the receiver compares it with the no_track string to decide whether to blank it.
     */
    private String statusText;

    /**
     * Taken from the binder when the connection is made and cleared only in onDestroy; a
     * disconnect clears serviceBound but leaves this reference. Most methods check it for null
     * before using it.
     */
    private AudioService audioService;

    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop,
     * so one start/stop cycle never registers it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * The bound cache service. CacheSyncTask and the cache context menu actions use it directly,
     * and fall back to start-service intents while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Registered in onStart and dropped in onStop, following the same null-guard pattern as the
     * audio receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the LOAD, EXPAND and SAVE results of the playlist manager; registered in onStart
     * and unregistered in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one sync is tracked: syncCache cancels the previous task before starting a new one,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position, and both skip their work while it is null.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog text. It is saved with the instance state, restored by a
     * posted scrollTo once the description is laid out, and reset to 0 each time new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. A null or empty value hides that row, except
     * for the title, which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog 3 is fetching. It is parcelled into the saved state, so
     * a recreated activity reopens the info flow for the same item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. Cancelling the progress dialog, or onDestroy, cancels it; a finished
     * fetch clears it before showing the result.
     */
    BaseInfoTask trackInfoTask;

    /**
     * Stream uri whose status query ended in error code -1 or -3; shouldFetchMetadata refuses that
     * uri afterwards. It is volatile because the error callback writes it, and it is saved under
     * the key "LastBad7Html".
     */
    volatile String lastBadStatusUri;
    /**
     * Chosen in onCreate from the track type and file arrays. When true, the list goes through
     * load, expand and save with the playlist manager; when false, it is built directly from the
     * arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update starts track 0 and then clears it.
     * onCreate always starts it as false.
     */
    private boolean refreshPending;

    /**
     * Set true when the activity hands over a non-configuration instance and set back to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * The playlist RecyclerView. Several methods call getAdapter on it without a null check, so it
     * must be set in onCreate before any of them run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu entry, kept only while needRefresh holds at menu creation; while it is null
     * a spinner request is deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that a spinner was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner once the menu item is available. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;

    /**
     * True while dialog 2 should show track info. Either dialog button or a cancel sets it back to
     * false.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. After onServiceConnected it can be the very object the service
     * plays, in which case index changes made here are seen by the service too.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheClient cacheClient;

    /**
     * Views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so the next
     * start finds them again, and playTrackAt nulls trackTitleView so the next updateSeekBar
     * rewrites the status text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate looks up the app name resource, which share texts use when no track
     * text is available.
     */
    int appNameResId = -1;

    /**
     * -1 means no ringtone action is waiting. pendingPosition holds the playlist position, not
     * a ringtone type.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * stacking another toast.
     */
    private Toast toast = null;

    /**
     * Starting tint for the controls until applyIconColors sets theme-derived values. The selected
     * tint goes to play, pause, prev, next and the time texts, and the unselected tint goes to
     * inactive mode icons.
     */
    private int selectedIconColor = -536870913;
    private int unselectedIconColor = -536870913;

    /**
     * serviceBound becomes true only in the connection callback. bindingService is set just before
     * bindService, so onStart does not bind a second time while a connection is pending; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;

    /**
     * Gate both which context menu rows are added and whether a chosen row acts.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;

    private boolean showShareOption = true;

    /**
     * Phase of the blink timer: the value read on each tick decides visibility and is then
     * flipped.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread. Dialog changes that arrive from background
     * callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the two playlists and refreshes the
     * seek bar, blinking and mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder whose reference yields the AudioService; any
            // other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs only after audioService is set, because updateSeekBar enables the bar only when
            // the service is playing this activity's playlist.
            updateSeekBar();

            // A track paused before the activity bound starts the blink at once, since no
            // STATE_CHANGED broadcast arrives for a state that already holds.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing to play yet, so it takes this list starting at index 0
                // with auto play off; binding alone does not start sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update the playlist adapter as well.
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A playback start that was put off until the service existed.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Mode icons are redrawn from preferences now that the service can also supply modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; onStart rebinds on its next run because serviceBound is
            // false.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected it asks for the cache file and syncs item
     * cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The cache file is requested before the first sync so that the sync works with the
            // stored entries.
            cacheService.requestFile(CACHE_FILENAME);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Dropped on disconnect along with the bound flag.
            cacheClient = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null)
            {
                // blinkOn starts false, so the first tick hides the time and the next shows it
                // again, alternating for as long as the timer runs.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time text once a second. It re-posts itself only while the service
     * reports playing, so pause or stop ends the loop on its next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();

                    // -1 means the service has no position. The bar is still given -1, and the
                    // text shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Posting on the seek bar ties the callback to that view's message queue.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text for the share intent. With a title, artist A, album B and year Y give "T (A,
     * B, Y)", and empty parts are left out: title T with only year Y gives "T (Y)". A shareable
     * uri is appended after a space. Without a title the uri alone is used. With no item, or with
     * neither title nor uri, the text is empty and is returned as it is. Any other text passes
     * through the listening_to format.
     */
    private String getShareText(AudioItem item)
    {
        String text;
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "T", album "B", year "Y" and no artist take the album branch and
                // give "T (B, Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }

                // The uri is added only when the item says it can be shared, after a space when
                // there is text before it.
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            }
            else
            {
                // A titleless item falls back to its uri, or to empty text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        }
        else
        {
            text = "";
        }
        // Callers test for the empty string and then substitute the app name into listening_to.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Runs a ringtone action once external storage may be written. requestCode is 1, 2 or 3 for
     * ringtone, notification or alarm, and position is the playlist index. Both are kept in
     * pendingRequestCode and pendingPosition until the permission flow ends, then reset to -1.
     * Without the permission, the system request goes out, preceded by a rationale dialog when one
     * should be shown.
     */
    private void requestStoragePermission(int requestCode, int position)
    {
        // Stored first, because the dialog button handler and onRequestPermissionsResult both read
        // these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Only the positive button goes on. It reuses the stored request
                                // code, so onRequestPermissionsResult can dispatch it.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code goes out as the permission request code,
                                        // so the result callback maps it back to the same ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio276085.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                // No rationale needed: the system prompt is requested directly with the same
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else
        {
            // Already granted: the ringtone action runs now. Codes other than 1, 2 and 3 do
            // nothing.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after acting so that a later onActivityResult does not repeat the action.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON if it is no older than
     * maxAgeMillis. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.action.LOAD",
                null, this, Audio276085_PlaylistManager.class);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME",
                "Audio276085_playlist.json");
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream or an item without file tags. With metadata, the song
     * title follows the item title after a blank line, and the listener figures form the stream
     * section. PlaylistContent.empty() counts as no metadata. Artist, album and year are always
     * emptied, which hides those rows.
     */
    private void fillTrackInfo(AudioItem item, PlaylistContent metadata)
    {
        if (metadata != null && metadata != PlaylistContent.empty())
        {
            // The system line separator keeps the dialog lines native.
            String newline = System.getProperty("line.separator");
            // Example: title "Radio" with song title "Song" becomes "Radio", a blank line, then
            // "Song".
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // A nonzero status gives the online label, and zero the offline one. The listener
            // counts and bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info has no tags, so these rows are blanked and onPrepareDialog hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state, then posts to the handler so the progress dialog is removed and the
     * info dialog opened on the main thread, whatever thread delivered the metadata.
     */
    void showTrackInfo(final AudioItem item, final PlaylistContent metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog(2), which copies the fields just filled
                    // into the rows.
                    showDialog(2);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }
    /**
     * Blanks every info field and resets the scroll.
     */
    void clearTrackInfo() { trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = ""; trackInfoScrollY = 0; }
    void refreshTrackInfoViews() { } // views are filled by onPrepareDialog(2) when showDialog(2) runs
    /**
     * Forgets the fetch without cancelling it.
     */
    void resetTrackInfoState() { trackInfoTask = null; pendingTrackInfoItem = null; }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon with the unselected tint; SHUFFLE keeps
     * the current drawable and gives it the selected tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist and stores it under
     * PLAYLIST_MODE. The service's list is shuffled only when hasSameOrder says it is not the
     * activity's list, which was just shuffled, so one list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Shuffling here reorders the activity's list at once; choosing SEQUENTIAL only changes
        // the mode field on the list.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // With no activity list, the service list is always shuffled. Otherwise it is shuffled
            // only when its order differs from the activity list, such as when the two are one
            // object that was just shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                // Stored as the enum name; getShuffleMode reads it back with valueOf, so only
                // names of constants are ever written here.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon with the unselected tint, ONE_TRACK the repeat-one icon with the
     * selected tint, and ALL_TRACKS the repeat icon with the selected tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local list, icon and preferences. A null or empty
     * message shows no toast, which is how the options menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                // Saved as the enum name under REPEAT_MODE in the same shared file as the shuffle
                // mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, where neither button fires.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and while the
     * service holds this activity's playlist, so a different list playing elsewhere still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isServicePlaylistCurrent();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and a file present at the path the
     * service maps that uri to.
     */
    private boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    // Streams whose status page could not be read are not queried again.
    private boolean shouldFetchMetadata(String uri)
    {
        // A null uri gives false. A null lastBadStatusUri matches no uri, so every stream is
        // queried until one fails.
        return uri != null && !uri.equals(lastBadStatusUri);
    }

    /**
     * Shown when the app may not change system settings. The positive button opens this package's
     * write-settings screen with request code 50, and onActivityResult resumes the storage step
     * with the stored position and code.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Negative, default and cancel all drop the stored action; only the
                        // positive button keeps it for the settings round trip.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.evlanex.kicaumasterburungmantenan"));
                                // 50 is the code onActivityResult checks for to know it is
                                // returning from this screen.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service. When the service's current playlist is an earlier copy of
     * the same list, the current track is carried over first so playback position in the list is
     * not lost.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // The only shown caller sets the playlist field to newPlaylist before calling, so
                // this compares the service list with the new one.
                if (!servicePlaylist.matches(playlist))
                {
                    // A different playlist in the service: it keeps its own, and nothing is handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Carry the current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it points at the item actually playing;
                    // otherwise the playing item is searched in the new list, first as an item and
                    // then by uri.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold, such as -1 from a failed search, leaves
                    // the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's play state goes onto the new list, so rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Runs whether or not the service had a list, with playback starting from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored. The first call creates the toast with empty text, and later
     * calls only swap the text and show it again.
     */
    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the selected colour from the toolbar theme's primary text colour; if the
     * theme attribute is absent, the previous value stays. The unselected colour is then derived
     * from the selected one as the theme's secondary text colour, or equals it when there is no
     * theme.
     */
    private void applyIconColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                selectedIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
        {
            selectedIconColor = color;
        }

        // Starts equal to the selected colour, so without a toolbar theme both tints match.
        unselectedIconColor = selectedIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            unselectedIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), selectedIconColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(selectedIconColor);

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(selectedIconColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the unselected tint; their update methods switch to the
        // selected tint when a mode is active.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(selectedIconColor);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid position, not a live stream, and, for
     * the ringtone type only, telephony. The first failure shows its own long toast; if all pass,
     * SetRingtoneService does the work.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;

                if (item != null)
                {
                    // Live streams are refused for every type, with the type name in the message.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist's folder and the type are passed to the service.
                        // It broadcasts RINGTONE_SET or ERROR, which SetRingtoneReceiver listens
                        // for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Marks index as current and, only when the adapter has a row there and the service object
     * exists, hands over the playlist and sends the play action with TRACK_INDEX. Without a
     * service, just the local index moves.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto play is turned off because the explicit play intent below starts the track.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar refill the status text
            // from the service.
            trackTitleView = null;

            // If the binding was lost, starting the service alone does not reconnect it, so it is
            // bound again with the same intent.
            if (!serviceBound)
            {
                bindingService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, and callers pass only the three types.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can be saved and
     * reapplied later.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Places a playlist with id and modes but no tracks in the manager's static slot, then sends
     * the resource array ids so the manager fills it in. SAVE_AFTER_EXPANDING is set, and the
     * spinner runs until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio276085_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as the list built in onCreate.
        builder.id = "Audio276085/playlist_760240_633959_276085";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio276085_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276085_track_files);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276085_track_titles);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276085_track_descriptions);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276085_track_types);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME",
                "Audio276085_playlist.json");
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the list into it, then scrolls to the
     * row saved by saveListPosition.
     */
    private void updatePlaylistAdapter()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio276085));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // getPreferences is the per-activity file, separate from the shared AudioActivity file
            // that holds the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts when the service is stopped, or when
                // it is paused on another playlist; a pause on this list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * The stored preference wins; OFF is the default when nothing is stored. valueOf throws on a
     * name that is not a constant. The fallbacks to the playlist, then the service, then OFF run
     * only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
            mode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like getRepeatMode with PLAYLIST_MODE and SEQUENTIAL: stored value first, then
     * playlist, service and SEQUENTIAL only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
            mode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with both service and playlist present and the service playing this same playlist.
     * Seeking, button state and the broadcast receiver all depend on it.
     */
    private boolean isServicePlaylistCurrent()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below Android M no special grant is needed, so the answer is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Besides stopping the timer, this forces the time text visible so it never stays hidden in
     * the off phase.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with a progress view. Without the menu item, it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // The menu is not ready yet; start once it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Puts the bar to 0 and the time text to 0:00, as after a stop.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Looks the bar up again on each call. It is enabled only while the service plays this
     * playlist, then filled from the service if prepared and kept moving by progressUpdater;
     * otherwise it is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlaylistCurrent())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // Max is the track duration, so progress values are in the same units as the
                    // service position.
                    seekBar.setMax(audioService.getDuration());

                    // A cleared title view, after playTrackAt or onStop, is the signal to reload
                    // the now playing text.
                    if (trackTitleView == null)
                        setStatusText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 duration shows 0:00 for the total.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlaylistCurrent())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager takes the playlist from its static slot, so the slot is set before the SAVE
     * intent starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.action.SAVE",
                null, this, Audio276085_PlaylistManager.class);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME",
                "Audio276085_playlist.json");
        Audio276085_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative positions from the adapter are ignored.
        if (index >= 0)
        {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which is
     * how onContextItemSelected finds both. Groups: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Without an item there is no info entry and a generic header is used; the
                // ringtone, notification, alarm and share entries still appear.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony, matching the telephony check
            // in setAsRingtone.
            if (contextRingtoneEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (contextNotificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (contextAlarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (contextShareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio276085_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of activities that count as parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the return from the write-settings screen. The storage step runs only if that
        // grant now holds and both stored values are still set; otherwise the stored action is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    requestStoragePermission(pendingRequestCode, pendingPosition);
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // Reached for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this activity's playlist to the service and plays its
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // The service plays another list, so only the local current index steps back and
                // the rows are redrawn.
                if (isServicePlaylistCurrent())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlaylistCurrent())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each.
                switch (mode)
                {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set when the menu was built; -1 goes straight to
        // super.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            // The group id selects the action. Any listed group returns true even when its guard
            // stops it; unlisted groups go to super.
            switch (item.getGroupId())
            {
                case 1:
                    if (contextRingtoneEnabled)
                    {
                        // On M and later without write-settings access, the settings screen comes
                        // first, then the storage step; otherwise the storage step runs directly.
                        if (canWriteSettings())
                            requestStoragePermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    if (contextNotificationEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (contextAlarmEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                case 4:
                    if (contextShareEnabled)
                    {
                        Intent intent;
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null)
                            {
                                String text = getShareText(shareItem);
                                // An item with no shareable text still shares the listening_to
                                // sentence with the app name.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appNameResId))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem infoItem = playlist.getItem(itemId);
                        if (infoItem != null)
                        {
                            infoItem.type.isLiveStream();
                            pendingTrackInfoItem = infoItem;
                            // showDialog(3) triggers onPrepareDialog(3), which starts the
                            // background fetch for pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        // Only cacheable, non-live items can be downloaded. Groups 11 and 12
                        // differ in the last download argument and the AUTOPLAY extra: true for
                        // 11, false for 12.
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(cacheItem.uri, false, true);
                            }
                            else
                            {
                                // Without a bound cache service, the download is requested by
                                // intent with the same uri.
                                Intent intent = new Intent(
                                        "com.evlanex.kicaumasterburungmantenan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(cacheItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.evlanex.kicaumasterburungmantenan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound service; there is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null)
                            cacheService.cancelDownload(cacheItem.uri);
                    }
                    break;

                case 14:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause acts only when the row is the current track of the list the service is
                    // playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewind: on the playing row it seeks to 0 and clears stored progress; on any
                // other row only the cache progress is cleared. Rows are redrawn only if something
                // changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or by DELETE intent when
                // unbound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.evlanex.kicaumasterburungmantenan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Lays out controls and list, restores saved state, then builds or requests the playlist
        // and sets colours.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276085_activity_title);

        // The music controls are inflated from a stub, so their buttons can only be looked up
        // after inflate.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub instead of leaving an empty slot.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is also kept in a field, because saveListPosition and
        // updatePlaylistAdapter read it.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean restoringTrackInfo;
        // Restores the info dialog state, status text, menu flags and any pending ringtone action.
        // PendingRingtoneType holds the position.
        if (savedInstanceState != null)
        {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as restoring if a fetch was pending or the dialog was showing.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPosition = savedInstanceState.getInt("PendingRingtoneType", -1);
        }
        else
        {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // The manager is idle, so the list is decided here. When it is already loading or
        // expanding, its broadcast will deliver the list instead.
        if (!Audio276085_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276085_track_types,
                    R.array.Audio276085_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Reload the saved playlist at once while track info is on screen.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // A list that needs no expansion is built from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio276085/playlist_760240_633959_276085";
                builder.addTracks(this, R.array.Audio276085_track_files,
                        R.array.Audio276085_track_titles,
                        R.array.Audio276085_track_descriptions,
                        R.array.Audio276085_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updatePlaylistAdapter();
            }
        }
        else
        {
            // On first creation the flags are computed from the arrays; after a restore the saved
            // flags are kept.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio276085_track_types,
                        R.array.Audio276085_track_files);

            // Shows the spinner for an expansion already in progress, deferred until the menu
            // exists.
            if (Audio276085_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks for theme-derived colours until the toolbar swatch supplies others.
        applyIconColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 shows track info. Both OK and cancel mark it closed, so it is not reopened
            // after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is the indeterminate wait shown while info is fetched.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        // Cancelling stops the fetch and removes the dialog so that a later
                        // request builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is shown as an always-visible action with the share icon; otherwise
        // the entry is removed.
        if (showShareOption)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh entry only for expandable lists, and starts a spinner that was
        // requested before the menu existed.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // The fetch task is cancelled here so that its callbacks do not show dialogs on a finished
        // activity.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stores the list position before expanding, so the new list can scroll back to the
            // same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Each repeat entry needs a playlist; without one, it reports unhandled and goes to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // Prefers the service's now playing text, skipping the no_track placeholder, then
                // adds the current item's shareable uri.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getShareText(playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the app name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // These set the mode silently and leave handled false, so super.onOptionsItemSelected
            // also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause, so the list scroll survives leaving the screen.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2: each row is shown with its text or hidden together with its heading and
        // divider when the text is empty.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3: starts the fetch that fits the item. Streams get status metadata, assets
            // and remote files get tag info, and with no item the dialog is removed.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose status query failed before goes straight to the info dialog
                    // without metadata.
                    if (shouldFetchMetadata(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(PlaylistContent metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                            // Codes -1 and -3 mark the uri so it is not queried again. Every error
                            // still shows the info dialog, with empty metadata.
                            @Override public void onError(String message, int code) { if (code == -1 || code == -3) lastBadStatusUri = item.uri; onLoaded(PlaylistContent.empty()); }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, PlaylistContent.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) { onTrackInfoReceived(info.title, info.album, info.artist, info.year); }
                        // Clears the fetch state, then on the main thread fills the dialog from
                        // the tags; an empty tag title falls back to the item title.
                        public void onTrackInfoReceived(final String title, final String album,
                                                        final String artist, final String year)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };

                    // Asset files are opened through the asset manager, under the playlist folder
                    // when one is set.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still opens with the plain
                            // item info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items are fetched by uri in the background.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode)
                {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Uses the same mapping of request code to ringtone type as requestStoragePermission. The
        // position comes from pendingPosition, stored when the request began. An empty result
        // array counts as denied. The pending values are cleared whatever the result, including
        // for codes passed to super.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart. An EXPANDED status triggers a fresh
        // expansion, SAVED a load within a day, and any other status nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio276085_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is under way; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is parcelled so that onCreate can reopen the fetch.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadStatusUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        // The key name says ringtone type, but the value is the pending playlist position, and
        // onCreate reads it back the same way.
        outState.putInt("PendingRingtoneType", pendingPosition);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Connects to both services and registers the receivers, then refreshes the seek bar from
        // any playback already running.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingService)
        {
            bindingService = true;
            // The START action and PLAYER_TYPE 0 go with the bind intent.
            Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The receiver hears state, now playing text, position, track and error broadcasts from
        // the audio service.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // The receiver hears the manager's load, not-loaded, save, expand and error results.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before any connection exists, so the bar is disabled until onServiceConnected
        // updates it.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio276085_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while a bind is still pending, so the connection is not left behind.
        if (serviceBound || bindingService)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor)
    {
        // -1 means no background colour, so the controls keep their current one.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }
        // The icon colour is passed on as given, including -1, which asks for theme colours.
        applyIconColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evlanex.kicaumasterburungmantenan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies load, expand and error results from the playlist manager to this activity and, when
     * it is playing the same list, to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // The service is handed the new list only if it exists and is playing nothing or
                // the same list as the one this activity held before.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                // The modes are read before the swap, so stored preferences override whatever the
                // loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio276085_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();
                    // The loaded list is written back through the manager at once.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restores blinking when the service was paused on this list before the load.
                    if (audioService != null && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved list, or one that is too old, so the list is expanded from its
                // resources instead.
                expandPlaylist();
            }
            else if ("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same rule as for a loaded list. The expanded list is not saved here, since
                // expandPlaylist asked the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio276085_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager supplied a list.
                stopRefreshProgress();
            }
            else if (!"com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // Only ERROR_EXPANDING stops the spinner; other error statuses change nothing
                // here.
                String status =
                        intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must be the name of a PlaylistStatus constant,
                    // because valueOf throws on any other string. Only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so a list
     * played from another screen does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isServicePlaylistCurrent())
            {
                if ("com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.STATE");
                    intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
                    // STATE must be the name of an AudioService.PlaybackState constant, because valueOf
                    // throws for any other string.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Preparing:
                            if (audioService != null)
                                setStatusText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setStatusText("");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Each state change re-syncs cache states and redraws the rows.
                    syncCache();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.evlanex.kicaumasterburungmantenan.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra(
                                "com.evlanex.kicaumasterburungmantenan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.evlanex.kicaumasterburungmantenan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes the no_track string. Text that arrives while the service
                    // is stopped, and the title does not already read no_track, becomes empty
                    // instead.
                    String text = intent.getStringExtra(
                            "com.evlanex.kicaumasterburungmantenan.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }
                    setStatusText(text);
                }
                else if (!"com.evlanex.kicaumasterburungmantenan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.evlanex.kicaumasterburungmantenan.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra(
                            "com.evlanex.kicaumasterburungmantenan.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setStatusText(errorMessage);
                }
            }
        }
    }

    // Starts a new CacheSyncTask, cancelling one still running.
    private void syncCache()
    {
        // Cancel is only requested; the old task checks isCancelled in its loop and its post step.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    // Brings the cache state of each playlist item in line with the player and the stored files.
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (playlist != null && cacheService != null)
            {
                boolean cachingEnabled = ConnectionPrefs.isCachingEnabled();
                boolean downloadAllowed = ConnectionPrefs.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in as the current
                    // one for the comparisons below.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop also ends early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A downloaded entry loses its flag when caching is disabled or
                                // its file is gone.
                                if (cacheItem.cached && !(cachingEnabled && isCached(uri)))
                                {
                                    cacheService.setCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // A queued entry is downloaded only when auto download is allowed
                                // and the item is cacheable and not live.
                                if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        cacheService.download(item.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped current item
                            // is left as it is, and every state set here counts as a change.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            // The reduced pass used when no audio service is bound: it clears
                            // stale cached flags only.
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).cached
                                    && !(cachingEnabled && isCached(uri)))
                            {
                                cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list untouched.
            if (!isCancelled() && changed && playlistView != null)
            {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
