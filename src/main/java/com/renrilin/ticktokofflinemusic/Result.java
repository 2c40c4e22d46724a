package com.renrilin.ticktokofflinemusic;

/**
 * How a request to play a track ended.
 */
enum Result {
    STARTED,
    FAILED
}
