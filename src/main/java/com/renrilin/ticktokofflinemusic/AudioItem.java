package com.renrilin.ticktokofflinemusic;

/**
 * One track of a playlist: its file URL, title, description and track type.
 */
final class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
