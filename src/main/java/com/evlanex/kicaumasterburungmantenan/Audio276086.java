/*
 * Runs a music-player screen that lists one playlist, plays it through a bound AudioService and
 * keeps each track's cache record in step through a bound AudioCacheService. onCreate either
 * builds the list at once from resource arrays or asks Audio276086_PlaylistManager to load or
 * expand it. The manager's results come back as broadcasts to PlaylistManagerReceiver, which
 * installs the new list, aligns the service's copy and redraws the rows. onStart binds both
 * services and registers three receivers, and onStop releases them. Context-menu sound actions
 * pass through settings and storage permission checks before SetRingtoneService is started, and
 * shuffle and repeat modes persist in shared preferences.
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
 * Implements PlaylistAdapter's row-click and context-menu callbacks; refreshList creates the
 * adapter with this activity as both listeners, so rows report taps and long presses back here by
 * position.
 */
public class Audio276086 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in
     * onCreate. Some other keys (TrackInfoAlbum, PendingType and the like) are written as literal
     * strings in both places, so renaming a key means changing both sides.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key under which lastBadStatusUri is saved; its value only has to match between the save and
     * the restore.
     */
    private static final String KEY_LAST_BAD_STATUS_URI = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key for startProgress, which records that the refresh spinner was requested before the
     * options menu, and so refreshItem, existed.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static boolean sLogDebuggingInfo = true;
    /**
     * One checker shared by every instance; isParentReachable passes it this activity and the
     * string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reused by showToast, so a new message replaces the text of this one toast instead of
     * queueing another.
     */
    private Toast toast = null;

    /**
     * Tint for active icons and text. applyColors overwrites it from the toolbar theme or the
     * palette swatch, and inactiveIconColor is derived from it.
     */
    private int iconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * Set only when onToolbarSwatchReady receives a main colour other than -1; used as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Looked up lazily and cached; updatePlayPause keeps exactly one of play and pause visible.
     */
    private ImageButton play;
    private ImageButton pause;
    /**
     * True while the track-info dialog (id 2) is open. Its OK button and cancel clear it, and it
     * is saved across recreation so onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string when playback stops, to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean startProgress;
	/**
	 * True when the list comes from the playlist manager (load, expand, save) rather than being
	 * built once in onCreate. onRestart and onStop only do their playlist work when it is set.
	 */
	private boolean playlistExpandable;

    private boolean retaining; // true after we called onRetainCustomNonConfigurationInstance(); reset to false in onPause()
    /**
     * When true, onServiceConnected and refreshList start track 0 and then clear it.
     */
    private boolean refreshPending;

    /**
     * File name handed to the playlist manager for load, save and expand, so all three act on the
     * same stored copy.
     */
    private static final String playlistFile = "Audio276086_playlist.json";
    /**
     * The list shown here. It can be replaced by the service's instance in onServiceConnected or
     * by the manager's result in PlaylistManagerReceiver, so do not keep references to an older
     * one.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog; null until that dialog is first
     * created.
     */
    private View trackInfoView;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; every use checks it
     * for null.
     */
    private AudioService audioService;
    /**
     * Looked up once in onCreate; -1 means not resolved yet.
     */
    int appNameResId = -1;
    /**
     * Sound request code (1, 2 or 3) and track index held while a permission or settings answer is
     * awaited; -1 means nothing is pending. Every outcome resets both together.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called. onStart binds only when both are false, which prevents a second bind, and onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private TextView trackTitleView;
    private TextView timeCurrent;
    private TextView timeTotal;
    
    /**
     * Flags that decide which context-menu entries are added and whether a selected one acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareInContext = true;
    private boolean shareInMenu = true;
    
	/**
	 * Track whose info is being fetched. It is non-null while the progress dialog (id 3) is up and
	 * is saved across recreation, so the fetch restarts in onPrepareDialog.
	 */
	AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it
     * through this field.
     */
    BaseInfoTask infoTask;
    /**
     * Strings shown in the info dialog. showTrackInfo or the track-info callback fills them, and
     * they are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Stream URL whose metadata request last failed with code -1 or -3; shouldFetchMetadata skips
     * a repeat fetch for it. It is volatile so a write made from the metadata callback is visible
     * on other threads.
     */
    volatile String lastBadStatusUri;

    private CacheClient cacheClient;
    private boolean cacheBound;
    /**
     * Bound cache service; CacheSyncTask reads and updates its records from a background thread.
     */
    private AudioCacheService cacheService;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The refresh item in the options menu, or null when the menu has no refresh action or is not
     * built yet. startRefreshAnimation defers through startProgress while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Phase of the paused-time blink, flipped on each BlinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;

    /**
     * Creates the blink timer used while playback is paused. Each tick sets the time label's
     * visibility from blinkVisible and then flips the flag, so two ticks make one hidden and one
     * visible phase.
     */
    public Audio276086()
    {
        super();

        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // timeCurrent is looked up lazily by setCurrentTime, so ticks before that do
                // nothing.
                if (timeCurrent != null) {
                    if (blinkVisible) {
                        timeCurrent.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Receives the AudioService when binding completes and reconciles playlists. A service with no
     * list, or an empty one, takes this activity's list. A service that already holds the same
     * playlist hands its instance back, so the activity and the service then share one object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder innerBinder = (ServiceBinder)binder;
            // Unwraps the service instance from the binder.
            audioService = (AudioService)innerBinder.serviceReference.get();
            serviceBound = true;
            updateControls();
            // A service that is already paused starts the time blink at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
            	final Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
            		// Assign the activity's playlist to the service
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
            	} else {
            		// When the service holds a different playlist, neither list is changed here.
            		if (playlist.isSamePlaylist(servicePlaylist)) {
	            		// Service already has the playlist; assign to the activity
	            		playlist = servicePlaylist;

	            		audioService.startIndex = 0;
	            		audioService.setAutoPlay(false);
	
	            		// The adapter is pointed at the shared instance, so rows show the
	            		// service's current index and state.
	            		final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
	            		if (adapter != null) {
	            			adapter.setPlaylist(playlist);
	            		}
            		}
            	}

            	// A refresh requested before the service was bound is carried out now that
            	// audioService exists.
            	if (refreshPending) {
                	playTrack(0);
                	refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at this screen's cache file and runs a first sync, so
     * rows show cached and playing state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder innerBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)innerBinder.serviceReference.get();
            cacheBound = true;
            cacheService.requestFile("Audio276086_cache.dat");
            startCacheSync();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheClient = null;
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276086_activity_title);

        // The music controls are a ViewStub. Setting NO_ID lets the inflated root keep the id from
        // its own layout file, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is null-checked because the layout may lack it; all of them route to
        // onClick.
        if (play == null) {
            play = (ImageButton)findViewById(R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(this);
        }

        if (pause == null) {
            pause = (ImageButton)findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }

        final ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        final ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when an info fetch was running before recreation; together with showingTrackInfo it
        // forces a fresh load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadStatusUri = savedInstanceState.getString(KEY_LAST_BAD_STATUS_URI);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the visible title at once instead of waiting for the next service
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            // Default -1 keeps the meaning 'nothing pending' when the keys are absent.
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
        }

        refreshPending = false;

        // If the playlist manager is already busy, wait for its result instead of loading again
        final boolean taskRunning = Audio276086_PlaylistManager.isLoading(this);
        // Three cases. Manager idle and list expandable: ask the manager to load. Manager idle and
        // list fixed: build the playlist now from the resource arrays. Manager busy: only restore
        // the flags and the spinner, since its broadcast will deliver the list.
        if (! taskRunning) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276086_track_types, R.array.Audio276086_track_files);
            if (playlistExpandable) {
	            needRefreshAction = true;
	
	            // maxAge is 0 when the info dialog was open or being fetched, and one day
	            // otherwise. Example: a plain start sends 86,400,000 ms as MAX_AGE_MILLISECS.
	            loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed list is built synchronously with the stored shuffle and repeat modes and
                // shown at once; no manager broadcast follows.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string that expandPlaylist uses; keep the two in step.
                builder.id = "Audio276086/playlist_760240_633959_276086";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio276086_track_files,
                    R.array.Audio276086_track_titles, R.array.Audio276086_track_descriptions,
                    R.array.Audio276086_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // ownerClassName records this activity's class name in the playlist.
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are computed again.
            if (savedInstanceState == null) {
                // needRefreshAction and playlistExpandable are given the same value. The refresh action
                // is shown only for expandable lists.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio276086_track_types, R.array.Audio276086_track_files);
            }

            // Start progress bar if expanding
            final boolean expanding = Audio276086_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        // Remember the current screen rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the colours come from the toolbar theme.
        applyColors(-1);
    }

	/**
	 * Builds the two managed dialogs. Id 2 is the track-info dialog, whose content onPrepareDialog
	 * fills. Id 3 is an indeterminate progress dialog shown while info is fetched.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Closing by OK or by cancel clears the flag, so the dialog is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and drops trackInfoItem. removeDialog
                // discards the dialog, so the next request creates a fresh one. If no task is set,
                // cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2, copies the track-info strings into the dialog and hides each section whose string
     * is null or empty. For id 3, starts the fetch that suits trackInfoItem, so a fetch runs each
     * time the progress dialog is shown, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the no-title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // A section's heading, divider and text are shown or hidden together; album, year,
                // shoutcast and description repeat this pattern.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out and
                        // the saved offset can be reached.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Local copy, because callbacks and cancellation clear trackInfoItem while the fetch
            // is in flight.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
	            if (trackItem.type.isLiveStream()) {
	            	// A live stream's metadata is fetched only when its URL differs from
	            	// lastBadStatusUri. Otherwise the dialog opens at once with no metadata.
	            	if (shouldFetchMetadata(trackItem.uri)) {
	            		trackInfoItem = trackItem;
	
	            		// Live streams fetch server metadata. onError ends in onLoaded, so both
	            		// success and failure replace the progress dialog with the info dialog.
	            		final MetadataTask task = new MetadataTask(new MetadataTask.LoadCallback() {
	            			@Override
	            			public final void onLoaded(final PlaylistContent result)
	            			{
	            				showTrackInfoDialog(trackItem, result);
	            			}
	
	            			@Override
	            			public final void onError(String message, int code)
	            			{ if (code == -1 || code == -3) lastBadStatusUri = trackItem.uri; onLoaded(PlaylistContent.empty());
	            			}
	            		});
	            		infoTask = task;
	            		// Stored in infoTask before it starts, so the cancel listener and
	            		// onDestroy can stop it.
	            		task.execute(new String[] {trackItem.uri});
	            	} else {
	            		showTrackInfoDialog(trackItem, PlaylistContent.empty());
	            	}
	            } else {
	            	trackInfoItem = trackItem;
	
	            	// Other tracks read tag info. The result goes to
	            	// Audio276086_TrackInfoReadyCallback with this activity and the track; a
	            	// cancel needs no action here.
	            	final TrackInfoCallback infoTaskCallback = new TrackInfoCallback() {
	            		public final void onTrackInfo(final TrackInfo info)
	            		{
	            			new Audio276086_TrackInfoReadyCallback(Audio276086.this, trackItem).onTrackInfo(info);
	            		}
	
	            		public final void onCancel()
	            		{
	            		}
	            	};
	
	            	// Assets open as file descriptors, prefixed with the playlist folder when that
	            	// is non-empty. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
	            	if (trackItem.isAsset()) {
	            		final AssetInfoTask task = new AssetInfoTask(infoTaskCallback);
	            		infoTask = task;
	            		try {
	            			final String trackFile = trackItem.uri;
	            			String folder = playlist.folder;
	            			String fileToOpen = trackFile;
	            			if (folder != null && ! "".equals(folder)) {
	            				fileToOpen = folder + "/" + trackFile;
	            			}
	            			final AssetFileDescriptor afd = getAssets().openFd(fileToOpen);
	            			task.execute(new AssetFileDescriptor[] {afd});
	            		} catch (IOException e) {
	            			e.printStackTrace();
	
	            			infoTask = null;
	            			trackInfoItem = null;
	            			if (handler != null) {
	            				handler.post(new Runnable() {
	            					@Override
	            					public void run()
	            					{
	            						removeDialog(3);
	            						showTrackInfo(trackItem, PlaylistContent.empty());
	            						showDialog(2);
	            					}
	            				});
	            			}
	            		}
	            	} else {
	            		// Non-asset tracks are read from their URI by a remote task.
	            		final RemoteInfoTask task = new RemoteInfoTask(infoTaskCallback);
	            		infoTask = task;
	            		task.execute(new String[] {trackItem.uri});
	            	}
	            }
            } else {
            	// With no track to fetch, the progress dialog is removed in a posted runnable,
            	// after onPrepareDialog returns.
            	if (handler != null) {
    				handler.post(new Runnable() {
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
     * Share is pinned as an always-shown action or removed. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
	        final MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (item != null) {
		            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	item.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (startProgress) {
	        	startRefreshAnimation();
	        }
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they reflect changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
            	// Any mode other than SEQUENTIAL checks the 'on' entry.
            	item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            	if (item != null) {
            		item.setChecked(true);
            	}
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
            	final Playlist.RepeatMode repeatMode = getRepeatMode();
            	int repeatResId = R.id.repeat_mode_off;
            	switch (repeatMode) {
            		case OFF:
            	        repeatResId = R.id.repeat_mode_off;
            			break;
            		case ONE_TRACK:
            	        repeatResId = R.id.repeat_mode_single;
            			break;
            		case ALL_TRACKS:
            	        repeatResId = R.id.repeat_mode_all;
            			break;
            	}
            	item = submenu.findItem(repeatResId);
        		if (item != null) {
        			item.setChecked(true);
        		}
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set result to true end here; all others go on to the superclass. The two shuffle
     * cases leave result false, so the superclass also sees them, and the repeat cases only count
     * as handled when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
            	// The scroll position is stored first, so refreshList can restore it once the
            	// expanded list arrives.
            	saveListPosition();
            	expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
	            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Stop is sent as a service intent carrying the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
                	
            // Share text: with a prepared service, "listening to" plus the now-playing text
            // (unless it is the no_track string), followed by a shareable URI. Otherwise the
            // playlist's current item is used. If the text is still empty, "listening to" plus the
            // app name.
            case R.id.share:
            {
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
	                if (trackItem != null && trackItem.hasShareableUri()) {
	                    if (message.length() > 0) {
	                        message += " ";
	                    }
	                    message += trackItem.uri;
	                }
                } else {
                	// getNowPlayingText already wraps its result in the listening_to string.
                	if (playlist != null && playlist.getCurrentIndex() != -1) {
	                    message = getNowPlayingText(playlist.getCurrentItem());
                	}
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            }
        }

        if (result) {
            return result;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position is stored on every pause, so refreshList can restore it later.
        saveListPosition();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Returning from the stopped state re-syncs an expandable list. Status EXPANDED starts a new
	 * expansion, and SAVED a load that accepts a copy up to a day old; any other status does
	 * nothing.
	 */
	@Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            final PlaylistStatus status = Audio276086_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio276086_activity_title);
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

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	/**
	 * Saves what onCreate restores; the key strings must stay identical on both sides.
	 * trackInfoItem is written only when non-null, and onCreate treats its presence as a fetch in
	 * progress.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_STATUS_URI, lastBadStatusUri);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read from the live view only while the dialog is open. Otherwise the key
        // is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
        	final View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	        }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
        outState.putInt("PendingType", pendingType);
        outState.putInt("PendingIndex", pendingIndex);
    }

    /**
     * Reads the player type again, binds both services if neither bound nor binding, registers the
     * three receivers if not yet registered and refreshes the controls. onStop undoes each of
     * these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound) {
            if (! serviceBinding) {
                serviceBinding = true;
                // Both services are bound under the single serviceBinding flag, and onStop unbinds
                // both together.
                Intent serviceIntent = new Intent("com.evlanex.kicaumasterburungmantenan.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not running.
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so one start registers it once.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evlanex.kicaumasterburungmantenan.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
    		IntentFilter ringtoneFilter = new IntentFilter("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_SET");
    		ringtoneFilter.addAction("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.ERROR");
    		ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
    			registerReceiver(ringtoneReceiver, ringtoneFilter);
    		}
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If no service is known yet, or it holds another playlist, the seek bar is disabled.
        updateControls();
    }

	@Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds both services, unregisters the receivers and stops the spinner and blink.
        super.onStop();

        if (playlistExpandable) {
	        if (! Audio276086_PlaylistManager.isSaving(this)) {
	            savePlaylist();
	        }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Guarded by the flags because unbinding a connection that is not bound throws.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The blink stops and the time is made visible, so the label is not left in its hidden
        // phase.
        blinkTimer.stop();
        if (timeCurrent != null) {
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

	@Override
    protected void onDestroy()
    {
        // Cancels any info fetch and drops the service reference; the binding itself was released
        // in onStop.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Takes the active colour from the swatch, or from the toolbar theme's primary text colour
     * when swatchRgb is -1. The inactive colour comes from the theme's secondary text colour.
     * Shuffle and repeat get the inactive tint here; their update methods then tint them by mode.
     */
    private void applyColors(int swatchRgb)
    {
        if (swatchRgb == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = swatchRgb;
        }
        inactiveIconColor = iconColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }

        final TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(iconColor);
        }

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(iconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgbMain, int rgbSwatch)
    {
        // A main colour of -1 leaves the controls' background unchanged; the swatch is applied
        // either way.
        if (rgbMain != -1) {
            toolbarColor = rgbMain;

            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
            	musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(rgbSwatch);
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index. Prev and next go through the service only while it holds this
     * playlist; otherwise they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Make sure this playlist is set as the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the new
                // mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses, then a
     * shareable URI. A track without a title uses its URI alone. Example: title "Song", artist
     * "A", album "B" and no shareable URI give listening_to("Song (A, B)").
     */
    private String getNowPlayingText(final AudioItem item)
    {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            // A null item, or one with neither title nor URI, returns an empty string.
            if (nowPlaying == null || nowPlaying.length() <= 0) {
	            nowPlaying = item.uri;
	            if (nowPlaying == null || nowPlaying.length() <= 0) {
                    nowPlaying = "";
	            } else {
	                nowPlaying = item.uri;
	            }
			} else {
				String artist = item.artist;
	        	String album = item.album;
	        	String year = item.year;

	        	boolean showArtist = (artist != null && artist.length() > 0);
	        	boolean showAlbum = (album != null && album.length() > 0);
	        	boolean showYear = (year != null && year.length() > 0);
	
	        	// Only non-empty parts go inside the parentheses, comma-separated; with none of
	        	// them, no brackets are added.
	        	if (showArtist || showAlbum || showYear) {
	        		nowPlaying += " (";
		            if (showArtist) {
		            	nowPlaying += artist;
		            	if (showAlbum) {
		            		nowPlaying += ", " + album;
		            	}
		            	if (showYear) {
		            		nowPlaying += ", " + year;
		            	}
		            } else if (showAlbum) {
		        		nowPlaying += album;
		            	if (showYear) {
		            		nowPlaying += ", " + year;
		            	}
		        	} else if (showYear) {
		        		nowPlaying += year;
		        	}
		        	nowPlaying += ")";
	        	}
	        	if (item.hasShareableUri()) {
	        		if (nowPlaying.length() > 0) {
	        			nowPlaying += " ";
	        		}
	        		nowPlaying += item.uri;
	        	}
	        }
        }

        // An empty result is returned unwrapped, so callers can detect it and substitute their own
        // text.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    private static String getEventName()
    {
        // Lower-cases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Entry point once system settings can be written. With storage permission the sound is set at
     * once. Otherwise permission is requested with the sound type as request code, after a
     * rationale dialog when the system says one is due. onRequestPermissionsResult then finishes
     * the job with pendingIndex.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex)
    {
        pendingType = ringtoneType;
        pendingIndex = trackIndex;

        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code, so codes 1 to 3 come back to
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(
                                    Audio276086.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later result cannot
                                // act on it.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                    Audio276086.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        } else {
            // Request codes 1-3 map to ringtone, notification and alarm sounds
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The sound was handed over synchronously, so nothing stays pending.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Builds the per-row menu. Each item uses the row position as its id and the action as its
     * group, so onContextItemSelected reads the track from getItemId and the action from
     * getGroupId. Group 6 is track info, groups 1 to 3 match the sound request codes and group 4
     * is share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone type.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareInContext) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An id of -1 names no track and goes to the superclass, as do unknown groups. Groups 11 to 19
     * act on playback and the cache for the row's track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        	case 6:
        		if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackIndex);
	        		if (trackItem != null) {
	        			trackItem.type.isLiveStream();

		                // Setting trackInfoItem before showDialog(3) is what makes onPrepareDialog
		                // start the fetch.
		                trackInfoItem = trackItem;
		                showDialog(3);
	        		}
                }
        		break;

            case 1:
            	// Each sound type first needs permission to write system settings. Without it the
            	// user is sent to settings and the request continues in onActivityResult.
            	if (ringtoneEnabled) {
	                if (canWriteSettings()) {
	                    requestStoragePermission(1, trackIndex);
	                } else {
	                    requestWriteSettings(1, trackIndex);
	                }
            	}
                break;

            case 2:
            	if (notificationEnabled) {
	                if (canWriteSettings()) {
	                    requestStoragePermission(2, trackIndex);
	                } else {
	                    requestWriteSettings(2, trackIndex);
	                }
            	}
                break;

            case 3:
            	if (alarmEnabled) {
	                if (canWriteSettings()) {
	                    requestStoragePermission(3, trackIndex);
                    } else {
	                    requestWriteSettings(3, trackIndex);
	                }
            	}
                break;

            case 4:
            	if (shareInContext) {
                    Intent intent = null;
	                if (playlist != null) {
	                    final AudioItem trackItem = playlist.getItem(trackIndex);
	                    if (trackItem != null) {
	                    	String message = getNowPlayingText(trackItem);
		                    if (message.length() == 0) {
		                        message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
		                    }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
	                    } else {
	                    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                } else {
	                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }

	                if (intent != null) {
		                startActivity(intent);
	                }
            	}
                break;

            // Groups 14 and 15 both simply play the chosen track.
            case 14:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
                break;

            case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    	if (playlist.isCurrentIndex(trackIndex)) {
                            // Only pause if this track is playing
                    		audioService.startIndex = 0;
                    		audioService.setAutoPlay(false);
                    		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    	}
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    	if (playlist.isCurrentIndex(trackIndex)) {
                            // Only stop if this track is playing
                    		audioService.startIndex = 0;
                    		audioService.setAutoPlay(false);
				            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    	}
                    }
                }
                break;

            // Rewind seeks to 0 when the row is the current track and resets the stored cache
            // progress for its URI; rows are redrawn only if one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                	boolean changed = false;
                	if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    	if (playlist.isCurrentIndex(trackIndex)) {
                    		audioService.startIndex = 0;
                    		audioService.setAutoPlay(false);
                    		audioService.seekTo(0);
                    		changed = true;
                    	}
                	}

                	if (cacheService != null) {
                		cacheService.setProgress(playlist.getUri(trackIndex), 0);
                		changed = true;
                	}

                	if (changed) {
	                    RecyclerView.Adapter adapter = recycler.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
                	}
                }
                break;

            // Downloads with autoplay when the track is cacheable and not a live stream, through
            // the bound cache service if there is one and otherwise with a DOWNLOAD intent that
            // starts the service. Group 12 is the same without autoplay.
            case 11:
            	if (playlist != null) {
	                final AudioItem trackItem = playlist.getItem(trackIndex);
	                if (trackItem != null) {
		                if (trackItem.isCacheable() && ! trackItem.type.isLiveStream()) {
			                if (cacheService != null) {
			                    cacheService.download(trackItem.uri, false, true);
			                } else {
	                            final Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", trackItem.uri);
	                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", true);
	                            startService(intent);
			                }
			                getEventName();
			                getActivityTitleForAnalytics();
		                }
	                }
            	}
            	break;

            case 12:
            	if (playlist != null) {
	                final AudioItem trackItem = playlist.getItem(trackIndex);
	                if (trackItem != null) {
		                if (trackItem.isCacheable() && ! trackItem.type.isLiveStream()) {
			                if (cacheService != null) {
			                    cacheService.download(trackItem.uri, false, false);
			                } else {
	                            final Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", trackItem.uri);
	                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", false);
	                            startService(intent);
			                }
		                }
	                }
            	}
            	break;

            // Cancelling needs the bound service; without it nothing happens.
            case 13:
            	if (playlist != null && cacheService != null) {
	                final AudioItem trackItem = playlist.getItem(trackIndex);
	                if (trackItem != null) {
	                	cacheService.cancelDownload(trackItem.uri);
	                }
            	}
            	break;

            // Deletes the cached copy, through the binding or with a DELETE intent.
            case 19:
            	if (playlist != null) {
	                final AudioItem trackItem = playlist.getItem(trackIndex);
	                if (trackItem != null) {
		                if (cacheService != null) {
		                	cacheService.deleteCachedFile(trackItem.uri);
		                } else {
                            final Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", trackItem.uri);
                            startService(intent);
		                }
	                }
            	}
            	break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when a guard skipped the action.
        return true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position >= 0) {
	        playTrack(position);
	        getEventName();
	        getActivityTitleForAnalytics();
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write playlistFile; completion
     * comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.action.SAVE", null, this, Audio276086_PlaylistManager.class);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", playlistFile);
        // The playlist travels through the manager's static slot, not the intent, and is set
        // before the service is started.
        Audio276086_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Replaces the refresh item with a progress view. If the menu is not built yet, startProgress
     * is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

	/**
	 * Restores the refresh icon and cancels any deferred start.
	 */
	private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgress = false;
    }

	/**
	 * Records the pending request and, once the user confirms, opens the system screen for this
	 * package's write-settings permission with request code 50; onActivityResult checks the
	 * answer.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingType = ringtoneType;
        pendingIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.evlanex.kicaumasterburungmantenan"));
                        Audio276086.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from Android M; on older releases true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Overrides the superclass hook with no action.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the stored mode, SEQUENTIAL if none is stored. The playlist, then the service, then
     * SEQUENTIAL are used only when result is still null. valueOf throws if the stored name is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        // File name and key are shared with setShuffleMode; changing either loses the saved mode.
        SharedPreferences prefs = getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
        	result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
        	if (playlist != null) {
        		result = playlist.shuffleMode;
        	} else {
        		if (audioService != null) {
        			result = audioService.getShuffleMode();
        		} else {
        			result = Playlist.ShuffleMode.SEQUENTIAL;
        		}
        	}
        }

        return result;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * switching on. The service list is reshuffled only if there is no local list or its order
     * differs from the local one. The mode is then stored and, if given, announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
        	servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
        			servicePlaylist.shuffle();
        		}
        	}
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next read sees the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
        	showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE gets the active tint; SEQUENTIAL and any other mode get the plain icon in
            // the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode with the REPEAT_MODE key and OFF as default; valueOf throws on
     * a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
        	if (playlist != null) {
        		result = playlist.repeatMode;
        	} else {
        		if (audioService != null) {
        			result = audioService.getRepeatMode();
        		} else {
        			result = Playlist.RepeatMode.OFF;
        		}
        	}
        }

        return result;
    }

    /**
     * Sets the mode on the service through its setter and on the local playlist field, updates the
     * indicator, stores it and shows the toast only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage == null) {
        	toastMessage = "";
        }
        if (toastMessage.length() > 0) {
        	showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and
            // differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Conforms the service's playlist and active track to the given playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's list no longer matches the activity's but has the same identity as
        // newPlaylist, newPlaylist's current index is set to the service's active track. The
        // service's playback state is copied into newPlaylist before the service is given it.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (! serviceList.matches(playlist)) {
                    if (! serviceList.isSamePlaylist(newPlaylist)) {
                        // A service holding some other playlist is left untouched, and newPlaylist
                        // is not handed over.
                        return;
                    }

                    // Example: the service is on index 3 and its item at 3 is its current item, so
                    // 3 is kept. If that item had moved, it is looked up in newPlaylist, first as
                    // an item and then by URI.
                    int activeIndex = serviceList.getCurrentIndex();
                    if (activeIndex == -1 || ! AudioItem.areSame(serviceList.getItem(activeIndex), audioService.getCurrentItem())) {
                        final AudioItem activeTrack = audioService.getCurrentItem();
                        activeIndex = (activeTrack != null) ? newPlaylist.indexOf(activeTrack) : -1;
                        if (activeIndex == -1) {
                            // Fall back to matching by URI
                            activeIndex = (activeTrack != null) ? newPlaylist.indexOfUri(activeTrack.uri) : -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }

                // Take over the service's playback state
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever audioService and newPlaylist exist and the early return did not
            // fire; a service with no list also receives newPlaylist here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles manager broadcasts. LOADED and EXPANDED install the manager's current playlist,
     * reapply the stored modes, sync the service and redraw; LOADED also saves again and restarts
     * the blink, and EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before playlist is replaced: true when the service has no list or holds
            	// the playlist this screen had, and then the service is given the new list.
            	final boolean shouldPlaybackStartAfterLoading = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
            	
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio276086_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Synchronize the playlist's local modes with the persistent modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager.
                    savePlaylist();

                	if (shouldPlaybackStartAfterLoading) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }

                    updateControls();

				    // If paused, blink the current time
				    if (audioService != null && isPlayingPlaylist()) {
				        if (audioService.getState() == AudioService.PlaybackState.Paused) {
				        	if (blinkTimer != null) {
			                    blinkTimer.start();
				        	}
				        }
				    }
                }
            } else if ("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	expandPlaylist();
            } else if ("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	final boolean shouldPlaybackStartAfterLoading = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
            	
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio276086_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Synchronize the playlist's local modes with the persistent modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

	                refreshList();
	                updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());

                	if (shouldPlaybackStartAfterLoading) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }
                }
                
                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// Nothing to do after the playlist has been saved
            } else if ("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the extra names no PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    	case ERROR_EXPANDING:
	                        stopRefreshAnimation();
                        	break;
                    }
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
	 * Acts only while the service holds this activity's playlist, so broadcasts about other
	 * playlists are ignored. STATE_CHANGED updates title, buttons, seek bar and blink, then
	 * restarts the cache sync and redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
    	        if ("com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED".equals(action)) {
    	            String stateText = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.STATE");

    	            intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.extra.PLAYER_TYPE", 0);

    	              // valueOf throws if the STATE extra is missing or is not a PlaybackState
    	              // name.
    	              AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
    	              switch (state) {
    	            	  // Preparing resets the time to 0:00 and already shows the pause button.
    	            	  case Preparing:
    	                        if (audioService != null) {
    	                            setTrackTitle(audioService.getNowPlayingText());
    	                        }

    	                        updatePlayPause(true);

    	                        if (blinkTimer != null) {
    	                            if (timeCurrent != null) {
    	                                blinkTimer.stop();
    	                         	    timeCurrent.setVisibility(View.VISIBLE);
    	                            }
    	                        }

    	                        if (seekBar != null) {
    	                        	seekBar.setProgress(0);
    	                        }
    	                        setCurrentTime("0:00");
    	                	    break;

    	            	  case Playing:
    	            		  	updateControls();
    	            		  	updatePlayPause(true);
                                if (blinkTimer != null) {
                                    if (timeCurrent != null) {
                                        blinkTimer.stop();
                                        timeCurrent.setVisibility(View.VISIBLE);
                                    }
                                }
    	            		  	break;

    	            	  // Paused keeps the position and starts blinking the current time.
    	            	  case Paused:
    	            		  	updatePlayPause(false);

                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
    	            		  	break;

    	            	  // Stopped looks the seek bar up again if onStop cleared it, resets it
    	            	  // and the time, and blanks the title unless it already reads no_track.
    	            	  case Stopped:
    	            		  	if (seekBar == null) {
    	            		  		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	            		  	}
    	            		  	if (seekBar != null) {
    	            		  		seekBar.setProgress(0);
    	            		  	}
    	            		  	setCurrentTime("0:00");

    	            		  	updatePlayPause(false);

    	            		    if (blinkTimer != null) {
    	            		        if (timeCurrent != null) {
    	            		        	blinkTimer.stop();
    	            		            timeCurrent.setVisibility(View.VISIBLE);
    	            		        }
    	            		    }
    	            		    
    	            			final String noTrack = getString(R.string.no_track);
                             	if (statusText != null && ! statusText.equals(noTrack)) {
                             		// Clear previous metadata (title) from display
                             		setTrackTitle("");
                             	}
    	            		    break;
    	              }
    	            // Every state change restarts the cache sync, so row icons follow playback.
    	            startCacheSync();
    	            RecyclerView.Adapter adapter = recycler.getAdapter();
    	            if (adapter != null) {
    	                adapter.notifyDataSetChanged();
    	            }
    	        } else if ("com.evlanex.kicaumasterburungmantenan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are ignored until a seek bar is known; the value is set
                    // directly as progress against the max that updateControls takes from
                    // getDuration.
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
        	            setCurrentTime(TimeFormatter.format(seekPosition));
                    }
        	    } else if ("com.evlanex.kicaumasterburungmantenan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	        // An empty text shows no_track. While stopped, a non-empty text is blanked
        	        // when the title is not already no_track.
        	        String nowPlayingText = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.NOW_PLAYING_TEXT");
        	        if (nowPlayingText == null || nowPlayingText.length() == 0) {
        	            nowPlayingText = getString(R.string.no_track);
        	        } else {
        	        	 if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
        	        		 final String noTrack = getString(R.string.no_track);
                         	 if (statusText != null && ! statusText.equals(noTrack)) {
                         		 nowPlayingText = "";
                         	 }
        	        	 }
        	        }
        	        setTrackTitle(nowPlayingText);
        	    } else if ("com.evlanex.kicaumasterburungmantenan.broadcast.TRACK_CHANGED".equals(action)) {
        	    } else if ("com.evlanex.kicaumasterburungmantenan.broadcast.ERROR".equals(action)) {
	                // An error replaces the title with the service's message, if it sent one.
	                final String message = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.ERROR_MESSAGE");
	                if (message != null) {
	        	        setTrackTitle(message);
	                }
        	    }
    		}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
	 * Keeps exactly one button visible: pause only when playing is true and the service holds this
	 * playlist, play otherwise.
	 */
	private void updatePlayPause(boolean playing)
    {
        boolean isPlaying = playing && isPlayingPlaylist();

        if (play == null) {
            play = (ImageButton)findViewById(R.id.play);
        }
	    if (play != null) {
	        if (isPlaying) {
	            play.setVisibility(View.GONE);
	        } else {
	            play.setVisibility(View.VISIBLE);
	        }
	    }
	    if (pause == null) {
	        pause = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pause != null) {
	        if (isPlaying) {
	            pause.setVisibility(View.VISIBLE);
	        } else {
	            pause.setVisibility(View.GONE);
	        }
	    }
	}

	/**
	 * Moves the local current index, then, if the adapter has an item at that position and the
	 * service is known, gives the service this playlist and sends a play intent for the index.
	 * trackTitleView is cleared so updateControls loads the title again.
	 */
	private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        final AudioItem nextTrack = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (nextTrack != null) {
        	if (audioService != null) {
	            // Make sure this playlist is set as the service's playlist
	            audioService.setPlaylist(playlist);
	        	audioService.startIndex = 0;
        		audioService.setAutoPlay(false);

	            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TRACK_INDEX", trackIndex);
	            startService(intent);
	            trackTitleView = null;
	            // If the service is not bound yet, the play intent is also used to bind, and
	            // onServiceConnected updates the controls.
	            if (! serviceBound) {
	                serviceBinding = true;
	                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	            } else {
	                updateControls();
	            }
        	}
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 returns from the write-settings screen. If writing is now allowed and a request
		// is pending, it continues to the storage check; otherwise the pending request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						requestStoragePermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 set the pending track as ringtone, notification or alarm sound when
        // granted. The pending state is cleared after every result, including codes passed to the
        // superclass.
        switch (requestCode) {
            case 1:
            {
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

        pendingType = -1;
        pendingIndex = -1;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A playlist with this
	 * screen's id and stored modes goes in the shared slot, the array ids go in the intent, and
	 * the manager is told to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
	 * expanding error arrives.
	 */
	private void expandPlaylist()
    {
        final Intent manageIntent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276086_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio276086/playlist_760240_633959_276086";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        
        Audio276086_PlaylistManager.setCurrentPlaylist(builder.build());
        manageIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276086_track_files);
        manageIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276086_track_titles);
        manageIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276086_track_descriptions);
        manageIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276086_track_types);
        manageIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", playlistFile);
        manageIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(manageIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read playlistFile with the largest acceptable age. The answer arrives as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent manageIntent = new Intent("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.action.LOAD", null, this, Audio276086_PlaylistManager.class);
        manageIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", playlistFile);
        manageIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(manageIntent);
    }

    /**
     * Creates the adapter on first call or points it at the current playlist, scrolls to the saved
     * listIndex and carries out a pending refresh. A stopped service plays track 0; a paused one
     * does so only when it holds a different playlist.
     */
    private void refreshList()
    {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276086));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            int listIndex = 0;
            // getPreferences is private to this activity, separate from the AudioActivity file
            // that holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
	            final boolean playlistHasChanged = (! playlist.isSamePlaylist(audioService.getPlaylist()));
	            if (audioService.isStopped()) {
                    playTrack(0);
	            } else if (audioService.isPaused()) {
	            	if (playlistHasChanged) {
	                    playTrack(0);
	            	}
		        }
	            
	            refreshPending = false;
	        }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's player state and
     * current index. Example: with rows 5 to 12 fully visible, 5 is stored and refreshList scrolls
     * back to it.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Save the playlist state
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean hasPhoneService()
    {
        boolean hasService = false;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {

            // We don't know; keep going

            hasService = true;
        } else {
            int phoneType = manager.getPhoneType();
            // PHONE_TYPE_NONE means no telephony, which hides the ringtone entry and blocks
            // setting a ringtone.
            hasService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasService;
    }

    /**
     * Many controls act only when this is true: the service's playlist must count as this one by
     * isSamePlaylist.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * When the service holds this playlist, enables the seek bar; if prepared, it also sets max,
     * position and total time and schedules progressUpdater while playing. It then installs the
     * seek listener and syncs play and pause. Otherwise the bar is disabled.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentTime = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 with the bar at 0.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                    	seekBar.setProgress(0);
                    	setCurrentTime("0:00");
                    }

                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself each second only while the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only for this playlist; the time label follows
                        // the thumb either way.
                        if (fromUser && audioService != null) {
                        	if (isPlayingPlaylist()) {
	                            audioService.seekTo(progress);
                        	}
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

	private void setTrackTitle(String trackTitle)
    {
        // Stored before the view is touched, so the text is kept for saving even when the view is
        // absent.
        statusText = trackTitle;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String time)
    {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Runs once a second while the service plays, copying its position into the bar and the time
     * label. It stops rescheduling when playback stops or when onStop clears the seek bar.
     */
    private final Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
	            if (seekBar != null) {
	            	int currentTime = audioService.getCurrentPosition();
	            	if (currentTime != -1) {
	            		seekBar.setProgress(currentTime);
	        			setCurrentTime(TimeFormatter.format(currentTime));
	            	} else {
	            		seekBar.setProgress(currentTime);
	        			setCurrentTime("0:00");
	            	}
	            	if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
	            	}
	            }
			}
		}
    };
    
    /**
     * Checks before starting SetRingtoneService: external storage must be mounted, a playlist and
     * a valid item must exist, the item must not be a live stream, and a ringtone needs a phone.
     * Each failure shows its own toast. The service gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType)
    {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if (playlist != null) {
	            AudioItem trackItem = null;
	            if (playlist.isValidIndex(trackIndex)) {
	                trackItem = playlist.getItem(trackIndex);
	            }
	
	            if (trackItem != null) {
	            	if (trackItem.type.isLiveStream()) {
	            		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	            	} else {
		            	final boolean ringtoneWithoutPhone = ! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE;
		            	if (ringtoneWithoutPhone) {
		            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		            	} else {
			            	final Intent intent = new Intent(this, SetRingtoneService.class);
			            	intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.AUDIO_ITEM", trackItem);
			            	intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			            	intent.putExtra("com.evlanex.kicaumasterburungmantenan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			
			            	startService(intent);
		            	}
		            }
	            } else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so only the three types used here may be passed.
     */
    private String getSoundTypeName(int ringtoneType)
    {
    	String result = "";
    	switch (ringtoneType) {
    		case RingtoneManager.TYPE_RINGTONE:
    		{
    			result = getString(R.string.ringtone);
    			break;
    		}
    		case RingtoneManager.TYPE_NOTIFICATION:
    		{
    			result = getString(R.string.notification_sound);
    			break;
    		}
    		case RingtoneManager.TYPE_ALARM:
    		{
    			result = getString(R.string.alarm_sound);
    			break;
    		}
    		default:
    		{
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    		}
    	}

		return result;
    }

    /**
     * True for a non-null URL that differs from lastBadStatusUri. A null URL is never fetched.
     */
    private boolean shouldFetchMetadata(final String url)
    {
    	return (url != null && ! url.equals(lastBadStatusUri));
    }
    
    /**
     * Clears fetch state at once, then on the UI thread replaces the progress dialog with the info
     * dialog, filled from the track and metadata and scrolled to the top.
     */
    private void showTrackInfoDialog(final AudioItem trackItem, final PlaylistContent metadata)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    showTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true; 
                    showDialog(2);

                    shouldFetchMetadata(trackItem.uri);
                }
            });
        }
    }

    void showTrackInfo(final AudioItem trackItem, final PlaylistContent metadata)
    {
        // Without metadata (null or PlaylistContent.empty(), compared by reference), the title is
        // the track title and the server section is empty. With metadata, the song title follows
        // after a blank line and a block of status, listener and bitrate lines is built. Artist,
        // album and year are cleared in both cases.
        if (metadata == null || metadata == PlaylistContent.empty()) {
	        trackInfoTitle = trackItem.title;
	        trackInfoShoutcast = "";
        } else {
	        final String lineSeparator = System.getProperty("line.separator");
	        
	        if (metadata.getSongTitle().length() > 0) {
	        	trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
	        } else {
	        	trackInfoTitle = trackItem.title;
	        }
	        
	        final StringBuilder metadataDisplay = new StringBuilder();
	        metadataDisplay
	        	.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
	        	.append(lineSeparator)
	        	.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
	        	.append(lineSeparator)
	        	.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
	        	.append(lineSeparator)
	        	.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
	        	.append(lineSeparator)
	        	.append(getString(R.string.metadata_bitrate, metadata.bitrate));

	        trackInfoShoutcast = metadataDisplay.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }
    /**
     * Blanks every track-info string and the scroll offset on the given activity.
     */
    static void resetTrackInfo(Audio276086 activity) { activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = ""; activity.trackInfoScrollY = 0; }
    static void refreshTrackInfoViews(Audio276086 activity) { } // views are filled by onPrepareDialog(2) when showDialog(2) runs
    /**
     * Drops the fetch task and pending item without cancelling the task.
     */
    static void resetTrackInfoState(Audio276086 activity) { activity.infoTask = null; activity.trackInfoItem = null; }

    private void showToast(final String message)
    {
   		// Reuses one Toast so quick mode changes replace the text in place; a null or empty
   		// message shows nothing.
   		if (message != null && message.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
   		}
    }

    /**
     * Cancels any running sync before starting another, so one task at a time updates cache state;
     * the task reads the activity through its own field.
     */
    private void startCacheSync() { if (cacheSyncTask != null) cacheSyncTask.cancel(true); cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = this; cacheSyncTask.execute(); }

    /**
     * True only when the bound cache service maps the URI to a path where a file exists.
     */
    private static boolean isCachedFile(Audio276086 activity, String uri)
    {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
    }

    /**
     * Brings the cache service's records in line in the background. For each track it clears the
     * cached flag when auto-caching is off or the file is gone, downloads queued items when
     * prefetch is on, and marks PLAYING or STREAMING tracks that are no longer current as STOPPED.
     * The current track is marked from the service's state. A true result makes onPostExecute
     * redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask
	{
	    Audio276086 activity;

	    @Override
		protected final Object doInBackground(final Object[] params)
		{
		    boolean result = false;
	    	if (activity.playlist != null && activity.cacheService != null) {
			    final boolean autoCacheEnabled = ConnectionPrefs.isCachingEnabled();
			    final boolean prefetchEnabled = ConnectionPrefs.isAutoDownloadEnabled();
			    if (activity.audioService != null) {
			        final boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			        // When another playlist is playing, AudioItem.empty() is used as the current
			        // track, so no row matches it.
			        final AudioItem currentTrack = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

			        final int count = activity.playlist.size();
			        for (int i = 0; i < count; ++i) {
                        // Cancellation is checked per track, so cancelling from onStop ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }

			            final AudioItem audioItem = activity.playlist.getItem(i);
			            if (audioItem == null) {
			                continue;
			            }

			            final String uri = audioItem.uri;
			            final boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

			            final boolean cacheItemExists = activity.cacheService.contains(uri);
			            if (cacheItemExists) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                        	// Example: a record marked cached is unmarked when auto-caching is
                        	// off, even if its file exists; with auto-caching on it is unmarked
                        	// only when the file is missing.
                        	if (cacheItem.cached && ! (autoCacheEnabled && isCachedFile(activity, uri))) {
                            	activity.cacheService.setCached(uri, false);
                            	result = true;
                        	}

                            CacheItem.CacheItemState cacheState = cacheItem.state;

                            // Queued items are downloaded only with prefetch on, and only when
                            // cacheable and not live streams.
                            if (prefetchEnabled && cacheState == CacheItem.CacheItemState.QUEUED) {
                                final boolean okToDownload = audioItem.isCacheable() && ! audioItem.type.isLiveStream();
                                if (okToDownload) {
                                    activity.cacheService.download(audioItem.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
                                if (! isPlayingList || ! isCurrentTrack) {
                                    activity.cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);

                                    result = true;
                                }
                            }
			            }

                        // Reflect the service's state on the current track's cache item
                        if (isPlayingList && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
                                    result = true;
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
                                    result = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                                result = true;
                            }
                        }
			        }
			    } else {
                    // Without the audio service only the cached flags are checked; playback states
                    // are left as they are.
                    final int count = activity.playlist.size();
			        for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						final String uri = audioItem.uri;
						if (activity.cacheService.contains(uri)
								&& activity.cacheService.getItem(uri).cached
								&& ! (autoCacheEnabled && isCachedFile(activity, uri))) {
                    		activity.cacheService.setCached(uri, false);
                    		result = true;
						}
			        }
			    }
	    	}

	        // The flag is boxed because this raw AsyncTask passes results as Object.
	        return new Boolean(result);
		}
	
		@Override
		protected final void onPostExecute(final Object result)
		{
	        // A cancelled task never redraws; the adapter is notified only when something changed.
	        if (! isCancelled()) {
		        final boolean needsRefresh = (result != null) && ((Boolean)result).booleanValue();
	
			    if (needsRefresh) {
				    if (activity.recycler != null) {
					    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					    if (adapter != null) {
					        adapter.notifyDataSetChanged();
					    }
				    }
			    }
	        }
		}
	
		@Override
		protected final void onCancelled()
		{
		}
	}
}
