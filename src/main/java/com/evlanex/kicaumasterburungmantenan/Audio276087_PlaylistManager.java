/*
 * Runs load, expand, save and cancel requests for one shared playlist on the IntentService worker
 * thread. Each outcome is reported twice: as a status name committed to private SharedPreferences,
 * and as a broadcast intent. LOAD reads a file through a PlaylistFile, rejects it as stale past a
 * maximum age, and on success stores the result in the static currentPlaylist. EXPAND rebuilds
 * currentPlaylist from four resource string arrays through a PlaylistExpander and may then save
 * it, while SAVE writes currentPlaylist to a file. CANCEL is handled in onStartCommand on the main
 * thread, which sets the volatile fields that the worker checks, and other components read
 * progress through the static status helpers.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that asynchronously loads, expands and saves audio playlists.
 */
public class Audio276087_PlaylistManager extends IntentService {

    /**
     * Latest state, mirrored to SharedPreferences by setStatus and used for the STATUS extra of
     * error and not-loaded broadcasts. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the intent in progress are kept in fields so that onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared within this instance, so
     * once set, later LOAD intents report CANCELLED_LOADING and EXPAND intents report
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;


    /**
     * Static so it outlives the service instance. It is set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and it is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;


    public Audio276087_PlaylistManager() {
        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super("Audio276087_PlaylistManager");
    }

    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

   
    /**
     * Writes playlist to filename through a fresh PlaylistFile. It ends in SAVED with a
     * PLAYLIST_SAVED broadcast carrying the filename, or in ERROR_SAVING with an error broadcast
     * when an argument is null or empty or save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } 
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so the main thread can reach it; onDestroy leaves it alone while
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);

                    // Returning here means the error steps below run only after an IOException.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            }         
        }       
    
        
    /**
     * Updates the field and commits STATUS synchronously, so getStoredStatus in the same process
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                    "com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString("STATUS", status.name());
                    editor.commit();
                }
            }
    }
    
    
    /**
     * Sends the ERROR broadcast. Its STATUS extra carries the current status name, which tells
     * receivers which step failed; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
            Intent intent = new Intent();
            intent.setAction("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS", status.name());
            if (filename != null) {
                intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", filename);
            }
            if (playlistId != null) {
                intent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            this.sendBroadcast(intent);
        }
   
    /**
     * These static helpers read the persisted status rather than the instance field, so callers
     * need no reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio276087_PlaylistManager.getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio276087_PlaylistManager.getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


   
    /**
     * Returns UNKNOWN when no STATUS key exists. The stored string goes to valueOf, so it must be
     * a PlaylistStatus constant name as written by setStatus; any other name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS",
                            status.name()));
        }
        
        return status;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio276087_PlaylistManager.getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


 
    /**
     * Supplies the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
        

    /**
     * When the service stops, a running or waiting loader is switched to immediate cancellation
     * unless status is SAVING, and a running or waiting expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isWaiting())) {
            playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.IMMEDIATE;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isWaiting())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

   

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * within maxAge; otherwise it returns null after recording STALE, ERROR_LOADING or NOT_FOUND.
     * A cancelled load changes no status, and a maxAge of zero or less disables the age check.
     * Example: with maxAge 86400000 and a file saved 90000000 ms ago, timeSinceMod is 90000000,
     * which is greater than maxAge, so the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        
        if (playlistLoader != null) {
            try 
            {
                // Taken before load so that the time spent loading does not add to the file's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
                    
                    final long timeSinceMod = currentTime - playlistLoader.savedTimeMillis;
                    // A negative difference means the saved time lies in the future, which is also
                    // treated as stale.
                    if (maxAge > 0 && (timeSinceMod < 0 || timeSinceMod > maxAge)) {
                        
                        setStatus(PlaylistStatus.STALE);
                    } else {
                      
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action string; an
     * unrecognised action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.action.LOAD".equals(action)) 
            {
                // Set before validation so that isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);  
                final String filename = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME");
                // The default age is 24 * 60 * 60 * 1000 = 86400000 ms, one day.
                final long maxAge = intent.getLongExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) 
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } 
                else 
                {
                    Playlist playlist =  loadPlaylist(filename, maxAge);
                    // Checked after loading, so a cancel that arrives mid-load overrides whatever
                    // status loadPlaylist set. A cancelled expander left over from an earlier
                    // EXPAND also counts here.
                    if (cancelled || 
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } 
                    else 
                    {
                        if (playlist != null) 
                        {
                            if (playlist != null) 
                            {
                                Intent loadBroadcastIntent = new Intent();
                                loadBroadcastIntent.setAction("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                loadBroadcastIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadBroadcastIntent);
                            }
                        } 
                        else 
                        {
                            // Reached when the file was stale, missing or failed to read; the
                            // STATUS extra tells receivers which.
                            Intent loadBroadcastIntent = new Intent();
                            loadBroadcastIntent.setAction("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadBroadcastIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS", status.name());
                            loadBroadcastIntent.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadBroadcastIntent);
                        }
                    }
                }
            }
            else if ("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.action.EXPAND".equals(action))
            {      
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call from another thread during
                // expansion does not change the source.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null)
                {
                    Playlist playlist = null;
                    final String playlistId = sourcePlaylist.id;

                    boolean saveAfterExpanding = false;

                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME");

                     // Save-after-expanding is read only when the filename is not the empty
                     // string.
                     if (!"".equals(filename)) 
                    {
                         saveAfterExpanding =  intent.getBooleanExtra(
                                                        "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }


                    if (cancelled) 
                    { 
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlistExpander = null;

                    } 
                    else if (sourcePlaylist != null) 
                    {
                        final Resources resources = this.getResources();
                        if (resources != null) 
                        {
                            // The expander starts from the source's id and title and then copies
                            // its category, source url, author and version. The built playlist
                            // therefore keeps the source's identity, with tracks from the four
                            // arrays passed to addTracks.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) 
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.category = sourcePlaylist.category;
                                expander.sourceUrl = sourcePlaylist.sourceUrl;
                                expander.author = sourcePlaylist.author;
                                expander.version = sourcePlaylist.version;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                                   .build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over a built playlist:
                    // currentPlaylist stays unchanged and nothing is saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } 
                    else if (playlist != null) 
                    {
                        setStatus(PlaylistStatus.EXPANDED); 
                    
                        if (playlist != null) 
                        {
                            Intent expandBroadcastIntent = new Intent();
                            expandBroadcastIntent.setAction("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before
                            // PLAYLIST_EXPANDED is sent, and it is what a following SAVE writes.
                            currentPlaylist = playlist;

                            expandBroadcastIntent.putExtra(
                                    "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandBroadcastIntent);
                        }
                    

                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) 
                        {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled)
                    {
                        // Reached with no playlist and no cancel flag, when resources or the
                        // expander were unavailable or the build produced nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.action.SAVE".equals(action)) 
            {
                // Saves whatever playlist is current, which stays null until a LOAD, EXPAND or
                // setCurrentPlaylist sets one; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.action.CANCEL".equals(action)) 
            {
                // Nothing else to do
            }
        }
    }
    


    /**
     * Runs on the main thread as each intent arrives, before super queues it, so CANCEL takes
     * effect while the worker is still busy with an earlier intent. The CANCEL intent is still
     * passed on to the queue, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.evlanex.kicaumasterburungmantenan.Audio276087.PlaylistManager.action.CANCEL".equals(intent.getAction())) 
        {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.IMMEDIATE;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy, where any loader or expander
            // that is still active is cancelled again.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
