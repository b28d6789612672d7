package com.quarolio.Howes;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast26192_Episode extends AndromoActivity
{
	//  Context menu item IDs
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	private static boolean downloadEnabled = true;

	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	
	/**
	 * -1 until onCreate finds this class in a class list.
	 */
	int parentIndex = -1;
	/**
	 * -1 means no track loaded. It is set only by loadTrack or a restored bundle.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	private PlayMode playMode = PlayMode.STREAM;

	private final Handler handler = new Handler();

	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private Playlist playlist;
	private int toolbarColor;
	private int themeColor = 0xDFFFFFFF;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private View buttonsView;

	private final PlayClickListener playListener = new PlayClickListener();
	private final PauseClickListener pauseListener = new PauseClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//  Localize the title
		setToolbarTitle(R.string.Podcast26192_activity_title);

		//  Set up the play button and context menu
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		
		//  Set up the pause button and context menu
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);

		// parentIndex is the position of this class within the first class list that names it.
		// Names in the list are relative and are prefixed with the app's package name before
		// comparing. For example, the list {"A", "Podcast26192"} gives 1. The value stays -1 when
		// no list contains the class.
		if (parentIndex == -1)
		{
			//  Calculate the parent index
			String fullClassName = "com.quarolio.Howes.Podcast26192";

			int[] classLists = new int[]
			{
				R.array.activity_000_classes
			};
			
			for (int classListType : classLists)
			{
				String[] classNames = getResources().getStringArray(classListType);
				
				String packagePrefix = getPackageName() + ".";
				
				for (int index = 0, count = classNames.length; index < count; index++)
				{
					String className = packagePrefix + classNames[index];
					
					if (fullClassName.equals(className))
					{
						//  Found the class - the parent index is the current
						//  index within the current list
						parentIndex = index;
						break;
					}
				}
				
				if (parentIndex != -1)
				{
					//  Found parent index - stop looking for more
					break;
				}
				
				//  The parent index was not found within the current list
				//  Search the next list
			}
		}

		// A bundle without a "Track" entry yields 0, while a saved -1 means no track had been
		// loaded. The restored index is kept in trackIndex even without a playlist, and onStart
		// loads it once the playlist is known.
		if (savedInstanceState != null)
		{
			int restoredIndex = savedInstanceState.getInt("Track");
			
			if (restoredIndex != -1)
			{
				trackIndex = restoredIndex;
				
				if (playlist != null)
				{
					//  The playlist exists - may have been retained when the app was paused/resumed
					loadTrack(trackIndex);
				}
			}
		}

		//  Obtain the track index from the intent
		if ((playlist != null) && (trackIndex == -1))
		{
			//  The track index was specified in the intent (not savedInstanceState)
			Intent intent = getIntent();
			
			if (intent != null)
			{
				// This local shadows the trackIndex field. The field changes only if loadTrack
				// finds an item at this index.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast26192_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		//  Prepare ad content
		AdHelper.show(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys then adjust the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks for the toolbar theme's default colour until a page swatch provides one.
		applyToolbarColor(-1);
	}

	/**
	 * A context menu can reach the same option through more than one rule, so items are added only
	 * if their id is not present yet.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId)
	{
		if (menu.findItem(id) == null) menu.add(0, id, 0, resourceId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

		if (contextMenu == null) return;

		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, only the header title is shown.
		if (cacheService == null) return;
		if (playlist == null) return;

		AudioItem downloadableAudio = playlist.getItem(trackIndex);

		// Items that cannot be downloaded, or are already downloaded, get playback options only,
		// never download or stream.
		if ((downloadableAudio == null) || (downloadableAudio.isDownloadable() == false) || (cacheService.isDownloaded(getCurrentUri())))
		{
			//  Not downloadable - cannot queue a download (may still be able to play)
			if (audioService != null)
			{
				//  And, the audio service is not null
				if ((isCurrentTrackActive() == false) || (audioService.isPlaying() == false))
				{
					//  If the play menu option should be shown...
					addMenuItem(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					//  If the pause menu option should be shown...
					addMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					//  If the stop menu option should be shown...
					addMenuItem(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				//  The audio service is not bound
				if ((isCurrentTrackActive() == false) || (audioService.isPlaying() == false))
				{
					//  If the play menu option should be shown...
					addMenuItem(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}

			if ((seekBar != null) && (seekBar.getProgress() > 0))
			{
				addMenuItem(contextMenu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			if (cacheService.isDownloaded(getCurrentUri()))
			{
				addMenuItem(contextMenu, MENU_DELETE, R.string.audio_context_menu_delete);
			}

			return;
		}

		// downloadEnabled is static, so it applies to every instance of this page.
		if ((downloadEnabled) && (canDownload(getCurrentUri())))
		{
			addMenuItem(contextMenu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
			addMenuItem(contextMenu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
		}

		if (isDownloadPending(getCurrentUri()))
		{
			addMenuItem(contextMenu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
		}

		if (shouldStream(getCurrentUri()))
		{
			addMenuItem(contextMenu, MENU_STREAM, R.string.audio_context_menu_stream);
		}

		if ((isCurrentTrackActive()) && (audioService.isPlaying()))
		{
			//  If the pause menu option should be shown...
			addMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
		}

		if ((isCurrentTrackActive()) && (audioService.isPlaying() || audioService.isPaused()))
		{
			//  If the stop menu option should be shown...
			addMenuItem(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
		}

		if ((seekBar != null) && (seekBar.getProgress() > 0))
		{
			addMenuItem(contextMenu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}

		if (cacheService.isDownloaded(getCurrentUri()))
		{
			addMenuItem(contextMenu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_DOWNLOAD_AND_PLAY:
			{
				//  Download and play
				if (cacheService != null)
				{
					//  ACS is loaded already - use it directly
					cacheService.download(getCurrentUri(), false, true);
				}
				else
				{
					//  ACS is not loaded - download via intent
					Intent intent = new Intent("com.quarolio.Howes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					// The cache service identifies the episode by its feed URI, and receivers
					// compare broadcasts against the same value.
					intent.putExtra("com.quarolio.Howes.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.quarolio.Howes.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;
			}
			case MENU_PLAY:
			{
				//  Play the audio
				playWithMode(playMode);
				return true;
			}
			case MENU_PAUSE:
			{
				//  Pause the audio
				if (isCurrentTrackActive()) pausePlayback();
				return true;
			}
			case MENU_STOP:
			{
				//  Stop the audio
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.quarolio.Howes.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;				
			}
			case MENU_DOWNLOAD:
			{
				//  Download the audio
				if (cacheService != null)
				{
					//  ACS is loaded already - use it directly
					cacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					//  ACS is not loaded - download via intent
					Intent intent = new Intent("com.quarolio.Howes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.quarolio.Howes.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.quarolio.Howes.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case MENU_STREAM:
			{
				//  Stream the audio
				playWithMode(PlayMode.STREAM);
				return true;
			}
			case MENU_CANCEL_DOWNLOAD:
			{
				//  Cancel the audio download
				if (cacheService != null) cacheService.cancelDownload(getCurrentUri());
				return true;
			}
			case MENU_REWIND:
			{
				//  Rewind the audio
				if (isPlaylistActive())
				{
					// Rewind resets the service, the cache progress of the playlist's current
					// item, and the seek bar only when this page shows the active track.
					audioService.seekTo(0);
					
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							//  Reset the seek bar progress
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case MENU_DELETE:
			{
				//  Delete the audio file
				if (cacheService != null)
				{
					//  ACS is loaded already - use it directly
					cacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					//  ACS is not loaded - delete via intent
					Intent intent = new Intent("com.quarolio.Howes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.quarolio.Howes.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Returning through the base class lets it add its own options after this menu is
		// inflated.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			}
			case R.id.share:
			{
				//  Share option selected
				String shareText = "";
				// The title variable is used only when there is no playlist. With a playlist but
				// no item at trackIndex, the shared text stays empty.
				String title = getTitle().toString();

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						String itemText = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = (artist != null) && (artist.length() > 0);
						boolean hasAlbum = (album != null) && (album.length() > 0);
						boolean hasDate = (date != null) && (date.length() > 0);

						//  When the artist, album, and/or date is set, append the artists names to provide more information when sharing
						if ((hasArtist) || (hasAlbum) || (hasDate))
						{
							itemText += " (";
							
							if (hasArtist)
							{
								itemText += artist;
								
								if (hasAlbum)
								{
									itemText += ", " + album;
								}
								
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									
									if (parsedDate != null)
									{
										itemText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								itemText += album;
								
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									
									if (parsedDate != null)
									{
										itemText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);
								
								if (parsedDate != null)
								{
									itemText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							itemText += ")";
						}

						shareText = itemText;
						shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else
				{
					shareText = title;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				
				startActivity(sendIntent);
				return true;
			}
			case R.id.stop:
			{
				//  Stop the audio
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.quarolio.Howes.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.download:
			{
				//  Download the audio
				if (cacheService != null)
				{
					//  ACS is loaded already - use it directly
					cacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					//  ACS is not loaded - download via intent
					Intent intent = new Intent("com.quarolio.Howes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.quarolio.Howes.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.quarolio.Howes.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				//  Cancel the audio download
				if (cacheService != null) cacheService.cancelDownload(getCurrentUri());
				return true;
			}
			case R.id.goto_current_track:
			{
				//  Go to current track
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();

					if (currentIndex != -1)
					{
						loadTrack(currentIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.rewind:
			{
				//  Rewind the audio
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							//  Reset the seek bar progress
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case R.id.delete:
			{
				//  Delete the audio file
				if (cacheService != null)
				{
					//  ACS is loaded already - use it directly
					cacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					//  ACS is not loaded - delete via intent
					Intent intent = new Intent("com.quarolio.Howes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.quarolio.Howes.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// The new intent is stored so that a later onStart reading getIntent sees this
			// TRACK_INDEX.
			setIntent(intent);
			
			// There was a previous instance of this activity (single instance activity)
			Playlist srcPlaylist = Podcast26192_PlaylistManager.getCurrentPlaylist();

			// The current playlist is kept when the manager has none.
			if (srcPlaylist != null)
			{
				playlist = srcPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			// -1 (no extra) leaves the shown track as it is.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		// Setup content area and ad
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		//  Do not handle ActionBarColor - will be handled based on page swatch
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		
		// The parent page is reachable only under the material theme.
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// -1 is saved when no track was loaded, and onCreate skips it on restore.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (playlist == null)
		{
			playlist = Podcast26192_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A track already chosen or restored wins over the index in the launching intent.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				//  Obtain the track index from the intent
				Intent intent = getIntent();
				
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		//  Load default play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		//  Bind to audio service
		if ((serviceBound == false) && (serviceBindRequested == false))
		{
			serviceBindRequested = true;

			Intent audioIntent = new Intent("com.quarolio.Howes.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the same value set in playWithMode and checked by the state and
			// connection handlers.
			audioIntent.putExtra("com.quarolio.Howes.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if ((cacheServiceBound == false) && (cacheBindRequested == false))
		{
			cacheBindRequested = true;

			Intent cacheIntent = new Intent("com.quarolio.Howes.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here and unregistered in onStop. A null field means not
		// registered.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.quarolio.Howes.broadcast.STATE_CHANGED");
			
			intentFilter.addAction("com.quarolio.Howes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.quarolio.Howes.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.quarolio.Howes.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.quarolio.Howes.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.quarolio.Howes.FileDownloader.broadcast.DOWNLOADED");
			
			intentFilter.addAction("com.quarolio.Howes.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.quarolio.Howes.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.quarolio.Howes.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
			{
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.quarolio.Howes.AudioCache.broadcast.DOWNLOADED");
			
			intentFilter.addAction("com.quarolio.Howes.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.quarolio.Howes.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.quarolio.Howes.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.quarolio.Howes.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.quarolio.Howes.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.quarolio.Howes.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.quarolio.Howes.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Until the audio service connects, this only refreshes the seek bar reference.
		// onServiceConnected calls it again with the service present.
		syncPlaybackUi();
	}
	
	//  Audio progress blink feature
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
	{
		// Each run flips the time text between visible and invisible. Nothing changes while the
		// view has not been looked up.
		private boolean blinkState = false;

		public void run()
		{
			if (currentTimeText != null)
            {
				if (blinkState)
				{
                    currentTimeText.setVisibility(View.VISIBLE);
                }
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * This is true when the service plays this playlist, regardless of which track is shown.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * This is also true only when the service's current track is the one shown here.
	 */
	private boolean isCurrentTrackActive()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))
			&& (audioService.currentTrackIndex == trackIndex);
	}

	private int getSeekPosition()
	{
		// Returns milliseconds, the seek bar's unit, or 0 when the bar is not in the layout.
		if (getSeekBar() != null) return seekBar.getProgress();
		return 0;
	}

	private String getCurrentUri()
	{
		if ((playlist != null) && (playlist.getItem(trackIndex) != null))
		{
			return playlist.getItem(trackIndex).uri;
		}

		// Also empty when no track is loaded. Receivers reject empty URIs, so an empty result never
		// matches a broadcast.
		return "";
	}

	/**
	 * Without the cache service no download is offered.
	 */
	private boolean canDownload(String uri)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getStatus(uri);

			if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)
				|| (state == CacheItem.CacheState.DOWNLOADED) || (state == CacheItem.CacheState.PLAYING))
			{
				//  Cannot download when downloading is in progress or was completed successfully or is playing
				return false;
			}

			return true;
		}

		return false;
	}
	
	/**
	 * A download counts as cancellable from being queued until its transfer ends.
	 */
	private boolean isDownloadPending(String uri)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getStatus(uri);

			if (state == CacheItem.CacheState.QUEUED)
			{
				//  Download has been requested but has not yet started - should be able to cancel
				return true;
			}

			if (state == CacheItem.CacheState.DOWNLOADING)
			{
				//  Download has started - should be able to cancel
				return true;
			}
		}

		return false;
	}

	private boolean shouldStream(String uri)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getStatus(uri);

			if ((state == CacheItem.CacheState.STREAMING) || (state == CacheItem.CacheState.DOWNLOADING)
				|| (state == CacheItem.CacheState.DOWNLOADED) || (state == CacheItem.CacheState.PLAYING)
				|| (state == CacheItem.CacheState.PAUSED))
			{
				//  Do not render the stream option because the episode is either already streaming, downloading, downloaded, playing, or paused
				return false;
			}
			
			return true;
		}
		
		return false;
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		final public void onClick(View view)
		{
			playWithMode(playMode);
		}
	}

	/**
	 * The playlist is pushed into the service before any PLAY intent, so the TRACK_INDEX extra
	 * refers to this playlist. A remote item that is excluded or not downloadable falls through
	 * without any action.
	 */
	private void playWithMode(PlayMode mode)
	{
		if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
		{
			//  Load the playlist into the audio service
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistChanged(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				if ((item.isLocalFile() == false) && (item.isAssetFile() == false))
				{
					if ((item.isExcluded() == false) && (item.isDownloadable()))
					{
						if (cacheService != null)
						{
							// A downloaded file always plays from the cache, whatever the mode.
							// The label says STREAMING only when the service is already streaming
							// this same file.
							if (cacheService.isDownloaded(item.uri))
							{
								//  Play the downloaded file
								Intent intent = new Intent("com.quarolio.Howes.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.quarolio.Howes.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.quarolio.Howes.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.quarolio.Howes.extra.SEEK_TO", seekPosition);
								// The start position is written to the cache before playback so it
								// survives if the page stops before the first position broadcast.
								// Positions are in milliseconds.
								cacheService.setProgress(item.uri, seekPosition);

								if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()))
								{
									showCacheStatus(CacheItem.CacheState.STREAMING);
								}
								else
								{
									showCacheStatus(CacheItem.CacheState.PLAYING);
								}

								startPlayback(intent);
							}
							else if (mode == PlayMode.STREAM)
							{
								//  Stream the file
								Intent intent = new Intent("com.quarolio.Howes.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.quarolio.Howes.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.quarolio.Howes.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.quarolio.Howes.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.uri, seekPosition);

								if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingFromFile()))
								{
									showCacheStatus(CacheItem.CacheState.PLAYING);
								}
								else
								{
									showCacheStatus(CacheItem.CacheState.STREAMING);
								}

								startPlayback(intent);
							}
							else if (canDownload(item.uri))
							{
								//  Download the file and play it when done
								String uri = item.uri;

								if ((uri != null) && (uri.length() > 0))
								{
									// The cache writes to external storage, so the download is
									// refused with a message when that storage is unavailable.
									if (StorageUtils.isExternalStorageAvailable())
									{
										cacheService.setProgress(item.uri, getSeekPosition());

										if (cacheService.download(uri, false, true) == false)
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					//  Play the item directly
					Intent intent = new Intent("com.quarolio.Howes.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.quarolio.Howes.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.quarolio.Howes.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.quarolio.Howes.extra.SEEK_TO", seekPosition);

					if (cacheService != null)
					{
						cacheService.setProgress(item.uri, seekPosition);
					}

					showCacheStatus(CacheItem.CacheState.PLAYING);
					startPlayback(intent);
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		//  Handle broadcast messages from the audio service
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            // UI changes apply only when the broadcast is for player type 2, carries an item, and
            // the service's current track is the one shown here. Any other state broadcast,
            // including one about another track, resets this page to the stopped look.
            if ("com.quarolio.Howes.broadcast.STATE_CHANGED".equals(action))
            {
                //  Playback state change
                String stateName = intent.getStringExtra("com.quarolio.Howes.extra.STATE");
                int playerType = intent.getIntExtra("com.quarolio.Howes.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.quarolio.Howes.extra.CURRENT_ITEM");

                //  Check for the case where there is a current item, the trackIndex is current, and the current audio item matches the current track
                if ((playerType == 2) && (playlist != null)
                    && (audioItem != null)
					&& (playlist.getCurrentIndex() == trackIndex) && (audioItem.isSameItem(playlist.getCurrentItem())))
                {
                    //  Playback state change
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        //  Reflect on the audio service's current values
                        syncPlaybackUi();
                        stopBlink();
                        
						//  Display the current cache status
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        //  Cannot reflect on the audio service's current values
                        startBlink();
						//  Display the cache status
						showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        //  Reflect stopped state
						resetProgress();
                        stopBlink();
						//  Display the cache status
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        //  Reflect preparing state
                        stopBlink();
						//  Display the cache status
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							
							if ((currentItem != null) && (currentItem.isDownloadable()))
							{
								if ((cacheService == null) || (cacheService.isDownloaded(currentItem.uri) == false))
								{
									//  The track is streamed - show buffering
									setStatusText(getString(R.string.buffering));
								}
							}
						}
                    }

                    //  Reflect that the currently playing audio (file) has changed
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                        //  Enable or disable the Goto Current Track options menu item when playing state changes
                        updateGotoItem();
                    }
                }
                else
                {
                    //  Stop the UI at this point
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if ("com.quarolio.Howes.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are in milliseconds. Besides moving the bar, each update is stored in
                // the cache so the resume point is current.
                String filename = intent.getStringExtra("com.quarolio.Howes.extra.FILE");

                if (isCurrentFile(filename))
                {
                    //  Current track is still prepared and loaded
                    int seekPosition = intent.getIntExtra("com.quarolio.Howes.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatPosition(seekPosition));
                    }

                    if (cacheService != null)
                    {
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("com.quarolio.Howes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
				//  Now-playing text changes are ignored
            }
            else if ("com.quarolio.Howes.broadcast.TRACK_CHANGED".equals(action))
            {
                //  Track change broadcast received
                int trackIndexValue = intent.getIntExtra("com.quarolio.Howes.extra.TRACK_INDEX", -1);

                // A different index means the service moved on, and the page follows it to the new
                // track.
                if (trackIndexValue != trackIndex)
                {
                    //  Call to update the UI and prevent redundant calls
                    loadTrack(trackIndexValue);
                }
            }
            else if ("com.quarolio.Howes.broadcast.ERROR".equals(action))
            {
                //  Render the error status
                if (audioService != null)
                {
                    // Errors are shown only while the audio service is bound.
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		//  Handle broadcast messages from the audio cache service
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.quarolio.Howes.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.quarolio.Howes.extra.FILENAME");

				// Only a load of this podcast's cache file refreshes the status, position and menu.
				if ((filename != null) && (filename.equals("Podcast26192_cache.dat")))
				{
					refreshCacheStatus(getCurrentUri());
					restoreProgress(getCurrentUri());
					updateDownloadMenuItems();
				}
			}
			else if ("com.quarolio.Howes.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				//  Download has started - track is queued or fetching
				String uri = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.quarolio.Howes.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.quarolio.Howes.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				//  Download was (already) completed successfully
				String uri = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
				{
					boolean autoplay = intent.getBooleanExtra("com.quarolio.Howes.extra.AUTOPLAY", false);

					if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);

					updateDownloadMenuItems();

					if (autoplay)
					{
						//  Auto-play the newly downloaded file
						Intent audioIntent = new Intent("com.quarolio.Howes.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						//  Show the playing state
						showCacheStatus(CacheItem.CacheState.PLAYING);
						
						//  Reset the progress to the current audio service position
						if ((uri != null) && (cacheService != null) && (playlist != null))
						{
							// -1 stands for no bound audio service. Then only the status is stored
							// and the saved progress is kept.
							int position = -1;
							
							if (audioService != null)
							{
								position = audioService.getPosition();
							}
							
							if (position != -1)
							{
								cacheService.setProgressAndStatus(uri, position, CacheItem.CacheState.PLAYING);
							}
							else
							{
								cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
						}
						
						// No SEEK_TO is added here, unlike the other PLAY intents.
						audioIntent.putExtra("com.quarolio.Howes.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.quarolio.Howes.extra.PLAYER_TYPE", 2);
						startPlayback(audioIntent);
					}
					else
					{
                        //  Do not auto-play the newly downloaded file

                        //  Show download status
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						
						//  Reset the cache status
						if ((uri != null) && (cacheService != null) && (playlist != null))
						{
							int position = -1;
							
							if (audioService != null)
							{
								position = audioService.getPosition();
							}
							
							if (position != -1)
							{
								cacheService.setProgressAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.quarolio.Howes.AudioCache.broadcast.DELETED".equals(action))
			{
				//  The downloaded file was deleted
				String uri = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
				{
                    //  Handle the Deleted status change
                    setStatusText(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						// The deleted message stays for 4500 ms before the playback or cache
						// status replaces it.
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showCacheStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showCacheStatus(CacheItem.CacheState.PAUSED);
									}
									else if (cacheService != null)
									{
										//  Restore the status text after the status deleted message has been visible for a time
										showCacheStatus(cacheService.getStatus(getCurrentUri()));
									}
								}
								else if (cacheService != null)
								{
									//  Restore the status text after the status deleted message has been visible for a time
									showCacheStatus(cacheService.getStatus(getCurrentUri()));
								}

                                //  Update the available context menu options
                                updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast26192_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.quarolio.Howes.AudioCache.broadcast.CANCELLED".equals(action))
			{
				//  The download was cancelled
				String uri = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.quarolio.Howes.AudioCache.broadcast.ERROR".equals(action))
			{
				//  Error receiving download completed notification
				String uri = intent.getStringExtra("com.quarolio.Howes.extra.FILE");

				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
				{
                    String message = intent.getStringExtra("com.quarolio.Howes.extra.ERROR_MESSAGE");

                    if ((message != null) && (message.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
					updateDownloadMenuItems();
				}
			}
			else if ("com.quarolio.Howes.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				//  Handle any other cache status change (catch event-driver states like playing in case the episode was not current at the start of playback)
				String uri = intent.getStringExtra("com.quarolio.Howes.extra.FILE");

				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
				{
					String statusName = intent.getStringExtra("com.quarolio.Howes.extra.STATUS");
					
					if (statusName != null)
					{
						// valueOf throws on a status name that is not a CacheState constant.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						showCacheStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
        }
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		//  Handle broadcast messages from the file downloader
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.quarolio.Howes.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
				{
					//  Update the progress indicator
					long progressBytes = intent.getLongExtra("com.quarolio.Howes.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.quarolio.Howes.extra.TOTAL_BYTES", 0);

					// A total of 0 or less means an unknown size. Then only the byte count is
					// shown and the progress bar is left untouched.
					if (totalBytes > 0)
					{
						setStatusText(TimeFormat.formatDownloadProgress(context, progressBytes, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize)));

						int kilobytes = TimeFormat.toKilobytes(progressBytes);
						int totalKilobytes = TimeFormat.toKilobytes(totalBytes);
						
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null)
						{
							// Both values are in the units of TimeFormat.toKilobytes. The bar
							// hides once progress reaches the total.
							downloadProgress.setMax(totalKilobytes);
							downloadProgress.setProgress(kilobytes);

							if (kilobytes < totalKilobytes)
							{
								downloadProgress.setVisibility(View.VISIBLE);
							}
							else
							{
								downloadProgress.setVisibility(View.GONE);
							}
						}
					}
					else
					{
						setStatusText(TimeFormat.formatDownloadBytes(context, progressBytes,
							context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenuItems();
				}
			}
			else if ("com.quarolio.Howes.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					
					//  Update the progress indicator
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}

					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			}
			else if ("com.quarolio.Howes.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
				{
                    String message = intent.getStringExtra("com.quarolio.Howes.extra.ERROR_MESSAGE");

                    if ((message != null) && (message.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

					//  Update the progress indicator
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}

					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			}
        }
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		//  Store the playback progress in the cache ("playlist cache")
		if (cacheService != null)
		{
			//  Indicate to the cache service that it should save the cache
			cacheService.saveCache("Podcast26192_cache.dat");
		}
		else
		{
			//  The cache service is not available at the moment
			Intent intent = new Intent("com.quarolio.Howes.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.quarolio.Howes.extra.FILENAME", "Podcast26192_cache.dat");
			startService(intent);
		}
		
		if (serviceBound || serviceBindRequested)
		{
			// A bind still waiting for its connection is undone as well. Unbinding resets the
			// request flags so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// View references are dropped here and looked up again on next use.
		statusText = null;
		seekBar = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				
				// Go to current track is shown only when the service plays this playlist and its
				// current track differs from the one shown.
				gotoCurrentItem.setVisible(activePlaylist && (currentTrack != -1)
					&& (currentTrack != trackIndex));
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		
		if ((downloadEnabled) && (cacheService != null) && (playlist != null))
		{
			String currentUri = getCurrentUri();
			AudioItem downloadableAudio = playlist.getItem(trackIndex);
			boolean downloadable = (downloadableAudio != null) && (downloadableAudio.isDownloadable())
				&& (cacheService.isDownloaded(currentUri) == false);
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && canDownload(currentUri));
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadable && isDownloadPending(currentUri));
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An index with no item is ignored, so trackIndex changes only when a track is actually shown.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null)
			{
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String date = item.date;
	
				//  Make the upload date much more readable
				if ((date != null) && (date.length() > 0))
				{
					//  Only modify valid dates - show empty dates as empty, incomprehensible date will display as is
					Date parsed = DateParser.parse(date);
					Date now = new Date();
					
					if (parsed != null)
					{
						//  Show the date in a human-readable relative format
						date = DateUtils.getRelativeTimeSpanString(
								parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
				}
				else
				{
					date = "";
				}
				
				TextView titleText = (TextView)findViewById(R.id.title_text);
				
				if (titleText != null) titleText.setText(title);
	
				String trackText = null;
				TextView trackView = (TextView)findViewById(R.id.track_text);
		
				// The x_of_y text is 1-based: index 0 in a 12-item playlist is formatted with 1
				// and 12.
				if ((this.trackIndex != -1) && (playlist != null))
				{
					trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
				
					if (trackView != null)
					{
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackView != null) trackView.setVisibility(View.GONE);
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
		
				if ((date != null) && (date.length() > 0))
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
					{
						dateText.setVisibility(View.GONE);
					}
				}

				//  Load description
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				
				if (descriptionText != null)
				{
					if (description != null)
					{
						descriptionText.setText(description);
					}
					else
					{
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				
				//  Fill the artist heading, divider, and text with artists (when they exist)
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistDivider = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				
				String artistText = (item.artist != null) ? item.artist : "";
				
				if (artistText.length() > 0)
				{
					//  The artist text exists - show these elements
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.VISIBLE);
					}
					
					if (artistTextView != null)
					{
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					//  The artist text does not exist - hide these elements
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.GONE);
					}
					
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				//  Show the cache status for the current URI
				refreshCacheStatus(item.uri);
				
				//  Show the current progress stored in the cache for the URI
				restoreProgress(item.uri);

				// The bar's maximum is the feed duration converted to milliseconds, e.g. 90 s
				// gives 90000. A duration of 0 leaves the previous maximum in place.
				if (item.durationSeconds > 0)
				{
					String totalTimeString = TimeFormat.formatDuration(item.durationSeconds);
					setTotalTime(totalTimeString);
					
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}
				
				//  Update the goto current option
				updateGotoItem();

				//  Update the other download options
				updateDownloadMenuItems();
				
				//  Update the play/pause buttons
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
					
					// Mirrors the STATE_CHANGED handling so a track loaded while audio is running
					// shows the right status without waiting for a broadcast.
					AudioService.PlaybackState playbackState = audioService.getState();

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						//  Reflect on the audio service's current values
						syncPlaybackUi();
						stopBlink();
						
						//  Render the download status
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						//  Cannot reflect on the audio service's current values
						startBlink();
						//  Render the download status
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						//  Reflect stopped state
						resetProgress();
						stopBlink();
						//  Render the download status
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						//  Reflect preparing state
						stopBlink();
						//  Display the cache status
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(this.trackIndex);
							
							if ((currentItem != null) && (currentItem.isDownloadable()))
							{
								if ((cacheService == null) || (cacheService.isDownloaded(currentItem.uri) == false))
								{
									//  The track is streamed - show buffering
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				new StringBuilder("Podcast (").append(ParentNameFormatter.format(this, parentIndex)).append(")");
			}
		}
	}
	
	private class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	}
	
	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null)
            && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex))
		{
            //  Instruct the service to pause the audio
			
			//  Set the paused status before sending the pause broadcast
			//  so only one deliberately paused episode is displayed as paused
			if (cacheService != null) cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);

            Intent intent = new Intent("com.quarolio.Howes.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
	
	private void updateDownloadMenuItems()
	{
		boolean changed = false;
		
		// The options menu is invalidated only when some visibility actually changed, avoiding
		// rebuilds on every progress broadcast.
		if ((cacheService != null) && (playlist != null))
		{
			String currentUri = getCurrentUri();
			AudioItem downloadableAudio = playlist.getItem(trackIndex);
			boolean downloadable = (downloadableAudio != null) && (downloadableAudio.isDownloadable())
				&& (cacheService.isDownloaded(currentUri) == false);
			
			if (downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = downloadable && canDownload(currentUri);
				
				if (oldVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean cacheDownloading = (cacheService != null) && (cacheService.getStatus(currentUri) == CacheItem.CacheState.DOWNLOADING);
				boolean newVisible = downloadable && cacheDownloading;
				
				if (oldVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = cacheService.isDownloaded(getCurrentUri());
				
				if (oldVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					changed = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		
		if (changed) supportInvalidateOptionsMenu();
	}
	
	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean oldVisible = gotoCurrentItem.isVisible();
			// The option hides when the service is unbound, no track is loaded, or the shown track
			// is already current.
			boolean visible = (audioService != null) && (trackIndex != -1) && (isPlaylistActive());
			
			if (visible)
			{
				//  Current track index exists and the audio service's playlist is the current playlist
				int currentTrack = playlist.getCurrentIndex();
				
				visible = (currentTrack != trackIndex);
			}
			
			// The menu is invalidated only on a change, since this runs on every state broadcast.
			if (oldVisible != visible)
			{
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}
	
	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}
	
	private void resetProgress()
	{
		if (getSeekBar() != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	/**
	 * Null and empty names never match, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String filename)
	{
		return ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri())));
	}
	
	private void restoreProgress(String filename)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(filename);
			
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.formatPosition(progress));
				}
			}
		}
	}
	
	private void refreshCacheStatus(String filename)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getStatus(filename);
			showCacheStatus(state);
		}
	}
	
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState backup)
	{
		// An unbound cache counts as NONE. For example, NONE with backup PLAYING gives PLAYING,
		// and DOWNLOADED is returned as is.
		CacheItem.CacheState state = (cacheService != null) ? cacheService.getStatus(filename) : CacheItem.CacheState.NONE;

		if (state == CacheItem.CacheState.NONE)
		{
			//  Missing cache item status - use the backup value provided
			return backup;
		}

		return state;
	}

	private void setStatusText(String status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			//  Set the status text
			statusText.setText(status);
		}
	}

	private void showCacheStatus(CacheItem.CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			// Stopped and ready states show no text rather than a label.
			if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY))
			{
				//  Replace the status with an empty string
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getText(this));
			}
		}
	}

	private void syncPlaybackUi()
	{
		// The seek bar is looked up on every call because onStop clears the reference. The change
		// listener is also re-attached each time.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if ((seekBar != null) && (audioService != null))
		{
			boolean currentlyPlaying = (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist()))
				&& (audioService.currentTrackIndex == trackIndex);
			
			if ((audioService.isReady()) && (currentlyPlaying))
			{
				//  The playback service is ready to synchronize playback position
				seekBar.setMax(audioService.getDuration());
				int playbackPosition = audioService.getPosition();
				
				if (playbackPosition > 0)
				{
					seekBar.setProgress(playbackPosition);
					setCurrentTime(TimeFormat.formatPosition(playbackPosition));
				}
				else
				{
					//  Playback is prepared but the playback position may not be reset
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
	
				if (duration > 0)
				{
					setTotalTime(TimeFormat.formatPosition(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying())
				{
					// The periodic position refresh is started only while audio is actually
					// playing. Paused or stopped playback leaves the bar where it is.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else
			{
				//  The playback service is NOT ready to synchronize playback position
				AudioItem currentItem = null;

				if (playlist != null)
				{
					currentItem = playlist.getItem(trackIndex);	
				}
				
				if ((cacheService != null) && (currentItem != null))
				{
					int progress = cacheService.getProgress(currentItem.uri);
					
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.formatPosition(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			//  Listen for the user's scrubbing of the seekbar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek the service, and only for the active track. For any
					// other track the new position is stored in the cache, so the next play starts
					// from it via getSeekPosition.
					if ((fromUser) && (audioService != null))
					{
						boolean currentlyPlaying = (playlist != null)
							&& (playlist.isSameAs(audioService.getPlaylist()))
							&& (audioService.currentTrackIndex == trackIndex);
						
						if (currentlyPlaying)
						{
							//  Seek to the position the user moved the thumb bar (the progress)
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormat.formatPosition(progress));
						
						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying && currentlyPlaying);
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);

		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The service is started before binding so playback keeps running after onStop unbinds.
	 * Binding here only happens when no connection exists yet. Otherwise the UI is re-synced at
	 * once.
	 */
	private void startPlayback(Intent intent)
	{
		startService(intent);

		if (serviceBound == false)
		{
			//  Not bound
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			//  Already bound
			syncPlaybackUi();
		}
	}

    private ServiceConnection audioConnection = new ServiceConnection()
    {
		public void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			// If the binder's reference yields null, serviceBound stays false and onStart will
			// request a new bind.
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
			
			if (audioService != null)
			{
				//  Bound
				serviceBound = true;

				//  Enable buttons and progress bar (if the playlist is loaded into the audio service and the current track is set to playlist.currentitem)
				syncPlaybackUi();
	
				//  Load playlist
				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// The service keeps its own playlist while it is preparing, playing or paused,
					// so opening another podcast page never interrupts audio. It is replaced only
					// when it is empty or idle. When both describe the same playlist, the
					// service's instance is adopted so both sides share one current index.
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						//  The audio service does have a playlist
						if (playlist.isSameAs(servicePlaylist))
						{
							//  The activity playlist is the same as the audio service playlist - use the service's playlist copy
							playlist = servicePlaylist;
						}
						else if ((servicePlaylist.state == AudioService.PlaybackState.Preparing)
                                || (servicePlaylist.state == AudioService.PlaybackState.Playing)
                                || (servicePlaylist.state == AudioService.PlaybackState.Paused))
						{
							//  If the audio service is loading a playlist for playback, do not switch playlists
						}
						else
						{
							//  The activity and service playlists differ, and the audio service playlist is not being loaded or played
							//  Set the audio service's current playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						//  The audio service does not have a playlist - store the activity load as current
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					//  Ensure the options menu "Goto Current Track" is enabled as necessary
					supportInvalidateOptionsMenu();
					
        			if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused))
        			{
        				AudioItem currentItem = playlist.getCurrentItem();
        				
        				if ((currentItem != null) && (currentItem.isSameItem(audioService.getCurrentItem())))
        				{
        					startBlink();
        				}
        			}
				}
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					
					// With no playlist of its own, the page adopts the service's playlist only if
					// it was queued by player type 2 and names this activity class (fully or in
					// part). It then shows the service's current track.
					if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
					{
						//  The audio service has a valid, non-empty, podcast playlist in-queue
						//  Check to see if the podcast playlist is related to the activity on which it was started
						String activityClassName = getClass().getName();

						if ((activityClassName.equals(servicePlaylist.activityName)) || (activityClassName.contains(servicePlaylist.activityNamePart)))
						{
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
    
		public void onServiceDisconnected(ComponentName arg)
		{
			serviceBound = false;
			audioService = null;
		}
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		public void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			// cacheServiceBound is set even when the reference yields null, so onStart will not
			// rebind until onServiceDisconnected or onStop clears it.
			cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
			cacheServiceBound = true;
			//  Load the cache (from the local file specified)
			
			if (cacheService != null)
			{
				//  Load the playlist cache
				cacheService.switchCacheFile("Podcast26192_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						refreshCacheStatus(item.uri);
						
						//  If this track is not the one loaded in the audio service,
						//  then show the current progress stored in the cache for the URI
						boolean currentlyPlaying = (audioService != null) && (playlist != null)
							&& (playlist.isSameAs(audioService.getPlaylist()))
							&& (audioService.currentTrackIndex == trackIndex);
						
						// The active track's position comes from the audio service via
						// syncPlaybackUi and seekUpdater. Only other tracks show the position
						// stored in the cache.
						if (currentlyPlaying == false)
						{
							restoreProgress(item.uri);
						}
					}
					
					updateDownloadMenuItems();
				}
			}
		}

        public void onServiceDisconnected(ComponentName arg)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    
    /**
     * This re-posts itself every 1000 ms while playing and stops when playback pauses or stops.
     * syncPlaybackUi restarts it.
     */
    private Runnable seekUpdater = new Runnable()
    {
		public void run()
		{
			if ((seekBar != null) && (audioService != null))
			{
				boolean isPlaying = audioService.isPlaying();
				boolean isPaused = audioService.isPaused();
				
				if ((isPlaying) || (isPaused))
				{
					//  The audio is playing or is paused while playing
					boolean currentlyPlaying = (playlist != null)
						&& (playlist.isSameAs(audioService.getPlaylist()))
						&& (audioService.currentTrackIndex == trackIndex);
	
					if (currentlyPlaying)
					{
						int playbackPosition = audioService.getPosition();
						
						if (playbackPosition > 0)
						{
							seekBar.setProgress(playbackPosition);
							setCurrentTime(TimeFormat.formatPosition(playbackPosition));
						}
						else
						{
							//  Playback is prepared but the playback position may not be reset
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
	
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The running flag prevents posting the blink task twice when Paused arrives again.
	 */
	private void startBlink()
	{
		if (blinkHelper != null)
		{
			if (blinkHelper.running == false)
			{
				blinkHelper.handler.postDelayed(blinkHelper.task, blinkHelper.delayMillis);
				blinkHelper.running = true;
			}
		}
	}

	private void stopBlink()
	{
		// Nothing is stopped until the time text view has been looked up. The text is then left
		// visible.
		if ((blinkHelper != null) && (currentTimeText != null))
		{
			blinkHelper.handler.removeCallbacks(blinkHelper.task);
			blinkHelper.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		//  Handle page swatch color overrides system decor color
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout topOfPage = (LinearLayout)findViewById(R.id.episode_header);

			if (topOfPage != null)
			{
				topOfPage.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(int textColor)
	{
        // When the theme attribute cannot be resolved (0), themeColor keeps its previous value,
        // initially 0xDFFFFFFF.
        if (textColor == -1)
		{
			//  Use the default
			int themeAttribute = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	
			if (themeAttribute != 0)
			{
				//  Successfully obtained the theme resource ID - get the theme color
				int attrValue = ThemeUtils.getAttrValue(this, themeAttribute);
				themeColor = ThemeUtils.getColor(attrValue);
			}
		}
        else
		{
			themeColor = textColor;
		}

		//  Apply set theme color to the play and pause buttons
		ImageView play = (ImageView)findViewById(R.id.play);
		
		if (play != null)
		{
			play.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		
		if (pause != null)
		{
			pause.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		//  Apply set theme color to time indicator
		TextView currentTime = (TextView)findViewById(R.id.time_current);

		if (currentTime != null)
		{
			currentTime.setTextColor(themeColor);
		}

		//  Apply set theme color to status text
		TextView statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			statusText.setTextColor(themeColor);
		}

		//  Apply set theme color to total time
		TextView totalTime = (TextView)findViewById(R.id.time_total);

		if (totalTime != null)
		{
			totalTime.setTextColor(themeColor);
		}

		//  Apply set theme color to track index - x of y
		TextView trackView = (TextView)findViewById(R.id.track_text);

		if (trackView != null)
		{
			trackView.setTextColor(themeColor);
		}

		//  Apply set theme color to date
		TextView date = (TextView)findViewById(R.id.date_text);

		if (date != null)
		{
			date.setTextColor(themeColor);
		}
	}
}
