/*
 * Base class for interstitial helpers. show stores a caller's action and runs it at the point
 * chosen by the subclass's getState value: before showing, after showing, on a failed show, on
 * pause, or on pause or error. AdLoader is reset each time that point is reached. Subclasses
 * supply the loading, showing and readiness checks. One static receiver, added and removed through
 * the static methods, listens for playback state broadcasts, and when awaitingItem is set and
 * playback pauses it stores the paused item in the shared currentItem.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean enabled = true;

	/**
	 * The action passed to show. It is cleared after running, so one show call runs it at most
	 * once.
	 */
	private Runnable pendingAction;

	private static AudioServiceReceiver receiver;

	static void registerReceiver(final Context context) {
		// The null check keeps a single receiver registered however often this is called.
		if (receiver == null) {
			final IntentFilter filter = new IntentFilter("com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	static void unregisterReceiver(final Context context) {
		if (receiver != null) {
			// Make sure there are no IllegalArgumentExceptions (unregistering
			// twice?)
			try {
				context.unregisterReceiver(receiver);
			} catch (final IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			// This is cleared even when unregistering throws, so the next registerReceiver call
			// registers again.
			receiver = null;
		}
	}

	static boolean awaitingItem, sessionStarted;
	static AudioItem currentItem;

	static Context context;

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	public final boolean show(Activity cur, Runnable action) {
		// Failure is indicated by returning boolean false
		pendingAction = action;
		// Some helpers want the action run before the interstitial is shown
		if (getState() == HelperState.RUN_BEFORE_SHOW) {
			runPendingAction();
			AdLoader.reset();
		}
		// tryShow returns false on failure; the action then still runs below, so the caller's flow
		// goes on. For RUN_BEFORE_SHOW the action has already run and been cleared, so only
		// AdLoader.reset repeats.
		final boolean success = tryShow(cur);
		// On failure, or for helpers that run the action right after showing
		if (!success || getState() == HelperState.RUN_AFTER_SHOW) {
			runPendingAction();
			AdLoader.reset();
		}

		return success;
	}

	protected abstract void load();

	protected void onClosed() {
	}

	protected final void onError() {
		// On error the action runs only for RUN_ON_PAUSED_OR_ERROR, while AdLoader is reset
		// whatever the state.
		if (getState() == HelperState.RUN_ON_PAUSED_OR_ERROR) {
			runPendingAction();
		}
		AdLoader.reset();
	}

	protected final void onPaused() {
		if (getState() == HelperState.RUN_ON_PAUSED || getState() == HelperState.RUN_ON_PAUSED_OR_ERROR) {
			runPendingAction();
		}
		AdLoader.reset();
	}

	protected abstract boolean tryShow(Activity cur);

	protected abstract int getState();

	protected abstract boolean isLoaded();

	protected abstract boolean isReady(Activity cur);

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent != null && "com.evlanex.kicaumasterburungmantenan.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				final String stateStr = intent.getStringExtra("com.evlanex.kicaumasterburungmantenan.extra.STATE");
				// valueOf throws if the extra is missing or names no PlaybackState constant.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {
				case Paused:
					// Remember the item that was playing when playback paused
					if (awaitingItem) {
						currentItem = (AudioItem) intent.getParcelableExtra("com.evlanex.kicaumasterburungmantenan.extra.CURRENT_ITEM");
						awaitingItem = false;
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
