/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Requests arrive as intents with action strings and extras.
 * Progress is stored both in the status field and in SharedPreferences, so the static readStatus
 * helpers can query it without a service instance. The static currentPlaylist is shared between
 * requests: a load sets it, an expand builds on it and replaces it, and a save writes it out. A
 * cancel is caught in onStartCommand on the main thread and reaches the running work through
 * volatile fields and the loader and expander objects.
 */
package com.renrilin.ticktokofflinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
  /**
   * Request actions; the next group are the broadcast actions sent back to receivers.
   */
  public static final String PLAYLIST_LOAD_ACTION = "com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager.action.LOAD";
  public static final String PLAYLIST_EXPAND_ACTION = "com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager.action.EXPAND";
  public static final String PLAYLIST_SAVE_ACTION = "com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager.action.SAVE";
  public static final String PLAYLIST_CANCEL_ACTION = "com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager.action.CANCEL";
  
  public static final String PLAYLIST_LOADED_ACTION = "com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_ACTION = "com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED_ACTION = "com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED_ACTION = "com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String PLAYLIST_BROADCAST_ERROR_ACTION = "com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager.broadcast.ERROR";

  public static final String FILENAME_EXTRA = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILENAME";
  public static final String MAX_AGE_MILLISECS_EXTRA = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String PLAYLIST_ID_EXTRA = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.PLAYLIST_ID";

  public static final String STATUS_EXTRA = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.STATUS";
  public static final String FILES_RESOURCE_ID_EXTRA = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILES_RES_ID";
  public static final String TITLES_RESOURCE_ID_EXTRA = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.TITLES_RES_ID";
  public static final String DESCRIPTIONS_RESOURCE_ID_EXTRA = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String TRACK_TYPES_RESOURCE_ID_EXTRA = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Static, so it outlives a single request and is reachable through getCurrentPlaylist and
   * setPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Only onStartCommand sets this, and only to true.
   */
  private volatile boolean cancelled;
  
  
  public Audio471013_PlaylistManager()
  {
    super(Audio471013_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * The returned prefix is shared by the action and broadcast strings, not by the extra keys.
   */
  public static String getPrefix()
  {
    return "com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager.";
  }
  
  /**
   * Returns null on cancel, failure, stale age, missing file or I/O error. A cancel right after
   * load leaves the status as it was; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Kept in a field so onStartCommand and onDestroy can mark a load in progress as cancelled.
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null) {
      try
      {
        // Time is taken before load; e.g. now 1,000,000 and timestamp 900,000 give age 100,000 ms,
        // well within 86,400,000.
        long age = System.currentTimeMillis();
        loader.load(this, fileName);
        // A cancel is checked before failure, so a cancelled load returns null without changing
        // the status.
        if ((loader.isCancelled()) || (loader.hasFailed())) {
          if (loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        else {
            age -= loader.savedAt;
            // A positive max age rejects playlists that are too old or dated in the future
            if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis))
            {
              setStatus(PlaylistStatus.STALE);
              return null;
            }
            
            // FRESH is recorded before AudioService is notified.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          
              AudioService.onPlaylistLoaded(playlist);
              return playlist;
            }
      }
      catch (FileNotFoundException filenotfoundexception)
      {
              // This must come before the IOException handler, because FileNotFoundException is a
              // subclass of it and would otherwise never be reached.
              setStatus(PlaylistStatus.NOT_FOUND);
              return playlist;
      }
      catch (IOException ioexception)
        {
          ioexception.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
            }
    }
    else
    {
      return playlist;
    }
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Invalid input still gets an error broadcast, carrying ERROR_SAVING as its status.
    if (playlist == null || fileName == null || "".equals(fileName))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    // Stored in the loader field; onDestroy leaves it alone while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
 
    
    if (loader == null) {
      return;
    }
    else {
        try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
            
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, fileName);
                broadcastManager.sendBroadcast(intent);
        }
                catch (IOException ioexception)
                {
                          ioexception.printStackTrace();
                          setStatus(PlaylistStatus.ERROR_SAVING);
                          broadcastError(fileName, null);
                }
    }
  }
  
  static Playlist getCurrentPlaylist()
  {
      return currentPlaylist;
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, context, Audio471013_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, fileName);
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }
  
  /**
   * These static queries read the persisted status, so they work from any component without a
   * bound service.
   */
  static boolean isExpanding(ContextWrapper contextwrapper)
  {
    return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
  {
    PlaylistStatus playliststatus = readStatus(contextwrapper);
    return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
  {
    PlaylistStatus playliststatus = readStatus(contextwrapper);
    return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant would make
   * valueOf throw IllegalArgumentException, but setStatus only ever stores enum names.
   */
  static PlaylistStatus readStatus(ContextWrapper contextwrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        status = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * commit() writes synchronously, so a readStatus call made after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus playliststatus)
  {
    status = playliststatus;
    SharedPreferences sharedpreferences = getSharedPreferences("com.renrilin.ticktokofflinemusic.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedpreferences != null)
    {
      android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playliststatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reports the current status field, so callers set the status before calling this. The file name
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_BROADCAST_ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());
    
    if (fileName != null) {
        intent.putExtra("com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILENAME", fileName);
    }
    
    if (playlistId != null) {
        intent.putExtra("com.renrilin.ticktokofflinemusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    
    broadcastManager.sendBroadcast(intent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it has to exist before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A load still running is marked cancelled, but a save in progress is not interrupted.
    if (status != PlaylistStatus.SAVING 
         && loader != null 
         && (loader.isLoading() || loader.isSaving())
      )
    {
      loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    
    if (expander != null && (expander.isRunning() || expander.isPending())) {
        expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (PLAYLIST_LOAD_ACTION.equals(action))
      {
        // LOADING is set first so that isLoadingOrExpanding reports true during the load.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(FILENAME_EXTRA);
        // Without the extra, the max age defaults to 86,400,000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

        if (fileName == null || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        else {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          
          // A cancel takes precedence over whatever the load returned.
          if (cancelled
             || loader != null && loader.isCancelled()
             || expander != null && expander.isCancelled())
          {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                
          }
          else if (playlist == null) {
                // At this point the status holds the reason set by loadPlaylist: NOT_FOUND, STALE
                // or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                notLoadedIntent.putExtra(FILENAME_EXTRA, fileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
                
          } else if(playlist != null) {
        	
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before broadcasting, so receivers that call
                // getCurrentPlaylist see it.
                currentPlaylist = playlist;
                loadedIntent.putExtra(FILENAME_EXTRA, fileName);
                loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
          }
        }
      }
      else if (PLAYLIST_EXPAND_ACTION.equals(action))
      {
            // The expansion works on a snapshot of the current playlist; resource ids that are
            // absent default to 0.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist original = currentPlaylist;
            Playlist expanded = null;
            if (original != null) {
                
                    String playlistId = original.id;
                    int filesResId = intent.getIntExtra(FILES_RESOURCE_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID_EXTRA, 0);
                    String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    boolean saveAfterExpanding = false;
                    // Saving afterwards needs a non-empty file name and the flag set to true. A
                    // null name passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName))
                        if (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false))
                        {
                                saveAfterExpanding = true;
                        }
                  
            if (cancelled)
            {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, original.id);
                  return;
            }
            else if (original != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // Kept in a field so a cancel can stop the expansion.
                expander = new Playlist.PlaylistExpander(original.id, original.name);
                if (expander != null)
                {
                	
                  // Four parallel arrays are read from resources. An id left at 0 makes
                  // getStringArray throw Resources.NotFoundException.
                  String files[] = resources.getStringArray(filesResId);
                  String titles[] = resources.getStringArray(titlesResId);
                  String descriptions[] = resources.getStringArray(descriptionsResId);
                  String trackTypes[] = resources.getStringArray(trackTypesResId);
                  // The original's metadata is carried over to the expanded playlist.
                  expander.description = original.description;
                  expander.category = original.category;
                  expander.version = original.version;
                  expander.language = original.language;
                  expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                }
              }
            }

            // A cancel during expansion wins over any result.
            if (expander != null && expander.isCancelled())
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }
            
            if (expanded != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              
              // AudioService receives the expanded playlist, which currentPlaylist becomes too.
              AudioService.onPlaylistExpanded(expanded);
              
              if (expanded != null)
              {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast, matching the load path.
                currentPlaylist = expanded;
                expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
              }
              // The save runs on the same worker call, so its SAVED broadcast follows the EXPANDED
              // one.
              if (saveAfterExpanding)
                  savePlaylist(expanded, fileName);
              
            }
            else
            {

              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
              
            }
            
          }
          else
          {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            
          }
        
      }
      else if (PLAYLIST_SAVE_ACTION.equals(action))
      {
        // Saves whatever playlist is current; savePlaylist sets SAVING again before it writes.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
        
      }
      else if (PLAYLIST_CANCEL_ACTION.equals(action)){
        // Cancelling is handled in onStartCommand
      }
      
    
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    
    // This runs on the main thread as each start request arrives, before it is queued. A cancel
    // therefore reaches the loader and expander at once instead of waiting behind the work already
    // in progress.
    if (intent != null && PLAYLIST_CANCEL_ACTION.equals(intent.getAction()))
    {
      cancelled = true;
      
      if (loader != null) {
          loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
          expander.cancel();
      }
      stopSelf();
    }
    
    // The super call queues the intent for onHandleIntent, so a cancel intent is still queued and
    // then ignored there.
    return super.onStartCommand(intent, flags, startId);
  }
}
