/*
 * Runs playlist load, expand and save requests as an IntentService, one queued intent at a time on
 * its worker thread, and reports each outcome as a broadcast in the DEFAULT category. Every status
 * change goes through setStatus, which updates the in-memory field and a SharedPreferences copy
 * together, so the static getStatus, isLoading, isSaving and isExpanding queries work from any
 * component. A loaded or expanded playlist is kept in a static field that callers read with
 * getPlaylist. Cancel requests are caught in onStartCommand on the main thread, which sets a
 * volatile flag and cancels the running file store or expander; the worker checks these after its
 * step returns.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276088_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file holding the last status under the STATUS key.
	 */
	private static final String PREFERENCES_NAME = "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.evlanex.kicaumasterburungmantenan.Audio276088.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by the request intents and the broadcasts sent back.
	 */
	private static final String INTENT_EXTRA_FILENAME = "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_STATUS = "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_LOAD_MAX_AGE_MILLISECS = "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_FILES_RES_ID = "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used when a LOAD intent has no max-age extra, so by default a playlist saved more than a day
	 * ago counts as stale.
	 */
	private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Mirror of the persisted status; broadcastError and the NOT_LOADED broadcast read it, so it
	 * must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The store and expander are volatile because onStartCommand and onDestroy read them on the
	 * main thread while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Shared by every instance and by callers through getPlaylist and setPlaylist; LOAD and EXPAND
	 * replace it on success, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;

	public Audio276088_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio276088_PlaylistManager");
	}

	static Playlist getPlaylist()
	{   return currentPlaylist;
	}

	static void setPlaylist(final Playlist playlist)
	{   currentPlaylist = playlist;
	}

	/**
	 * Returns null for stale, not found, failed, cancelled or IO error. Only a fresh load returns
	 * a playlist. A cancelled store leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long loadMaxAgeMillisec)
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistFile();

		if (store != null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long currentTime = System.currentTimeMillis();

				store.load(this, fileName);
				// A cancelled load sets no status here; onHandleIntent sees the store's cancelled
				// state afterwards and reports CANCELLED_LOADING.
				if (store.isCancelled() == true || store.hasFailed() == true)
				{
					if (store.hasFailed() == true)
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// a playlist saved longer ago than loadMaxAgeMillisec (or in the future) is stale
					long ageMillisec = currentTime - store.savedTimeMillis;
					// A max age of zero or less turns the age check off. With the default of
					// 86,400,000 ms, a file saved 90,000,000 ms ago is STALE and one saved
					// 3,600,000 ms ago is read.
					if (loadMaxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > loadMaxAgeMillisec))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = store.readPlaylist(this); //instantiates Playlist object from the loaded playlist file
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught ahead of IOException because it is a subclass; a missing file is a
				// NOT_FOUND status rather than a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last value written by any instance, even one
	 * that has since stopped; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{	PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Only setStatus writes this key, and always as an enum name, so valueOf maps it back.
		if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS))
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return result;
    }

    private void setStatus(PlaylistStatus playlistStatus)
    {
    	status = playlistStatus;
    	final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null)
    	{
    		final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS, playlistStatus.name());
				// commit writes synchronously, so a getStatus call made after this returns already
				// sees the new value.
				editor.commit();
			}
    	}
    }

    /**
     * Sets ERROR_SAVING and broadcasts an error when the playlist is null, the file name is null
     * or empty, or the save throws; only a successful save reaches the early return.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
    	if (playlist != null)
		{
    		if (fileName != null && "".equals(fileName) == false)
    		{
		    	// SAVING is set before the store starts, so onDestroy leaves a running save alone
		    	// instead of forcing an immediate cancel.
		    	setStatus(PlaylistStatus.SAVING);
				store = new Playlist.PlaylistFile(playlist);

				if (store == null)
					return;

				try
				{
					store.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

			    	final Intent intent = new Intent();
			    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
			    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			    	intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
    		}
    	}
		// The error broadcast reads the status field, so this setStatus must come first.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }

    private void broadcastError(final String fileName, final String id)
    {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The filename and playlist-id extras are optional; receivers should expect only the
    	// status extra to always be present.
    	intent.putExtra(INTENT_EXTRA_STATUS, status.name());
    	if (fileName != null)
    		intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
    	if (id != null)
    		intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, id);
		sendBroadcast(intent);
    }

	static boolean isExpanding(final ContextWrapper context)
	{	return getStatus(context) == PlaylistStatus.EXPANDING; 
	}

	/**
	 * EXPANDING counts as loading and also as saving, because an expand may save when it ends.
	 */
	static boolean isLoading(final ContextWrapper context)
	{	final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context)
	{	final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A load in progress is switched to immediate cancel, while a store that is saving is left
		// to finish.
		if (status != PlaylistStatus.SAVING)
			if (store != null)
				if (store.isRunning() == true || store.isWaiting() == true)
					store.cancelMode = Playlist.PlaylistFile.CancelMode.IMMEDIATE;

		if (expander != null)
			if (expander.isRunning() == true || expander.isWaiting() == true)
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the file name is checked, so a bad request still
				// moves from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				final long loadMaxAgeMillisec = intent.getLongExtra(INTENT_EXTRA_LOAD_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(fileName, loadMaxAgeMillisec);

					// Any cancellation wins over the load result: the flag set by onStartCommand,
					// the store's own cancel, or a leftover cancelled expander from an earlier
					// EXPAND on this instance.
					if (cancelled == true || (store == null == false && store.isCancelled() == true) || (expander == null == false && expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
						    	final Intent loadedIntent = new Intent();
						    	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// Set before the broadcast, so a receiver that calls getPlaylist
						    	// gets the new playlist.
						    	currentPlaylist = playlist;
						    	loadedIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
								sendBroadcast(loadedIntent);
							}
						}
						else
						{
					    	final Intent notLoadedIntent = new Intent();
					    	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
					    	notLoadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
					    	notLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else
			{
				if (ACTION_EXPAND.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);

					// EXPAND builds on the last loaded playlist; with none it goes straight to
					// ERROR_EXPANDING with no id.
					Playlist oldPlaylist = currentPlaylist;
					Playlist newPlaylist = null;

					if (oldPlaylist != null)
					{	final String originalPlaylistId = oldPlaylist.id;

						// A missing resource-id extra leaves 0, for which getStringArray throws
						// Resources.NotFoundException.
						final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
						final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
						// An empty file name turns saving off. A null name still reads the flag,
						// and savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
						boolean saveAfterExpanding = "".equals(fileName) == false ? intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false) : false;

						// A cancel that arrives before the expander exists is reported here with
						// the old playlist id.
						if (cancelled == true)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylist.id);
							expander = null;
						}
						else if (newPlaylist == null)
						{
							if (oldPlaylist != null)
							{
								Resources resources = getResources();
								if (resources != null)
								{
									// The new playlist keeps the old id and title, and the next
									// lines copy author, description, website and image before the
									// resource tracks are added.
									expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
									if (expander != null)
									{
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										expander.author = oldPlaylist.author;
										expander.description = oldPlaylist.description;
										expander.website = oldPlaylist.website;
										expander.image = oldPlaylist.image;
										newPlaylist = expander.
														addTracks(files, titles, descriptions, trackTypes).
														build();
									}
								}
							}
						}

						// If the expander was cancelled during the build, that result wins even
						// when build returned a playlist.
						if (expander != null && expander.isCancelled() == true)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
						else if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null)
							{
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers reading getPlaylist
								// see the expanded playlist under the id carried in the extra.
								currentPlaylist = newPlaylist;
								expandedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, newPlaylist.id);
								sendBroadcast(expandedIntent);
							}
							// The save runs after EXPANDED, so status moves on to SAVING and then
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding == true)
								savePlaylist(newPlaylist, fileName);
						}
						else if (cancelled == false)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else
				{
					if (ACTION_SAVE.equals(action))
					{
						setStatus(PlaylistStatus.SAVING);

						// savePlaylist sets SAVING again and reports a null playlist or a missing
						// name as ERROR_SAVING.
						savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
					}
					else
						ACTION_CANCEL.equals(action); //cancel requests are handled in onStartCommand()
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here because onHandleIntent only runs after the work already queued; this
			// runs on the main thread at once, and the volatile flag lets the worker see it.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (store != null)
					store.cancelMode = Playlist.PlaylistFile.CancelMode.IMMEDIATE;
				if (expander != null)
					expander.cancel();
				// super.onStartCommand below still queues the CANCEL intent, which does nothing
				// when it reaches onHandleIntent.
				stopSelf();
			}
		}

	    return super.onStartCommand(intent, flags, startId);
	}
}
