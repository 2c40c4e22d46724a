package com.renrilin.ticktokofflinemusic;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one track at a time with the platform MediaPlayer, for the screens bound to it. The
 * playlist managers tell it when a playlist gets a new track list, and a track of that playlist
 * that is playing then stops.
 */
public class AudioService extends Service {
    /**
     * The service running in this process, reached by the static calls of the playlist managers.
     */
    private static volatile AudioService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private String playingPlaylistId;

    /**
     * Called on a playlist manager's worker thread once a playlist has been loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        stopPlaylist(playlist);
    }

    /**
     * Called on a playlist manager's worker thread with the playlist it has just expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        stopPlaylist(playlist);
    }

    private static void stopPlaylist(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id != null && playlist.id.equals(service.playingPlaylistId)) {
                        service.stop();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the item from the given source (its offline copy or its URL), replacing any track that
     * is playing, and reports to the listener.
     */
    void play(String playlistId, AudioItem item, String source, final PlaybackCallbacks.Listener listener) {
        stop();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        playingPlaylistId = playlistId;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                listener.onResult(Result.STARTED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                listener.onStatus(getString(R.string.player_error, what, extra), PlaybackCallbacks.STATUS_PLAYER_ERROR);
                listener.onResult(Result.FAILED);
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
            listener.onStatus(getString(R.string.unable_to_open, item.title), PlaybackCallbacks.STATUS_SOURCE_ERROR);
            listener.onResult(Result.FAILED);
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
            playingPlaylistId = null;
        }
    }
}
