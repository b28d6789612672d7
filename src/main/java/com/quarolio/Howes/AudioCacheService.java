package com.quarolio.Howes;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.quarolio.Howes.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Bridges callers to an in-memory CacheStore and to separate downloader, saver and loader
 * services, which all report back through broadcasts. Every CacheStore read falls back to a
 * default when cache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
    private CacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Names the save in flight, or is empty when none. Saver replies are accepted only for this
     * name.
     */
    private String saveFileName;
    /**
     * Names the load in flight, or is empty when none. Loader replies are accepted only for this
     * name.
     */
    private String loadFileName;

    // We keep track of the passed filename to optimize our saving and loading
    private String loadedFileName = "";
    /**
     * Set and cleared together with saveFileName.
     */
    private boolean saving;
    /**
     * Set and cleared together with loadFileName.
     */
    private boolean loading;

    // We keep the name of a file to load in case we try loading while we are
    // still saving.
    private String pendingFileName = "";

    private final Handler handler = new Handler();

    /**
     * The controller's listener. It is called after the STATUS_CHANGE broadcast for each state
     * change.
     */
    private CacheListener listener = null;

    /**
     * FileDownloaderReceiver processes broadcasts from the FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarolio.Howes.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.quarolio.Howes.extra.FROM_URI");
                // A missing or empty URI, or one the cache does not know, is ignored and nothing
                // is broadcast.
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String toPath = intent
                                .getStringExtra("com.quarolio.Howes.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheState.DOWNLOADING);

                        // Notify all receivers that the URI has started being downloaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.quarolio.Howes.AudioCache.broadcast.DOWNLOADING");
                        // Every broadcast carries CATEGORY_DEFAULT. A receiver's filter must
                        // declare that category to match, as the filters in onCreate do.
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.quarolio.Howes.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.quarolio.Howes.extra.TO_PATH", toPath);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.quarolio.Howes.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.quarolio.Howes.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String toPath = intent
                                .getStringExtra("com.quarolio.Howes.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees isDownloaded return true.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheState.DOWNLOADED);
                        // Autoplay is passed through unchanged, so whoever receives the DOWNLOADED
                        // broadcast can decide whether to start playback.
                        boolean autoplay = intent.getBooleanExtra(
                                "com.quarolio.Howes.extra.AUTOPLAY", false);

                        // Notify all receivers that the URI has been downloaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.quarolio.Howes.AudioCache.broadcast.DOWNLOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.quarolio.Howes.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.quarolio.Howes.extra.TO_PATH", toPath);
                        broadcastIntent.putExtra("com.quarolio.Howes.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.quarolio.Howes.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.quarolio.Howes.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheState.CANCELLED);
                    }
                }
            } else if ("com.quarolio.Howes.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.quarolio.Howes.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheState.ERROR);
                        String errorMessage = intent
                                .getStringExtra("com.quarolio.Howes.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is forwarded in ERROR_MESSAGE,
                        // with the uri in FILE. Otherwise the generic error is sent, with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Broadcast error with the message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.quarolio.Howes.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.quarolio.Howes.extra.FILE", fromUri);
                            broadcastIntent.putExtra("com.quarolio.Howes.extra.ERROR_MESSAGE", errorMessage);
                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * AudioCacheSaverReceiver processes broadcasts from the AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarolio.Howes.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filepath = intent
                        .getStringExtra("com.quarolio.Howes.extra.FILENAME");
                // Replies are matched against the save in flight. A reply for an earlier or
                // different filename is ignored, and so is one arriving after onDestroy has
                // cleared saveFileName.
                if (filepath != null && filepath.equals(saveFileName)) {
                    // Notify everybody that we've saved the cache
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quarolio.Howes.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.quarolio.Howes.extra.FILENAME", filepath);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    saveFileName = "";
                    // A pending load resumes after the save succeeds, is cancelled or fails alike,
                    // so a file switch started by switchCacheFile always goes on to the load.
                    // pendingFileName is cleared here as well, because loadCache skips the load,
                    // and leaves the name set, when that same file is already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.quarolio.Howes.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filepath = intent
                        .getStringExtra("com.quarolio.Howes.extra.FILENAME");
                if (filepath != null && filepath.equals(saveFileName)) {
                    broadcastCancelled(filepath);
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.quarolio.Howes.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filepath = intent
                        .getStringExtra("com.quarolio.Howes.extra.FILENAME");
                if (filepath != null && filepath.equals(saveFileName)) {
                    broadcastError();
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheLoaderReceiver processes broadcasts from the AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarolio.Howes.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filepath = intent
                        .getStringExtra("com.quarolio.Howes.extra.FILENAME");
                if (filepath != null
                        && filepath.equals(loadFileName)) {
                    // Update the loaded filename and cache
                    loadedFileName = filepath;
                    // The loaded map replaces the whole cache. The old map's listener does not
                    // carry over, so the listener is attached again below; without that, state
                    // changes on the new map would neither be broadcast nor reach the controller.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.quarolio.Howes.extra.AUDIO_CACHE");

                    // Check to see if this was our pending load filename
                    if (filepath.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // We'll notify UI to update whether a file is downloaded
                    // or not.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStateChanged(String uri, CacheState state) {
                            broadcastStatusChange(uri, state);
                            if (listener != null) {
                                listener.onStateChanged(uri, state);
                            }
                        }
                    });

                    // Broadcast that we've loaded the cache from storage.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quarolio.Howes.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.quarolio.Howes.extra.FILENAME", filepath);
                    sendBroadcast(broadcastIntent);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.quarolio.Howes.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filepath = intent
                        .getStringExtra("com.quarolio.Howes.extra.FILENAME");
                if (filepath != null && filepath.equals(loadFileName)) {
                    broadcastCancelled(filepath);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.quarolio.Howes.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filepath = intent
                        .getStringExtra("com.quarolio.Howes.extra.FILENAME");
                if (filepath != null && filepath.equals(loadFileName)) {
                    broadcastError();
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Returns the {@link CacheItem} associated with the given uri.
     * 
     * @param uri The uri of the item.
     * 
     * @return {@link CacheItem} object
     */
    @Override
    public final CacheItem getItem(String uri) {
        // Without a cache, an empty item is returned instead of null.
        return (cache != null ? cache.getItem(uri) : CacheItem.empty());
    }

    /**
     * Returns the current cache directory.
     *
     * @return the path of the cache directory
     */
    @Override
    public final String getCacheDirectory() {
        return (cache != null ? cache.getCacheDirectory() : "");
    }

    /**
     * Sets the {@link CacheListener} to get notified of changes within
     * {@link CacheItem}s.
     *
     * @param listener {@link CacheListener}
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the download progress of the {@link CacheItem}.
     * 
     * @param uri
     * @param progress
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Sets both the progress and status of the item.
     * 
     * @param uri      The uri of the item.
     * @param progress
     * @param status
     */
    @Override
    public final void setProgressAndStatus(String uri, int progress,
            CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    /**
     * Sets the status of the {@link CacheItem}.
     * 
     * @param uri
     * @param status
     */
    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Sets the file path of the {@link CacheItem}.
     */
    @Override
    public final void setFilePath(String uri, String filePath) {
        if (cache != null) {
            cache.setFilePath(uri, filePath);
        }
    }

    /**
     * Sets whether the {@link CacheItem} has been downloaded.
     */
    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Queues a {@link com.quarolio.Howes.FileDownloader} if necessary.
     *
     * @return true if the URI is scheduled for download or already cached.
     *         False otherwise.
     */
    public final boolean download(String uri, boolean overwrite,
            boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // First check to see if the item is already in the cache. If so, let
        // everyone know it has been downloaded
        if (overwrite || !cache.isDownloaded(uri)
                || !new File(cache.getFilePath(uri)).exists()) {
            if (StorageUtils.isStorageAvailable()) {
                // QUEUED goes through the cache listener, so a STATUS_CHANGE broadcast is sent
                // before the downloader starts.
                cache.setStatus(uri, CacheState.QUEUED);

                // First create the directory
                File dir = new File(cache.getCacheDirectory());
                dir.mkdirs();

                // A fresh path is created and stored for every download. The downloader is then
                // given the stored value.
                String filePath = cache.createFilePath(uri);
                cache.setFilePath(uri, filePath);

                // Call FileDownloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.quarolio.Howes.extra.FROM_URI", uri);
                intent.putExtra("com.quarolio.Howes.extra.TO_PATH",
                        cache.getFilePath(uri));
                intent.putExtra("com.quarolio.Howes.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.quarolio.Howes.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.quarolio.Howes.extra.OVERWRITE", false);

                // Add mime types that we don't accept
                ArrayList<String> mimeTypes = new ArrayList<String>();
                // A text/html reply, such as an error page served in place of audio, is rejected
                // rather than saved as the audio file.
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.quarolio.Howes.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
            } else {
                // With no storage the status is left unchanged and the caller gets false.
                return false;
            }
        } else {
            // Notify everyone that the URI is already in the store.
            String filePath = cache.getFilePath(uri);
            // An item already on disk is set to READY and announced as ALREADY_IN_CACHE, carrying
            // its path and the autoplay flag, so receivers can play it without a download.
            cache.setStatus(uri, CacheState.READY);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.quarolio.Howes.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.quarolio.Howes.extra.FROM_URI", uri);
            broadcastIntent.putExtra("com.quarolio.Howes.extra.TO_PATH", filePath);
            broadcastIntent.putExtra("com.quarolio.Howes.extra.AUTOPLAY", autoplay);
            sendBroadcast(broadcastIntent);
            return true;
        }

        return true;
    }

    /**
     * Called by the droid context when a connection is being created to this
     * service. Returns the extended binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Called by the droid context when a connection to this service is being
     * closed.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        // First see if we need to create a new cache
        if (cache == null || cache == AudioCacheMap.INSTANCE) {
            cache = new AudioCacheMap();
        }

        // Create CacheListener so we get notified of all status changes
        cache.setListener(new CacheListener() {
            @Override
            public final void onStateChanged(String url, CacheState state) {
                broadcastStatusChange(url, state);

                // Notify our controller if there is one
                if (listener != null) {
                    listener.onStateChanged(url, state);
                }
            }
        });

        // Register the FileDownloader receiver to get notified of download
        // progress
        if (downloaderReceiver == null) {
            // Create the Intent filter for our FileDownloader messages
            IntentFilter receiverFilter = new IntentFilter(
                    "com.quarolio.Howes.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.quarolio.Howes.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.quarolio.Howes.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.quarolio.Howes.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, receiverFilter);
            }
        }

        // Register the AudioCacheSaver to get notified when we're done
        // saving
        if (saverReceiver == null) {
            // Create the Intent filter for our AudioCacheSaver messages
            IntentFilter receiverFilter = new IntentFilter(
                    "com.quarolio.Howes.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.quarolio.Howes.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.quarolio.Howes.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, receiverFilter);
                saving = false;
                saveFileName = "";
            }
        }

        // Register the AudioCacheLoader to get notified when we're done
        // loading
        if (loaderReceiver == null) {
            // Create the Intent filter for our AudioCacheLoader messages
            IntentFilter receiverFilter = new IntentFilter(
                    "com.quarolio.Howes.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.quarolio.Howes.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.quarolio.Howes.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, receiverFilter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent within this application.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13, RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app.
        // Older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing saveFileName here keeps the final saveCache below from being skipped as a
            // duplicate of a save still in flight.
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }

        // Save our cache before the service is destroyed
        saveCache(loadedFileName);

        // reset our listener
        if (cache != null) {
            // Detaches the listener so the map no longer calls back into this service.
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Handles the actions sent to this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.quarolio.Howes.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.quarolio.Howes.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.quarolio.Howes.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Missing or empty names fall back to the default cache file. Save and load use
                // the same default, so they meet on the same file.
                filename = "com.quarolio.Howes_cache.dat";
            }

            saveCache(filename);
        } else if (action.equals("com.quarolio.Howes.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quarolio.Howes.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.quarolio.Howes_cache.dat";
            }

            loadCache(filename);
        } else if (action.equals("com.quarolio.Howes.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.quarolio.Howes.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.quarolio.Howes.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.quarolio.Howes.extra.AUTOPLAY", false);

            download(uri, overwrite, autoplay);
        } else if (action.equals("com.quarolio.Howes.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.quarolio.Howes.extra.FROM_URI");

            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // commands are pending.
        return START_NOT_STICKY;
    }

    /**
     * Streams our cache to disk.
     */
    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // Only save if we aren't already saving to the same filename.
        if (cache != null && !filename.equals(saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cache must be an AudioCacheMap to travel in the intent; any other CacheStore
            // fails this cast.
            intent.putExtra("com.quarolio.Howes.extra.AUDIO_CACHE",
                    (AudioCacheMap) cache);
            intent.putExtra("com.quarolio.Howes.extra.FILENAME", filename);
            saving = true;
            saveFileName = filename;
            startService(intent);
        }
    }

    /**
     * Loads up our cache from disk.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // Only load if we aren't already loading the same filename.
        if (cache != null && !filename.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quarolio.Howes.extra.FILENAME", filename);
            loading = true;
            loadFileName = filename;
            startService(intent);

            // Check to see if this was our pending load filename
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches to the cache stored in the given file, saving the currently
     * loaded cache first.
     * 
     * @param filename The name of the cache file.
     */
    public final void switchCacheFile(final String filename) {
        // Handle the different cases we may have in here...
        // No file currently has been loaded and we have a file passed
        // One file has been loaded and another has been passed with
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFileName)) {
                // Set the pendingFilename then save the cache
                pendingFileName = filename;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Cancels a current download
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }

        // Only a download that is in progress is cancelled.
        CacheState status = cache.getStatus(uri);
        if (status == CacheState.QUEUED) {
            // Queued items are left as they are.
        } else if (status == CacheState.DOWNLOADING) {
            // Cancelling is a start command to FileDownloader. The outcome comes back as its
            // CANCELLED broadcast, which sets the item's status.
            Intent cancelIntent = new Intent(
                    "com.quarolio.Howes.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.quarolio.Howes.extra.FROM_URI", uri);
            startService(cancelIntent);
        } else {
            return;
        }
    }

    /**
     * Deletes the downloaded file of the given uri.
     *
     * @return true if the uri was downloaded, false otherwise.
     */
    public final boolean deleteCachedFile(final String uri) {
        // Only files that are in our cache as downloaded are deleted.
        if (cache == null || uri == null || uri.length() <= 0
                || !StorageUtils.isStorageAvailable() || !cache.isDownloaded(uri)) {
            return false;
        }

        final String filePath = cache.getFilePath(uri);

        // If there isn't a filename set, just return true
        if (filePath == null || filePath.length() <= 0) {
            // An item marked downloaded but without a path counts as deleted, and its state is
            // left unchanged.
            return true;
        }

        File file = new File(filePath);
        if (file.exists()) {
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public final void onResult(boolean result) {
                    // This runs after deleteCachedFile has returned.
                    if (result) {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheState.READY);

                        // Notify all receivers that the file was deleted
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.quarolio.Howes.AudioCache.broadcast.DELETED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.quarolio.Howes.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.quarolio.Howes.extra.TO_PATH", filePath);
                        sendBroadcast(broadcastIntent);
                    } else {
                        String errorMessage = getString(
                                R.string.unable_to_delete_file,
                                filePath);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.quarolio.Howes.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.quarolio.Howes.extra.ERROR_MESSAGE", errorMessage);
                        // Here FILE carries the URI, and the readable text is in ERROR_MESSAGE.
                        broadcastIntent.putExtra("com.quarolio.Howes.extra.FILE", uri);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }).execute(filePath);
        } else {
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheState.READY);
        }

        return true;
    }

    /**
     * Generic Error. Notify everybody that an error occurred.
     */
    final void broadcastError() {
        // Broadcast error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quarolio.Howes.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error names no file, so FILE is sent empty.
        broadcastIntent.putExtra("com.quarolio.Howes.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that a change has occurred in a particular cache item.
     * 
     * @param uri    The CacheItem identifier that we have updated.
     * @param status The new status of the CacheItem.
     */
    final void broadcastStatusChange(String uri, CacheState status) {
        // Broadcast status change
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.quarolio.Howes.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name; receivers can turn it back into the enum with
        // CacheState.valueOf.
        broadcastIntent.putExtra("com.quarolio.Howes.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.quarolio.Howes.extra.FILE", uri);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Notify everybody that our cancellable action was cancelled (eg loading or
     * saving).
     *
     * @param filename
     */
    final void broadcastCancelled(String filename) {
        // Broadcast cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quarolio.Howes.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quarolio.Howes.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean contains(String uri) {
        return (cache != null ? cache.contains(uri) : false);
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return (cache != null ? cache.isDownloaded(uri) : false);
    }

    @Override
    public final int getProgress(String uri) {
        // Without a cache, progress is -1.
        return (cache != null ? cache.getProgress(uri) : -1);
    }

    @Override
    public final CacheState getStatus(String uri) {
        // Without a cache, every item reports NONE.
        return (cache != null ? cache.getStatus(uri) : CacheState.NONE);
    }

    @Override
    public final String getFilePath(String uri) {
        return (cache != null ? cache.getFilePath(uri) : "");
    }

    @Override
    public final String getFileName(String uri) {
        return (cache != null ? cache.getFileName(uri) : "");
    }

    @Override
    public final String createFilePath(String uri) {
        return (cache != null ? cache.createFilePath(uri) : "");
    }
}
