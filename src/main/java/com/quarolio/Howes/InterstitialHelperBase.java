package com.quarolio.Howes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base for interstitial ads. Guarantees that the action given to show runs once the ad closes,
 * fails or never shows.
 */
public abstract class InterstitialHelperBase {
	
	boolean enabled = true;

	/**
	 * Static state shared by all instances and filled in by AudioServiceReceiver.
	 */
	static Context appContext;
	static AudioItem currentItem;
	static boolean awaitingItem;
	static boolean paused;
	
	/**
	 * Get the current state 
	 * @return One of {@link InterstitialState}
	 */
	protected abstract int getState();
	
	/**
	 * Return true if an ad is ready to show on the given activity
	 */
	protected abstract boolean canShow(final android.app.Activity parentActivity);

	private Runnable pendingAction;
	
	public InterstitialHelperBase() {}
	
	/**
	 * Cleared after running, so an action runs at most once per show call.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	/**
	 * Show the ad.<br><br>
	 * If the state is Closed before showing, pendingAction is run now.<br>
	 * If the ad is not shown, or the state is Fail afterwards, pendingAction is run now.<br>
	 * Otherwise pendingAction is run from {@link #onResumeState()} or {@link #onCloseState()}.
	 * 
	 * @param parentActivity the activity to show the ad on
	 * @param pendingAction The action to run when the ad closing is complete
	 * @return true if an ad was shown, otherwise false and pendingAction has been run. false doesn't mean the ad has finished showing.
	 */
	public final boolean show(final android.app.Activity parentActivity, final Runnable pendingAction) {
		this.pendingAction = pendingAction;
		// If already Closed, the action runs before showInterstitial is attempted.
		if (this.getState() == InterstitialState.Closed) {
			runPendingAction();
			AdHelper.onInterstitialStateChanged();
		}

		boolean result = showInterstitial(parentActivity);
		// No ad shown, or it failed, so the action runs now rather than waiting for a close that
		// will not come.
		if (!result || getState() == InterstitialState.Fail) {
			runPendingAction();
			AdHelper.onInterstitialStateChanged();
		}
		return result;
	}
	
	
	/**
	 * Registers at most once; further calls do nothing until unregisterReceiver clears it.
	 */
	static void registerReceiver(final Context context) {
		if (receiver == null) {
			android.content.IntentFilter filter = new IntentFilter("com.quarolio.Howes.broadcast.STATE_CHANGED");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    receiver = new AudioServiceReceiver();
		    context.registerReceiver(receiver, filter);
		}
	}
	
	static void unregisterReceiver(final Context context) {
		if (receiver != null) {
			try {
		      	context.unregisterReceiver(receiver);
		    } catch (IllegalArgumentException e) {
		    	new StringBuilder()
		    	  .append("IllegalArgumentException calling unRegisterReceiver: ")
		    	  .append(e.getMessage());
		    	e.printStackTrace();
		    }
			receiver = null;
		}
	}
	
	private static AudioServiceReceiver receiver;
	public static class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent != null) {
				if ("com.quarolio.Howes.broadcast.STATE_CHANGED".equals(intent.getAction())) {
					final String stateDescription = intent.getStringExtra("com.quarolio.Howes.extra.STATE");
					// valueOf throws on a missing or unknown state name.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateDescription);
					switch (state) {
					case Paused:
						// Only the first Paused broadcast after awaitingItem is set captures the
						// item.
						if (awaitingItem) {
							currentItem = intent.getParcelableExtra("com.quarolio.Howes.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Return true if an ad is ready to show
	 */
	protected abstract boolean isReady();
	
	/**
	 * Implemented by subclasses to show the ad
	 * @param parentActivity the activity to show the ad on
	 * @return true if an ad was shown or is about to show, false if no ad is ready to be shown
	 */
	protected abstract boolean showInterstitial(final android.app.Activity parentActivity);
	
	protected void onActivityPaused(final android.app.Activity parentActivity) {
		
	}
	
	protected final void onResumeState() {
		// Resumed or Closing means the ad is done, so the pending action runs.
		if (getState() == InterstitialState.Resumed || getState() == InterstitialState.Closing) runPendingAction();
		AdHelper.onInterstitialStateChanged();
	}
	protected final void onCloseState() {
		if (getState() == InterstitialState.Closing) runPendingAction();
		AdHelper.onInterstitialStateChanged();
	}
}
