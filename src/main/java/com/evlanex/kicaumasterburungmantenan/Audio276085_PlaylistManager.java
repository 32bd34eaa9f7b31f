/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one action intent at a
 * time, and reports each result by broadcast. The most recent playlist lives in the static
 * currentPlaylist, which is shared with callers of getPlaylist and setPlaylist. Status is kept in
 * a field and is also written to SharedPreferences, so other components can poll it through the
 * static helpers even after the service stops. CANCEL is handled in onStartCommand on the main
 * thread, so it reaches a load or expand that is already running. EXPAND needs a current playlist,
 * from an earlier load or from setPlaylist, and may save its result afterwards.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276085_PlaylistManager extends IntentService {
  /**
   * Static, so it survives this service instance and is shared by every caller of getPlaylist and
   * setPlaylist in the process.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
   * onHandleIntent reads and writes them on the worker thread.
   */
  private volatile Playlist.PlaylistFile playlistFile = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile boolean cancelRequested = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio276085_PlaylistManager() {
    super("Audio276085_PlaylistManager");
  }

  static Playlist getPlaylist() {
    return Audio276085_PlaylistManager.currentPlaylist;
  }

  /**
   * Returns a playlist only when the file loads without failure or cancellation and is fresh
   * enough; otherwise it returns null and leaves the reason in status. A maxAgeMillis of zero or
   * less turns off the age check.
   */
  private Playlist loadPlaylist(String path, long maxAgeMillis) {
    Playlist loadedPlaylist = null;

    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
      try {
        long timestamp = System.currentTimeMillis();
        this.playlistFile.load(this, path);
        // A cancelled load sets no status here, so the LOADING set by the caller remains until
        // onHandleIntent sees the cancellation.
        if (!(this.playlistFile.isCancelled()) && !(this.playlistFile.hasFailed())) {
          long numMillisSinceLastUpdate = timestamp - this.playlistFile.savedTimeMillis;
          // A negative age, meaning the saved time is after now, also counts as stale. Example:
          // with a one-day limit, a file saved 25 hours ago gives STALE and null.
          if (maxAgeMillis > 0 && (numMillisSinceLastUpdate < 0 || numMillisSinceLastUpdate > maxAgeMillis))
            this.setStatus(PlaylistStatus.STALE);
          else {
            loadedPlaylist = this.playlistFile.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.playlistFile.hasFailed())
          this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }

    return loadedPlaylist;
  }

  /**
   * Reads the persisted status, so it reflects the last run even when no service is alive. It
   * returns UNKNOWN if no status has ever been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences settings;

    if ((settings = context.getSharedPreferences("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager", MODE_PRIVATE)) != null)
      if (settings.contains("STATUS"))
        playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return playlistStatus;
  }

  static void setPlaylist(Playlist playlist) {
    Audio276085_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null or empty path, a null playlist, or an IOException all fall through to ERROR_SAVING and
   * an error broadcast. Success returns early so it skips that tail.
   */
  private void savePlaylist(Playlist playlistToSave, String fullPath) {

    if (playlistToSave != null && fullPath != null && !"".equals(fullPath)) {
      this.setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlistToSave);

      if (this.playlistFile == null)
        return;

      try {
        this.playlistFile.save(this, fullPath);
        this.setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", fullPath);
        this.sendBroadcast(broadcast);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(fullPath, null);
  }

  /**
   * commit() writes synchronously, so the new status is stored before any broadcast that follows.
   * A receiver calling getStatus therefore sees it.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    if ((settings = this.getSharedPreferences("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager", MODE_PRIVATE)) != null)
      if ((editor = settings.edit()) != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
  }

  /**
   * The current status is included so receivers can tell which failure or cancellation occurred.
   * The path and the playlist id are added only when known.
   */
  private void broadcastError(String fullPath, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS", this.status.name());
    if (fullPath != null)
      broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", fullPath);
    if (playlistId != null)
      broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    this.sendBroadcast(broadcast);
  }

  static boolean isExpanding(ContextWrapper context) {
    return Audio276085_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Audio276085_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Audio276085_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public void onCreate() {
    super.onCreate();
  }

  /**
   * A pending or running load is cancelled immediately, while a save in progress is left alone. A
   * waiting or running expander is cancelled as well.
   */
  public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isWaiting() || this.playlistFile.isRunning()))
      this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.IMMEDIATE;
    if (this.expander != null && (this.expander.isWaiting() || this.expander.isRunning()))
      this.expander.cancel();

    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if ("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.action.LOAD".equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        String playlistPath = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME");
        // The default maximum age of 86400000 ms is 24 hours.
        long maxAge = intent.getLongExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

        if (playlistPath != null && !"".equals(playlistPath)) {
          Playlist playlist = this.loadPlaylist(playlistPath, maxAge);;

          // cancelRequested is set by onStartCommand, and the file or expander may have been
          // cancelled by onStartCommand or onDestroy. Any of these turns the result into
          // CANCELLED_LOADING, even if a playlist was read.
          if (this.cancelRequested || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(playlistPath, null);
          }
          
          else {
           if (playlist != null) {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast so receivers can read it through
                // getPlaylist.
                currentPlaylist = playlist;
                broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", playlistPath);
                this.sendBroadcast(broadcast);
              }
            }
            else {
              // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
              // ERROR_LOADING.
              Intent broadcast = new Intent();
              broadcast.setAction("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS", this.status.name());
              broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", playlistPath);
              this.sendBroadcast(broadcast);
            }
          }
        }
        else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(playlistPath, null);
        }
      }

      else if ("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.action.EXPAND".equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist;

        // EXPAND builds on currentPlaylist. Without one, it ends in ERROR_EXPANDING with no file
        // or id.
        if ((sourcePlaylist = Audio276085_PlaylistManager.currentPlaylist) != null) {
          Playlist playlist = null;
          String playlistId = sourcePlaylist.id;
          int filesResId = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fullPath = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME");
          // An empty path disables saving, but a null path passes this test, so savePlaylist then
          // reports ERROR_SAVING.
          boolean shouldSave = !"".equals(fullPath) && intent.getBooleanExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (!this.cancelRequested) {
            if (sourcePlaylist != null) {
              Resources resources = this.getResources();
              if (resources != null) {
                // The new playlist keeps the source's id, title and metadata. Its tracks come from
                // four parallel string-array resources.
                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                if (this.expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] types = resources.getStringArray(typesResId);
                  this.expander.description = sourcePlaylist.description;
                  this.expander.author = sourcePlaylist.author;
                  this.expander.category = sourcePlaylist.category;
                  this.expander.language = sourcePlaylist.language;
                  playlist = this.expander.addTracks(files, titles, descriptions, types).build();
                }
              }
            }
          }
          else {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, sourcePlaylist.id);
            this.expander = null;
          }

          // The expander can be cancelled during build() from the main thread. That case is
          // reported with the source playlist's id.
          if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
          }

          else if (playlist != null) {
            // currentPlaylist is replaced before the broadcast so receivers read the expanded
            // playlist. Saving, when asked, happens after the broadcast.
            this.setStatus(PlaylistStatus.EXPANDED);

            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.sendBroadcast(broadcast);
            }

            if (shouldSave)
              this.savePlaylist(playlist, fullPath);
          }
          else if (!this.cancelRequested) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
        }
        else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      }

      else if ("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.action.SAVE".equals(action)) {
        // Saves the shared currentPlaylist. savePlaylist sets SAVING again and checks the playlist
        // and the path.
        this.setStatus(PlaylistStatus.SAVING);
        this.savePlaylist(Audio276085_PlaylistManager.currentPlaylist, intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME"));
      }

      else if ("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so CANCEL can reach work that
   * onHandleIntent is doing right now. The CANCEL intent is still passed to super and queued, and
   * onHandleIntent does nothing with it.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if ("com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        this.cancelRequested = true;

        if (this.playlistFile != null)
          this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.IMMEDIATE;

        if (this.expander != null)
          this.expander.cancel();

        this.stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
