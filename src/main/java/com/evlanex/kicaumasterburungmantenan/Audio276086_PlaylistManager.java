/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist to a file, handling one queued request at a time on
 * its worker thread. Each step records a status both in a field and in private SharedPreferences,
 * so other components can poll progress through the static getters. Outcomes go out as broadcasts,
 * either a specific one for loaded, not loaded, expanded or saved, or a generic error carrying the
 * status name. A loaded or expanded playlist is kept in a static field shared across the process.
 * A CANCEL intent is intercepted in onStartCommand before it is queued, and it signals whichever
 * file or expander is active.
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

public class Audio276086_PlaylistManager extends IntentService
{
	public Audio276086_PlaylistManager ()
	{
		super("Audio276086_PlaylistManager");
	}
	
	/**
	 * Returns whatever a successful load or expand, or setCurrentPlaylist, last stored; null until
	 * one of them has run.
	 */
	static Playlist getCurrentPlaylist ()
	{ return currentPlaylist; }
	
	/**
	 * Reads the status that setStatus last wrote as an enum name; with no stored key the result is
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus (ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = wrapper.getSharedPreferences
		(
			"com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager",
			Context.MODE_PRIVATE
		);
		
		if ((preferences != null)
		  &&
			(preferences.contains("STATUS")))
		  result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static void setCurrentPlaylist (Playlist playlist)
	{ currentPlaylist = playlist; }
	
	static boolean isExpanding (ContextWrapper wrapper)
	{ return (getStatus(wrapper) == PlaylistStatus.EXPANDING); }
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks report true
	 * during an expand.
	 */
	static boolean isLoading (ContextWrapper wrapper)
	{
		PlaylistStatus current = getStatus(wrapper);
		return
		((current == PlaylistStatus.LOADING)
		 ||
		 (current == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving (ContextWrapper wrapper)
	{
		PlaylistStatus current = getStatus(wrapper);
		return
		((current == PlaylistStatus.SAVING)
		 ||
		 (current == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy ()
	{
		// A save in progress is left to finish. Any other read or write is told to stop
		// immediately, and a running or waiting expander is cancelled.
		if ((status != PlaylistStatus.SAVING)
		   &&
			(playlistFile != null)
		   &&
			(playlistFile.isRunning() || playlistFile.isWaiting()))
		  playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.IMMEDIATE;
		// Unlike the file, the expander is cancelled whatever the current status is.
		if ((playlistExpander != null)
		   &&
			(playlistExpander.isRunning() || playlistExpander.isWaiting()))
		  playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge    = intent.getLongExtra
				(
					"com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS
				);
				
				// An empty name is still put in the error broadcast, but a null one is left out
				// because sendError skips null extras.
				if ((fileName == null)
				   ||
					"".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				}
				else
				{
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves
					// LOADING when the open was cancelled.
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// The flag is set on the main thread by onStartCommand; being volatile, this
					// worker thread sees the change.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					}
					else if (((playlistFile == null)
							||
							 (playlistFile.isCancelled() == false))
							&&
							 ((playlistExpander == null)
							||
							 (playlistExpander.isCancelled() == false)))
					  if (playlist != null)
					  {
						  if (playlist != null)
						  {
							  Intent broadcast = new Intent();
							  
							  broadcast.setAction("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_LOADED");
							  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							  
							  // The static playlist is replaced before the broadcast goes out, so
							  // receivers can read it through getCurrentPlaylist.
							  currentPlaylist = playlist;
							  
							  broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", fileName);
							  
							  sendBroadcast(broadcast);
						  }
					  }
					  else
					  {
						  // Reached when nothing was cancelled but no playlist came back; the
						  // status extra tells why, for example STALE when the file is older than
						  // maxAge.
						  Intent broadcast = new Intent();
						  
						  broadcast.setAction("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						  
						  broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS", status.name());
						  broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", fileName);
						  sendBroadcast(broadcast);
					  }
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					}
				}
			}
			else if ("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is copied so that this run keeps using one source even if the
				// field is reassigned.
				Playlist source = currentPlaylist;
				
				if (source != null)
				{
					String playlistId = source.id;
					
					// Each extra is expected to name a string-array resource; an absent extra
					// gives 0.
					int filesResId        = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId       = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId   = intent.getIntExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME");
					// An empty name disables saving here; a null name passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(fileName) == false)
									 &&
									 (intent.getBooleanExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					Playlist expanded = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, source.id);
						playlistExpander = null;
					}
					else if (source != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// The expander is kept in a field so that onStartCommand or onDestroy
							// can cancel it while it builds.
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
							
							if (playlistExpander != null)
							{
								String[] files        = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes   = resources.getStringArray(trackTypesResId);
								
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = source.description;
								expander.copyright = source.copyright;
								expander.author = source.author;
								expander.website = source.website;
								
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander takes precedence over any result it returned.
					if ((playlistExpander != null)
					   &&
						(playlistExpander.isCancelled() == true))
					{
						// The error carries the id of the source playlist, captured before
						// expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (expanded != null)
					{
						// When a save follows, the status then moves on to SAVING and ends at
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null)
						{
							Intent broadcast = new Intent();
							
							broadcast.setAction("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expanded;
							
							broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							
							sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, fileName);
						}
					}
					else if (!cancelled)
					{
						// The !cancelled guard stops a second error, because the early cancelled
						// branch has already reported one.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else
				{
					// Expanding needs a current playlist, set by a load or by setCurrentPlaylist;
					// neither the file name nor the playlist id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if ("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a missing file name makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if ((intent != null)
		   &&
			"com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// This runs on the main thread before IntentService queues the intent, so an
			// in-progress request sees it. The flag stays set for the life of this instance, and
			// stopSelf leads to onDestroy.
			cancelled = true;
			
			if (playlistFile != null)
			  playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.IMMEDIATE;
			if (playlistExpander != null)
			  playlistExpander.cancel();
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and is fresh. If the
	 * open was cancelled, no status is set here and LOADING remains; a failed one is ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String fileName, long maxAge)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
		  try
		  {
			  // The clock is read before load, so time spent reading the file is not counted
			  // toward the age.
			  long now = System.currentTimeMillis();
			  playlistFile.load(this, fileName);
			  if ((playlistFile.isCancelled() == false)
				 &&
				  (playlistFile.hasFailed() == false))
			  {
				  // With maxAge 86,400,000 and a file saved two days ago, age is 172,800,000,
				  // which exceeds maxAge, so the result is STALE. A negative age also counts as
				  // stale, and a maxAge of zero or less turns the check off.
				  long age = now - playlistFile.savedTimeMillis;
				  if ((maxAge > 0L)
					 &&
					  ((age < 0L)
					 ||
					  (age > maxAge)))
				  {
					  setStatus(PlaylistStatus.STALE);
				  }
				  else
				  {
					  playlist = playlistFile.readPlaylist(this);
					  setStatus(PlaylistStatus.FRESH);
				  }
			  }
			  else if (playlistFile.hasFailed())
			  {
				  setStatus(PlaylistStatus.ERROR_LOADING);
			  }
		  }
		  catch (FileNotFoundException e)
		  {
			  // This handler has to come before the IOException one, because FileNotFoundException
			  // is a subclass of IOException.
			  setStatus(PlaylistStatus.NOT_FOUND);
		  }
		  catch (IOException e)
		  {
			  e.printStackTrace();
			  setStatus(PlaylistStatus.ERROR_LOADING);
		  }
		
		return playlist;
	}
	
	/**
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED. Any null or empty input, or an
	 * IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String fileName)
	{
		if ((playlist != null)
		   &&
			(fileName != null)
		   &&
			("".equals(fileName) == false))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field so that onDestroy can see it, but onDestroy leaves the file
			// alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile == null)
			  return;
			
			try
			{
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				
				broadcast.setAction("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(fileName, null);
	}
	
	/**
	 * The field holds the status for this instance's broadcasts, and the preference holds it for
	 * getStatus in other components. commit writes synchronously, so a read made right after this
	 * call sees the new value.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences preferences = getSharedPreferences
		(
			"com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager",
			Context.MODE_PRIVATE
		);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so setStatus must be called first.
	 */
	private void sendError (String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction("com.evlanex.kicaumasterburungmantenan.Audio276086.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
		  broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
		  broadcast.putExtra("com.evlanex.kicaumasterburungmantenan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * Static and shared by every instance of the service; it outlives any one instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the main thread reads them in onStartCommand and onDestroy
	 * while the worker thread writes them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile PlaylistStatus status;
	
	private volatile boolean cancelled;
	{
		status = PlaylistStatus.UNKNOWN;
	}
}
