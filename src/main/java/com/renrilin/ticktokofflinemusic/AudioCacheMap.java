package com.renrilin.ticktokofflinemusic;

import android.util.AtomicFile;
import android.webkit.URLUtil;

import com.renrilin.ticktokofflinemusic.CacheItem.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URI. A cache file is a JSON object mapping
 * the URI of every saved item to its path. Methods are synchronized because AudioCacheSaver and
 * AudioCacheUpdater use a map from their worker threads.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * Folder the downloads go to, set by AudioCacheService.onCreate.
     */
    static String cacheDirectory = "";

    MapListener mapListener;
    CacheEventListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        return items.containsKey(uri) ? items.get(uri) : CacheItem.empty();
    }

    Status getStatus(String uri) {
        return getItem(uri).status;
    }

    void setStatus(String uri, Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        CacheEventListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setSaved(String uri, boolean saved) {
        item(uri).saved = saved;
    }

    boolean isCached(String uri) {
        return getItem(uri).saved;
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * The same URI always gets the same file: the URI's hash keeps two tracks of one name apart.
     */
    String generatePath(String uri) {
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * Takes every item of other that this map does not hold saved. When both hold a URI saved at
     * different paths, other's file is deleted and reported to mapListener.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        for (final Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            final CacheItem theirs = entry.getValue();
            synchronized (this) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.saved) {
                    items.put(entry.getKey(), theirs);
                    continue;
                }
                if (!theirs.saved || mine.path.equals(theirs.path) || !new File(theirs.path).exists()) {
                    continue;
                }
            }
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onFileDeleted(entry.getKey(), theirs.path, result);
                    }
                }
            }).execute(theirs.path);
        }
    }

    static AudioCacheMap read(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            map.setPath(uri, json.getString(uri));
            map.setSaved(uri, true);
        }
        return map;
    }

    /**
     * Synchronized as a whole, so of two writes of one map the later one holds the later content.
     */
    synchronized void write(File file) throws IOException {
        Map<String, String> paths = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().saved) {
                paths.put(entry.getKey(), entry.getValue().path);
            }
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(new JSONObject(paths).toString().getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }
}
