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

/**
 * A service that handles loading playlists in the background and notifies listeners via local broadcasts when the
 *  playlist is either loaded or not, with the status explaining why the playlist wasn't loaded. The loaded playlist
 *  may, subsequently, be "expanded" from string-array resources. An expanded playlist may be saved.
 * To load a playlist, start this service intent with the action 
 *  "com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.action.LOAD",
 *  and a string extra named "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILENAME" as the key, with the
 *  appropriate file name as the value. The intent may contain an optional extra named
 *  "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS" with a long value representing the
 *  maximum age in milliseconds that the playlist is accepted as valid, where age means the time elapsed between the
 *  timestamp of the playlist definition and the current time. If the playlist is older than this amount, it is
 *  rejected. If this value is not present, the maximum age is 24 hours; a value of zero or less accepts any age.
 *  If the file is not found, this service notifies the listeners about the failure via a broadcast, with the
 *  status NOT_FOUND. If loading and parsing is successful, this service broadcasts the file name and the playlist ID.
 * To expand a playlist, the owner should start this intent with the action 
 *  "com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.action.EXPAND"
 * To cancel an operation, start this intent with the action
 * "com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.action.CANCEL"
 *
 */
public class Audio472459_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	static final String ACTION_LOAD = "com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME = 
			"com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.renrilin.ticktokofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = 
			"com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
			"com.renrilin.ticktokofflinemusic.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.renrilin.ticktokofflinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.renrilin.ticktokofflinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.renrilin.ticktokofflinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Created in onCreate, so it exists before any intent is handled; every result goes out as an
	 * in-app local broadcast.
	 */
	private LocalBroadcastManager broadcaster;

	static final String BROADCAST_PLAYLIST_LOADED = 
			"com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = 
			"com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = 
			"com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_PLAYLIST_ID = 
			"com.renrilin.ticktokofflinemusic.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = 
			"com.renrilin.ticktokofflinemusic.PlaylistManager.extra.STATUS";
	/**
	 * Kept in memory for broadcastError and mirrored to shared preferences by setStatus, so the
	 * static readers see it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives this service instance and can be set from an activity through
	 * setLoadedPlaylist.
	 */
	static private Playlist loadedPlaylist;

	/**
	 * Creates an intent which may be used for invoking {@link android.content.Context#startService(Intent)} on 
	 *  this service, with arguments necessary and sufficient for this class to load the playlist definition from the given 
	 *  filename. The caller could also specify the extra data "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS"
	 *  but the caller should bypass this helper method and construct the intent manually if this is desired.
	 * @param context the context from which the intent is being constructed
	 * @param assetFileName the file name of the playlist definition
	 * @return the constructed intent, which may be passed directly to {@link android.content.Context#startService(Intent)}
	 *  to load the playlist definition
	 */
	static Intent createLoadIntent(Context context, 
			String assetFileName) {
		Intent retVal = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		retVal.putExtra(EXTRA_FILENAME, assetFileName);
		// no maximum age
		retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return retVal;
	}

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * IntentService also reaches onDestroy after finishing its queue; by then the loader and
     * expander are idle and nothing is cancelled.
     */
    @Override
    public void onDestroy() {
    	// cancel the loading if in progress, unless the playlist is being saved
    	if ((status != PlaylistStatus.SAVING) && 
    	    (loader != null) && 
    		(loader.isLoading() || loader.isSaving()))
    		loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	// also for expander operations
    	if ((expander != null) &&
    	    (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    	
    	super.onDestroy();
    }

    /**
     * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns.
     * The preferences name must match readStatus.
     */
    private void setStatus(PlaylistStatus currStatus) {    	
    	status = currStatus;
    	
    	// store in shared preferences
    	SharedPreferences prefs = getSharedPreferences("com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager", 
    			Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString("STATUS", currStatus.name());
		    	prefsEditor.commit();
    		}
    	}
    }

    /**
     * Retrieves the status of the playlist manager. The initial status before anything is done on it is 
     *  {@link PlaylistStatus#UNKNOWN}.
     * @param contextWrapper the context used to read the stored status
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// Renaming or removing a PlaylistStatus constant makes valueOf throw for a name stored
    	// earlier.
    	PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager", 
    			Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains("STATUS"))
    		retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", 
    				PlaylistStatus.UNKNOWN.name()));
    	return retVal;
    }
    
    /**
     * Whether an "expand" operation is in progress.
     * @param contextWrapper the context used to read the stored status
     * @return <code>true</code> if expanding (in progress) or <code>false</code> otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Whether a "save" operation is in progress. This includes "expand" operations also, as the "expand" operation
     *  may be followed by the "save" operation.
     * @param contextWrapper the context used to read the stored status
     * @return <code>true</code> if saving (in progress) or <code>false</code> otherwise
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) ||
    	       (status == PlaylistStatus.EXPANDING); // saving may also happen after expanding
    }
    
    /**
     * Whether anything is being loaded in this playlist manager.
     * @param contextWrapper the context used to read the stored status
     * @return <code>true</code> if loading or expanding (in progress) or <code>false</code> otherwise
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) ||
    	       (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sets the loaded playlist; this is useful for when a playlist is loaded in the main activity, and its
     *  pointer may be passed to this service.
     * @param playlist the playlist loaded previously in the main activity or even in this service
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Returns the playlist loaded or expanded.
     * @return the playlist loaded, or <code>null</code> if no playlist had been loaded
     */
    static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
    }
    
    /**
     * A null playlist, or a null or empty file name, ends as ERROR_SAVING with an error broadcast.
     * The save loader replaces the loader field, so CANCEL and onDestroy act on it; onDestroy
     * skips it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

    	if ((playlist == null) ||
    		(fileName == null) || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}
    	
		setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
	    		// broadcast the file name
	    		Intent bResultIntent = new Intent();
	    		bResultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    		bResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		bResultIntent.putExtra(EXTRA_FILENAME, fileName);
	    		broadcaster.sendBroadcast(bResultIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
	}

	/**
	 * Receivers tell the cause from EXTRA_STATUS, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bResultIntent = new Intent();
		bResultIntent.setAction(BROADCAST_ERROR);
		bResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// broadcast the current status
    	bResultIntent.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null)
    		bResultIntent.putExtra(EXTRA_FILENAME, fileName);
    	if (playlistId != null)
    		bResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bResultIntent);    	
	}
    
    /**
     * Runs on the IntentService worker thread, one intent at a time; only CANCEL is acted on
     * earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the file name is checked, so readers briefly see it
            	// even for a rejected intent.
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// 24 * 60 * 60 * 1000 = 86,400,000 ms.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			24L * 60 * 60 * 1000); // default is 24 hours
            	if (fileName == null || "".equals(fileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	// A cancel detected after loading overwrites whatever status loadPlaylist set with
            	// CANCELLED_LOADING.
            	Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
        		// don't broadcast result if cancelled
        		if (cancelled || 
        		    (loader != null && loader.isCancelled()) ||
        		    (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
        			return;
        		}
            	if (playlist != null) {
		    		if (playlist != null) {
			    		// broadcast the file name and playlist ID
			    		Intent bResultIntent = new Intent();
			    		bResultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    		bResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// store the playlist
		    			loadedPlaylist = playlist;
		    			bResultIntent.putExtra(EXTRA_FILENAME, fileName);
		    			bResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcaster.sendBroadcast(bResultIntent);
		    		}
            	} else {
            		// broadcast that it wasn't loaded
		    		Intent bResultIntent = new Intent();
		    		bResultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    		bResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// broadcast status
		        	bResultIntent.putExtra(EXTRA_STATUS, status.name());
		    		bResultIntent.putExtra(EXTRA_FILENAME, fileName);
		    		broadcaster.sendBroadcast(bResultIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = loadedPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// Captured before playlist may be set to null, so error broadcasts can still name
            	// it.
            	String playlistId = playlist.id;
            	// The four resource IDs default to 0; getStringArray(0) throws
            	// Resources.NotFoundException, so all four extras must be supplied.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty file name turns saving off. A null name passes this check, and
            	// savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(fileName) && 
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		// don't broadcast result if cancelled
        		if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		playlist = null;
            		return;
        		} else if (playlist != null) {
	        		Resources res = getResources();
	        		if (res != null) {
		        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		        		if (expander != null) {
		        			String files[] = res.getStringArray(filesResId);
		        			String titles[] = res.getStringArray(titlesResId);
		        			String descriptions[] = res.getStringArray(descriptionsResId);
		        			String trackTypes[] = res.getStringArray(trackTypesResId);
		        			// Copies the metadata fields from the loaded playlist into
		        			// the expander before expanding.
		        			expander.description = playlist.description;
		        			expander.category = playlist.category;
		        			expander.version = playlist.version;
		        			expander.language = playlist.language;
		        			// The result of toPlaylist() replaces playlist. The EXPANDED broadcast and
		        			// the optional save use this result.
		        			playlist = expander.expand(files, titles, descriptions, 
		        					trackTypes).toPlaylist();
		        		} else {
		        			playlist = null;
		        		}
	        		} else {
	        			playlist = null;
	        		}
	        	}
    			// expanding is complete now
	        	if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	        	} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// notify the audio service of the expanded playlist
					AudioService.onPlaylistExpanded(playlist);
	        		// broadcast the playlist ID
	        		if (playlist != null) {
			    		Intent bResultIntent = new Intent();
			    		bResultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    		bResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// store the playlist
		    			loadedPlaylist = playlist;
			    		bResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcaster.sendBroadcast(bResultIntent);
	        		}
					// Runs on the same worker thread after the EXPANDED broadcast; status moves
					// from EXPANDED to SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, fileName);
	        	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
	        	}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is stored first; savePlaylist may change it to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = loadedPlaylist;
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Returns null when loading is cancelled, fails, finds the playlist stale or the file missing;
     * the stored status tells which. The time is taken before load, so time spent loading does not
     * count toward the age. Example: max 86,400,000 and a timestamp 25 hours old gives an age of
     * 90,000,000, which is STALE. A timestamp in the future (negative age) is also STALE, unless
     * the max is zero or less.
     */
    private Playlist loadPlaylist(String assetFileName, 
    		long maxAgeInMillisecs) {
    	
    	loader = new Playlist.PlaylistLoader();
		Playlist retVal = null;
    	if (loader != null) {
	    	try {
	    		long currTimestamp = System.currentTimeMillis();
	    		loader.load(this, assetFileName);
	    		// nothing is returned if cancelled or failed
        		if (loader.isCancelled() || loader.hasFailed()) {
        			if (loader.hasFailed())
        				setStatus(PlaylistStatus.ERROR_LOADING);
	        	} else {
	    			long ageInMillisecs = currTimestamp - loader.savedAt;
					if (maxAgeInMillisecs > 0 && 
						(ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					retVal = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// notify the audio service of the loaded playlist
					AudioService.onPlaylistLoaded(retVal);
	        	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return retVal;
    }
    
    /**
     * Runs on the main thread when the intent arrives. A queued CANCEL would wait behind the
     * running operation, so it acts here by setting the volatile fields the worker checks. The
     * intent still goes to super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
    		// async operation, so execute directly
    		if (ACTION_CANCEL.equals(action)) {
    			this.cancelled = true;
    			if (loader != null)
    				loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf();
    			    			
    			return super.onStartCommand(intent, flags, startId);
    		}
    	}
		return super.onStartCommand(intent, flags, startId);    	
    }

	/**
	 * Prefix assigned to intent-filter actions for this service, as a transform of this class's
	 *  package name
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		// Matches the ACTION_ and BROADCAST_ constants only. The EXTRA_ keys use a prefix without
		// "Audio472459".
		return "com.renrilin.ticktokofflinemusic.Audio472459.PlaylistManager.";
	}
    
}
