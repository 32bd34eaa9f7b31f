/*
 * Runs a music-player screen for one fixed playlist of tracks. The playlist is either built
 * directly from track resources, or loaded, expanded and saved by a separate playlist manager
 * service that reports back through broadcasts. It is shown in a RecyclerView whose row taps start
 * playback. Playback lives in a bound audio service: the activity sends it action intents, and the
 * service broadcasts state, position, title and errors, which update the seek bar, buttons, title
 * and a blinking elapsed time. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so service references and
 * receivers are only live between those calls. Shuffle and repeat live in shared preferences, and
 * row context menus open track info, share a track or set it as a ringtone, notification or alarm
 * sound after a permission round trip.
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
import android.content.res.AssetManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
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
 * Acts as click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so those views call straight into onClick, onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio276087 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Properties
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the "no track" string by the service receiver before
     * the title is blanked.
     */
    private String statusText;
    /**
     * Used by saveListState to record the first fully visible row and by refreshList to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The activity's own playlist. It may be swapped for the service's instance when both are the
     * same playlist, or for a freshly loaded or expanded one from the playlist manager, so code
     * should re-read this field rather than keep an older reference.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate resolves it; the share actions use it to fall back to the app name when a
     * track gives no text.
     */
    int appNameResId = -1;
    /**
     * Last primary swatch color applied to the control bar background by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * the playlist is saved on stop, reloaded on restart, and whether the refresh menu item exists
     * at all.
     */
    private boolean playlistExpandable;
    /**
     * Null until the options menu is built, or when the refresh item was removed; starting and
     * stopping the spinner both check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; saved so a recreated activity
     * keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the menu item existed; onCreateOptionsMenu consumes it
     * and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Control-bar views are looked up on first use and cached here; onStop drops the seek bar and
     * title so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Play and pause are looked up lazily and cached, since updatePlayPauseButtons may run before
     * or after onCreate has found them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, the next service connection or refreshList call starts the playlist at track 0
     * and then clears it; onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when null, onStop unregisters and nulls, which keeps registrations from doubling across
     * start and stop cycles.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a WRITE_SETTINGS or storage permission
     * round trip is in progress, and -1 when nothing is pending. It must outlive the system
     * settings screen and the permission dialog, which is why it is a field kept in the instance
     * state rather than a parameter.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting on the same permission round trip, -1 when none; both
     * pending fields are set and cleared together.
     */
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog (id 2) is open; saved so a recreated activity knows the
     * dialog content is still wanted, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * reapplied after the dialog lays out its text.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; an empty or null value hides that row together with its
     * heading and divider in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Content view of the info dialog, inflated in onCreateDialog(2); null before that, so every
     * reader checks it.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null only while a fetch is under way, and saved as a
     * Parcelable so onCreate can tell a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, kept so cancelling the progress dialog can cancel it; every completion
     * path sets it back to null.
     */
    BaseInfoTask trackInfoLoaderTask;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Category reported for analytics; getEventKey lowercases it into the event key.
     */
    protected static final String EVENT_CATEGORY = "Audio";
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Icon and text colors for the control bar; applyThemeColors replaces both initial values from
     * onCreate onward, and the shuffle and repeat indicators use primary for an active mode and
     * secondary for an inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set only by the cache connection callbacks.
     */
    private boolean cacheBound;
    private CacheClient cacheClient;
    /**
     * Latest cache status task; onStop cancels it, and each playback state broadcast starts a new
     * one.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Uri of the last live stream whose metadata fetch failed; shouldFetchMetadata skips another
     * attempt for it. It is volatile because the error callback that writes it may run off the
     * main thread, and it is saved across recreation.
     */
    volatile String lastBadStatusUri;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives; together they keep onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each flag enables one context menu entry; shareMenuVisible decides whether the options menu
     * keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility for the next blink tick, flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Set from the binders in the connection callbacks; null until the first connection, so every
     * use checks it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Display rotation read in onCreate, -1 if no display was found.
     */
    private int rotation = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause; it marks an
     * activity being kept for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Connection to the audio service; on connect it syncs the controls with the service and
     * reconciles the activity's playlist with the one the service holds.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder hands out the service through the reference it holds; the cast relies on
            // the bound service being the audio service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The service is available now, so the seek bar, times, title and buttons can reflect
            // its real state.
            updateSeekBar();

            // Blink the elapsed time while paused
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Put the playlist in the audio service; if the audio service
            // already holds the same playlist, just use it
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        // startIndex 0 and autoplay off keep this handoff from starting playback
                        // by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must point at the adopted instance, or the rows would show
                        // the old list's current track and states.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service connected can only start playing now that
                // the service exists.
                if (refreshPending)
                {
                    // If we refreshed the list, start playing it now
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored modes, since the service may have been
            // holding different ones.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value, and the rest of the
            // code tests audioService for null rather than this flag.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, which keeps a record per track uri with its cached flag,
     * download state and progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at this screen's own cache data file before any status
            // is read.
            cacheService.requestFile("Audio276087_cache.dat");
            // Connecting is the first moment the cache records can be checked against the
            // playlist, so a reconcile pass starts here.
            cacheStatusTask = (CacheStatusTask) new CacheStatusTask().execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache client depends on the cache service, so it is dropped together with the binding.
            cacheClient = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed time and then flips blinkVisible, so the label
     * alternates: tick one shows it, tick two hides it, tick three shows it again. Callers that
     * stop the timer force the label visible so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Without the view there is nothing to blink, and blinkVisible keeps its phase.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                if (blinkVisible)
                {
                    blinkVisible = false;
                }
                else
                {
                    blinkVisible = true;
                }
            }
        }
    });

    /**
     * Polls the service for the position, writes it to the seek bar and elapsed time, and re-posts
     * itself after 1000 ms only while the service reports playing, so the chain ends by itself on
     * pause or stop. A position of -1 means none is known and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // onStop nulls seekBar, so a run that arrives after stop does nothing and does not
                // re-post.
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class supplies the layout through setContentView, so the lookups below find the
        // player views.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276087_activity_title);
        // The control bar lives in a ViewStub inflated once; NO_ID leaves the inflated root with
        // the id from its own layout, and the stub is hidden if inflation yields nothing.
        ViewStub contentStub = findViewById(R.id.music_controls);

        if (contentStub != null)
        {
            contentStub.setLayoutResource(R.layout.music_controls);
            contentStub.setInflatedId(ViewStub.NO_ID);
            View stubView = contentStub.inflate();

            if (stubView == null)
            {
                contentStub.setVisibility(View.GONE);
            }
        }

        // A button may be absent from a layout, so each listener is attached only when its view
        // exists.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; later share actions reuse it.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(Audio276087.this);
        }

        // See if we're restoring the state (e.g. due to screen
        // rotation) or we're being
        // created for the first time
        boolean obtainingTrackInfo = false;
        // State restored here must use the same keys written by onSaveInstanceState; missing ints
        // default to 0 or -1, so a bundle without them means no pending permission request.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means the activity was recreated in the middle of an info fetch.
            if (trackInfoItem != null)
            {
                obtainingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the last title so the control bar does not stay blank until the service
            // broadcasts again.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // Cleared on every creation, so a recreated activity does not auto-start playback.
        refreshPending = false;

        // When the playlist manager is already loading or expanding, its result will arrive as a
        // broadcast, so no new job starts here and only the flags and spinner are set up.
        if (!Audio276087_PlaylistManager.isLoadingOrExpanding(this))
        {
            // See if we're able to expand the playlist; if so, try
            // loading the saved one
            playlistExpandable = Playlist.isExpandable(Audio276087.this, R.array.Audio276087_track_types, R.array.Audio276087_track_files);

            if (playlistExpandable)
            {
                // An expandable playlist gets a refresh action, and the saved copy is requested.
                // The max age sent is one day while no track info is shown or being fetched, and 0
                // otherwise; a plain first launch, for example, sends DAY_IN_MILLIS.
                needRefreshAction = true;
                boolean freshEnough = !showingTrackInfo && !obtainingTrackInfo;
                loadPlaylist(freshEnough == true ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the playlist from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio276087.this);
                // Same id string as expandPlaylist uses, so both build paths label the playlist
                // alike.
                builder.id = "Audio276087/playlist_760240_633959_276087";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(Audio276087.this, R.array.Audio276087_track_files, R.array.Audio276087_track_titles, R.array.Audio276087_track_descriptions, R.array.Audio276087_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On first creation while a job is already running, the flags cannot come from a
            // bundle, so they are computed here; on recreation the restored values stand.
            if (savedInstanceState == null)
            {
                // We are not restarting, but are still loading
                playlistExpandable = Playlist.isExpandable(Audio276087.this, R.array.Audio276087_track_types, R.array.Audio276087_track_files);
                needRefreshAction = playlistExpandable;
            }

            // startRefreshAnimation only records the request if the menu does not exist yet, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio276087_PlaylistManager.isExpanding(Audio276087.this))
            {
                startRefreshAnimation();
            }
        }

        // Keep volume buttons mapped to media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad into the ad view
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The content ad is loaded into its own layout slot; a missing slot is left to the loader.
        AdLoader.loadContentAd(Audio276087.this, contentAdLayout);

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Apply the theme color to UI elements
        applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read each start so a change made in preferences while stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(Audio276087.this);

        // Establish service connections
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The START intent carries player type 0; binding with it does not deliver it as a
            // start command, so nothing plays from this call alone.
            Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.audio.action.START", null, Audio276087.this, AudioService.class);
            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(Audio276087.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up listeners
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.POSITION_CHANGED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.TRACK_CHANGED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver hears the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver hears the manager's loaded, not-loaded, saved, expanded and error
        // results; these drive the playlist replacement after onCreate or onRestart started a job.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the controls again in case the service was already connected from an earlier bind.
        updateSeekBar();
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(Audio276087.this, "material");
    }

    /**
     * Fills the two managed dialogs each time they are shown: id 2 is the track info dialog,
     * filled from the trackInfo fields, and id 3 is the progress dialog, whose showing starts the
     * info fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Track info dialog
        if (id == 2)
        {
            // Each optional field has a heading, a divider line and a text view; the row is shown
            // with the text when the value is non-empty and all three are hidden otherwise, so an
            // empty field leaves no gap.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // A missing or empty title shows the "no title" string instead of a blank
                    // first line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out, when the
                        // restored offset can actually be reached.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Progress dialog while the track info is fetched
        else if (id == 3)
        {
            // The item is copied to a final local so the callbacks keep it even after
            // trackInfoItem is cleared.
            final AudioItem thisItem = trackInfoItem;

            if (thisItem != null)
            {
                // Live streams get stream status metadata, unless their uri failed before, in
                // which case the dialog opens at once with the item's own title and description.
                if (thisItem.type.isLiveStream())
                {
                    if (shouldFetchMetadata(thisItem.uri))
                    {
                        trackInfoItem = thisItem;
                        MetadataTask.LoadCallback metadataCallback = new MetadataTask.LoadCallback()
                        {
                            @Override
                            public void onLoaded(PlaylistContent content)
                            {
                                showTrackInfo(thisItem, content);
                            }

                            @Override
                            public void onError(String message, int code)
                            {
                                // A failure remembers the uri so the next request for the same
                                // stream skips the fetch, then shows the basic info; the UI work
                                // is posted so it runs on the main thread.
                                lastBadStatusUri = thisItem.uri;
                                trackInfoItem = null;
                                trackInfoLoaderTask = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(thisItem, PlaylistContent.empty());
                                        }
                                    });
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(metadataCallback);
                        trackInfoLoaderTask = task;
                        task.execute(thisItem.uri);
                    }
                    else
                    {
                        showTrackInfo(thisItem, PlaylistContent.empty());
                    }
                }
                else
                {
                    // Other tracks get their info from the asset or from the network, depending on
                    // isAsset, through one shared callback.
                    trackInfoItem = thisItem;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback()
                    {
                        // onTrackInfo forwards the original item, so the dialog shows the playlist
                        // item's title and description rather than anything carried in TrackInfo.
                        @Override
                        public void onTrackInfo(TrackInfo info) { onAudioItemInfo(thisItem); }
                        public void onAudioItemPreview(AudioItem audioItem)
                        {
                        }

                        
                        public void onAudioItemInfo(final AudioItem audioItem)
                        {
                            // Clearing both fields marks the fetch as finished before the dialog
                            // switch, so a later state save does not record it as in progress.
                            trackInfoItem = null;
                            trackInfoLoaderTask = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, PlaylistContent.empty());
                                    }
                                });
                            }
                        }

                        
                        public void onAudioItemFailure(Throwable exception)
                        {
                            trackInfoItem = null;
                            trackInfoLoaderTask = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(thisItem, PlaylistContent.empty());
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through the AssetManager, with the playlist folder
                    // prefixed when set: folder "tracks" and uri "a.mp3" give "tracks/a.mp3",
                    // while a null or empty folder leaves "a.mp3".
                    if (thisItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        trackInfoLoaderTask = task;

                        try
                        {
                            String path = thisItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }

                            AssetManager mgr = getAssets();
                            AssetFileDescriptor afd = mgr.openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened falls back to the basic info dialog,
                            // with the same cleanup as the other failure paths.
                            e.printStackTrace();
                            trackInfoLoaderTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(thisItem, PlaylistContent.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote tracks pass their uri to a RemoteInfoTask, which reports through
                        // the same callback.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
                        trackInfoLoaderTask = remoteTask;
                        remoteTask.execute(thisItem.uri);
                    }
                }
            }
            else
            {
                // There's nothing to display info about
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends a fetch: it clears the fetch state, then on the main thread closes the progress dialog,
     * fills the info fields and opens dialog 2, whose onPrepareDialog copies them into the views.
     * Callers may be on any thread because everything touching the UI is posted.
     */
    void showTrackInfo(final AudioItem item, final PlaylistContent content)
    {
        trackInfoItem = null;
        trackInfoLoaderTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // With stream content, the song title follows the item title after a blank
                    // line: item "Radio" and song "Tune" give "Radio", two separators, then
                    // "Tune". The status text stacks five lines: online or offline from a non-zero
                    // status, current and unique listeners, peak, maximum and bitrate.
                    if (content != null && content != PlaylistContent.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        if (content.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + content.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = ((content.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, content.currentListeners, content.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, content.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, content.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, content.bitrate);
                    }
                    else
                    {
                        // Without content only the item title shows, and the empty status string
                        // hides that row.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so those rows stay hidden;
                    // the description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly opened dialog starts at the top rather than at the offset left by a
                    // previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio276087.this.showDialog(2);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }
    /**
     * Static helpers acting on a given activity; resetTrackInfo empties every info string and the
     * scroll offset, which hides all optional rows the next time dialog 2 is prepared.
     */
    static void resetTrackInfo(Audio276087 activity) { activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = ""; activity.trackInfoScrollY = 0; }
    static void refreshTrackInfoViews(Audio276087 activity) { } // views are filled by onPrepareDialog(2) when showDialog(2) runs
    /**
     * Clears the fetch state the same way the completion paths do.
     */
    static void prepareTrackInfoDialog(Audio276087 activity) { activity.trackInfoLoaderTask = null; activity.trackInfoItem = null; }

    /**
     * Only one failed uri is remembered: after stream A fails it is skipped, but once stream B
     * fails too, A is fetched again.
     */
    private boolean shouldFetchMetadata(String uri)
    {
        return uri != null && !uri.equals(lastBadStatusUri);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs are built once per id; onPrepareDialog refreshes their content on every show.
        Dialog dialog;

        switch (id)
        {
            case 3:
                // The progress dialog is indeterminate because the fetch reports no progress.
                ProgressDialog pd = new ProgressDialog(Audio276087.this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling with a fetch running cancels the task and clears the fetch
                        // state; removeDialog discards the dialog so the next showDialog(3)
                        // creates a fresh one.
                        if (trackInfoLoaderTask != null)
                        {
                            trackInfoLoaderTask.cancel(true);
                            trackInfoLoaderTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(Audio276087.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio276087.this).setTitle(R.string.audio_context_menu_track_info);
                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Dismissing either way clears the flag, so a later recreation does not
                        // treat the dialog as still open.
                        showingTrackInfo = false;
                    }
                });

                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the stored modes before the menu opens: SEQUENTIAL
        // checks "shuffle off" and anything else "shuffle on"; repeat OFF, ONE_TRACK and
        // ALL_TRACKS check off, single and all.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemToSelect = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(itemToSelect);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at off so a mode outside the three cases still checks an entry.
                int itemToSelect = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        itemToSelect = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemToSelect = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToSelect = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(itemToSelect);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
    
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Never display the Share item in the overflow menu
        if (shareMenuVisible)
        {
            // Share is pinned to the action bar with its icon, or removed entirely when
            // shareMenuVisible is false.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; if a spinner was requested before
        // the menu existed, it starts now that the item is known.
        if (needRefreshAction)
        {
            // Save a reference to the menu item (if available) so we can
            // start/stop the progress indicator
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left with result false, including both shuffle entries, fall through to the base
        // class.
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(Audio276087.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Repeat changes need a playlist; without one, the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle entries apply the mode without a toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // Refresh stores the list position before asking the manager to expand the
                // playlist again; the result replaces the list through the playlist receiver.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:

                if (audioService != null)
                {
                    // Stop is sent as a service intent using the action the service names, not as
                    // a direct call.
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, Audio276087.this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
            case R.id.share:
                // Share prefers what the service is playing: the now-playing text formatted with
                // the listening_to string, then a space and the item's uri when it is shareable.
                // If the service has nothing prepared, the playlist's current item is described
                // instead, and an empty result falls back to the app name.
                String shareText = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String trackName = audioService.getNowPlayingText();

                    // A title equal to the "no track" string is not shared.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // describeTrack already wraps its text in the listening_to string, so it is
                    // used as is.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText == null || shareText.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
        }

        if (result)
        {
            return result;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop()
    {
        // Teardown order: persist the playlist, stop the cache task, drop the bindings, then the
        // receivers and cached views. After this no broadcast reaches the activity until onStart
        // registers again.
        super.onStop();

        // An expandable playlist is saved only while the manager is idle; an expansion in progress
        // already saves afterwards through SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio276087_PlaylistManager.isSavingOrExpanding(Audio276087.this))
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            // Cancelling makes the loop in doInBackground stop at its next isCancelled check and
            // keeps onPostExecute from redrawing.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding also covers a bind still in progress, since serviceStarting stays true until
        // the connection arrives.
        if (serviceBound || serviceStarting)
        {
            unbindService(playlistConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views makes the next setTrackTitle and updateSeekBar look them up
        // again; updateSeekBar also takes a null titleView as the cue to reload the title from the
        // service.
        titleView = null;
        seekBar = null;
        // The spinner and blink are stopped and the elapsed time forced visible, so the screen is
        // not left mid-blink when it returns.
        stopRefreshAnimation();
        blinkTimer.stop();
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);

        // Only an in-progress fetch is saved; onCreate uses its presence to pass a zero max age to
        // loadPlaylist.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStatusUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is open and its scroll view exists;
        // otherwise the last stored value is kept.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        // List position and player state are written on every pause; retainingInstance is reset
        // here and set again only when a configuration-change retain follows.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        // After returning from stopped, an expandable playlist is refreshed from what the manager
        // last stored: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
        // status does nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            // Ads are reset before the playlist work begins.
            AdLoader.reset();
            PlaylistStatus status = Audio276087_PlaylistManager.getStoredStatus(Audio276087.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    } 

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio276087_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_CATEGORY;
    }

    @Override
    public void onItemClick(int index)
    {
        // Row clicks start that track; negative indexes are ignored.
        if (index >= 0)
        {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        // Transport buttons send intents to the service using the action strings it exposes, so
        // each command is handled by the service's start handler.
        final int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the activity's playlist to the service and plays its current index,
                // or 0 when there is no playlist; player type 0 matches the type sent when
                // binding.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio276087.this, audioService.getClass());
                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause goes to the service whatever playlist it holds.
                String pauseAction = audioService.getPauseAction();
                Intent intent = new Intent(pauseAction, null, Audio276087.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                String stopAction = audioService.getStopAction();
                Intent intent = new Intent(stopAction, null, Audio276087.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.next)
        {
            // When the service plays this playlist, skipping is the service's job; otherwise only
            // the local current index moves and the list redraws, without starting playback.
            if (isPlayingOurPlaylist())
            {
                String nextAction = audioService.getNextAction();
                Intent nextIntent = new Intent(nextAction, null, Audio276087.this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio276087.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingOurPlaylist())
            {
                String prevAction = audioService.getPreviousAction();
                Intent prevIntent = new Intent(prevAction, null, Audio276087.this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio276087.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeat = getRepeatMode();

            switch (repeat)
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
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new mode.
            Playlist.ShuffleMode shuffle = getShuffleMode();

            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored mode in the shared preferences wins, defaulting to OFF when none was stored;
        // the playlist, service and OFF fallbacks are reached only if getSharedPreferences
        // returned null. valueOf throws IllegalArgumentException for a stored name that is not a
        // RepeatMode constant.
        Playlist.RepeatMode repeat = null;
        SharedPreferences preferences = Audio276087.this.getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", android.content.Context.MODE_PRIVATE);

        if (preferences != null)
        {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText)
    {
        // Applies the mode to the service and the local playlist, recolors the indicator, then
        // stores it; commit writes synchronously, so the next getRepeatMode already sees the new
        // value. The toast appears only for non-empty text, and menu choices pass null.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);
        SharedPreferences preferences = Audio276087.this.getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", android.content.Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the
        // primary color, and ALL_TRACKS the plain icon in the primary color.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences preferences = Audio276087.this.getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", android.content.Context.MODE_PRIVATE);

        if (preferences != null)
        {
            String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText)
    {
        // Turning shuffle on reorders the local playlist and, when needed, the service's one;
        // turning it off only changes the mode fields and does not reorder anything here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when hasSameOrder reports it differs from the
                // local list, or when there is no local playlist.
                boolean doShuffle = (playlist != null) ? !serviceList.hasSameOrder(playlist) : true;

                if (doShuffle)
                {
                    serviceList.shuffle();
                }
            }
        }

        // Indicator and stored preference are updated even when neither playlist exists, so the
        // choice applies to the next playlist built.
        updateShuffleIndicator(shuffle);
        SharedPreferences preferences = Audio276087.this.getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", android.content.Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL draws the shuffle icon in the secondary color; SHUFFLE only switches the tint
        // to the primary color and keeps the current drawable.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Build the context menu for the specified item
        if (playlist != null)
        {
            // Each entry's group id selects the action and its item id carries the playlist index,
            // so onContextItemSelected can recover both: 6 track info, 1 ringtone, 2 notification
            // sound, 3 alarm sound, 4 share. An invalid index gets no entries.
            if (playlist.isValidIndex(index))
            {
                final AudioItem item = playlist.getItem(index);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    // A missing item still gets the other entries, under a generic header.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone is offered only when hasPhoneRadio reports telephony.
                if (ringtoneEnabled && hasPhoneRadio())
                {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handle the selected item
        int index = item.getItemId();
        boolean handled = false;

        if (index != -1)
        {
            handled = true;
            int group = item.getGroupId();
            Intent intent = null;

            switch (group)
            {
                case 6:
                    // Track info

                    if (playlist != null)
                    {
                        // Track info stores the item and shows dialog 3; that dialog's
                        // onPrepareDialog starts the fetch, and the result opens dialog 2.
                        final AudioItem thisItem = playlist.getItem(index);

                        if (thisItem != null)
                        {
                            thisItem.type.isLiveStream();
                            trackInfoItem = thisItem;
                            showDialog(3);
                        }
                    }

                    break;
                case 1:
                    // Ringtone

                    if (ringtoneEnabled)
                    {
                        // Setting a sound needs two grants in order: write settings first, through
                        // the system screen when missing, then external storage; onActivityResult
                        // resumes from the first step into ensureStoragePermission. The group
                        // number doubles as the request code, and 2 and 3 below follow the same
                        // path.
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(1, index);
                        }
                        else
                        {
                            requestSettingsPermission(1, index);
                        }
                    }

                    break;
                case 2:
                    // Notification sound

                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(2, index);
                        }
                        else
                        {
                            requestSettingsPermission(2, index);
                        }
                    }

                    break;
                case 3:
                    // Alarm sound

                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(3, index);
                        }
                        else
                        {
                            requestSettingsPermission(3, index);
                        }
                    }

                    break;
                case 4:
                    // Share playlist track
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            // Shares the selected row's description rather than the now-playing
                            // track, falling back to the app name when the description is empty.
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null)
                            {
                                String shareText = describeTrack(audioItem);

                                if (shareText == null || shareText.length() == 0)
                                {
                                    String appName = AppInfo.getAppName(this, appNameResId);
                                    shareText = getString(R.string.listening_to, appName);
                                }

                                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                intent = sendIntent;
                            }
                            else
                            {
                                Toast.makeText(Audio276087.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio276087.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;

                case 12:
                    // Download track

                    if (playlist != null)
                    {
                        AudioItem thisItem = playlist.getItem(index);

                        // Downloads use the bound cache service when available, otherwise a
                        // DOWNLOAD intent; only cacheable, non-live items qualify. The last
                        // download argument and the AUTOPLAY extra carry the autoplay choice:
                        // false here, true for group 11.
                        if (thisItem != null && thisItem.isCacheable() && !thisItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(thisItem.uri, false, false);
                            }
                            else
                            {
                                intent = new Intent("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", thisItem.uri);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 11:
                    // Download track and play it

                    if (playlist != null)
                    {
                        AudioItem thisItem = playlist.getItem(index);

                        // Same as the plain download but with autoplay true and an analytics
                        // event.
                        if (thisItem != null && thisItem.isCacheable() && !thisItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(thisItem.uri, false, true);
                            }
                            else
                            {
                                intent = new Intent("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", thisItem.uri);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                case 13:
                    // Cancel the track's download

                    if (playlist != null && cacheService != null)
                    {
                        AudioItem thisItem = playlist.getItem(index);

                        if (thisItem != null)
                        {
                            cacheService.cancelDownload(thisItem.uri);
                        }
                    }

                    break;
                case 19:
                    // Delete the track from the cache

                    if (playlist != null)
                    {
                        AudioItem thisItem = playlist.getItem(index);

                        // Deleting uses the bound cache service or, without it, a DELETE intent.
                        if (thisItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(thisItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", thisItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 14:
                case 15:
                    // Switch to the selected track.
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause

                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current track; autoplay is switched off before the command is
                        // sent.
                        boolean proceed = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (proceed)
                        {
                            proceed = playlist.isCurrentIndex(index);

                            if (proceed)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                String action = audioService.getPauseAction();
                                Intent pauseIntent = new Intent(action, null, Audio276087.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }

                    break;
                case 17:
                    // Stop

                    if (audioService != null && playlist != null)
                    {
                        boolean proceed = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (proceed)
                        {
                            proceed = playlist.isCurrentIndex(index);

                            if (proceed)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                String action = audioService.getStopAction();
                                Intent stopIntent = new Intent(action, null, Audio276087.this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }

                    break;
                case 18:
                    // Reset the track's position to the start

                    if (audioService != null && playlist != null)
                    {
                        boolean listChanged;

                        // The position is reset in the service only when the row is the track
                        // playing from this playlist; the cache service's stored progress is reset
                        // whenever that service is bound. The list redraws only when one of these
                        // happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            listChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            listChanged = true;
                        }
                        else
                        {
                            listChanged = false;
                        }

                        if (listChanged)
                        {
                            // Notify the list adapter so that it can redraw
                            // the item.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the share text for one item. For example, title "Song" with artist "A" and year
     * "2001" gives "Song (A, 2001)". Album "B" alone gives "Song (B)". A shareable uri is appended
     * after a space. Without a title the uri is used instead, and the result is wrapped in the
     * "listening to" string. With neither title nor uri it is empty.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String trackDescription = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis lists the present parts in artist, album, year order with ", "
                // between them.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The title is non-empty on this path, so the space always comes before the
                // appended uri.
                if (audioItem.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                trackDescription = title;
            }
            else
            {
                // No title specified, throw the URI in instead
                String uri = audioItem.uri;

                // With neither title nor uri the description stays empty.
                if (uri != null && uri.length() > 0)
                {
                    trackDescription = audioItem.uri;
                }
            }
        }

        // Both branches end here, so a titled description is wrapped in the listening_to string
        // too; an empty result is returned as is, letting callers substitute the app name.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : trackDescription;
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible: pause only while the service is playing this
        // playlist, so playback of another playlist still shows play.
        boolean showPause = (isPlaying && isPlayingOurPlaylist());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored; the shared toast is created on first use with empty
        // text and then reused.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int secondaryColor)
    {
        // -1 means no primary swatch, leaving the control bar background unchanged; the secondary
        // swatch, which may also be -1, becomes the icon and text color through applyThemeColors.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * swatchColor is either -1, meaning use the toolbar theme's primary text color, or a swatch
     * color used directly as the icon and text color. The field secondaryColor is then derived
     * from that color through the toolbar theme, and equals it when the theme attribute does not
     * resolve.
     */
    private void applyThemeColors(final int swatchColor)
    {
        if (swatchColor == -1)
        {
            // Use the themes toolbar text color
            int resource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resource != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(Audio276087.this, resource));
            }
        }
        else
        {
            primaryColor = swatchColor;
        }

        this.secondaryColor = primaryColor;

        // Use the themes secondary toolbar text color
        int resource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resource != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio276087.this, resource), primaryColor);
        }

        // Transport icons and time labels take the primary color; the shuffle and repeat
        // indicators take the secondary color until their update methods tint an active mode.
        ImageView icon = findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        icon = findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the audio service's broadcasts into control bar updates; registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts while another playlist plays are dropped, so that playlist's state does
            // not show in this screen's controls.
            if (!isPlayingOurPlaylist())
            {
                // Ignore broadcasts from the AudioService when playing other playlists
                return;
            }

            if ("com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.STATE");
                intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
                // valueOf maps the state extra back to a PlaybackState constant; an unknown name
                // throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Stopped:

                        // Stopped resets the bar and elapsed time, shows play, stops blinking with
                        // the label visible, and blanks the title unless it already reads "no
                        // track".
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:

                        if (audioService != null)
                        {
                            // Preparing shows the upcoming title and the pause button right away,
                            // before audio starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    case Playing:

                        // Playing calls updateSeekBar, which reads the duration and restarts the
                        // one-second progress polling.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    case Paused:
                        // Paused shows play and starts the elapsed-time blink; the progress
                        // polling stops by itself because the service no longer reports playing.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    // Refresh the list so the current track's status is redrawn
                    adapter.notifyDataSetChanged();
                }

                // Each state change also starts a cache reconcile so rows show playing, streaming
                // or paused states.
                cacheStatusTask = (CacheStatusTask) new CacheStatusTask().execute();
            }
            else if ("com.evlanex.kicaumasterburungmantenan.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.evlanex.kicaumasterburungmantenan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the "no track" string; a real text while the
                // service is stopped becomes empty, unless the title already reads "no track", in
                // which case the text itself is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // While stopped, clear the text unless it already shows "no track"
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.evlanex.kicaumasterburungmantenan.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evlanex.kicaumasterburungmantenan.broadcast.ERROR".equals(action))
            {
                // Show a message when an error is received
                String errorMessage = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.ERROR_MESSAGE");

                // Errors take over the title line; a null message leaves the title untouched.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void updateSeekBar()
    {
        // Re-finds the seek bar each call and enables it only when the service is connected and
        // playing this playlist. With a prepared track it sets the maximum to the duration, shows
        // position and total time, reloads the title when the title view was dropped, and starts
        // polling while playing; an unprepared track just zeroes the bar.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            boolean playingOurPlaylist = true;

            if (audioService != null)
            {
                playingOurPlaylist = isPlayingOurPlaylist();
            }

            if (audioService != null && playingOurPlaylist)
            {
                seekBar.setEnabled(true);

                // Only show the position and duration once a track is loaded
                if (audioService.isPrepared())
                {
                    int length = audioService.getDuration();
                    // Maximum and progress both come from the service's duration and position, so
                    // progress from a user drag can be passed straight to seekTo.
                    seekBar.setMax(length);

                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    // A duration of -1 means none is known and shows as 0:00.
                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; setProgress calls from the polling arrive with
                        // fromUser false and are ignored. Seeking applies only to this playlist's
                        // playback, while the elapsed label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingOurPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // Always update the UI
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Buttons are set last, after the listener, from the service's current playing
                // state.
                boolean playing = (audioService != null) ? audioService.isPlaying() : false;
                updatePlayPauseButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        // Each label is looked up on first use and cached; a layout without it makes the call a
        // no-op.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored before the view check, so the title survives a state save even when
        // no title view exists.
        statusText = title;

        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void playTrack(int index)
    {
        // Marks the row current in the local playlist, then asks the service to play that index;
        // the adapter item only confirms the index holds a track. Without a connected service
        // nothing is sent.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, Audio276087.this, audioService.getClass());
            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar reload the title from
            // the service.
            titleView = null;

            // If the binding is gone, the play intent is also used to bind, and the controls sync
            // when the connection arrives; otherwise they sync now.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private boolean isPlayingOurPlaylist()
    {
        // True only when the service is connected, a local playlist exists, and isSamePlaylist
        // matches it against the service's one; many broadcasts and buttons branch on this.
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            Playlist otherPlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(otherPlaylist);
        }

        return result;
    }

    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a radio; only a reported PHONE_TYPE_NONE
        // gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Receives the playlist manager's results; loaded and expanded playlists replace the
     * activity's playlist and, when the service was not playing something else, the service's one
     * too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should take the new list is decided before playlist is
                // replaced: yes when the service holds no list or the same playlist as the old
                // local one, no when it holds something else.
                boolean shouldUpdateService = audioService != null;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null)
                    {
                        shouldUpdateService = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                // The stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static slot rather than through the
                // intent.
                Playlist newlyLoadedPlaylist = Audio276087_PlaylistManager.getCurrentPlaylist();

                if (newlyLoadedPlaylist != null)
                {
                    playlist = newlyLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistState carries the service's current track and player state over
                    // to the new list before the adapter shows it.
                    setPlaylistState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the newly loaded playlist
                    savePlaylist();

                    if (shouldUpdateService)
                    {
                        // Update audio service to play the updated
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Make sure the seek bar is set up correctly now that the playlist
                    // has been loaded.
                    updateSeekBar();

                    // If this playlist is paused in the service, the elapsed time resumes
                    // blinking, as in onServiceConnected.
                    if (audioService != null)
                    {
                        if (isPlayingOurPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, so expand it from the track resources
                expandPlaylist();
            }
            else if ("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handoff as the loaded case, without an explicit save because expandPlaylist
                // asked the manager to save after expanding; the spinner stops whether or not a
                // list came back.
                boolean shouldUpdateService = audioService != null;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null)
                    {
                        shouldUpdateService = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newlyExpandedPlaylist = Audio276087_PlaylistManager.getCurrentPlaylist();

                if (newlyExpandedPlaylist != null)
                {
                    playlist = newlyExpandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldUpdateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // spinner, and other errors change nothing here.
                String statusText = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private void savePlaylist()
    {
        // Hand the playlist to the playlist manager and save it
        Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.action.SAVE", null, Audio276087.this, Audio276087_PlaylistManager.class);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", "Audio276087_playlist.json");
        Audio276087_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the permission comes with installation, so the result stays true; from 23
        // on Settings.System.canWrite decides.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void ensureStoragePermission(int requestCode, int position)
    {
        // Second step of setting a sound. With storage granted it sets the sound at once and
        // clears the pending state; otherwise it requests the permission, after a rationale dialog
        // when the system suggests one, using the sound code 1, 2 or 3 as request code. For
        // example code 2 and index 5 end in setRingtone(5, TYPE_NOTIFICATION).
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Make sure we have permission to write the
        // external storage
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The positive button requests with the pending code stored above; the
                            // negative button, any other button and cancel drop the pending
                            // request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio276087.this, new String[]
                                { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestSettingsPermission(int requestCode, int position)
    {
        // First step of setting a sound when write-settings access is missing: a confirm dialog
        // leads to the system screen for this package, launched with request code 50 so
        // onActivityResult can resume.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // We need to get the WRITE_SETTINGS permission from the user
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evlanex.kicaumasterburungmantenan"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setRingtone(int index, int type)
    {
        // Requires mounted external storage and a valid index; live streams cannot become sounds,
        // and a ringtone also needs a phone radio. A passing item goes to the ringtone service
        // with the playlist folder and sound type, and its outcome comes back as a broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        String name;

        // Maps the three RingtoneManager types to their display names; any other type throws, so
        // callers must pass one of the three.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen; the result code is not used and
        // canWrite is checked instead. If allowed and both pending fields are set, the storage
        // step follows; otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1)
                {
                    if (pendingTrackIndex != -1)
                    {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by which; back-button or
        // outside-touch cancels go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(Audio276087.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types; an empty grant array counts as a denial.
        // The pending state is cleared afterwards for every code, including those passed to the
        // base class.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void saveListState()
    {
        // Stores the first completely visible row, or 0 when none is, plus the player state name
        // and current index, in this activity's private preferences; without a layout manager
        // nothing is written.
        int index = 0;

        if (layoutManager != null)
        {
            // Keep track of the first visible item in the list so we can restore
            // it later
            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // Save the player state and active track
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setPlaylistState(Playlist newPlaylist)
    {
        // Carry the service's current track and state over to the new
        // playlist and hand it to the audio service
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's current index is kept if its item is still the service's
                    // current item. Otherwise the item is searched in the new list by indexOf,
                    // then by indexOfUri: an item at index 3 in the old order and at 5 in the new
                    // one gives 5. An invalid result leaves the new list's index unchanged.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The player state is copied even when the track index was not.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private static String getEventKey()
    {
        // Gives "audio_event" from the "Audio" category.
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    private void refreshList()
    {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // scrolls to the saved row.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // Create a new adapter for the list view
                PlaylistAdapter mainAdapter = new PlaylistAdapter(Audio276087.this, this, this, playlist, R.layout.audio_list_row_audio276087);
                recyclerView.setAdapter(mainAdapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);

                // Restore the first visible item in the list
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // playlist; playing anything, or paused on this playlist, is left alone. The flag
            // clears either way.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldStart = false;

                if (audioService.isStopped())
                {
                    shouldStart = true;
                }
                else if (audioService.isPaused() && !sameAsServicePlaylist)
                {
                    shouldStart = true;
                }

                if (shouldStart)
                {
                    playTrack(0);
                }

                // No matter what, clear the flag that says we're
                // expecting to refresh the list
                refreshPending = false;
            }
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.action.LOAD", null, Audio276087.this, Audio276087_PlaylistManager.class);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", "Audio276087_playlist.json");
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Ask the playlist manager to expand the playlist from the track resources
        Intent expandIntent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276087_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio276087/playlist_760240_633959_276087";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio276087_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276087_track_files);
        expandIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276087_track_titles);
        expandIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276087_track_descriptions);
        expandIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276087_track_types);
        expandIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", "Audio276087_playlist.json");
        // Save after expanding, so we'll have the most up-to-date playlist
        expandIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation()
    {
        // The spinner replaces the refresh item's view; while the menu does not exist yet, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Clears the spinner and any remembered request.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache service's record for every playlist track on a background thread,
     * reading the activity's fields directly, and returns whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio276087 activity = Audio276087.this;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean listChanged = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass and apply to every track in it.
                boolean cachingEnabled = ConnectionPrefs.isCachingEnabled();
                boolean autoDownload = ConnectionPrefs.isAutoDownloadEnabled();

                // With the audio service connected the pass also fixes play states; without it
                // only the cached-file check runs.
                if (activity.audioService != null)
                {
                    boolean playingOurList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, each track is compared against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem playingTrack = (playingOurList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // isCancelled is tested each iteration, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A record marked cached is unmarked when caching is turned off or
                                // no file exists at its path.
                                if (cacheItem.cached)
                                {
                                    boolean cacheItemExists = false;

                                    // Check to see if we really have the item cached

                                    if (activity.cacheService != null)
                                    {
                                        if (uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists())
                                        {
                                            cacheItemExists = true;
                                        }
                                    }

                                    if (!cachingEnabled || !cacheItemExists)
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        listChanged = true;
                                    }
                                }

                                CacheItem.CacheItemState itemState = cacheItem.state;

                                // Queued items start downloading when auto-download is on,
                                // provided they are cacheable and not live; records left playing
                                // or streaming for a track other than the one playing are set back
                                // to STOPPED.
                                if (autoDownload && itemState == CacheItem.CacheItemState.QUEUED)
                                {
                                    if (item.isCacheable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (itemState == CacheItem.CacheItemState.PLAYING || itemState == CacheItem.CacheItemState.STREAMING)
                                {
                                    if (!playingOurList || !isPlayingTrack)
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                        listChanged = true;
                                    }
                                }

                            }

                            // The playing track's record is set to STREAMING or PLAYING while
                            // playing, or to PAUSED while paused.
                            if (playingOurList)
                            {
                                if (isPlayingTrack)
                                {
                                    // Make sure we update the item to reflect if
                                    // the player is playing, streaming, or paused
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.cacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
                                        }
                                        else
                                        {
                                            activity.cacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
                                        }

                                        listChanged = true;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    boolean cacheItemExists = false;

                                    // Check to see if we really have the item cached

                                    if (activity.cacheService != null)
                                    {
                                        if (uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists())
                                        {
                                            cacheItemExists = true;
                                        }
                                    }

                                    if (!cachingEnabled || !cacheItemExists)
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(listChanged);
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean listChanged = (Boolean) result;

            // onPostExecute runs on the main thread, so the adapter can be notified here; a
            // cancelled task or an unchanged list does nothing.
            if (!isCancelled() && listChanged)
            {
                if (activity.recyclerView != null)
                {
                    // Refresh the list so each visible item shows its updated
                    // cache status
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}// end class
