package com.quarolio.Howes;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: the downloaded file when the audio cache has it,
 * an asset (a path in the app's assets) or a local file directly, otherwise the item's uri,
 * streamed. Commanded by the START, PLAY, PAUSE and STOP actions and bound through ServiceBinder;
 * reports through the STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts.
 */
public class AudioService extends Service {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	public int currentTrackIndex = -1;
	public int playerType;
	public PlaybackState playbackState = PlaybackState.Stopped;

	private Playlist playlist;
	private boolean playlistChanged;
	/** The item the player holds. Kept after a stop, so the Stopped broadcast still names it. */
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean streaming;
	private WifiManager.WifiLock wifiLock;
	private AudioCacheService cacheService;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Broadcasts the position each second while playing; setState starts and stops it. */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			Intent i = new Intent("com.quarolio.Howes.broadcast.POSITION_CHANGED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.quarolio.Howes.extra.FILE", currentItem.uri);
			i.putExtra("com.quarolio.Howes.extra.SEEK_POSITION", player.getCurrentPosition());
			sendBroadcast(i);
			handler.postDelayed(this, 1000);
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent("com.quarolio.Howes.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdater);
		release();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only creates the service; it has nothing to do here.
		String action = (intent != null) ? intent.getAction() : null;
		if ("com.quarolio.Howes.audio.action.PLAY".equals(action)) {
			playerType = intent.getIntExtra("com.quarolio.Howes.extra.PLAYER_TYPE", playerType);
			play(intent.getIntExtra("com.quarolio.Howes.extra.TRACK_INDEX", -1), intent.getIntExtra("com.quarolio.Howes.extra.SEEK_TO", 0));
		} else if ("com.quarolio.Howes.audio.action.PAUSE".equals(action)) {
			if (playbackState == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if ("com.quarolio.Howes.audio.action.STOP".equals(action)) {
			stop();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the paused item when it is the one asked for; otherwise prepares the item at index
	 * and plays it from seekTo (ms). An index with no item does nothing.
	 */
	private void play(final int index, final int seekTo) {
		final AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) return;
		// In the same playlist the index names the item; after setPlaylist only the uri does.
		final boolean sameItem = playlistChanged ? item.isSameItem(currentItem) : (index == currentTrackIndex);
		playlistChanged = false;
		currentTrackIndex = index;
		playlist.setCurrentIndex(index);
		if (sameItem && playbackState == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		release();
		// The item left behind is no longer playing, streaming or paused.
		if (cacheService != null && currentItem != null && !item.isSameItem(currentItem)) cacheService.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
		currentItem = item;
		player = new MediaPlayer();
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (seekTo > 0) mp.seekTo(seekTo);
				mp.start();
				setState(PlaybackState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playNext();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				fail();
				return true;
			}
		});
		setState(PlaybackState.Preparing);

		streaming = false;
		try {
			if (cacheService != null && cacheService.isDownloaded(item.uri)) {
				player.setDataSource(cacheService.getFilePath(item.uri));
			} else if (item.isAssetFile()) {
				final AssetFileDescriptor fd = getAssets().openFd(item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				streaming = !item.isLocalFile();
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			e.printStackTrace();
			fail();
			return;
		}
		if (streaming) {
			// Keeps Wi-Fi awake while the stream plays; release() lets it go.
			wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Howes-AudioService");
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
		}
		player.prepareAsync();
	}

	/** At completion: the next item that is not excluded plays, or after the last one it stops. */
	private void playNext() {
		int next = currentTrackIndex + 1;
		while (playlist.getItem(next) != null && playlist.getItem(next).isExcluded()) next++;
		if (playlist.getItem(next) == null) {
			stop();
			return;
		}
		Intent i = new Intent("com.quarolio.Howes.broadcast.TRACK_CHANGED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quarolio.Howes.extra.TRACK_INDEX", next);
		sendBroadcast(i);
		play(next, 0);
	}

	private void fail() {
		Intent i = new Intent("com.quarolio.Howes.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
		stop();
		// A failed play is marked Error in the cache, in place of the Stopped that stop() set.
		if (cacheService != null && currentItem != null) cacheService.setStatus(currentItem.uri, CacheItem.CacheState.ERROR);
	}

	/** Releases the player; the service ends once no page binds it. */
	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (wifiLock != null) {
			if (wifiLock.isHeld()) wifiLock.release();
			wifiLock = null;
		}
	}

	/**
	 * Sets the state on the service and its playlist, marks the item in the cache (streaming or
	 * playing while it plays, stopped once it stops; the page marks a pause), and broadcasts it.
	 */
	private void setState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) playlist.state = state;
		if (cacheService != null && currentItem != null && state == PlaybackState.Playing) cacheService.setStatus(currentItem.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		if (cacheService != null && currentItem != null && state == PlaybackState.Stopped) cacheService.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
		handler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing) handler.postDelayed(positionUpdater, 1000);
		Intent i = new Intent("com.quarolio.Howes.broadcast.STATE_CHANGED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quarolio.Howes.extra.STATE", state.name());
		i.putExtra("com.quarolio.Howes.extra.PLAYER_TYPE", playerType);
		i.putExtra("com.quarolio.Howes.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(i);
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	/** Prepared: playing or paused. */
	public boolean isReady() {
		return isPlaying() || isPaused();
	}

	public boolean isStreaming() {
		return player != null && streaming;
	}

	public boolean isPlayingFromFile() {
		return player != null && !streaming;
	}

	public void seekTo(int ms) {
		if (isReady()) player.seekTo(ms);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Tells the next PLAY that its index refers to a playlist set since the current item began. */
	public void setPlaylistChanged(boolean changed) {
		playlistChanged = changed;
	}

	/** The item the player holds, or an item with an empty uri when there is none. */
	public AudioItem getCurrentItem() {
		return (currentItem != null) ? currentItem : new AudioItem("", null, null, null);
	}

	/** Position in ms; 0 when nothing is prepared. */
	public int getPosition() {
		return isReady() ? player.getCurrentPosition() : 0;
	}

	/** Duration in ms; 0 when nothing is prepared. */
	public int getDuration() {
		return isReady() ? player.getDuration() : 0;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public int getPlayerType() {
		return playerType;
	}
}
