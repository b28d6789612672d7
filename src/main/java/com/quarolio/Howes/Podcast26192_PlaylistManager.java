/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. A static current playlist
 * is shared between requests: a successful load or expand replaces it, and a save writes it to a
 * private file. Each step records a PlaylistStatus both in the instance field and in a private
 * SharedPreferences entry, so the static isLoading, isSaving and isExpanding checks can read
 * progress from any context. Cancellation comes through onStartCommand, which runs on the main
 * thread as each intent arrives and flags the live storage and expander so the worker can stop and
 * report a cancelled status.
 */
package com.quarolio.Howes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast26192_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance; set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The Storage of the current load or save, replaced per request and read from the main thread
     * by onStartCommand and onDestroy so they can mark it CANCELLED.
     */
    private volatile Playlist.Storage storage;
    /**
     * The Expander of the current expand request, visible to onStartCommand and onDestroy so they
     * can cancel it while it runs.
     */
    private volatile Playlist.Expander expander;
    /**
     * Set by a CANCEL intent in onStartCommand; nothing in this class sets it back to false, so it
     * stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    public Podcast26192_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Podcast26192_PlaylistManager");
    }

    /**
     * Returns whatever the last successful load, expand or setCurrentPlaylist stored; null until
     * one of them has run in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads fileName into a fresh Storage and builds a Playlist only when the read was neither
     * cancelled nor FAILED and the file is young enough; otherwise it returns null. Example with
     * maxAge 86,400,000 (one day): a timestamp 90,000,000 ms old gives age > maxAge, so status
     * becomes STALE and null is returned; a timestamp in the future gives a negative age and is
     * STALE too. A maxAge of 0 or less skips the age test. A cancelled or FAILED read returns null
     * and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;

        // Stored in the field before the read starts, so a CANCEL arriving mid-read can flag this
        // storage.
        this.storage = new Playlist.Storage();

        Playlist.Storage l = this.storage;
        if (l != null) {
            try {
                // Sampled before the read, so the time the read takes is not added to the measured
                // age.
                long now = System.currentTimeMillis();
                l.read(this, fileName);
                if (!l.isCancelled() &&
                        l.state != Playlist.Storage.State.FAILED)
                {
                    long age = now - l.timestamp;
                    if (maxAge > 0 &&
                            (age < 0 ||
                                    age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(l, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own NOT_FOUND status, apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status that setStatus persisted, defaulting to UNKNOWN when no STATUS entry
     * exists; because it reads preferences rather than an instance field, any component holding a
     * context can call it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences(
                        "com.quarolio.Howes.Podcast26192.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains("STATUS"))
        {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(statusString);
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes p to a private app file named fileName, then broadcasts PLAYLIST_SAVED with the file
     * name, or ERROR with status ERROR_SAVING. A null playlist or a null or empty name fails at
     * once, before any Storage is created.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if (p == null ||
                fileName == null ||
                "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set before the storage is replaced, so onDestroy sees SAVING and does not cancel this
        // write.
        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so onStartCommand can still cancel it; onDestroy leaves it alone
        // while status is SAVING.
        this.storage = new Playlist.Storage(p);

        Playlist.Storage l = this.storage;
        if (l != null) {
            try {
                l.state = Playlist.Storage.State.RUNNING;

                DataOutputStream dos = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name rather than appending
                    // to it.
                    dos = new DataOutputStream(
                            new BufferedOutputStream(
                                    this.openFileOutput(fileName, Context.MODE_PRIVATE)));

                    l.write(dos);

                    l.state = Playlist.Storage.State.FINISHED;
                } catch (IOException ioe) {
                    // Marked FAILED before rethrowing; the outer catch then turns the exception
                    // into ERROR_SAVING.
                    l.state = Playlist.Storage.State.FAILED;
                    throw ioe;
                } finally {
                    // Flush and close sit in a nested finally, so the stream is closed even if
                    // flush throws; a flush failure reaches the outer catch as a save error.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } catch (IOException ioe) {
                            throw ioe;
                        } finally {
                            dos.close();
                        }
                    }
                }

                // Reached only when opening, writing, flushing and closing all succeeded.
                setStatus(PlaylistStatus.SAVED);

                // send broadcast
                Intent i = new Intent();
                i.setAction("com.quarolio.Howes.Podcast26192.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.quarolio.Howes.PlaylistManager.extra.FILENAME", fileName);

                sendBroadcast(i);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // Reached only after an IOException from opening, writing, flushing or closing the
            // file.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name under STATUS in the same preferences file
     * readStatus uses; commit writes synchronously, so a readStatus call made after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences =
                this.getSharedPreferences(
                        "com.quarolio.Howes.Podcast26192.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the failure status
     * first; the file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.quarolio.Howes.Podcast26192.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.quarolio.Howes.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            i.putExtra("com.quarolio.Howes.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            i.putExtra("com.quarolio.Howes.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(i);
    }

    /**
     * True only while the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status =
                readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Also true during EXPANDING, so a caller checking isLoading sees an expand in progress as
     * loading.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status =
                readStatus(context);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    /**
     * Also true during EXPANDING, so that one status makes both isLoading and isSaving true.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status =
                readStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A storage is cancelled only while it is idle or running and no save is under way, so a
        // write in progress can finish; the expander gets the same idle-or-running test regardless
        // of status.
        if (status != PlaylistStatus.SAVING) {
            Playlist.Storage l = storage;
            if (l != null &&
                    (l.state == Playlist.Storage.State.IDLE ||
                            l.state == Playlist.Storage.State.RUNNING))
            {
                l.state = Playlist.Storage.State.CANCELLED;
            }
        }

        Playlist.Expander exp = expander;
        if (exp != null &&
                (exp.state == Playlist.Expander.State.IDLE ||
                        exp.state == Playlist.Expander.State.RUNNING))
        {
            exp.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist p = null;
            String fileName = null;
            String action = intent.getAction();
            if ("com.quarolio.Howes.Podcast26192.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(
                        "com.quarolio.Howes.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms; a value of 0 or less
                // turns off the staleness test in loadPlaylist.
                long ageLimit = intent.getLongExtra(
                        "com.quarolio.Howes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24);
                if (fileName != null &&
                        !"".equals(fileName))
                {
                    p = loadPlaylist(fileName, ageLimit);
                    // Checked after the read because a cancel can arrive from the main thread
                    // mid-read; a cancel wins over any result, and p is dropped.
                    if (cancelled ||
                            storage != null && storage.isCancelled() ||
                            expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // send broadcast
                if (p != null) {
                    Intent i = new Intent();
                    i.setAction("com.quarolio.Howes.Podcast26192.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes the shared current playlist before receivers are
                    // told.
                    currentPlaylist = p;
                    i.putExtra("com.quarolio.Howes.PlaylistManager.extra.FILENAME", fileName);

                    sendBroadcast(i);
                } else {
                    // send broadcast
                    Intent i = new Intent();
                    // The STATUS extra tells receivers why no playlist came back, for example
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    i.setAction("com.quarolio.Howes.Podcast26192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.quarolio.Howes.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.quarolio.Howes.PlaylistManager.extra.FILENAME", fileName);

                    sendBroadcast(i);
                }
            } else if ("com.quarolio.Howes.Podcast26192.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                // Expanding needs a current playlist from an earlier load or expand; without one
                // the request fails at once with ERROR_EXPANDING.
                Playlist src = currentPlaylist;
                if (src != null) {
                    playlistId = src.id;

                    // The four ids name string-array resources read below; each defaults to 0 when
                    // its extra is absent.
                    int filesResId =
                            intent.getIntExtra("com.quarolio.Howes.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId =
                            intent.getIntExtra("com.quarolio.Howes.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResId =
                            intent.getIntExtra("com.quarolio.Howes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId =
                            intent.getIntExtra("com.quarolio.Howes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String fName = intent.getStringExtra(
                            "com.quarolio.Howes.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING true and a name that is not empty; a null
                    // name passes this test and is rejected later by savePlaylist with
                    // ERROR_SAVING.
                    boolean save = !"".equals(fName) &&
                            intent.getBooleanExtra(
                                    "com.quarolio.Howes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A CANCEL that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.Expander(src.id, src.title);

                            if (expander != null) {
                                String[] filesArray = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // Metadata that the constructor does not take is copied from the
                                // source playlist.
                                expander.author = src.author;
                                expander.description = src.description;
                                expander.imageUrl = src.imageUrl;
                                expander.link = src.link;

                                p = expander.expand(filesArray, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested first, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        // sucessfully expanded
                        setStatus(PlaylistStatus.EXPANDED);

                        if (p != null) {
                            // send broadcast
                            Intent i = new Intent();
                            i.setAction("com.quarolio.Howes.Podcast26192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = p;
                            i.putExtra("com.quarolio.Howes.PlaylistManager.extra.PLAYLIST_ID", p.id);

                            sendBroadcast(i);
                        }

                        if (save) {
                            // Saves on this worker thread after the EXPANDED broadcast;
                            // savePlaylist then sets SAVED or ERROR_SAVING itself.
                            savePlaylist(p, fName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.quarolio.Howes.Podcast26192.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current now; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(
                        "com.quarolio.Howes.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, fileName);
            } else if ("com.quarolio.Howes.Podcast26192.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quarolio.Howes.Podcast26192.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                Playlist.Storage l = this.storage;
                if (l != null) {
                    l.state = Playlist.Storage.State.CANCELLED;
                }
                Playlist.Expander exp = this.expander;
                if (exp != null) {
                    exp.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
