/*
 * Declares operations on a cache keyed by URI string, where each URI maps to a CacheItem whose
 * status, progress, saved flag and path can be set or read.
 */
package com.renrilin.ticktokofflinemusic;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface CacheManager {
    void mergeCache(String path);
    void setActiveCache(String path);
    boolean queueDownload(String from);
    void cancelDownload(String uri);
    boolean deleteCache(String uri);
    void setProgress(String uri, int progress);
    void setStatus(String uri, CacheItem.Status status);
    CacheItem getCacheItem(String uri);
    boolean hasItem(String uri);
    boolean isInCache(String uri);
    String getCachePath(String uri);
    void setSaved(String uri, boolean saved);
}
