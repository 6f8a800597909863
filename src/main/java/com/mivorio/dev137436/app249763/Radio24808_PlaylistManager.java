/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in answer to
 * LOAD, EXPAND, SAVE and CANCEL intents, and reports each outcome by local broadcast. LOAD reads a
 * file through a PlaylistLoader, checks its age and stores the result in the static
 * loadedPlaylist. EXPAND builds a larger playlist from that one plus four string-array resources,
 * and SAVE writes loadedPlaylist out, so both need a prior LOAD or a setLoadedPlaylist call. Every
 * status change is also written to private SharedPreferences, which readStatus and its helpers
 * query from any component.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio24808_PlaylistManager extends IntentService {

  /**
   * Replaced on each load or save; volatile because onStartCommand and onDestroy touch it on the
   * main thread while onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL on the main thread and read by the worker after a load or before a build.
   */
  private volatile boolean cancelled;
  /**
   * Static so the playlist outlives this service instance; EXPAND and SAVE read it, and successful
   * LOAD and EXPAND overwrite it.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist) {
    Radio24808_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev137436.app249763.Radio24808.PlaylistManager.";
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; a LOAD intent
   * without this extra defaults to one day (86400000 ms) instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio24808_PlaylistManager.class);
    intent.putExtra(getExtraPrefix() + "FILENAME", filename);
    intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Extra keys use this prefix, which differs from the action prefix, so receivers must build keys
   * with the same string.
   */
  private static String getExtraPrefix() {
    return"com.mivorio.dev137436.app249763.PlaylistManager.extra.";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);

  }

  @Override
  public void onDestroy() {
    // If we're saving, let it happen and don't cancel
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null) {
        if (playlistStore.isPending() || playlistStore.isRunning()) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  public Radio24808_PlaylistManager() {
    super("Radio24808_PlaylistManager");
  }

  /**
   * Runs on the worker thread, one intent at a time, dispatching on the action; CANCEL has already
   * taken effect in onStartCommand.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
        long maxAge = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Checked after the load returns, so a cancel that arrives during loading reports
          // CANCELLED_LOADING through broadcast.ERROR even if a playlist was read.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {

            // Send this intent if and only if the playlist field is populated
            if (playlist != null) {
              Intent mIntent = new Intent();
              mIntent.setAction(getActionPrefix() +  "broadcast.PLAYLIST_LOADED");
              mIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before sending so a receiver that calls getLoadedPlaylist sees the new
              // playlist.
              loadedPlaylist = playlist;
              mIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
              mIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(mIntent);
            }
            return;
          }
          else {

            // Broadcast that the playlist could not be loaded
            Intent mIntent = new Intent();
            mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Can be NOT_FOUND, STALE or ERROR_LOADING.
            mIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
            mIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
            broadcastManager.sendBroadcast(mIntent);
            return;
          }
        }
        else {

          // Code to broadcast the error
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = loadedPlaylist;
        if (playlist != null) {

          String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          // Callers must supply all four IDs; a missing extra leaves 0, which names no resource.
          int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
          // A null filename passes this check because "".equals(null) is false; savePlaylist then
          // rejects it and broadcasts ERROR_SAVING.
          boolean save = !"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {

            Resources resources = getResources();
            if (resources != null) {

              // Kept in the field so CANCEL or onDestroy can cancel the build while addTracks
              // runs.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (expander != null) {

                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Copy fields from the received playlist
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.link = playlist.link;

                // Now expand it
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked after build returns so a cancel during the build wins over a finished
          // playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Pass the expanded playlist to the audio service
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              // Only broadcast if we actually have a playlist here
              Intent mIntent = new Intent();
              mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              mIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the stored playlist makes a later SAVE write the expanded version.
              loadedPlaylist = expandedPlaylist;
              mIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", expandedPlaylist.id);
              broadcastManager.sendBroadcast(mIntent);
            }

            // Save the expanded playlist if requested
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // No playlist has been loaded yet, so neither a filename nor an id can be reported.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action)) {

        setStatus(PlaylistStatus.SAVING);
        // A null or empty filename, or no loaded playlist, makes savePlaylist broadcast
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra(getExtraPrefix() + "FILENAME"));
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL acts at once while a LOAD or
   * EXPAND is still running on the worker; stopSelf then leads to onDestroy.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // Taken before loading, so age is measured from the start of the load. Example: timestamp
        // 1000, now 90,000,000 and maxAge 86,400,000 give age 89,999,000, which exceeds maxAge, so
        // the result is STALE.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

          long age = now - playlistStore.timestamp;
          // A maxAge of 0 or less turns the age check off; a timestamp later than now gives a
          // negative age, which counts as stale.
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Sends broadcast.PLAYLIST_SAVED on success; an invalid argument or an IOException falls through
   * to the error at the end.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the field with a saving loader, together with the SAVING status, makes onDestroy
      // leave this save alone.
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore != null) {
        try {
          playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          Intent mIntent = new Intent();
          mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          mIntent.addCategory(Intent.CATEGORY_DEFAULT);
          mIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
          broadcastManager.sendBroadcast(mIntent);
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sends the current status field, so callers set the status before calling; filename and id are
   * added only when not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent mIntent = new Intent();
    mIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
    mIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
    if (filename != null) {
      mIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
    }
    if (playlistId != null) {
      mIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
    }

    broadcastManager.sendBroadcast(mIntent);
  }

  /**
   * The status is updated in memory for broadcasts and persisted with a synchronous commit, so it
   * is on disk before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app249763.Radio24808.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted status rather than a field, so callers need no running service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus loaderStatus = readStatus(context);
    return loaderStatus == PlaylistStatus.LOADING || loaderStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus loaderStatus = readStatus(context);
    return loaderStatus == PlaylistStatus.SAVING || loaderStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN until setStatus has written a value at least once.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app249763.Radio24808.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
}
