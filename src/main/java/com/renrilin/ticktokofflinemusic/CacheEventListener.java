/*
 * Receives a URI together with the CacheItem status it has changed to.
 */
package com.renrilin.ticktokofflinemusic;

public interface CacheEventListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
