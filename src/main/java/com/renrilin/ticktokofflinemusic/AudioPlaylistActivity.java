/*
 * Drives one playlist screen from local broadcasts and two bound services. Playlist broadcasts
 * fill the track list. Cache broadcasts and the cache service connection trigger rebinding of the
 * rows. A subclass supplies the manager intent and new callbacks for each play or tag lookup, and
 * those callbacks write back through setTrackInfoText and the numbered dialogs. Only the most
 * recent tag lookup may deliver its result. A stale or cancelled one is dropped.
 */
package com.renrilin.ticktokofflinemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the six audio screens share: the screen starts its own playlist manager (LOAD of its
 * definition, then EXPAND with its four string arrays) and lists the tracks; a tap on a row plays
 * the track through AudioService, Info reads the tags of the offline copy, and Offline downloads
 * the track through AudioCacheService or deletes its offline copy.
 */
abstract class AudioPlaylistActivity extends Activity {
    /**
     * Prefix of the extra keys sent to, and read back from, the playlist managers.
     */
    private static final String EXTRA_PREFIX = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.";
    /**
     * Every cache broadcast this screen listens for begins with this prefix.
     */
    private static final String CACHE_BROADCAST_PREFIX = "com.renrilin.ticktokofflinemusic.AudioCache.broadcast.";

    private final Class<?> managerClass;
    private final String managerPrefix;
    /**
     * Visible to the subclasses, which pass it to their manager's load intent.
     */
    final String playlistFile;
    private final String cacheFile;
    private final int[] arrayIds;

    /**
     * Stays null until PLAYLIST_EXPANDED. items is filled at the same moment, so a row can only be
     * tapped once this is set.
     */
    private Playlist playlist;
    private final List<AudioItem> items = new ArrayList<>();
    private TrackAdapter adapter;
    private TextView playlistName;
    private TextView nowPlaying;
    private LocalBroadcastManager broadcaster;

    /**
     * Null until the bind completes and again after a disconnect. play() then does nothing.
     */
    private AudioService audioService;
    private CacheManager cacheManager;
    /**
     * Holds only the lookup in progress. onPostExecute compares against it to ignore a task that
     * has been replaced.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Title and body of dialog 2. They start empty and change only through setTrackInfoText.
     */
    private String trackInfoTitle = "";
    private String trackInfoText = "";

    /**
     * @param name the screen's name, which names its playlist definition and its cache file
     * @param arrayIds the string arrays of the track files, titles, descriptions and types
     */
    AudioPlaylistActivity(Class<?> managerClass, String managerPrefix, String name, int... arrayIds) {
        // For example, name audio471013 gives playlistFile audio471013_playlist.json and cacheFile
        // audio471013_cache.json.
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.playlistFile = name + "_playlist.json";
        this.cacheFile = name + "_cache.json";
        // At least four ids are needed: on PLAYLIST_LOADED, the receiver reads indices 0 to 3, and
        // a shorter array throws there.
        this.arrayIds = arrayIds;
    }

    abstract Intent createLoadIntent();

    abstract Playlist getLoadedPlaylist();

    abstract PlaybackCallbacks.Listener createPlaybackListener(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    abstract Runnable createNoTrackInfoRunnable(AudioItem item);

    abstract Runnable createTrackInfoErrorRunnable();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the first step. Once the definition is loaded, an EXPAND request is sent to
            // the same manager class with the four array ids under fixed extra keys.
            if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
                Intent expand = new Intent(managerPrefix + "action.EXPAND", null, AudioPlaylistActivity.this, managerClass);
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrayIds[0]);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrayIds[1]);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrayIds[2]);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrayIds[3]);
                startService(expand);
            } else if ((managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                playlist = getLoadedPlaylist();
                playlistName.setText(playlist.name);
                items.clear();
                items.addAll(playlist.tracks);
                refreshList();
            } else {
                // PLAYLIST_NOT_LOADED and ERROR both end here. The STATUS extra is put into the
                // header's error text.
                playlistName.setText(getString(R.string.unable_to_load_playlist, intent.getStringExtra(EXTRA_PREFIX + "STATUS")));
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any download, delete, status change or error can change the state label of some row,
            // so every row is rebound.
            refreshList();
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = ((ServiceBinder<AudioService>) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheManager = ((ServiceBinder<CacheManager>) service).getService();
            // The screen's own cache file must become active before isInCache answers for this
            // screen's tracks. The rebind that follows replaces the blank states drawn while
            // unbound.
            cacheManager.setActiveCache(cacheFile);
            refreshList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheManager = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views and the adapter exist before either receiver is registered, because both
        // receivers use them.
        setContentView(R.layout.activity_audio);
        playlistName = (TextView) findViewById(R.id.playlist_name);
        nowPlaying = (TextView) findViewById(R.id.now_playing);
        Glide.with(this).load(R.drawable.header).into((ImageView) findViewById(R.id.header_image));
        RecyclerView list = (RecyclerView) findViewById(R.id.track_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TrackAdapter();
        list.setAdapter(adapter);

        broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(managerPrefix + "broadcast." + broadcast);
        }
        // A broadcast only matches if every category it carries is in the filter. Listing
        // CATEGORY_DEFAULT lets broadcasts tagged with it through.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String broadcast : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"}) {
            cacheFilter.addAction(CACHE_BROADCAST_PREFIX + broadcast);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(cacheReceiver, cacheFilter);

        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The receivers are registered before the load starts, so the PLAYLIST_LOADED answer is
        // not missed.
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Cancelled first, so that a lookup still running cannot open a dialog on a screen that is
        // being torn down.
        cancelTrackInfoLookup();
        broadcaster.unregisterReceiver(playlistReceiver);
        broadcaster.unregisterReceiver(cacheReceiver);
        unbindService(audioConnection);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Plays the item from its offline copy when the cache holds one, else from its URL.
     */
    void play(AudioItem item) {
        if (audioService != null) {
            // isInCache is true only when cacheManager is bound, so getCachePath here always has a
            // bound service. An uncached track, or an unbound cache service, falls back to
            // item.path.
            String source = isInCache(item) ? cacheManager.getCachePath(item.path) : item.path;
            audioService.play(playlist.id, item, source, createPlaybackListener(item));
        }
    }

    /**
     * Shows what is playing, or the error message the playback listener recorded.
     */
    void showPlaybackResult(AudioItem item, Result result, String errorMessage) {
        // Any result other than STARTED counts as failure. For example, if no error was recorded
        // (errorMessage is null), the unable_to_open text is shown with the item's title.
        if (result == Result.STARTED) {
            nowPlaying.setText(getString(R.string.now_playing, item.title));
        } else {
            nowPlaying.setText(errorMessage != null ? errorMessage : getString(R.string.unable_to_open, item.title));
        }
    }

    /**
     * Reads the tags of the item's offline copy in the background, showing dialog 3 meanwhile.
     */
    void showTrackInfo(AudioItem item) {
        // A track without an offline copy skips the background read. The subclass runnable runs at
        // once and shows dialog 2 with title and location only.
        if (!isInCache(item)) {
            createNoTrackInfoRunnable(item).run();
            return;
        }
        // Any earlier lookup is cancelled before the new one is stored, so only the newest one can
        // reach onPostExecute.
        cancelTrackInfoLookup();
        showDialog(3);
        trackInfoTask = new TrackInfoTask(createTrackInfoCallback(item), createTrackInfoErrorRunnable());
        trackInfoTask.execute(cacheManager.getCachePath(item.path));
    }

    void cancelTrackInfoLookup() {
        if (trackInfoTask != null) {
            // cancel(false) does not interrupt the tag read. AsyncTask then calls onCancelled
            // instead of onPostExecute, so the result is dropped.
            trackInfoTask.cancel(false);
            trackInfoTask = null;
        }
    }

    /**
     * Sets what dialog 2 shows: the title, then each field that is not empty on its own line.
     */
    void setTrackInfoText(String title, String... fields) {
        // The title is not part of the body. It becomes dialog 2's title.
        trackInfoTitle = title;
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // Null and empty fields are skipped without leaving blank lines. For example, the
            // fields Artist, "", null, Rock give the body "Artist\nRock".
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackInfoText = text.toString();
    }

    /**
     * Downloads the item for offline play, or deletes its offline copy.
     */
    void toggleOffline(AudioItem item) {
        // Does nothing while unbound. The outcome arrives later as a cache broadcast, which
        // rebinds the rows.
        if (cacheManager != null) {
            if (cacheManager.isInCache(item.path)) {
                cacheManager.deleteCache(item.path);
            } else {
                cacheManager.queueDownload(item.path);
            }
        }
    }

    void refreshList() {
        adapter.notifyDataSetChanged();
    }

    private boolean isInCache(AudioItem item) {
        return cacheManager != null && cacheManager.isInCache(item.path);
    }

    private String cacheState(AudioItem item) {
        if (cacheManager == null) {
            // Blank while the cache service is unbound. The connection callback rebinds the rows
            // once it is bound.
            return "";
        }
        if (cacheManager.isInCache(item.path)) {
            return getString(R.string.cache_offline);
        }
        CacheItem.Status status = cacheManager.getCacheItem(item.path).status;
        // QUEUED and DOWNLOADING both show as downloading. Any other status without an offline
        // copy shows as online.
        return getString(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ? R.string.cache_downloading : R.string.cache_online);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown while tags are read. showTrackInfo opens
        // it, and the subclass callbacks remove it.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // Built only the first time dialog 2 is shown after a removeDialog. After that,
            // onPrepareDialog keeps its text current.
            return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2), so a dialog that is kept and reused still gets the latest
        // title and body.
        if (id == 2) {
            dialog.setTitle(trackInfoTitle);
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }

    private final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoCallback callback;
        private final Runnable onError;
        /**
         * Written on the worker thread and read on the main thread in onPostExecute, hence
         * volatile.
         */
        private volatile boolean failed;

        TrackInfoTask(TrackInfoCallback callback, Runnable onError) {
            this.callback = callback;
            this.onError = onError;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // setDataSource throws a RuntimeException for a path it cannot open. That marks
                // the task failed and yields null.
                retriever.setDataSource(paths[0]);
                // The arguments are artist, album, genre and year, in that order. extractMetadata
                // gives null for a tag the file lacks.
                return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                failed = true;
                return null;
            } finally {
                try {
                    // release() is always called, even after a failed read. Some platform levels
                    // declare it as throwing IOException, so both exception types are caught.
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            // A task that has been replaced by a newer lookup delivers nothing.
            if (trackInfoTask != this) {
                return;
            }
            if (failed) {
                // Cleared here, because the error path does not go through a subclass callback
                // that would clear it.
                trackInfoTask = null;
                onError.run();
            } else {
                // The subclass callbacks call cancelTrackInfoLookup, which drops this finished
                // task from the field. A null trackInfo means no tags and is handled by the
                // callback.
                callback.onTrackInfo(trackInfo);
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Stores the item on the holder, so that a click on a recycled row acts on the track
            // now bound to it.
            holder.item = items.get(position);
            holder.title.setText(holder.item.title);
            holder.state.setText(cacheState(holder.item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView state;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            state = (TextView) view.findViewById(R.id.track_state);
            // One listener serves the row and its two buttons, and onClick tells them apart by
            // view id.
            view.setOnClickListener(this);
            view.findViewById(R.id.track_info).setOnClickListener(this);
            view.findViewById(R.id.track_offline).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.track_info) {
                showTrackInfo(item);
            } else if (view.getId() == R.id.track_offline) {
                toggleOffline(item);
            } else {
                // Any click that is on neither button, meaning the row itself, plays the track.
                play(item);
            }
        }
    }
}
