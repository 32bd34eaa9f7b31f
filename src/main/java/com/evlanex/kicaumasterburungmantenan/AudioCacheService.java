/*
 * Keeps a cache of downloaded audio files alive as an Android service, and exposes it through the
 * CacheClient interface by delegating to an AudioCacheMap held in the cache field. Start commands
 * and public methods hand downloads, deletions and cache-file saving and loading to other services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader) and a background FileDeleteTask. Three inner
 * receivers take those services' result broadcasts, update item states or the shared
 * saving/loading fields, and re-broadcast AudioCache events. Switching cache files is chained:
 * requestFile records a pending name and saves the loaded file first, and the saver receiver then
 * loads the pending file. When a load succeeds, the cache map is replaced wholesale and its
 * listener is attached again.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evlanex.kicaumasterburungmantenan.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service for AudioCacheMap
 */
public class AudioCacheService extends Service implements CacheClient {

    /**
     * Each bind returns a fresh ServiceBinder wrapping this service, so clients call its public
     * methods directly rather than through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // return the binder
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent){
        return true;
    }

    /**
     * Current cache map. It is replaced when a cache file finishes loading and is set to null in
     * onDestroy, which is why every CacheClient method below checks it for null first. It is only
     * ever assigned an AudioCacheMap or null.
     */
    private CacheClient cache = new AudioCacheMap();

    /**
     * Cache file to load once the current one has been saved
     */
    private String pendingFileName = "";

    /**
     *  Listener notified of cache state changes
     */
    private CacheListener listener;
    private final Handler handler = new Handler();

    /**
     * Sets up the cache, bridges its state changes to broadcasts and to the external listener, and
     * registers the three result receivers. Each receiver is registered only while its field is
     * null, so a repeated call does not register it twice.
     */
    @Override
    public void onCreate() {
        // ConnectionPrefs gets this context here, before download or deleteCachedFile can call
        // ConnectionPrefs.isOnline.
        ConnectionPrefs.setContext(this);
        // create default cache if necessary
        if (cache == null || cache == AudioCacheMap.DEFAULT) {
            // The field initializer has already built a map, so this replaces it only when it is
            // null or is the shared DEFAULT instance.
            cache = new AudioCacheMap();
        }

        // set listen to cache to handle state changes
        cache.setListener(new CacheListener() {
            // Each cache state change is sent out as a STATUS_CHANGE broadcast and then forwarded
            // to the listener set through setListener, if one is set.
            @Override
            public void onStateChanged(String from_uri, CacheItemState state) {
                broadcastStatus(from_uri, state);

                if (listener != null) {
                    listener.onStateChanged(from_uri, state);
                }
            }
        });

        // register receiver for file downloader
        if (downloaderReceiver == null){
            // These four downloader actions are the ones FileDownloaderReceiver tells apart. A
            // broadcast with any other action never reaches it.
            IntentFilter downloaderReceiverFilters = new IntentFilter("com.evlanex.kicaumasterburungmantenan.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilters.addAction("com.evlanex.kicaumasterburungmantenan.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilters.addAction("com.evlanex.kicaumasterburungmantenan.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilters.addAction("com.evlanex.kicaumasterburungmantenan.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Registration goes through registerAppReceiver so that on newer Android versions
                // these receivers take broadcasts only from within this app.
                registerAppReceiver(downloaderReceiver, downloaderReceiverFilters);
            }
        }

        // register receiver for cache saver
        if (saverReceiver == null){
            IntentFilter saverReceiverFilters = new IntentFilter("com.evlanex.kicaumasterburungmantenan.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilters.addAction("com.evlanex.kicaumasterburungmantenan.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilters.addAction("com.evlanex.kicaumasterburungmantenan.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverReceiverFilters);
                // No save is in flight when the receiver is first registered, so the saving state
                // starts clear and the first saveCache is not mistaken for a duplicate.
                saving = false;
                savingFileName = "";
            }
        }

        // register receiver for cache loader
        if (loaderReceiver == null){
            IntentFilter loaderReceiverFilters = new IntentFilter("com.evlanex.kicaumasterburungmantenan.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilters.addAction("com.evlanex.kicaumasterburungmantenan.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilters.addAction("com.evlanex.kicaumasterburungmantenan.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderReceiverFilters);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    /**
     * Register a receiver for broadcasts sent from within this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The RECEIVER_NOT_EXPORTED flag and this three-argument overload exist only from Android
        // 13 (TIRAMISU). Older versions fall back to the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and the saving/loading names are cleared before the final
        // save. Clearing savingFileName lets saveCache(loadedFileName) pass its duplicate check
        // even if that file was already being saved. After this point no SAVED, CANCELLED or ERROR
        // result is received for that save.
        if(downloaderReceiver != null){
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null){
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save the cache on destroy
        saveCache(loadedFileName);

        // The listener is detached so that the map, which may still be parcelled into the saver
        // intent, no longer calls back into this destroyed service. Then the field is cleared.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. An unknown action, or START and SET_ITEM, does nothing
        // beyond what onCreate has already set up.
        final String action = intent.getAction();

        if(action.equals("com.evlanex.kicaumasterburungmantenan.AudioCache.action.START")){
        }
        else if(action.equals("com.evlanex.kicaumasterburungmantenan.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name. The
            // same fallback applies to LOAD_CACHE below.
            saveCache(filename == null || filename.length() == 0 ? "com.evlanex.kicaumasterburungmantenan_cache.dat" : filename);
        }
        else if(action.equals("com.evlanex.kicaumasterburungmantenan.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME");
            loadCache(filename == null || filename.length() == 0 ? "com.evlanex.kicaumasterburungmantenan_cache.dat" : filename);
        }
        else if(action.equals("com.evlanex.kicaumasterburungmantenan.AudioCache.action.SET_ITEM")){
        }
        else if(action.equals("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DOWNLOAD")){
            // download file
            String fromUri = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI");
            // Both flags default to false when the extra is absent, so a plain DOWNLOAD keeps an
            // existing cached file and does not autoplay.
            boolean overwrite = intent.getBooleanExtra("com.evlanex.kicaumasterburungmantenan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", false);
            this.download(fromUri, overwrite, autoplay);
        }
        else if(action.equals("com.evlanex.kicaumasterburungmantenan.AudioCache.action.DELETE")){
            String fromUri = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI");
            this.deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String key){
        // The getters from here to getCacheFolder delegate to the map. While cache is null they
        // return neutral values: an empty item, NONE, an empty string or false.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final CacheItemState getState(String key){
        return cache != null ? cache.getState(key) : CacheItemState.NONE;
    }

    @Override
    public final String getPath(String from_uri){
        return cache != null ? cache.getPath(from_uri) : "";
    }

    @Override
    public final String getTempPath(String from_uri){
        return cache != null ? cache.getTempPath(from_uri) : "";
    }

    @Override
    public final String newPath(String from_uri){
        return cache != null ? cache.newPath(from_uri) : "";
    }

    @Override
    public final boolean contains(String uri){
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri){
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final String getCacheFolder(){
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        // The listener is only stored here. The map's own listener is the bridge set in onCreate
        // or after a load, and it forwards state changes to this field.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String from_uri, int progress) {
        if (cache != null) {
            // The setters from here on delegate to the map and do nothing while cache is null, for
            // example after onDestroy.
            cache.setProgress(from_uri, progress);
        }
    }

    @Override
    public final void updateItem(String from_uri, int size, CacheItemState state){
        if (cache != null) {
            cache.updateItem(from_uri, size, state);
        }
	}

    @Override
    public final void setState(String from_uri, CacheItemState state) {
        if (cache != null) {
            cache.setState(from_uri, state);
        }
    }

    @Override
    public final void setPath(String from_uri, String to_path) {
        if (cache != null) {
            cache.setPath(from_uri, to_path);
        }
    }

    @Override
    public final void setCached(String from_uri, boolean cached) {
        if (cache != null) {
            cache.setCached(from_uri, cached);
        }
    }

    /**
     * Download a file.
     * @param fromUri Uri of the file to download.
     * @param overwrite Overwrite previously downloaded file.
     * @param autoplay Play the file when it's downloaded.
     * @return True if the file is already cached or downloading has started. False if the uri is empty or there's no internet connection.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Either reports a file that is already cached or queues a new download through
        // FileDownloader. The actual download runs in that service, and its progress comes back
        // through FileDownloaderReceiver.
        File file;

        // A null cache, a null uri or an empty uri returns false without any broadcast or state
        // change.
        if(cache == null || fromUri == null || fromUri.length() <= 0){
            // don't have anything to download
            return false;
        }

        // The cached flag alone is not enough: if the stored path no longer exists on disk,
        // control falls through and the file is downloaded again. For example, a cached item whose
        // file was removed externally goes on to QUEUED.
        if (!overwrite && cache.isCached(fromUri)) {
            // check if the file actually cached or not
            String to_path = cache.getPath(fromUri);
            file = new File(to_path);
            // The item is set to READY, and ALREADY_IN_CACHE carries the existing path and the
            // autoplay flag, so receivers can play the file at once without a download.
            if (file.exists() == true) {
                // file already exists and don't want to overwrite
                cache.setState(fromUri, CacheItemState.READY);
                Intent intent = new Intent();
                intent.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", fromUri);
                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TO_PATH", to_path);
                intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // check for internet connection
        if (ConnectionPrefs.isOnline() == false) {
			// not connected to internet, leave
			return false;
		}

        // continue with downloading

		cache.setState(fromUri, CacheItemState.QUEUED);
		
		// create cache directory
        file = new File(cache.getCacheFolder());
        // The cache folder is created before a path inside it is handed to the downloader. The
        // result of mkdirs is not checked.
        file.mkdirs();

        // setup download path
        String toPath = cache.newPath(fromUri);
        // A fresh path from newPath replaces any earlier one, so an overwrite writes to a new path
        // rather than the old file.
        cache.setPath(fromUri, toPath);

        // create the intent
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", fromUri);
        // The path is read back from the cache after setPath, so the downloader receives exactly
        // what the map stored.
        downloadIntent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TO_PATH", cache.getPath(fromUri));
        downloadIntent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", autoplay);
        // OVERWRITE is always sent as false to FileDownloader, whatever value was passed to this
        // method.
        downloadIntent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.OVERWRITE", false);

        // don't accept html pages
        ArrayList<String> unacceptable = new ArrayList<>();
        // text/html is listed as unacceptable so that an HTML page, such as an error page, is not
        // saved as an audio file.
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.evlanex.kicaumasterburungmantenan.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // start downloading
		startService(downloadIntent);

		// True here means only that the download service was started. Success or failure arrives
		// later as a FileDownloader broadcast.
		return true;
    }

    /**
     * Broadcast the status of the a file.
     * @param from_uri Uri of the file.
     * @param state State of the file.
     */
    final void broadcastStatus(String from_uri, CacheItemState state) {
        // The state travels as its enum name string, so receivers must compare it against
        // CacheItemState names.
        Intent onStateChangedIntent = new Intent();
        onStateChangedIntent.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.STATUS_CHANGE");
        onStateChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        onStateChangedIntent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.STATUS", state.name());
        onStateChangedIntent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FILE", from_uri);
        sendBroadcast(onStateChangedIntent);
    }

    /**
     * Broadcast the cancelled file
     * @param filename Name of the cache file whose saving or loading was cancelled
     */
    final void broadcastCancelled(String filename) {
        // broadcast the cancelled event
        Intent intent = new Intent();
        // The same CANCELLED action is used for both cancelled saves and cancelled loads. Only the
        // FILENAME extra tells them apart.
        intent.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Broadcast an error without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as an empty string, so receivers of this generic error cannot tie it to any
        // item.
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Load the downloaded files from the file.
     * @param filename The name of the file to load
     * */
    final void loadCache(String filename) {

        // check the arguments
        if (filename == null || filename.length() <= 0) {
            // A null or empty name is ignored, and so is every call while the cache is null, such
            // as after onDestroy.
            return;
        }

        if (cache == null) {
            return;
        }

        // if already loading, don't load again
        if (filename.equals(loadingFileName)) {
            // Only an exact repeat of the file already loading is dropped. A different name starts
            // a second loader, and loadingFileName then points only at the newer file, so results
            // for the older one are ignored.
            return;
        }

        // create intent for loading
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME", filename);

        // start service for loading
        loading = true;
        // The name is recorded before the service starts, so AudioCacheLoaderReceiver can match
        // its LOADED, CANCELLED or ERROR result against it.
        loadingFileName = filename;
        startService(intent);

        // the pending file is being loaded now
        if (filename.equals(pendingFileName)) {
            // A load of the pending file itself settles the pending request, so a later save
            // result does not load it a second time.
            pendingFileName = "";
        }
    }

    /**
     * Save the downloaded files to the file.
     * */
    private void saveCache(String filename) {

        // check the arguments
        if (filename == null || filename.length() <= 0) {
            // Empty names are ignored. onDestroy relies on this when loadedFileName is still ""
            // because no file was ever loaded.
            return;
        }

        if (cache == null) {
            return;
        }

        // if already saving, don't try to save again
        if (filename.equals(savingFileName)) {
            // Blocks a second save of the file currently being saved. For example, two SAVE_CACHE
            // commands for the same name in a row start AudioCacheSaver only once.
            return;
        }

        // create intent for saving
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The whole map is put into the intent as a Parcelable extra. The cast holds because cache
        // is only ever an AudioCacheMap here.
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME", filename);

        // start service for saving
        saving = true;
        // AudioCacheSaverReceiver accepts only results whose FILENAME equals this name.
        savingFileName = filename;
        startService(intent);
    }

    /**
     * Switch to another cache file, saving the current one first.
     * @param filename The name of the file to load
     * */
    public final void requestFile(String filename) {

        // The filename must not be null. An empty name is ignored.
        if (filename.length() <= 0) {
            return;
        }

        // With nothing loaded yet, there is no current file to save, so the requested file is
        // loaded at once.
        if(loadedFileName == null || loadedFileName.length() == 0){
            // no cache loaded yet, load it directly
            loadCache(filename);
            return;
        }

        // Switching files saves the loaded one first. The saver receiver then loads
        // pendingFileName on SAVED, CANCELLED or ERROR alike. Asking again for the file that is
        // already loaded only clears any pending switch.
        if (filename.equals(loadedFileName) == false) {
            // set pending
            this.pendingFileName = filename;
            // save the current file first
            saveCache(loadedFileName);
        }
        else {
            // clear pending
            this.pendingFileName = "";
        }
    }

    /**
     * Cancel a download
     * @param fromUri Uri of the file.
     * */
    public final void cancelDownload(String fromUri) {
        // Sends a cancel request to FileDownloader. The state becomes CANCELLED later, only when
        // FileDownloaderReceiver gets the downloader's CANCELLED broadcast.
        Intent intent;

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItemState state = cache.getState(fromUri);
        // Only DOWNLOADING items get a cancel request. QUEUED, and every other state, returns
        // without doing anything.
        if (state == CacheItemState.QUEUED) {
            // queued items are left alone
            return;
        }
        else if (state != CacheItemState.DOWNLOADING) {
            return;
        }

        // send cancel request to downloader
        intent = new Intent("com.evlanex.kicaumasterburungmantenan.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", fromUri);
        // The CANCEL action is sent to FileDownloader as a start command carrying the uri to stop.
        startService(intent);
    }

    /**
     * Delete a downloaded file.
     * @param fromUri Uri of the file.
     * @return True if there's a file to be deleted, false otherwise.
     * */
    public final boolean deleteCachedFile(final String fromUri) {
        // Removes a cached file and marks the item as not cached. It returns true once the item
        // passes the checks, even if the stored path is empty and nothing is touched.
        File file;

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Deletion is refused while ConnectionPrefs reports offline, and also for items not marked
        // cached. Both cases return false.
        if (ConnectionPrefs.isOnline() == false || cache.isCached(fromUri) == false) {
            // not online or not cached, nothing to delete
            return false;
        }

        // remove the file
        final String path = cache.getPath(fromUri);
        // An empty path skips all file and cache changes, yet the method still returns true.
        if (path != null && path.length() > 0) {
            file = new File(path);
            // An existing file is deleted off the calling thread, and the cache is updated only in
            // the callback. A missing file is just unmarked at once.
            if (file.exists()) {
                // do the deleting in background
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        // This runs once the background delete finishes. READY here marks an item
                        // that is no longer cached. A service destroyed meanwhile has no cache left.
                        if (cache == null) {
                            // The callback can run after onDestroy has set cache to null. In that
                            // case it updates nothing and broadcasts nothing.
                            return;
                        }
                        if (isSuccess) {
                            // file successfully deleted, update cache
                            cache.setCached(fromUri, false);
                            cache.setState(fromUri, CacheItemState.READY);
                            // finally broadcast that the deletion has succeeded
                            Intent intent = new Intent();
                            intent.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", fromUri);
                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        }
                        else {
                            // broadcast error
                            String errorMessage = getString(R.string.unable_to_delete_file, path);
                            Intent intent = new Intent();
                            intent.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.ERROR_MESSAGE", errorMessage);
                            intent.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FILE", fromUri);
                            sendBroadcast(intent);
                        }
                    }
                });
                // The task receives the path captured above, so a later setPath on the same uri
                // does not change which file is deleted.
                deleteTask.execute(path);
            }
            else {
                // just remove the cache
                cache.setCached(fromUri, false);
                // No DELETED broadcast is sent on this branch. Listeners learn of it only through
                // the STATUS_CHANGE that setState triggers.
                cache.setState(fromUri, CacheItemState.READY);
            }
        }

        // finally return true
        return true;
    }

    // ---- Receiver fields ----
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Whether a save is in flight. It is set in saveCache and cleared by every saver result and in
     * onCreate and onDestroy.
     */
    private boolean saving;
    /**
     * Name of the file being saved. Saver results are accepted only for this name, and it is the
     * key of the duplicate check in saveCache.
     */
    private String savingFileName;
    /**
     * Name of the file whose contents are in cache. It is set only on LOADED, and the empty string
     * means no file is loaded yet.
     */
    private String loadedFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Whether a load is in flight. It mirrors saving for the loader service.
     */
    private boolean loading;
    /**
     * Name of the file being loaded. It is the only name AudioCacheLoaderReceiver accepts and is
     * the duplicate key in loadCache.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    // ---- File Downloader Receiver ----

    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver(){
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch first requires a non-empty FROM_URI that the cache already contains, so
            // results for unknown items are dropped without a state change.
            String action = intent.getAction();
            if ("com.evlanex.kicaumasterburungmantenan.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                // downloading now
                String fromUri = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    // require valid from_uri
                    return;
                }

                // contains checks for a known item, unlike isCached. Download sets a path on the
                // item before FileDownloader starts, and these results are matched against it.
                if (cache.contains(fromUri) == false) {
                    // not recognized item
                    return;
                }

                String toPath = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.TO_PATH");
                // QUEUED becomes DOWNLOADING only when the downloader reports it. cancelDownload
                // checks for this state before sending a cancel.
                cache.setState(fromUri, CacheItemState.DOWNLOADING);

                // broadcast the downloading state
                Intent broadcastDownloading = new Intent();
                broadcastDownloading.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.DOWNLOADING");
                broadcastDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastDownloading.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", fromUri);
                broadcastDownloading.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TO_PATH", toPath);
                sendBroadcast(broadcastDownloading);
            }
            // The DOWNLOADED check is a separate if rather than an else-if. Each intent carries a
            // single action, so at most one of these branches runs.
            if ("com.evlanex.kicaumasterburungmantenan.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                // success
                String fromUri = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    // require valid from_uri
                    return;
                }

                if (cache.contains(fromUri) == false) {
                    // not recognized item
                    return;
                }

                String toPath = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.TO_PATH");
                // finally update item
                cache.setCached(fromUri, true);
                // The item is marked cached before the state change, so a listener reacting to
                // DOWNLOADED already sees isCached return true.
                cache.setState(fromUri, CacheItemState.DOWNLOADED);

                // pass autoplay on to the receivers
                boolean autoplay = intent.getBooleanExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", false);

                // send event
                Intent broadcastDownloaded = new Intent();
                broadcastDownloaded.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.DOWNLOADED");
                broadcastDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastDownloaded.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI", fromUri);
                broadcastDownloaded.putExtra("com.evlanex.kicaumasterburungmantenan.extra.TO_PATH", toPath);
                broadcastDownloaded.putExtra("com.evlanex.kicaumasterburungmantenan.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastDownloaded);
            }
            else if ("com.evlanex.kicaumasterburungmantenan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // when cancelled
                String fromUri = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (cache.contains(fromUri) == false) {
                    return;
                }

                // A cancelled item keeps its path and cached flag. Only its state changes.
                cache.setState(fromUri, CacheItemState.CANCELLED);
            }
            else if ("com.evlanex.kicaumasterburungmantenan.FileDownloader.broadcast.ERROR".equals(action)) {
                // when there's any error
                String fromUri = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (cache.contains(fromUri) == false) {
                    return;
                }

                // The item is set to ERROR before either error broadcast, so state listeners hear
                // of the failure first.
                cache.setState(fromUri, CacheItemState.ERROR);
                String errorMessage = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.ERROR_MESSAGE");
                // A non-empty message is re-broadcast together with the uri. Otherwise the generic
                // broadcastError goes out with an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    // resend with message
                    Intent broadcastError = new Intent();
                    broadcastError.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.ERROR");
                    broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastError.putExtra("com.evlanex.kicaumasterburungmantenan.extra.ERROR_MESSAGE", errorMessage); broadcastError.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FILE", fromUri);
                    sendBroadcast(broadcastError);
                }
                else {
                    broadcastError();
                }
            }
        }
    }

    // ---- Cache Saver Receiver ----

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver(){
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The three branches share one order: check the name, broadcast, clear the saving
            // state, then load any pending file.
            String action = intent.getAction();
            if ("com.evlanex.kicaumasterburungmantenan.AudioCacheSaver.broadcast.SAVED".equals(action)){
                // success
                String filename = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME");

                // Results for any file other than the one being saved are ignored. For example,
                // while "b.dat" is saving, a late SAVED for "a.dat" changes nothing.
                if (filename == null || filename.equals(savingFileName) == false) {
                    // require correct filename
                    return;
                }

                // send event
                Intent broadcast = new Intent();
                broadcast.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME", filename);
                sendBroadcast(broadcast);

                // The saving state is cleared before loadCache runs, so a new save started from
                // there is not blocked by the old name.
                saving = false;
                savingFileName = "";

                // The pending switch goes ahead whether the save succeeded or not. The CANCELLED
                // and ERROR branches below repeat this step.
                if(pendingFileName != null && pendingFileName.length() > 0){
                    // load from pending name
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.evlanex.kicaumasterburungmantenan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // when cancelled
                String filename = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME");

                // The same name check as for SAVED: a cancellation for a file not being saved is
                // dropped.
                if (filename == null || filename.equals(savingFileName) == false) {
                    // require correct filename
                    return;
                }

                // broadcast the cancelled event
                broadcastCancelled(filename);

                saving = false;
                savingFileName = "";

                if(pendingFileName != null && pendingFileName.length() > 0){
                    // load from pending name
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.evlanex.kicaumasterburungmantenan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // when there's any error
                String filename = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME");

                // The same name check applies to errors. The broadcastError sent after it carries
                // no file name.
                if (filename == null || filename.equals(savingFileName) == false) {
                    // require correct filename
                    return;
                }

                // broadcast the error event
                broadcastError();

                saving = false;
                savingFileName = "";

                if(pendingFileName != null && pendingFileName.length() > 0){
                    // load from pending name
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }


    // ---- Cache Loader Receiver ----

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver(){
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a result for the name in loadingFileName is accepted. Only LOADED changes the
            // cache, and CANCELLED and ERROR leave the current map in place.
            String action = intent.getAction();
            if ("com.evlanex.kicaumasterburungmantenan.AudioCacheLoader.broadcast.LOADED".equals(action)){
                // success
                String filename = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME");

                // A stale result for an earlier or unrelated load is ignored. That keeps an old
                // map from replacing a newer one.
                if (filename == null || filename.equals(loadingFileName) == false) {
                    // require correct filename
                    return;
                }

                // when done, set the loaded filename
                loadedFileName = filename;

                // replace the cache with the loaded one
                final AudioCacheMap loadedCache = intent.getParcelableExtra("com.evlanex.kicaumasterburungmantenan.extra.AUDIO_CACHE");
                // The loaded map replaces the current one wholesale. Items queued or downloading
                // in the old map are no longer in cache, so later downloader results for them fail
                // the contains check.
                cache = loadedCache;

                if (filename.equals(pendingFileName)) {
                    // remove pending filename
                    pendingFileName = "";
                }

                // set listen to cache to handle state changes
                cache.setListener(new CacheListener() {
                    // The bridge listener is attached again because the new map came from the
                    // intent without it. Without this step, state changes would no longer be
                    // broadcast or forwarded.
                    @Override
                    public void onStateChanged(String from_uri, CacheItemState state) {
                        broadcastStatus(from_uri, state);

                        if (listener != null) {
                            listener.onStateChanged(from_uri, state);
                        }
                    }
                });

                // send event
                Intent broadcast = new Intent();
                broadcast.setAction("com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME", filename);
                sendBroadcast(broadcast);

                // loadingFileName is cleared only after the LOADED broadcast, so during that
                // broadcast a repeated loadCache for the same name is still treated as a
                // duplicate.
                loading = false;
                loadingFileName = "";
            }
            else if ("com.evlanex.kicaumasterburungmantenan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // when cancelled
                String filename = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME");

                // Cancelled loads keep the current cache and loadedFileName. Only the loading
                // state is cleared.
                if (filename == null || filename.equals(loadingFileName) == false) {
                    // require correct filename
                    return;
                }

                // broadcast the cancelled event
                broadcastCancelled(filename);

                loading = false;
                loadingFileName = "";
            }
            else if ("com.evlanex.kicaumasterburungmantenan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // when there's any error
                String filename = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.FILENAME");

                // A failed load also keeps the previous cache. No pending file is retried here,
                // unlike in the saver receiver.
                if (filename == null || filename.equals(loadingFileName) == false) {
                    // require correct filename
                    return;
                }

                // broadcast the error event
                broadcastError();

                loading = false;
                loadingFileName = "";
            }
        }
    }



}
