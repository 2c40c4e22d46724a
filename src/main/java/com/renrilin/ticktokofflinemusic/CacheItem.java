package com.renrilin.ticktokofflinemusic;

/**
 * State of one URI in an AudioCacheMap. saved means the file at path holds the downloaded track.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String path = "";
    public boolean saved;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
